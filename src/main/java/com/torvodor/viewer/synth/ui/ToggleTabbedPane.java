package com.torvodor.viewer.synth.ui;

import javax.swing.JTabbedPane;

/**
 * ToggleTabbedPane: a JTabbedPane named "ToggleTabbedPane".
 *
 */
public class ToggleTabbedPane extends JTabbedPane  
{
	/**
	 * Constructor without LayoutPolicy just calls this
	 * one setting the TabLayoutPolicy to WRAP_TAB_LAYOUT.
	 * 
	 * @param theTabPlacement
	 */
	public ToggleTabbedPane(int theTabPlacement) 
	{
		// Tabs wrap onto several rows instead of scrolling.
		this(theTabPlacement, JTabbedPane.WRAP_TAB_LAYOUT);
	}

	public ToggleTabbedPane()
	{
		this(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
	}
	
	/**
	 * Constructor sets the TabPlacement and TabLayoutPolicy to the
	 * received values.
	 *  
	 * @param theTabPlacement
	 * @param theTabLayoutPolicy
	 */
	public ToggleTabbedPane(int theTabPlacement, int theTabLayoutPolicy) 
	{
		super(theTabPlacement, theTabLayoutPolicy);
		// A fixed name lets a Synth style bound by component name match this pane.
		setName("ToggleTabbedPane");
	}
}
