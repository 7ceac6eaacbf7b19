/*
 * Shows a dual-glass "Binocular" mask that follows the mouse over an image window in single
 * layout. With mouseInteractionOperateOnClick true, entering the window or a left click creates
 * the glass, mouse moves carry it along, and a second left click or leaving the window removes it.
 * With that preference false, a left press creates the glass with the cursor clipped and drags
 * move it. The glass and cursors are static, so all instances share them.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.MaskFactory;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.abstractseries.RightClickMenu;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

public class DualLinkBinocularTool extends AnnotationTool {

	private static final int RIGHT_MOUSE_BUTTON = 3;
    private static final int LEFT_MOUSE_BUTTON = 1;
    private static final Logger itsLogger = Logger.getLogger(DualLinkBinocularTool.class);
    private final static Cursor itsCursor = CursorManager.getCustomCursor("cursors/BinocularCursor.png", 20, 20);
    /**
     * This is what getCursor hands out. It is switched to an invisible cursor while a glass is
     * shown and set to null after a right-click release.
     */
    private static Cursor itsCurrentCursor = itsCursor;
    private ImageWindow itsImageWindow;
    private RightClickMenu itsRightClickMenu;

    /**
     * Null whenever no glass is shown. Because it is static, a glass created in one instance is
     * seen and removed by any other.
     */
    private static MaskFactory itsDualLinkGlass;

    @Override
    String getMouseModeNameOverride() {
        return "mouseModeBinocular";
    }

    @Override
    public Cursor getCursor() {
        // When the current cursor has been cleared, return null once and restore the
        // tool cursor, so the next call returns the real cursor and the change is picked up.
        if (itsCurrentCursor == null) {
            itsCurrentCursor = itsCursor;
            return null;
        }

        return itsCurrentCursor;
    }

    @Override
    public void mouseEntered(MouseEvent theMouseEvent, Object theSource) {
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false)) {
            itsImageWindow = (ImageWindow)theSource;

            // No glass is created if one already exists, if the container's mouse mode is not
            // active, or if the window is not in single layout.
            if (itsImageWindow != null && itsImageWindow.isWindowInSingleLayout() && itsDualLinkGlass == null &&
            		(itsImageWindow.getImageViewerContainer().isMouseModeActive())) { 
                createDualLinkGlass(theMouseEvent.getPoint(), false);
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
        itsImageWindow = (ImageWindow)theSource;

        // Presses in multi-image layouts are ignored, and button numbers 1 and 3 match
        // MouseEvent.BUTTON1 and BUTTON3.
        if (itsImageWindow != null && itsImageWindow.isWindowInSingleLayout()) {
            if (theMouseEvent.getButton() == LEFT_MOUSE_BUTTON) {
                doLeftMouseClickAction(theMouseEvent.getPoint());
            } else if (theMouseEvent.getButton() == RIGHT_MOUSE_BUTTON) {
                doRightMouseClickAction(theMouseEvent, theSource);
            }
        }
    }

    private void doRightMouseClickAction(MouseEvent theMouseEvent, Object theSource) {
        // The menu is offered only while no glass is shown, and it is kept so that mouseReleased
        // can forward the release to it.
        if (itsDualLinkGlass == null) {
            itsRightClickMenu = new RightClickMenu();
            itsRightClickMenu.mousePressed(theMouseEvent, theSource);
        }
    }

    private void doLeftMouseClickAction(Point theMousePoint) {
        if (itsImageWindow.getPresentationState() != null) {
            // Click mode toggles the glass. Otherwise each left press creates one with the cursor
            // clipped, and a left release can remove it.
            if (PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false)) {
                if (itsDualLinkGlass == null) {
                    createDualLinkGlass(theMousePoint, false);
                } else {
                    destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState.NONE);
                }
            } else {
                createDualLinkGlass(theMousePoint, true);
            }
        } else {
            itsLogger.warn("Null Presentation object, on mouse press");
        }
    }

    private void createDualLinkGlass(Point theMousePoint, boolean isClipCursor) {
        if (itsImageWindow != null) {
            // The pointer is hidden while the glass is shown, and destroyDualLinkGlass restores
            // the tool cursor.
            itsCurrentCursor = CursorManager.getInvisibleCursor();

            itsDualLinkGlass = new MaskFactory(itsImageWindow, true/* isDualGlass */);
            itsDualLinkGlass.createMask("Binocular", theMousePoint);

            // The container state goes to ACTIVE here and back to NONE or INACTIVE in
            // destroyDualLinkGlass.
            itsImageWindow.getImageViewerContainer().setMaskMouseModeState(ImageViewerContainer.MaskMouseModeState.ACTIVE);
            itsImageWindow.clipCursor(isClipCursor);
        } else {
            itsLogger.warn("createDualLinkGlass: Invalid Image window.");
        }
    }

    private void destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState theState) {
        // The state is set first: NONE follows a click or a release, and INACTIVE follows leaving
        // the window.
        itsImageWindow.getImageViewerContainer().setMaskMouseModeState(theState);

        if (itsDualLinkGlass != null) {
            itsDualLinkGlass.destroyMask("Binocular");
            itsDualLinkGlass = null;
            
            // restore the binocular cursor
            itsCurrentCursor = itsCursor;
        }

        if (itsImageWindow != null) {
        	itsImageWindow.clipCursor(false);
            // Clearing the window means the next press or enter must supply a new one.
            itsImageWindow = null;
        }
    }

    @Override
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
        if (itsDualLinkGlass != null) {
        	itsDualLinkGlass.updateMaskPosition(theMouseEvent.getPoint(), 
            		"Binocular");
        } else {
            itsLogger.debug("Null Binocular object, on mouse drag");
        }

        // Drags are consumed even when no glass is present.
        theMouseEvent.consume();
    }

    @Override
    public void mouseMoved(MouseEvent theMouseEvent, Object theSource) {
        // Move this object if the user has clicked once to active the
        // binoculars and is currently moving the mouse.
        if (itsDualLinkGlass != null && PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false)) {
            itsDualLinkGlass.updateMaskPosition(theMouseEvent.getPoint(), 
            		"Binocular");
        }
    }

	 @Override
	 public void mouseWheelMoved(MouseWheelEvent theMouseWheelEvent, Object theSource) {
		 ImageWindow anImageWindow = (ImageWindow)theSource;
		    
		 // The wheel rotation count, sign included, is passed to the glass as a SIZE change.
		 if (anImageWindow != null && itsDualLinkGlass != null) {
			 itsDualLinkGlass.updateMaskProperty(theMouseWheelEvent.getWheelRotation(),
	                "Binocular", MaskFactory.MaskProperty.SIZE);
		 }
	 }

   @Override
    public void mouseExited(MouseEvent theMouseEvent, Object theSource) {
        if (itsDualLinkGlass != null) {
            // Leaving the window removes the glass only in click mode; otherwise the glass stays
            // until a left release.
            if (PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false)) {
                destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState.INACTIVE);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        // The OnClickDrag preference defaults to true and is checked regardless of the OnClick
        // mode.
        if (theMouseEvent.getButton() == LEFT_MOUSE_BUTTON && itsDualLinkGlass != null && PreferenceManager.getInstance()
        		.getPreferenceAsBoolean("mouseInteractionOperateOnClickDrag", true)) {
            destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState.NONE);
        } else if (theMouseEvent.getButton() == RIGHT_MOUSE_BUTTON && itsRightClickMenu != null) {
        	// Clear the current cursor so the next getCursor call returns null once
        	// before the binocular cursor is restored.
        	itsCurrentCursor = null;

            itsRightClickMenu.mouseReleased(theMouseEvent, theSource);
        }
    }
}
