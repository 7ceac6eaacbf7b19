package com.torvodor.viewer.container;

import javax.swing.JMenuItem;

/**
 * Observers are registered through TempSeriesWindowInterface.addSeriesWindowObserver.
 */
public interface SeriesWindowObserver {

	/**
	 * Update the window caption/title bar.
	 * @param theCaption caption to display in the title bar
	 */
	public void updateTitleBar(String theCaption);

	/**
	 * Get the menu items associated to a single Series Window
	 * @return Menu items
	 */
	public JMenuItem[] getMenuItems();
	
}
