/*
 * Finds the 3D series window that a command should act on, given either the window itself or a
 * render control whose parent is that window. It then runs the command on it for key presses. It
 * also offers helpers to turn annotations on and to let mouse commands be skipped over
 * cross-reference lines.
 */
package com.torvodor.viewer.command;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ThreeDWindowCommandAdapter extends CommandAdapter
{
  protected static final Logger itsLogger = Logger.getLogger(ThreeDWindowCommandAdapter.class);

  protected AbstractSeries3DWindow findSeries3DWindow(Object sourceWindow)
  {
    AbstractSeries3DWindow theWindow = null;

    if (sourceWindow instanceof AbstractSeries3DWindow)
    {
      theWindow = (AbstractSeries3DWindow)sourceWindow;
    }
    else if (sourceWindow instanceof AbstractSeries3DWindow)
    {
      theWindow = (AbstractSeries3DWindow)sourceWindow;
    }
    else if (sourceWindow instanceof hdrcRenderControl)
    {
      // The render control's parent is cast directly, so this branch needs the control to sit
      // inside an AbstractSeries3DWindow.
      theWindow = (AbstractSeries3DWindow)((hdrcRenderControl)sourceWindow).getParent();
    }
    else
    {
      itsLogger.warn("findFoviaSeriesWindow: invalid window type: " + (sourceWindow != null ? sourceWindow.toString() : "null"));
    }

    return theWindow;
  }

  /**
   * simply returns the default cursor for this action
   * 
   * @return
   */
  public Cursor getCursor(Object source)
  {
    return getCursor();
  }

  public void keyPressed(KeyEvent e)
  {
    setModifiers(e.getModifiers());
    execute(findSeries3DWindow(e.getSource()));
  }

  public boolean hasToggleState()
  {
    return false;
  }

  /**
   * Nothing happens unless the window, its owner and its owner's owner are all non-null.
   * Visibility is switched on at the top owner first, then on the 3D window only if it isn't
   * already showing annotations.
   */
  public void toggleAnnotationOn(AbstractSeries3DWindow the3DWindow)
  {
    if (the3DWindow != null && the3DWindow.getOwner() != null && the3DWindow.getOwner().getOwner() != null)
    {
      the3DWindow.getOwner().getOwner().setAnnotationVisible(true);
      if (!the3DWindow.isAnnotationsVisible())
      {
        the3DWindow.setAnnotationVisible(true);
      }
    }
  }

  /* Skip the Command  if we are clicking on the specified area
   *(non-Javadoc)
   * @see com.torvodor.viewer.command.CommandAdapter#skipCommand(java.awt.event.MouseEvent, java.lang.Object)
   */
  public boolean skipCommand(MouseEvent theEvent, Object theSourceWindow)
  {
    // Returns true when the click point hits at least one selected cross-reference line, so that
    // the click is left to that line. A null or empty list means the command runs.
    AbstractSeries3DWindow itsSeries3DWindow = findSeries3DWindow(theSourceWindow);

    ArrayList<CrossReferenceLine> selectedCrossReferenceLines = itsSeries3DWindow
      .getSelectedCrossReferenceLines(theEvent.getPoint());

    if (selectedCrossReferenceLines != null && !selectedCrossReferenceLines.isEmpty()) return true;

    return false;
  }
}
