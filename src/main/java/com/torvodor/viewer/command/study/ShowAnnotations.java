/*
 * Controls how annotations are shown in a study window, gated by the "vw.view.annotations"
 * privilege. Each execute moves one step through a cycle of hidden, marker-only and full
 * annotation. The menu item is a check box that shows whether annotations are visible.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * This class supports changing the annotation visibility (on or off) for the
 * associated StudyWindow
 *
 */
public class ShowAnnotations extends StudyWindowCommandAdapter {

    /**
     * Returns false because the command does not have on/off ( toggling ) state but
     * instead cycles through full annotation, marker and off.
     *
     * @return false
     */
    @Override
    public boolean hasToggleState() {
        return false;
    }

    @Override
    public void execute(Object source) {
        StudyWindow studyWindow = findStudyWindow(source);
        boolean areAnnotationsVisible = studyWindow.isAnnotationsVisible();
        // Starting from hidden, one call gives visible markers, the next gives full annotation,
        // and the third hides them again in marker mode, ready for the next cycle.
        if (areAnnotationsVisible) {
            if (studyWindow.isInMarkerMode()) {
                studyWindow.toggleToFullAnnotation(true);
            } else {
                // The window is put back to marker mode before hiding, so the next call shows
                // markers rather than full annotation.
                studyWindow.toggleToMarker(true);
                studyWindow.setAnnotationVisible(false);
            }
        } else {
            studyWindow.toggleToMarker(true);
            studyWindow.setAnnotationVisible(true);
        }
        // Repaint is required so the new annotation state shows at once.
        studyWindow.repaint();
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        StudyWindow studyWindow = findStudyWindow(source);
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JCheckBoxMenuItem("Show Annotations");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        // The box is checked in both marker and full modes, because both count as visible.
        menuItem[0].setSelected(studyWindow.isAnnotationsVisible());
        return menuItem;
    }


    @Override
    public boolean isAvailable() {

        final boolean userCanViewAnnotations = PreferenceManager.getInstance()
                .hasPrivilege("vw.view.annotations");
        return userCanViewAnnotations;
    }

}
