package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.MaskFactory;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.abstractseries.RightClickMenu;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

/**
 * Shows a hotlight mask on grayscale images. With "mouseInteractionOperateOnClick" off, a press
 * creates the mask with the cursor clipped and the release removes it. With it on, a click toggles
 * the mask, which follows the mouse, goes on exit and returns on enter.
 */
public class HotlightTool extends AnnotationTool
{
  /**
   * Same values as MouseEvent.BUTTON3 and MouseEvent.BUTTON1.
   */
  private static final int RIGHT_MOUSE_BUTTON = 3;

  private static final int LEFT_MOUSE_BUTTON = 1;

  private static final Logger itsLogger = Logger.getLogger(HotlightTool.class);

  /**
   * Represents the cursor to be shown.
   */
  private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/HotlightMouseCursor.png", 20, 20);

  /**
   * Currently selected cursor.
   */
  private static Cursor itsCurrentCursor = itsCursor;

  /**
   * Binocular Hotlight factory for creating and operating the hotlight masks.
   */
  private static MaskFactory itsMaskFactory;

  /**
   * Window of the current mask. It is replaced on every press, enter and execute, and cleared when
   * the mask is destroyed.
   */
  private ImageWindow itsImageWindow;

  /**
   * Instance holds the callback options related to right click behavior.
   */
  private RightClickMenu itsRightClickMenu;

  /**
   * Forcible we are doing the mouse click operation.
   */
  private static boolean isForceClickOperation;

  /**
   * Constructs a hotlight command.
   */

  public HotlightTool()
  {
  }

  @Override
  public String getMouseModeNameOverride()
  {
    return "mouseModeHotlight";
  }

  /**
   * Gets cursor associated with this tool.
   * @return: Cursor to be displayed
   */
  @Override
  public Cursor getCursor()
  {
    // Returns null exactly once after a right-click release has cleared the cursor, then restores
    // the default for later calls.
    if (itsCurrentCursor == null)
    {
      itsCurrentCursor = itsCursor;
      return null;
    }
    return itsCurrentCursor;
  }

  /**
   * On left mouse press starts (or, in click operate mode, toggles) the hotlight; on right mouse press shows the right click menu.
   */
  @Override
  public void mousePressed(MouseEvent theMouseEvent, Object theSource)
  {
    itsImageWindow = (ImageWindow) theSource;
    // Presses on non-grayscale windows are ignored.
    if (itsImageWindow != null && itsImageWindow.getPresentationState() instanceof GrayscalePresentationState)
    {
      if (theMouseEvent.getButton() == LEFT_MOUSE_BUTTON)
      {
        doLeftMouseClickAction(theMouseEvent);
      }
      else if (theMouseEvent.getButton() == RIGHT_MOUSE_BUTTON)
      {
        doRightMouseClickAction(theMouseEvent, theSource);
      }
    }
    else
    {
      itsLogger.debug("Invalid Image window.");
    }
  }

  private void doRightMouseClickAction(MouseEvent theMouseEvent, Object theSource)
  {
    // The right click menu opens only while no mask is active. Each press builds a new menu.
    if (itsMaskFactory == null)
    {
      itsRightClickMenu = new RightClickMenu();
      itsRightClickMenu.mousePressed(theMouseEvent, theSource);
    }
  }

