/*
 * Command that flips the manual link flag of the series window and shows that flag as a checkbox
 * menu item.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Toggles the manual link mode of the series window.
 * 
 */
public class ManualLinkWindow extends SeriesWindowCommandAdapter {
	
	@Override
	public boolean hasToggleState() {
		return true;
	}

	@Override
	public void execute(Object source) {
		Series2DWindow seriesWindow = findSeriesWindow(source);
		// Each execution inverts the current flag, so two calls restore the original state.
		seriesWindow.setManuallyLinked(!seriesWindow.isManuallyLinked());
	}

	@Override
	public JMenuItem[] getMenuItem(Object source) {
		// A new checkbox item is built on every call, and its checked state is read from the
		// window at that time.
		JCheckBoxMenuItem[] m_menuItem = new JCheckBoxMenuItem[1];

		m_menuItem[0] = new JCheckBoxMenuItem("Manual Link");
		m_menuItem[0].addActionListener(createActionListenerWithSource(source));
		m_menuItem[0].setEnabled(true);
		
		Series2DWindow seriesWindow = findSeriesWindow(source);
		m_menuItem[0].setState(seriesWindow.isManuallyLinked());
		
		return m_menuItem;
	}
}
