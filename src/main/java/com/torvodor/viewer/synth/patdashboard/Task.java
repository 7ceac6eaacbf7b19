/*
 * Contract for a minimizable window task; TaskButton reads its title, icon, tooltip and order, and
 * calls restore when clicked.
 */
package com.torvodor.viewer.synth.patdashboard;

import java.awt.Dimension;

import javax.swing.ImageIcon;

public interface Task {

	public void close();
	public void maximize();
	public void minimize();
	public void restore();
	public void restore(Dimension theSize);
	public String getTaskTitle();
	public ImageIcon getTaskIcon();
	public String getToolTipText();
	public int getTaskOrder();
	
	
}
