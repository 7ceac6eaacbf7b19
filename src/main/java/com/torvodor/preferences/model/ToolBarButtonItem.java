/*
 * Holds one toolbar button entry: a command code, an optional command name and the name of its
 * toolbar. Equality, hashing and the text form all depend on the command code alone.
 */
package com.torvodor.preferences.model;

public class ToolBarButtonItem {
	
	private String itsCommandCode;
	private String itsCommandName;
	private String itsToolBarName;
	
	
	/**
	 * The command name is not set here and stays null until setCommandName is called.
	 */
	public ToolBarButtonItem(String theCommandCode, String theToolBarName) {
		itsCommandCode = theCommandCode;
		itsToolBarName = theToolBarName;
	}

	public void setCommandCode(String theCommandCode) {
		itsCommandCode = theCommandCode;
	}

	public String getCommandCode() {
		return itsCommandCode;
	}

	public String getCommandName() {
		return itsCommandName;
	}

	public void setCommandName(String theCommandName) {
		itsCommandName = theCommandName;
	}
	
	public void setToolBarName(String theToolBarName) {
		itsToolBarName = theToolBarName;
	}

	
	public String getToolBarName() {
		return itsToolBarName;
	}

	/**
	 * Two items are equal when their command codes match, so name and toolbar are ignored;
	 * hashCode follows the same rule, with a null code hashing to 0.
	 */
	public boolean equals(Object theObject) {
		boolean isSame = false;
		if (theObject != null && theObject instanceof ToolBarButtonItem) {
			isSame = itsCommandCode.equals(((ToolBarButtonItem)theObject).itsCommandCode);
		}
		return isSame;
	}
	
	public int hashCode() {
		return itsCommandCode == null ? 0 : itsCommandCode.hashCode();
	}
	
	public String toString() {
		return itsCommandCode;
	}
}
