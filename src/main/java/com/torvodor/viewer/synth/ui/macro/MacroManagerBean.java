/*
 * Holds one macro's name, step text, publish value and user id as plain strings; the constructor
 * sets all four, and each field has a getter and setter that do no checking or conversion.
 */
package com.torvodor.viewer.synth.ui.macro;

public class MacroManagerBean {

	private String itsMacroName;
	private String itsMacroSteps;
	/**
	 * Kept as a String rather than a boolean, so any text is accepted and stored as given.
	 */
	private String itsPublish;
	private String itsUserId;

	public MacroManagerBean(String theMacroName, String theMacroSteps, String thePublish, String theUserId) {
		itsMacroName = theMacroName;
		itsMacroSteps = theMacroSteps;
		itsPublish = thePublish;
		itsUserId = theUserId;
	}

	public String getMacroName() {
		return itsMacroName;
	}

	public void setMacroName(String theMacroName) {
		this.itsMacroName = theMacroName;
	}

	public String getMacroSteps() {
		return itsMacroSteps;
	}

	public void setMacroSteps(String theMacroSteps) {
		this.itsMacroSteps = theMacroSteps;
	}

	public String getPublish() {
		return itsPublish;
	}

	public void setPublish(String thePublish) {
		this.itsPublish = thePublish;
	}

	public String getUserId() {
		return itsUserId;
	}

	public void setUserId(String theUserId) {
		this.itsUserId = theUserId;
	}

}
