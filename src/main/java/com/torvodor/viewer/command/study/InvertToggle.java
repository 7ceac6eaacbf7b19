/*
 * Toggles grayscale inversion for every image in the study window found from the source. It also
 * builds a check box menu item whose label and tick show the current state.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Invert the grayscale of all images on the current Study.
 * 
 */
public class InvertToggle extends StudyWindowCommandAdapter
{
    public InvertToggle()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    public void execute(Object theSource)
    {
        final StudyWindow aStudyWindow = findStudyWindow(theSource);
        // Flips the window-wide flag, so each run undoes the one before.
        aStudyWindow.setWindowsInverted(!aStudyWindow.isWindowsInverted());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#getMenu()
     */
    public JMenuItem[] getMenuItem(Object theSource)
    {
        final StudyWindow aStudyWindow = findStudyWindow(theSource);

        JMenuItem aJMenuItem[] = new JMenuItem[1];
        // The label is fixed when the item is built: an inverted window offers "Clear All Invert",
        // any other window "Invert All".
        if (aStudyWindow.isWindowsInverted())
        {
            aJMenuItem[0] = new JCheckBoxMenuItem("Clear All Invert");
        }
        else
        {
            aJMenuItem[0] = new JCheckBoxMenuItem("Invert All");
        }

        aJMenuItem[0].addActionListener(createActionListenerWithSource(theSource));
        aJMenuItem[0].setSelected(aStudyWindow.isWindowsInverted());

        return aJMenuItem;
    }
}
