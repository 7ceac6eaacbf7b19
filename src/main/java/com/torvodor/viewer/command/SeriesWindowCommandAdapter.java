package com.torvodor.viewer.command;

import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.render.RenderWindow;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

/**
 * Provides methods for finding the correct
 * SeriesWindow to pass into the execute method
 * 
 * i.e. execute( AbstractSeriesWindow aWindow)
 * 
 *
 */
public class SeriesWindowCommandAdapter extends CommandAdapter 
{
  private static final Logger itsLogger = Logger.getLogger(SeriesWindowCommandAdapter.class);

  /**
   * Returns null and logs a warning for null or unrecognised sources. The casts assume the owning
   * series window is a Series2DWindow.
   */
  protected Series2DWindow findSeriesWindow(Object sourceWindow) 
  {
    Series2DWindow theWindow = null;

    if (sourceWindow instanceof RenderWindow) 
    {
      theWindow = (Series2DWindow)((RenderWindow)sourceWindow).getOwner().getSeriesWindow();
    } 
    else if (sourceWindow instanceof ImageWindow) 
    {
      theWindow = (Series2DWindow)((ImageWindow)sourceWindow).getSeriesWindow();
    }
    else if (sourceWindow instanceof Series2DWindow)
    {
      theWindow = (Series2DWindow)sourceWindow;
    }
    else {
      itsLogger.warn( 
          "findSeriesWindow: invalid window type: "
            + ( sourceWindow != null? sourceWindow.toString() : "null" ) );
    }

    return theWindow;
  }

  /**
  * simply returns the default cursor for this action
  * @return
  */
  public Cursor getCursor(Object source) 
  {
    return getCursor();
  }

  public void keyPressed(KeyEvent e) 
  {
    // Nothing runs unless the window, its study manager and its image set exist and isSupported
    // accepts the current frame.
    AbstractSeriesWindow abstractSeriesWindow = findSeriesWindow(e.getSource());

    // if no series window or no associated patient => done

    if ( abstractSeriesWindow == null || abstractSeriesWindow.getStudyManager() == null || abstractSeriesWindow.getImageSet() == null)
      return;

    // Make sure this command is valid for this image
  if (!isSupported(abstractSeriesWindow.getStudyManager(), abstractSeriesWindow.getImageSet().getStudy(), abstractSeriesWindow.getImageSet(), abstractSeriesWindow.getCurrentImageFrameIndex()))
      return;

    // continue with processing
    setModifiers(e.getModifiers());
    // Modifiers are set first so that the command sees the key event's modifiers.
    execute(abstractSeriesWindow);
  }

  public boolean hasToggleState() 
  {
    return false;
  }
}