  private void doLeftMouseClickAction(MouseEvent theMouseEvent)
  {
    if (PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false))
    {
      if (itsMaskFactory == null)
      {
        createHotlightMask(theMouseEvent.getPoint(), false);
      }
      else
      {
        destroyHotlightMask(ImageViewerContainer.MaskMouseModeState.NONE);
      }
    }
    else
    {
      createHotlightMask(theMouseEvent.getPoint(), true);
    }
  }

  /**
   * Destroys the existing hotlight mask and restores the cursor.
   */
  private void destroyHotlightMask(ImageViewerContainer.MaskMouseModeState theState)
  {
    // The cursor is restored even when there is nothing to destroy.
    itsCurrentCursor = itsCursor;
    if (itsImageWindow != null && itsMaskFactory != null)
    {
      itsImageWindow.getImageViewerContainer().setMaskMouseModeState(theState);
      itsMaskFactory.destroyMask("Hotlight");
      itsMaskFactory = null;
      itsImageWindow.clipCursor(false);
      // Clearing the window makes later destroy calls only log.
      itsImageWindow = null;
    }
    else
    {
      itsLogger.debug("Unable to clear the binocular on mouse release, since the ImageWindow or Binocular is null");
    }
  }

  /**
   * Creates a hotlight mask on the current image window.
   * @param mousePoint Reference point for hotlight. Relative to the image window.
   * @param isClipCursor Whether the cursor is clipped to the image window.
   */
  private void createHotlightMask(final Point mousePoint, final boolean isClipCursor)
  {
    if (itsImageWindow != null)
    {
      // The cursor is hidden while the mask is shown.
      itsCurrentCursor = CursorManager.getInvisibleCursor();
      itsMaskFactory = new MaskFactory(itsImageWindow, false);
      itsMaskFactory.createMask("Hotlight", mousePoint);
      itsImageWindow.getImageViewerContainer().setMaskMouseModeState(ImageViewerContainer.MaskMouseModeState.ACTIVE);
      itsImageWindow.clipCursor(isClipCursor);
    }
  }

  /**
   * If the tool is mouse press and hold operate then destroys the hotlight mask on left mouse release, else if the tool is mouse click
   * operate then does nothing. On right mouse release forwards the event to the right click menu.
   */
  @Override
  public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
  {
    if (theMouseEvent.getButton() == LEFT_MOUSE_BUTTON)
    {
      // In click mode the release keeps the mask, since the next click removes it.
      if (!PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false))
      {
        destroyHotlightMask(ImageViewerContainer.MaskMouseModeState.NONE);
      }
    }
    else if (theMouseEvent.getButton() == RIGHT_MOUSE_BUTTON && itsRightClickMenu != null)
    {
      itsRightClickMenu.mouseReleased(theMouseEvent, theSource);
      // Makes the next getCursor call return null.
      itsCurrentCursor = null;
    }
  }

  /**
   * On mouse entered, performs the hotlight action. Performs only when the tool is mouse click operating
   */
  @Override
  public void mouseEntered(MouseEvent theMouseEvent, Object theSource)
  {
    if (PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false))
    {
      itsImageWindow = (ImageWindow) theSource;
      // The window is replaced even when no mask is then created.
      if (itsMaskFactory == null && itsImageWindow.getImageViewerContainer().isMouseModeActive()
          && itsImageWindow.getPresentationState() instanceof GrayscalePresentationState)
      {
        createHotlightMask(theMouseEvent.getPoint(), false);
      }
    }
  }

  /**
   * On mouse exited, destroys the hotlight mask. Performs only when the tool is mouse click operating
   */
  @Override
  public void mouseExited(MouseEvent theMouseEvent, Object theSource)
  {
    if (itsMaskFactory != null && PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false))
    {
      // Leaving the window marks the mask state INACTIVE rather than NONE.
      destroyHotlightMask(ImageViewerContainer.MaskMouseModeState.INACTIVE);
    }
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent theMouseWheelEvent, Object theSource)
  {
    // Block scrolls are ignored, and each wheel unit changes intensity.
    if (theMouseWheelEvent.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)
    {
      return;
    }
    final ImageWindow anImageWindow = (ImageWindow) theSource;
    if (anImageWindow != null && itsMaskFactory != null)
    {
      itsMaskFactory.updateMaskProperty(theMouseWheelEvent.getWheelRotation(), "Hotlight", MaskFactory.MaskProperty.INTENSITY);
    }
  }

  /**
   * Updates the hotlight mask position, On mouse drag.
   */
  @Override
  public void mouseDragged(MouseEvent theMouseEvent, Object theSource)
  {
    if (itsMaskFactory != null)
    {
      itsMaskFactory.updateMaskPosition(theMouseEvent.getPoint(), "Hotlight");
    }
    else
    {
      itsLogger.debug("Null Hotlight object, on mouse drag");
    }
    // Drags are consumed whether or not a mask exists.
    theMouseEvent.consume();
  }

  /**
   * Updates the hotlight mask position, On mouse move. Performs the action only if it is mouse operate mode.
   */
  @Override
  public void mouseMoved(MouseEvent theMouseEvent, Object theSource)
  {
    if (itsMaskFactory != null)
    {
      // In press-and-hold mode the mask follows plain moves only after execute has forced click
      // operation.
      if (PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false) || isForceClickOperation)
      {
        itsMaskFactory.updateMaskPosition(theMouseEvent.getPoint(), "Hotlight");
      }
    }
  }

  /**
   * Execute callback for hotlight tool.
   */
  @Override
  public void execute(final Object theSource)
  {

    itsImageWindow = findImageWindow(theSource);

    if (itsImageWindow != null)
    {
      StudyWindow aStudyWindow = itsImageWindow.getSeriesWindow().getOwner().getOwner();
      // Toggles on whether the window has a hotlight. Turning it on also forces click operation
      // and switches the mouse mode to hotlight.
      if (itsImageWindow.getHotlight() == null)
      {
        createHotlightMask(itsImageWindow.getMousePosition(), false);
        isForceClickOperation = true;
        aStudyWindow.getStudyWindowManager().getMouseModeManager().mouseModeUpdate("mouseModeHotlight");
      }
      else
      {
        destroyHotlightMask(ImageViewerContainer.MaskMouseModeState.NONE);
        isForceClickOperation = false;
      }
    }
  }

  @Override
  public void keyPressed(final KeyEvent e)
  {
    // Any key press reaching this tool toggles the hotlight for the event's source.
    execute(e.getSource());
  }
}
