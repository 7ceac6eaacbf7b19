package com.zennerel.viewer.synth.ui;

/**
 *  This is the interface which is used for notifying a listener of a changed value.  
 */
public interface ValueChangeListener {
	/**
	 * Notifies the value change.
	 * @param theValue
	 */
	public void valueChangeNotification(String theValue);

}
