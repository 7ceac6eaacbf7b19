/*
 * Adds a checkbox menu item that turns the DICOM overlay on or off for a whole study window. The
 * item's check mark shows the window's current overlay visibility when the menu is built, and
 * running the command flips that visibility.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class DICOMOverlayStudyToggle extends StudyWindowCommandAdapter {

	@Override
	public boolean hasToggleState() {
		return true;
	}
	
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		JCheckBoxMenuItem[] m_menuItem = new JCheckBoxMenuItem[1];
        m_menuItem[0] = new JCheckBoxMenuItem("Study DICOM Overlay");
        m_menuItem[0].addActionListener(this.createActionListenerWithSource(source));
        StudyWindow studyWindow = this.findStudyWindow(source);
        m_menuItem[0].setState(studyWindow.isAllDICOMOverlayVisible());
        return m_menuItem;
	}

	@Override
	public void execute(Object source) {
		final StudyWindow studyWindow = this.findStudyWindow(source);
		// The new mode comes from the window's current state, not from the menu item's check mark,
		// so the toggle also works when the command runs without a menu.
		boolean newMode = !studyWindow.isAllDICOMOverlayVisible();
		studyWindow.setDICOMOverlayVisible(newMode);
	}
	
	
}
