/*
 * Lets the user switch the viewer to lossy images for the current session. The menu item appears
 * only when the user holds both the lossless-viewing and lossy-access privileges. Executing it
 * asks for confirmation when images are currently lossless, then passes the static lossless flag
 * to the study manager as the lossy override.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * This class supports a selection of the lossless image menu command.
 *
 */
public class ShowLossless extends StudyWindowCommandAdapter {

    @Override
    public void execute(Object source) {
        StudyWindow studyWindow = findStudyWindow(source);

        if (StudyManager.getLossless()) {
            // The Synth look and feel is applied only while the dialog is shown and is reset right
            // after, whichever button is pressed.
            LookAndFeelManager.setSynthLookAndFeel();
            int choice = JOptionPane.showConfirmDialog(null,
                    "Do you want to display LOSSY images for the current session of the Viewer?",
                    "Image Quality Confirmation", JOptionPane.YES_NO_OPTION);
            LookAndFeelManager.resetSystemLookAndFeel();
            // Any answer other than Yes, including closing the dialog, returns before the override
            // is touched.
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // The value passed is true after a confirmed switch from lossless, and false when images
        // were not lossless to begin with.
        studyWindow.getStudyManager().setLossyOverride(StudyManager.getLossless());
    }

    /**
     * Returns the Show Lossy menu item if the user is allowed to view lossless
     * images and to access lossy images; otherwise null.
     */
    @Override
    public JMenuItem[] getMenuItem(Object source) {
        if (PreferenceManager.getInstance().hasPrivilege("vw.canviewlossless")
                && PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy")) {

            JMenuItem[] menuItem = new JMenuItem[1];
            menuItem[0] = new JCheckBoxMenuItem("Show Lossy");
            // The box is checked when images are not lossless.
            menuItem[0].setSelected(!StudyManager.getLossless());
            menuItem[0].addActionListener(createActionListenerWithSource(source));

            return menuItem;
        }
        // Null, not an empty array, is returned when either privilege is missing.
        return null;
    }
}
