package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * This class supports the cross reference line command toggle.
 *
 */
public class ShowCrossReferenceLines extends StudyWindowCommandAdapter {

    /**
     * Returns false because the cross reference line command is only a two-way
     * toggle.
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
        // Two-way flip of the current visibility; the menu check mark mirrors it when the menu is
        // built.
        studyWindow.setCrossReferenceLineVisible(!studyWindow.isCrossReferenceLinesVisible());
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        StudyWindow studyWindow = findStudyWindow(source);
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JCheckBoxMenuItem("Cross-Reference Lines Toggle");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        menuItem[0].setSelected(studyWindow.isCrossReferenceLinesVisible());
        return menuItem;
    }
}
