/*
 * Named string keys for the viewer launch service and the viewer's command-line parameters.
 * ViewerApplicationWrapper implements this interface so it can use the names as inherited fields.
 * It uses them as keys into its argument map, and it writes some of them back into that map before
 * it asks the local launch service to start a viewer.
 */
package com.torvodor.viewer.service;

/**
 Defines the constants needed for the viewer launch service and the viewer.
 */
public interface ViewerLaunchConstants {
	String VIEWER_LAUNCH_SERVICE_REGISTER_SESSION_ID = "sessionId";
	String VIEWER_LAUNCH_SERVICE_REGISTER_PORT = "port";
	String VIEWER_LAUNCH_SERVICE_PING = "ping";
	String HTTP_MESSAGE_HEADER = "Messagefromclient";
	/**
	 * Every P_ name below, plus the local study directory and browser-visible names, is this
	 * prefix joined to a name, e.g. "-P" + "reuseViewer" gives "-PreuseViewer".
	 */
	String PROGRAM_PARAMETER_PREFIX = "-P";
	String JAVA_PARAMETER_PREFIX = "-J";
	String USER_COOKIE_PARAMETER_NAME = "TorvodorUserId";
	String VERSION_FILENAME = "version.txt";
	String VIEWER_LOCATION_PARAMETER_NAME = "viewerLocation";
	/**
	 * The wrapper stores the server's viewer version under this key; if that version is empty, no
	 * launch request is sent.
	 */
	String VIEWER_VERSION_ON_SERVER_PARAMETER_NAME = "viewerVersionOnServer";
	String NEED_EXPLICIT_CALL_PARAMETER_NAME = "needExplicitCall";
	String LAUNCHED_FROM_LOCAL_APP_PARAMETER_NAME = "launchedFromLocalApp";
	String LAUNCHED_FROM_DOWNLOAD_PAGE = "fromDownloadPage";
	String DEFAULT_USER_NAME_PARAMETER_NAME = "LoginID";

	String REUSE_VIEWER_PARAMETER_NAME = "reuseViewer";
	String SERVER_URL_PARAMETER_NAME = "serverURL";
	String DEFAULT_HOST_PARAMETER_NAME = "defaultHostID";
	String STUDY_ID_PARAMETER_NAME = "studyInstanceUID";
	String VIEWER_ID_PARAMETER_NAME = "viewerID";
	String QC_PARAMETER_NAME = "qcParams";
	String ACTION_PARAMETER_NAME = "action";
	String RAND_PARAMETER_NAME = "rand";
	String ACCESSION_NUMBER_PARAMETER_NAME = "AccessionNumber";
	String LIGHT_UI_PARAMETER_NAME = "lightUI";
	String ORTHO_SPLASH_SCREEN_PARAMETER_NAME = "orthoSplashScreen";
	String SET_VISIBLE_PARAMETER_NAME = "setVisible";

	String SERIESINSTANCEUIDS_PARAMETER_NAME = "seriesInstanceUids";
	String ENABLE_SERVER_SELECT_PARAMETER_NAME = "enableServerSelect";
	String P_ENABLE_SERVER_SELECT_PARAMETER_NAME = "-PenableServerSelect";

	String P_DEFAULT_USER_NAME_PARAMETER_NAME = "-PdefaultUserName"; 
	String P_DEFAULT_PASSWORD_PARAMETER_NAME = "-PdefaultPassword"; 
	String P_NTLM_AUTHORIZATION_PARAMETER_NAME = "-PntlmAuthorization"; 
	String P_USER_COOKIE_PARAMETER_NAME = "-PuserCookie"; 
	/**
	 * "false" while a viewer with the same ID runs makes the wrapper exit; "trueNoReauth" or no
	 * value lets a running viewer be reused without re-authentication.
	 */
	String P_REUSE_VIEWER_PARAMETER_NAME = "-PreuseViewer"; 
	String P_SERVER_URL_PARAMETER_NAME = "-PserverRootURL"; 
	String P_DEFAULT_HOST_PARAMETER_NAME = "-PdefaultHostID"; 
	String P_STUDY_ID_PARAMETER_NAME = "-PdefaultStudyUID";
	String P_VIEWER_ID_PARAMETER_NAME = "-PviewerID"; 
	String P_QC_PARAMETER_NAME = "-PqcParams";
	String P_ACTION_PARAMETER_NAME = "-Paction";
	String P_ACCESSION_NUMBER_PARAMETER_NAME = "-PdefaultAccesionNumber";
	String P_LIGHT_UI_PARAMETER_NAME = "-PlightUI";
	String P_ORTHO_SPLASH_SCREEN_PARAMETER_NAME = "-PorthoSplashScreen";

	String P_REUSABLE_VIEWER_PARAMETER_NAME = "-Preusable";
	/**
	 * When absent the viewer is shown; any value other than "true", ignoring case, hides it.
	 */
	String P_SET_VISIBLE_PARAMETER_NAME = "-PsetVisible";
	String P_SECOND_VIEWER_PARAMETER_NAME = "-Psecondary";

	// Argument names that take their value from the following command line argument
	String RUN_PARAMETER_NAME = "-run";
	/**
	 * If one of these names is the last argument, an error is logged and no map entry is made.
	 */
	String ERROR_LOG_PARAMETER_NAME = "-err";
	String OUT_LOG_PARAMETER_NAME = "-out";
	String JVM_PARAMETER_NAME = "-jvm";
	String WORKING_DIRECTORY_PARAMETER_NAME = "-wd";

	String LOCAL_STUDY_DIR_PARAMETER_NAME = "-PlocalStudyDirectory";
	/**
	 * Read with Boolean.parseBoolean, so an absent value means false.
	 */
	String P_BROWSER_VISIBLE = "-PsetBrowserVisible";
}
