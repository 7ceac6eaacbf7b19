/*
 * A toggle button that stands for a minimized task in a NavigationPanel. It shows the task's
 * title, icon and tooltip. Clicking it restores the task and asks the parent panel to remove this
 * button.
 */
package com.torvodor.viewer.synth.patdashboard;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;

public class TaskButton extends JToggleButton implements ActionListener 
{
	private static final long serialVersionUID = -2133594269234941964L;
	private Task m_task;
	private NavigationPanel m_parent;

	public TaskButton(Task theTask, final NavigationPanel theParent)
	{
		super();
		m_task = theTask;
		m_parent = theParent;
		
		initGUI();
		setOpaque(false);
		setFocusPainted(false);
		setContentAreaFilled(false);
		setForeground(new Color(220, 220, 220));
		addActionListener(this);
		// With a null task the button stays blank.
		if (m_task != null) {
			setText(m_task.getTaskTitle());
			setIcon(m_task.getTaskIcon());
			setToolTipText(m_task.getToolTipText());
		}
	}
	
	/**
	 * Create the border, the dimension, and some GUI properties for the class
	 */
	private void initGUI() {
		try {
			this.setOpaque(false);
			this.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			this.setPreferredSize(new Dimension(155, 22));
			
			this.setOpaque(false);
			this.setFocusPainted(false);
			this.setContentAreaFilled(false);
			this.setForeground(new Color(220, 220, 220));
			addActionListener(this);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Restore the task and remove this button from the navigation panel.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		// Only events whose source is this button act; the task is restored before the parent
		// removes the button.
		if (e.getSource() == this) {
			m_task.restore();
			m_parent.removeTask(this);
		}
	}
	
	/**
	 * Method to return the current task.
	 * @return Task : The current task.
	 */
	public Task getTask() {
		return m_task;
	}
	
	/**
	 * @see com.torvodor.viewer.synth.patdashboard.Task#getTaskOrder()
	 */
	public int getTaskOrder()
	{
		if (m_task != null) {
			return m_task.getTaskOrder();
		}
		// A null task sorts as order 0.
		return 0;
	}
}
