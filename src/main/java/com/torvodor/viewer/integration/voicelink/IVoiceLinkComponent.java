/*
 * Defines the contract the viewer uses to drive an external dictation application. It covers login
 * and logoff, opening and creating reports by accession number and MRN, adding or removing
 * accessions, saving or discarding, and moving or showing the application's window.
 * Implementations report progress to a registered IVoiceLinkEventListener as events carrying the
 * STATE_ codes declared here. Methods that touch a report throw VoiceLinkException when they fail.
 */
package com.torvodor.viewer.integration.voicelink;

import java.awt.Rectangle;

public interface IVoiceLinkComponent {

	/**
	 * Report codes, numbered 0 to 6.
	 */
	public static final int SUCCESS = 0;
	public static final int REPORT_NOTAVAILABLE = 1;
	public static final int REPORT_CANNOTCREATE = 2;
	public static final int REPORT_NOTEXISTS = 3;
	public static final int REPORT_EXISTS = 4;
	public static final int REPORT_ORDERNOTEXISTS = 5;
	public static final int REPORT_UNKNOWNERROR = 6;

	/**
	 * State codes are carried by IVoiceLinkEvent.getState. VoiceLinkEventListener switches on
	 * these values, so a new code does nothing until a matching case is added there.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_DESTROY = 1;
	public static final int STATE_EDIT = 2;
	public static final int STATE_CANCEL = 3;
	public static final int STATE_SAVE = 4;
	public static final int STATE_OPEN = 5;
	public static final int STATE_CLOSE = 6;
	public static final int STATE_LOGIN = 7;
	public static final int STATE_LOGOUT = 8;
	public static final int STATE_TRANSCRIBED = 9;
	public static final int STATE_SIGNED = 10;
	public static final int STATE_TRANSCRIBED_AND_SAVED = 11;
	public static final int STATE_SENT_TO_EDITOR = 12;
	public static final int STATE_APPROVED = 13;
	public static final int STATE_DELETED = 14;
	public static final int STATE_OPEN_READ_ONLY = 15;

	/**
	 * These continue the report codes after REPORT_UNKNOWNERROR (6). STATE_LOGIN and STATE_LOGOUT
	 * also use 7 and 8, so a value must not be compared against both sets.
	 */
	public final static int UNFINALREPORTEXISTS = 7;
	public final static int ALLFINALREPORTEXISTS = 8;

	public boolean login(String theUserName, String thePassword, String theServer, String theApplication);

	public void closeApplication();

	public void logoff();

	public boolean isInstalled();

	public void setVoiceLinkEventListener(IVoiceLinkEventListener theListener);

	public void removeVoiceLinkEventListener(IVoiceLinkEventListener theListener);

	public void openReport(String theAccessionNumber, String theMRN) throws VoiceLinkException;

	public void createReport(String theAccessionNumber, String theMRN) throws VoiceLinkException;

	public int getReportStatus(String theAccessionNumber, String theMRN);

	/**
	 * This overload takes several accession numbers under a single MRN.
	 */
	public void createReport(String[] theAccessionNumbers, String theMRN) throws VoiceLinkException;

	public void saveReport() throws VoiceLinkException;

	public void discardReport() throws VoiceLinkException;

	public void addAccessions(String[] theAccessionNumbers) throws VoiceLinkException;

	public void removeAccessions(String[] theAccessionNumbers) throws VoiceLinkException;

	public void setAutoNextEnable(boolean theEnable);

	public int getState();

	public Rectangle getWindowLocationAndSize();

	public void minimizeWindow();

	public void maximizeWindow();

	public void showWindow();

	public void hideWindow();

	public void restoreWindow();

	public void restoreWindow(Rectangle theBounds);

	public int getUserProfile(int theProfileType);

}
