/*
 * Toggle command for a 2D series window's global stack flag. The menu item is a check box that
 * shows the current flag, and choosing it runs execute, which inverts the flag on the window found
 * from the same source.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Defines a SeriesWindow command to enable/disable global stack.
 */
public class GlobalStackWindow extends SeriesWindowCommandAdapter {

  public GlobalStackWindow() {
  }

  /**
   * Returning true marks this as an on/off command; the state lives on the window, not in this
   * class.
   */
  public boolean hasToggleState() {
    return true;
  }

  public void execute(Object source) {
    Series2DWindow seriesWindow = findSeriesWindow(source);
    boolean newGSState = !seriesWindow.isGlobalStack();
    seriesWindow.setGlobalStack(newGSState);
  }

  public JMenuItem[] getMenuItem(Object source) {
    JCheckBoxMenuItem[] menuItem = new JCheckBoxMenuItem[1];
    menuItem[0] = new JCheckBoxMenuItem("Global Stack");
    menuItem[0].addActionListener(createActionListenerWithSource(source));

    Series2DWindow seriesWindow = findSeriesWindow(source);
    menuItem[0].setState(seriesWindow.isGlobalStack());

    return menuItem;
  }
}
