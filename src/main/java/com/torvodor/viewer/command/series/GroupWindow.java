/*
 * Toggle command for grouping a 2D series window's images, shown as a check box that reflects the
 * window's grouped flag. Both building the menu item and executing turn the container's group-all
 * setting off first, so opening the menu alone already clears group-all.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Defines a SeriesWindow command to enable/disable grouping of images.
 */
public class GroupWindow extends SeriesWindowCommandAdapter {
  private static Logger m_logger = Logger.getLogger(
          GroupWindow.class);

  public GroupWindow() {
  }

  public boolean hasToggleState() {
    return true;
  }

  public void execute(Object source) {
    Series2DWindow seriesWindow = findSeriesWindow(source);
    seriesWindow.getSeriesContainer().setGroupAllWindows(false);
    // While image-level manipulation is on, the grouped flag stays as it was and only an info
    // message is logged, so the check box keeps its old state next time.
    if(!seriesWindow.isImageLevelManipulation()){
      seriesWindow.setGrouped(!seriesWindow.isGrouped());
    } else {
      m_logger.info("execute():  cannot group SeriesWindow that has ImageLevelManipulation enabled");
    }
  }

  public JMenuItem[] getMenuItem(Object source) {
    JCheckBoxMenuItem[] menuItem = new JCheckBoxMenuItem[1];
    menuItem[0] = new JCheckBoxMenuItem("Group Window");
    menuItem[0].addActionListener(createActionListenerWithSource(source));

    Series2DWindow seriesWindow = findSeriesWindow(source);
    seriesWindow.getSeriesContainer().setGroupAllWindows(false);
    menuItem[0].setState(seriesWindow.isGrouped());

    return menuItem;
  }
}
