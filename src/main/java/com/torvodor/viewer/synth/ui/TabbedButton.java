package com.torvodor.viewer.synth.ui;

import javax.swing.JButton;

/**
 * TabbedButton: a non-opaque-content JButton used as a Quick Filter button, which
 * also tells whether its state should be saved in the preferences.
 */
public class TabbedButton extends JButton 
{
	private static final long serialVersionUID = -4239399487457348069L;
	
	/**
	 * Whether the state of this button should be saved in the preferences.
	 */
	boolean isSaveStateinPreferenceValue = true;
	
	/**
	 * Constructor to set default behaviours of this class button instance.
	 */
	public TabbedButton( boolean isSavePreferenceValue )
	{
		isSaveStateinPreferenceValue = isSavePreferenceValue;
		// Opaque while the content area stays unfilled.
		setOpaque(true);
		setContentAreaFilled(false);
		// A fixed name lets a Synth style bound by component name match these quick filter
		// buttons.
		setName("TabbedButton_QuickFilter");
	}
	
	/**
	 * Returns if this tabbed button should save its state in the preferences.
	 * 
	 * @return If this button's state should be saved to persistent storage or not.
	 */
	public boolean isSaveStateinPreference()
	{
		return isSaveStateinPreferenceValue;
	}
}
