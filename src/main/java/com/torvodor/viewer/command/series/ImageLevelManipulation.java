/*
 * Toggle command for image-level manipulation on a 2D series window. A check box shows the current
 * flag, and execute inverts it and repaints the window so the change shows at once.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Defines a SeriesWindow command to enable/disable image-level manipulation.
 */
public class ImageLevelManipulation extends SeriesWindowCommandAdapter {

  public ImageLevelManipulation() {
  }

  public void execute(Object source) {
    Series2DWindow seriesWindow = findSeriesWindow(source);
    // While this flag is on, GroupWindow refuses to change grouping.
    seriesWindow.setImageLevelManipulation(!seriesWindow.isImageLevelManipulation());
    seriesWindow.repaint();
  }

  public JMenuItem[] getMenuItem(Object source) {
    JCheckBoxMenuItem[] menuItem = new JCheckBoxMenuItem[1];
    menuItem[0] = new JCheckBoxMenuItem("Image-level Manipulation");
    menuItem[0].addActionListener(createActionListenerWithSource(source));

    Series2DWindow seriesWindow = findSeriesWindow(source);
    menuItem[0].setState(seriesWindow.isImageLevelManipulation());

    return menuItem;
  }

}
