package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * This class supports the auto series synchronization command invoked from the
 * series menu in swing.
 *
 */
public class SeriesSynchronization extends StudyWindowCommandAdapter {

    /**
     * Returns true as series synchronization is a toggle.
     *
     * @return true
     */
    @Override
    public boolean hasToggleState() {
        return true;
    }

    @Override
    public void execute(Object source) {
        StudyWindow studyWindow = findStudyWindow(source);
        // Flips the current state, then repaints so the change shows at once.
        studyWindow.setSeriesSynchronization(!studyWindow.isSeriesSynchronizationOn());
        studyWindow.repaint();
    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        StudyWindow studyWindow = findStudyWindow(source);
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JCheckBoxMenuItem("Auto Series Synchronization");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        // The check mark reflects the state at the time the menu is built.
        menuItem[0].setSelected(studyWindow.isSeriesSynchronizationOn());
        return menuItem;
    }
}
