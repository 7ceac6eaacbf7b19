/*
 * Builds a checkable menu entry that shows whether a 3D window's reference lines are visible, and
 * flips that visibility when the command runs. getMenuItem reads the current state to set the
 * check mark and binds its listener to the window found for the source. execute either sets the
 * new state through a window manager's owner or toggles one window directly.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * <p>Description:ToggleReferenceLines.java is an action class responsible for
 *  toggling the 3D reference lines.</p>
 */
public class ToggleReferenceLines extends ThreeDWindowCommandAdapter {
    private static Logger itsLogger = Logger.getLogger(ToggleReferenceLines.class);

    /**
     * Determine whether the reference lines of the 3D viewport are visible and
     * if they are then set the menu item in the check state.
     */
    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        assert theSource != null;
        // This may be null when no 3D window matches the source; the item is still built and stays
        // unchecked.
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        JMenuItem[] aMenuItem = new JMenuItem[1];

        aMenuItem[0] = new JCheckBoxMenuItem("Toggle Reference Lines");
        if (aMenuItem[0] != null){
            if (aSeries3DWindow != null){
                // The check state is read only for a window that has an owner; if reading it
                // throws, the warning is logged and the item stays unchecked.
                if (aSeries3DWindow.getOwner() != null) {
                    try{
                        aMenuItem[0].setSelected(aSeries3DWindow.isReferenceLinesVisible());
                    } catch(Exception anException){
                        itsLogger.warn("Error while linking to 3D." + anException);
                    }
                }
            }
            // The listener is bound to the window found here, even when that is null.
            aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
        }
        return aMenuItem;
    }

    /**
     * Execute the toggle reference lines, toggle the 3D viewport setting.
     */
    @Override
    public void execute(Object theSource) {
        if (theSource != null) {
            if (theSource instanceof Series3DWindowManager) {
                Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) theSource;
                AbstractSeries3DWindow[] anAbstract3DWindows = aSeries3DWindowManager.getAbstract3DWindows();
                // The first window's state decides the new value for the owner, so the array must
                // hold at least one window; visible in window zero gives false.
                boolean isReferenceLineVisible = !anAbstract3DWindows[0].isReferenceLinesVisible();
                aSeries3DWindowManager.getOwner().setCrossReferenceLineVisible(isReferenceLineVisible);
                aSeries3DWindowManager.repaint();
            } else {
                // Any other source is resolved to a single window, which this branch uses without
                // a null check.
                AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
                aSeries3DWindow.setReferenceLinesVisibility(!aSeries3DWindow.isReferenceLinesVisible());
                aSeries3DWindow.repaint();
            }
        }
    } // end execute()
}
