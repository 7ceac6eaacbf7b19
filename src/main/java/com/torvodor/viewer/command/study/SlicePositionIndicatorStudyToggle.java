package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.util.StudyUtils;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * A command to show slice position indicators in all linked image sets.
 * 
 * 
 */
public class SlicePositionIndicatorStudyToggle extends StudyWindowCommandAdapter {

    /**
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.AbstractCommand#hasToggleState()
     */
    public boolean hasToggleState() {
        return true;
    }

    /**
     * Create a menuitem to show/hide slice position indicators in all linked image sets.
     *
     */
    public JMenuItem[] getMenuItem(Object source) {

        // Returns null when the study window, its series window manager or the window list is
        // missing.
        StudyWindow aStudyWindow = findStudyWindow(source);
        if (aStudyWindow == null || aStudyWindow.getSeriesWindowManager() == null
                || aStudyWindow.getSeriesWindowManager().getWindows() == null) {
            return null;
        }
        boolean aHasBTOSeries = false;

        // Iterate all windows in the study to see if there is a bto window in here
        for (DragAndDropWindow aWindow : aStudyWindow.getSeriesWindowManager().getWindows()) {
            // The item is offered only when at least one series window holds an image set that
            // StudyUtils.isBTOImageSet accepts. Otherwise null is returned.
            if (aWindow instanceof AbstractSeriesWindow
                    && StudyUtils.isBTOImageSet(((AbstractSeriesWindow) aWindow).getImageSet())) {
                aHasBTOSeries = true;
                break;
            }
        }
        if (!aHasBTOSeries) {
            return null;
        }

        JCheckBoxMenuItem[] aMenuItem = new JCheckBoxMenuItem[1];
        aMenuItem[0] = new JCheckBoxMenuItem("Show Slice Position Indicators");
        aMenuItem[0].addActionListener(createActionListenerWithSource(source));

        StudyWindow studyWindow = findStudyWindow(source);
        // The check mark reflects the study window's visibility flag at the moment the menu is
        // built.
        aMenuItem[0].setState(studyWindow.getSlicePositionIndicatorsVisible());

        return aMenuItem;
    }

    /**
     * Show/hide slice position indicators in all linked image sets.
     */
    public void execute(Object source) {
        StudyWindow studyWindow = findStudyWindow(source);
        // Flips the study-wide flag, so each run inverts whatever state the menu showed.
        boolean newMode = !studyWindow.getSlicePositionIndicatorsVisible();
        studyWindow.setSlicePositionIndicatorsVisible(newMode);
    }
}
