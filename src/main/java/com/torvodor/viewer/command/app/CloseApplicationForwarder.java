/*
 * Routes a key press to one of two CloseApplication commands based on the event source: the viewer
 * command in this package for render, study and series windows, and otherwise the browser command
 * of the same name. A new command instance is built for each key press.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

/**
 * Forwards to the right CloseApplication command for the current context
 */

public class CloseApplicationForwarder extends CommandAdapter {
  
  /**
   * Ignores the source and returns the command's default cursor.
   */
  public Cursor getCursor(Object source) {
    return getCursor();
  }
  
  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#keyPressed(java.awt.event.KeyEvent)
   */
  @SuppressWarnings("deprecation")
  public void keyPressed(KeyEvent theEvent) {
    // The viewer-side CloseApplication here uses its defaults: prompt, exit the process, leave the
    // study cache manager running.
    Object aSource = theEvent.getSource();
    if (aSource instanceof HeavyweightRenderWindow
    || aSource instanceof StudyWindow
    || aSource instanceof AbstractSeriesWindow
    || aSource instanceof hdrcRenderControl) {
      (new CloseApplication()).keyPressed(theEvent);
    } else {
      (new com.torvodor.viewer.command.amicasbrowser.CloseApplication()).keyPressed(theEvent);
    }
  }
  
  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#hasToggleState()
   */
  public boolean hasToggleState() {
    return false;
  }

}
