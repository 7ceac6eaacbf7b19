/*
 * Menu command that shows and flips the visibility of annotations in a 3D window. getMenuItem
 * builds a new check box on each call, ticked from the window's current visibility, and execute
 * inverts that visibility. Neither one touches a window when the source does not resolve to one.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class AnnotationVisibilityToggle extends ThreeDWindowCommandAdapter {
    @Override
    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItems = new JMenuItem[1];
        menuItems[0] = new JCheckBoxMenuItem("Show Annotations");
        AbstractSeries3DWindow series3DWindow = this.findSeries3DWindow(source);
        if (series3DWindow != null) {
            menuItems[0].setSelected(series3DWindow.isAnnotationsVisible());
        }
        return menuItems;
    }

    @Override
    public void execute(Object theSource) {
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
        if (series3DWindow != null) {
            series3DWindow.setAnnotationVisible(!series3DWindow.isAnnotationsVisible());
        }
    }
}
