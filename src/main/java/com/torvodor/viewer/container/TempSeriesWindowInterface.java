/*
 * Contract for a series window that supplies its content panel, buttons and key map, accepts
 * SeriesWindowObserver registrations, and lets callers release and reacquire its 3D resources.
 */
package com.torvodor.viewer.container;

import com.torvodor.viewer.app.KeyMapEntry;

import javax.swing.JButton;
import javax.swing.JPanel;

public interface TempSeriesWindowInterface { 
	
	public JPanel getContentPanel();
	
	public JButton[] getButtonList();
	
	public KeyMapEntry[] getKeyMap();
	
	public void addSeriesWindowObserver(SeriesWindowObserver theObserver);
	
	void removeSeriesWindowObserver(SeriesWindowObserver theObserver);
	
	void dispose();  
	
	public void release3DResource();
	public void acquire3DResource();
	
}
