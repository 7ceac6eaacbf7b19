/*
 * Builds the information panel's system details by adding labelled entries through the inherited
 * addProperty, taking host values from JVM system properties and adding an HTML notice as free
 * text. The three-argument constructor runs the no-argument one first, then adds the viewer
 * version, build and timestamp entries. Each setter adds exactly one entry under a fixed label.
 */
package com.torvodor.viewer.synth.ui.model;

/**
 * system information data model to be used by information panel
 */
public class SystemInformation extends InformationDataModel {
	private static final String KAKADU_USAGE = "This software uses the Kakadu Software"
			+ "<sup>TM</sup>" + " JPEG2000 developer toolkit (www.kakadusoftware.com).";

	/**
	 * The year is the first four characters of a fixed digit string, and the text is wrapped in an
	 * HTML table row so that the panel renders it in a small font.
	 */
	private static final String copyright = "<table><tr style=font-size:9 >Copyright \u00A9 "
			+ "20201110".substring(0, 4)+" Sample Imaging Corp. <br><br>" 
			+ " This software is property of Sample Imaging Corp. "
			+ "Unauthorized access to, copying or distribution of the software is prohibited. "
			+ "The software and the intellectual property embodied herein is protected by law, "
			+ "including without limitation the copyright laws of the United States." + "</tr></table>";

	/**
	 * cretes a system information bean.
	 */
	public SystemInformation() {
		// System.getProperty returns null for an unset property, so these entries can be given a
		// null value.
		setUserName(System.getProperty("user.name"));
		setTimeZone(System.getProperty("user.timezone"));
		setHomeDirectory(System.getProperty("user.home"));
		setJREVersion(System.getProperty("java.runtime.version"));
		setFreeText(KAKADU_USAGE + SystemInformation.copyright);
	}

	public SystemInformation(String theVerion, String theBuild, String theTimeStamp) {
		// The this() call has to come first, so the host entries are always added before the
		// version, build and timestamp entries.
		this();
		setViewerVersion(theVerion);
		setViewerBuild(theBuild);
		this.setTimeStamp(theTimeStamp);
	}

	
	/**
	 * set user name
	 * 
	 * @param theUserName
	 */
	public void setUserName(String theUserName) {
		this.addProperty("User Name ", theUserName);
	}

	/**
	 * set user home directory
	 * 
	 * @param theDir
	 */
	public void setHomeDirectory(String theDir) {
		this.addProperty("Home Directory ", theDir);

	}

	/**
	 * set system time zone
	 * 
	 * @param theTimeZone
	 */
	public void setTimeZone(String theTimeZone) {
		this.addProperty("Time Zone ", theTimeZone);
	}

	/**
	 * set JRE version
	 * 
	 * @param theValue
	 */
	public void setJREVersion(String theValue) {
		this.addProperty("JRE Version ", theValue);
	}

	public void setViewerVersion(String theValue) {
		this.addProperty("Viewer Version", theValue);
	}

	public void setViewerBuild(String theValue) {
		this.addProperty("Viewer Build", theValue);
	}

	public void setTimeStamp(String theValue) {
		this.addProperty("Viewer Timestamp", theValue);
	}

	public void setServerVersion(String theValue) {
		this.addProperty("Product Version", theValue);
	}
}
