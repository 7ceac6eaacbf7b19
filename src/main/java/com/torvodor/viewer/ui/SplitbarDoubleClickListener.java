package com.torvodor.viewer.ui;

/**
 * This is a hook to notify listeners when StudyWindow's splitbars are double-clicked
 * on, so also the SeriesWindow's splitbars can update themselves.
 * 
 *
 */
public interface SplitbarDoubleClickListener {

	/**
	 * This method must be implemented by the listener.
	 * Mostly this would probably be a JSplitPane, and you tell it to snap to its proportions.
	 * 
	 * @param orientation This identifies the split orientation, to notify the listener
	 * 					which side contains the one-up.
	 */
	public void mouseClicked(String orientation);

}
