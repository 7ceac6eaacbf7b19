/*
 * Builds a menu entry that looks like a radio button and opens a single CustomMenuItem for
 * entering and saving a custom value. The icon shows as selected when the preference stored under
 * the given name equals the menu value passed in; that preference is read once in the constructor.
 * The selection state is left alone until the mouse first enters the menu. The inner listener then
 * sets isActivateSetSelected, selects the menu and removes itself.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.images.ImageLoader;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenu;

import org.apache.log4j.Logger;

public class CustomRadioButtonMenu extends JMenu
{
	
	private static final long serialVersionUID = 4963033571569571635L;
	private static final Logger itsLogger = Logger.getLogger(CustomMenuItem.class);

	/**
	 * Shared by all instances and loaded once with the class.
	 */
	private static final ImageIcon RADIO_BUTTON_SELECTED_ICON = ImageLoader.getImageIcon("radioButton_selected_11x11.png");
    private static final ImageIcon RADIO_BUTTON_UNSELECTED_ICON = ImageLoader.getImageIcon("radioButton_11x11.png");
    /**
     * Value this menu stands for, compared against the stored preference read at construction.
     */
    private Object aDefaultCustomPreferenceValue;
    private Object aSelectedCustomPreferenceValue;
    /**
     * Stays false until the first mouseEntered, so any earlier setSelected call, including the one
     * in the constructor, only changes the icon.
     */
    private boolean isActivateSetSelected = false;
    
    public CustomRadioButtonMenu(String theMenuText, String thePreferenceName, 
    		Object theCustomPreferenceMenuValue, String theCustomPreferenceName) {
        // The null custom value and, further down the chain, the 0, 0 range make CustomMenuItem
        // fall back to its stored preference and its default range of 100 to 1000.
        this(theMenuText, thePreferenceName, theCustomPreferenceMenuValue, theCustomPreferenceName, null);
    }

    public CustomRadioButtonMenu(String theMenuText, String thePreferenceName, 
    								   Object theCustomPreferenceMenuValue, String theCustomPreferenceName, Object theCustomPreferenceValue) {
    	this(theMenuText, thePreferenceName, theCustomPreferenceMenuValue, theCustomPreferenceName, theCustomPreferenceValue, 0, 0);
    }
    
    public CustomRadioButtonMenu(String theMenuText, String thePreferenceName, 
    								   Object theCustomPreferenceMenuValue, String theCustomPreferenceName, Object theCustomPreferenceValue,
    									int theMinInputRange, int theMaxInputRange) {
    	// A null option name keeps the item's own "Custom Size:" label.
    	this(theMenuText, null, thePreferenceName, theCustomPreferenceMenuValue, theCustomPreferenceName, theCustomPreferenceValue, theMinInputRange, theMaxInputRange);
    }
    public CustomRadioButtonMenu(String theMenuText, String theMenuOptionName, String thePreferenceName, 	Object theCustomPreferenceMenuValue, String theCustomPreferenceName, Object theCustomPreferenceValue,
    		int theMinInputRange, int theMaxInputRange) {
    	super(theMenuText);
    	setIconTextGap(2);
    	aSelectedCustomPreferenceValue = getPreference(thePreferenceName);
    	aDefaultCustomPreferenceValue = theCustomPreferenceMenuValue;
    	// Sets the initial icon now that both values are known; the flag is still false, so the
    	// menu's selection state is not touched.
    	setSelected(false);
    	addMouseListener(new CustomRadioButtonMenuMouseListener(this));
    	CustomMenuItem theMenuItem = new CustomMenuItem(theMenuOptionName, thePreferenceName,theCustomPreferenceMenuValue,	
				            				theCustomPreferenceName, theCustomPreferenceValue,
				            				theMinInputRange, theMaxInputRange);
    	this.add(theMenuItem);
    }
    
	/**
	 * Loads the value represented by a key
	 * 
     * @param thePreferenceName preference key or name
     */
    public Object getPreference(String thePreferenceName) {
    	
    	// Any exception from the preference manager is logged and null is returned, which leaves
    	// the icon unselected.
    	Object aResult = null;
    	
    	try {
    		aResult = PreferenceManager.getInstance().getPreference(thePreferenceName);
    	} catch(Exception theException) {
    		itsLogger.error(
    				"Error while loading the " +
    				thePreferenceName + " preference", theException);
    	}
    	return aResult;
    }
    
    /**
	 * Shows the selected radio icon when the stored preference matches this menu's value;
	 * the selection state itself is only changed once activated.
	 * @param theStatus
	 * @see javax.swing.JMenu#setSelected(boolean)
	 */
    public void setSelected(boolean theStatus) {    	
    	// A null on either side shows the unselected icon; otherwise the two objects must be equal
    	// by equals.
    	if((aDefaultCustomPreferenceValue != null) && (aSelectedCustomPreferenceValue != null)
    		&& (aSelectedCustomPreferenceValue.equals(aDefaultCustomPreferenceValue))) {
        	this.setIcon(RADIO_BUTTON_SELECTED_ICON);
        } else {
        	this.setIcon(RADIO_BUTTON_UNSELECTED_ICON);
        }
		if (isActivateSetSelected) {
			super.setSelected(theStatus);
		}
    }
    
    class CustomRadioButtonMenuMouseListener extends MouseAdapter {
		/**
		 * Same object as the enclosing instance; kept so this listener can remove itself from it.
		 */
		private CustomRadioButtonMenu itsMenu;

		CustomRadioButtonMenuMouseListener(CustomRadioButtonMenu theMenu) {
			itsMenu = theMenu;
		}

		/**
		 * Runs once: after turning on the flag and selecting the menu it removes itself, so later
		 * entries don't select the menu again.
		 */
		public void mouseEntered(MouseEvent theEvent) {
			isActivateSetSelected = true;
			CustomRadioButtonMenu.this.setSelected(true);
			itsMenu.removeMouseListener(this);
		}
	}
}
