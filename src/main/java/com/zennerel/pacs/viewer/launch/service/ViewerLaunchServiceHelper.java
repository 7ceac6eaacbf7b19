/*
 * Launches, closes or caches studies in a desktop viewer, driven by one request's parameter map.
 * start runs preLaunch first. preLaunch picks a viewer ID, falling back to the user name with
 * non-alphanumerics stripped, and builds the service invoker and control client. It also records
 * whether the viewer is already running, sets the install directory and derives a base URL from
 * the server URL before setting credentials. start then either hands the map to launchServer when
 * it came from the local app, or dispatches on the action to closeViewer, cacheStudy or
 * launchViewer, all of which read the fields preLaunch fills.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.DirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ViewerControlServiceClient;
import com.torvodor.viewer.invoker.ViewerServiceInvoker;
import com.torvodor.viewer.service.ViewerLaunchConstants;
import com.torvodor.viewer.util.UserSecurityToken;

import java.io.File;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;

public class ViewerLaunchServiceHelper implements ViewerLaunchConstants {

	private Map<String, String> itsParameters;
	private static final Logger itsLogger = Logger
			.getLogger(ViewerLaunchServiceHelper.class);

	protected String itsInitError;

	/**
	 * Process name that must be running for cache and addcache requests to be forwarded; otherwise
	 * those requests report failure.
	 */
	private static final String VIEWER_PROCESS_NAME = "aViewer.exe";
	private static final String CACHE = "cache";
	private static final String ADDCACHE = "addcache";

	private ViewerServiceInvoker itsViewerServiceInvoker;
	private ViewerControlServiceClient itsViewerControlServiceClient;
	private String itsBaseURL;
	/**
	 * Captured once in preLaunch and left false if that query threw; start uses it to skip repeat
	 * download-page launches, and launchViewer passes it as the explicit-call flag.
	 */
	private boolean itsViewerRunning;

	/*
	 * This class is used to launch the viewer.
	 */

	private boolean preLaunch(Map<String, String> parameters) {
		// Stored first because getViewerID, getCodeBase and every later step read the map through
		// this field.
		itsParameters = parameters;
	
		String viewerID = ViewerLaunchServiceUtils
				.getViewerID(itsParameters);
		
		if (StringUtils.isNullOrEmpty(viewerID)) {
			// No viewer ID given, use the username as viewerID.
			viewerID = System.getenv("username").replaceAll("[^A-Za-z0-9]", "");
		}

		itsViewerServiceInvoker = new ViewerServiceInvoker(viewerID);
		itsViewerControlServiceClient = new ViewerControlServiceClient(viewerID);
		// The invoker is given the same control client, so both are keyed by the one viewer ID
		// chosen above.
		itsViewerServiceInvoker.setViewerControlServiceClient(itsViewerControlServiceClient);
		try {
			itsViewerRunning = itsViewerControlServiceClient.isViewerRunning();
			itsViewerServiceInvoker.setViewerBorrowed(itsViewerRunning);
			itsLogger.info("Viewer Request from Reach. isViewerBorrowed? :" + itsViewerRunning);
		}catch (NullPointerException e){
			// Viewer state could not be determined; continue with the launch.
		}
		File viewLocation = new File(parameters.get("viewerLocation"));
		DirectoryLocator.setDefaultApplicationInstallationDirectory(viewLocation);
		DirectoryLocator.setApplicationInstallationDirectory(viewLocation);	

		try {
			// getCodeBase returns null when no server URL is given; getProtocol then throws, the
			// catch below logs it, preLaunch returns false and start stops.
			URL aCodeBase = getCodeBase();			
			String aProtocol = aCodeBase.getProtocol();
			int aPort = aCodeBase.getPort();
			StringBuilder aBuffer = new StringBuilder(aProtocol);
			aBuffer.append("://");
			aBuffer.append(aCodeBase.getHost());
			// Add port only if it is not the default HTTP or HTTPS port.
			if (aPort != -1 && aPort != 80 && aPort != 443){
				aBuffer.append(":");
				aBuffer.append(aPort);
			}
			if ("file".equals(aProtocol)) {
				// We added a "!" between the viewer jar file and servlet class because the
				// service call adds one more forward slash to indicate the service name.
				if (aBuffer.toString().endsWith("jar")) {
					aBuffer.append("!/");
				}
				aBuffer.append(aCodeBase.getFile());
			}
			else {
				aBuffer.append("/");
			}

			String aBaseURL = aBuffer.toString();
			itsBaseURL = aBaseURL;
			itsLogger.info("itsBaseURL = " + aBaseURL);

			// Credentials are tied to the base URL, so they are set only after it is built; a
			// throw here also makes preLaunch return false.
			itsViewerServiceInvoker.setCredentials(itsBaseURL, ViewerLaunchServiceUtils.getUserName(itsParameters),
					ViewerLaunchServiceUtils.getCookie(itsParameters));
		}
		catch (Exception e) {
			itsLogger.error("Failed in init().", e);
			return false;
		}

		return true;
	}

	private void closeViewer() {
		itsLogger.info("Closing viewer......");
		try {
			itsViewerControlServiceClient.closeViewerWindow();
		}
		catch (Exception anException) {
			itsLogger.error("Failed to close the primary viewer window.", anException);
		}
	}

	private boolean launchOrCloseViewer() {
		// close matches after trimming and ignoring case, while cache and addcache must match
		// exactly; null or any other action falls through to launchViewer.
		String anAction = itsParameters.get("action");
		itsLogger.info("aAction = " + anAction);
		if (anAction != null
				&& anAction.trim().length() > 0
				&& anAction.trim().equalsIgnoreCase("close")) {
			itsLogger.info("Closing the viewer.");
			closeViewer();
			itsLogger.info("Viewer window closed.");
			return true;
		}

		else if (CACHE.equals(anAction) || ADDCACHE.equals(anAction)) {
			if (ViewerLaunchServiceUtils.isUserProcessRunning(VIEWER_PROCESS_NAME)) {
				return cacheStudy(anAction);
			} else {
				return false;
			}
		}

		return launchViewer();
	}

	private boolean cacheStudy(String anAction) {
		String aStudyInstanceUID = itsParameters.get("studyInstanceUID");
		String aAccesionNumber = itsParameters.get("AccessionNumber");

		itsLogger.info("StudyInstanceUID :" + aStudyInstanceUID
				+ "AccesionNumber :" + aAccesionNumber);

		// Either ID may be null; both are passed on unchecked, and success is reported once the
		// call returns without throwing.
		itsViewerServiceInvoker.cacheStudy(itsBaseURL, anAction,
				aStudyInstanceUID, aAccesionNumber);

		return true;
	}

	private boolean launchViewer() {
		boolean aSuccessfulFlag = true;
		String aUserIdCookie = itsParameters.get("TorvodorUserId");
		String aLoginId = itsParameters.get("LoginID");
		String aUserName = null;
		String anAuthorization = null;
		try {
			anAuthorization = itsParameters.get("Auth");
		} catch (RuntimeException anIgnoredException){
			itsLogger.info("Caught and ignored exception when trying to get parameter \"Auth\".", anIgnoredException);
		}
		itsLogger.info("Launching viewer...");

		String aStudyInstanceUID = itsParameters.get("studyInstanceUID");
		itsLogger.info("aStudyInstanceUID = " + aStudyInstanceUID);

		try {
			String seriesInstanceUids = itsParameters
					.get("seriesInstanceUids");
			itsLogger.info("seriesInstanceUids=" + seriesInstanceUids);
			String action = itsParameters.get("action");
			String aRandamizationnumber = itsParameters
					.get("rand");
			itsLogger.info("Randamizationnumber = " + aRandamizationnumber);
			String aQCParams = itsParameters.get("qcParams");

			// Optional values become name=value pairs, each followed by an ampersand, with decoded
			// qcParams last. Example: action=open, seriesInstanceUids=1.2, rand=7 and qcParams
			// a%3Db give action=open&seriesInstanceUids=1.2&rand=7&a=b; without qcParams the
			// string ends in an ampersand.
			StringBuilder launchParams = new StringBuilder();

			if (!StringUtils.isNullOrEmpty(action)) {
				launchParams.append("action");
				launchParams.append("=");
				launchParams.append(action);
				launchParams.append("&");
			}
			if (!StringUtils.isNullOrEmpty(seriesInstanceUids)) {
				launchParams.append("seriesInstanceUids");
				launchParams.append("=");
				launchParams.append(seriesInstanceUids);
				launchParams.append("&");
			}

			if (!StringUtils.isNullOrEmpty(aRandamizationnumber)) {
				launchParams.append("rand");
				launchParams.append("=");
				launchParams.append(aRandamizationnumber);
				launchParams.append("&");
			}

			if (!StringUtils.isNullOrEmpty(aQCParams)) {
				launchParams.append(URLDecoder.decode(aQCParams, "UTF-8"));
			}

			boolean isLaunchedUsingPlugIn = !StringUtils
					.isNullOrEmpty(aQCParams);

			boolean isStudyInstanceUIDPresent = !StringUtils
					.isNullOrEmpty(aStudyInstanceUID);

			boolean launchStudyWindow = false;
			itsLogger.info(" isStudyInstanceUIDPresent "
					+ isStudyInstanceUIDPresent + " "
					+ !StringUtils.isNullOrEmpty(seriesInstanceUids));

			// A study window opens when a study UID, qcParams or series UIDs are present; only
			// when all three are empty does the viewer show its browser instead.
			if (!isStudyInstanceUIDPresent) {
				if (isLaunchedUsingPlugIn) {
					launchStudyWindow = true;
				} else if (!StringUtils.isNullOrEmpty(seriesInstanceUids)) {
					launchStudyWindow = true;
				}
			} else {
				itsLogger.info(" Study is present");
				launchStudyWindow = true;
			}

			itsLogger.info(" Launch Window : " + launchStudyWindow);
			itsLogger.info(" Launch Param : " + launchParams);

			// When a viewer is already running, displayBrowser or loadStudy
			// must be called explicitly.
			boolean aNeedExplicitCall = itsViewerRunning;
			itsLogger.info("Need explicit call to displayBrowser/loadStudy: " + aNeedExplicitCall);

			itsViewerServiceInvoker.setUseLightUI(useLightUI());
			itsViewerServiceInvoker.setUseOrthoSplash(useOrthoSplashScreen());
			itsViewerServiceInvoker.setEnableServerSelect(enableServerSelect());
			itsViewerServiceInvoker.setFromDownloadPage(fromDownloadPage());

			// The user name stays null without a login ID. Basic authorization takes the name from
			// its credentials, NTLM uses the login, and a cookie, checked last, sets the login
			// either way.
			if (!StringUtils.isNullOrEmpty(aLoginId)) {
				UserSecurityToken itsUserSecurityToken = new UserSecurityToken(aLoginId,
						anAuthorization, aUserIdCookie);

				if (itsUserSecurityToken.isBasicAuthorization()) {
					PasswordAuthentication credentials = itsUserSecurityToken.getBasicAuthorizationCredentials();
					aUserName = credentials.getUserName();
				}
				else if (itsUserSecurityToken.isNtlmAuthorization()) {
					aUserName = itsUserSecurityToken.getLogin();
				}
				if (itsUserSecurityToken.hasCookie()) {
					aUserName = itsUserSecurityToken.getLogin();
				}
			}

		if (!launchStudyWindow) {
			itsLogger.info("Launching viewer...");
			itsViewerServiceInvoker.displayBrowser(itsBaseURL, aUserName, aUserIdCookie, true, aNeedExplicitCall, true);
			itsLogger.info("Finished launching viewer.");
			}
		else {
			// The viewer knows how to load a specific study, so load it now.
			itsLogger.info("Loading study " + aStudyInstanceUID + " ...");				
			// The whole parameter string is URL-encoded again so it travels as one argument;
			// aStudyInstanceUID may be null here when only series UIDs or qcParams chose this
			// branch.
			itsViewerServiceInvoker.loadStudy(itsBaseURL, aStudyInstanceUID,
					false, aUserName, null, aUserIdCookie,
					true, aNeedExplicitCall,
					URLEncoder.encode(launchParams.toString(), "UTF-8"));
			itsLogger.info("Finished launching viewer with study: "+ aStudyInstanceUID);
			}
		} catch (Exception anException) {
			// Any failure while building parameters or calling the invoker is logged and reported
			// as false instead of being thrown.
			aSuccessfulFlag = false;
			itsLogger.warn("Unable to launch viewer", anException);
		}

		return aSuccessfulFlag;
	}

	public boolean start(Map<String, String> parameters) {
		itsLogger.info("Initializing for launch...");
		if (!preLaunch(parameters)) {
			itsLogger.info("Pre-launch failed.");
			return false;
		}
		// A download-page request while the viewer already runs counts as success without another
		// launch.
		if (fromDownloadPage() && itsViewerRunning){
			itsLogger.info("Launch request is from the download page and the viewer is running, do not launch again.");
			return true;
		}

		itsLogger.info("Starting viewer...");
		try {
			// The key is removed, not just read, so launchServer receives the map without it; a
			// missing value parses as false and leads to launchOrCloseViewer.
			boolean isLaunchedFromLocalApp = 
					Boolean.valueOf(itsParameters.remove("launchedFromLocalApp"));
			boolean aSuccessfulFlag = true;
			if (isLaunchedFromLocalApp){
				itsViewerServiceInvoker.launchServer(itsParameters);
			}
			else{
				aSuccessfulFlag = launchOrCloseViewer();	
			}
			
			itsLogger.info("Viewer launched or closed successfully: "
					+ aSuccessfulFlag);
			return aSuccessfulFlag;
		} catch (Exception anException) {
			itsLogger.warn("Caught exception.", anException);
			return false;
		}
	}

	/**
	 * Null or empty server URL gives null; a malformed one throws MalformedURLException, which
	 * preLaunch catches.
	 */
	private URL getCodeBase() throws MalformedURLException {
		String remoteIP = ViewerLaunchServiceUtils.getServerURL(itsParameters);
		if (remoteIP == null || remoteIP.isEmpty()) {
			return null;
		}
		return new URL(remoteIP);
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so a missing or other value means
	 * false.
	 */
	private boolean fromDownloadPage() {
		return Boolean.parseBoolean(itsParameters.get("fromDownloadPage"));
	}

	/**
	 * Like the two methods below, reads the plain key and falls back to the -P prefixed key when
	 * it is null or empty; e.g. no enableServerSelect but -PenableServerSelect=TRUE gives true.
	 */
	private boolean enableServerSelect() {
		String enableServerSelect = itsParameters.get("enableServerSelect");
		if (StringUtils.isNullOrEmpty(enableServerSelect)) {
			enableServerSelect = itsParameters.get("-PenableServerSelect");
		}
		return Boolean.parseBoolean(enableServerSelect);
	}

	private boolean useLightUI() {
		String useLightUI = itsParameters.get("lightUI");
		if (StringUtils.isNullOrEmpty(useLightUI)) {
			useLightUI = itsParameters.get("-PlightUI");
		}
		return Boolean.parseBoolean(useLightUI);
	}

	private boolean useOrthoSplashScreen() {
		String useOrthoSplashScreen = itsParameters.get("orthoSplashScreen");
		if (StringUtils.isNullOrEmpty(useOrthoSplashScreen)) {
			useOrthoSplashScreen = itsParameters.get("-PorthoSplashScreen");
		}
		return Boolean.parseBoolean(useOrthoSplashScreen);
	}
}
