/*
 * Implements a remote (RMI) service that lets another process drive a running image viewer: show
 * its browser, load a study into the primary or a new secondary viewer, close studies, shut down
 * and pre-cache studies. The displayBrowser and loadStudy overloads each funnel into one
 * full-parameter method. That method compares the requested server host and user name with the
 * viewer's current StudyLocator. When either changes, prepForReinit closes the viewer, logs out
 * and resets cookies, then authenticateUser and ViewerApplication.initApp follow, and privilege
 * checks decide what becomes visible. That work runs on the Swing event thread, inline when the
 * caller is already on it and queued otherwise. Shared state is the viewer container, the list of
 * servers seen by displayBrowser, the borrowed flag and a lazily built study caching manager.
 */
package com.torvodor.viewer.service;

import com.torvodor.client.utilities.net.URLHeaders;
import com.torvodor.client.worklist.core.cache.StudyCachingManager;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StringUtils;
import com.torvodor.util.StudyCacheManagerControlServiceClient;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.app.CloseApplication;
import com.torvodor.viewer.remote.client.QcStudyState;
import com.torvodor.viewer.remote.client.StudyState;
import com.torvodor.viewer.synth.ui.ExitDialog;
import com.torvodor.viewer.synth.ui.RequestFromArchiveDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.workflow.LaunchableExam;

import java.awt.Frame;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Exported as a remote object by the UnicastRemoteObject constructor, so interface methods are
 * normally entered on RMI threads; methods that touch Swing either queue a Runnable or hand one to
 * SwingInvoker, while getStudyName, the availability checks and cacheStudy run directly on the
 * calling thread.
 */
public class ViewerServiceImpl extends UnicastRemoteObject implements RemoteViewerService {

    private static final long serialVersionUID = 6043545268265674036L;

    // Identifier for this instance
    transient private String itsID;

    // Random number source for creating unique IDs for viewer instances
    private transient static Random itsRandomNumberSource = new Random(System.currentTimeMillis() * 57L);

    /**
     * The container every operation acts on. Runnables queued for the event thread read this field
     * when they run, not when they are created, so a container swapped in through setViewerApp
     * meanwhile is the one they use.
     */
    private transient ImageViewerContainer itsViewerApp;

    private final static Logger itsLogger = Logger.getLogger(ViewerServiceImpl.class);

    /**
     * Server URLs registered by displayBrowser, compared ignoring case and only ever appended to
     * in this class. isViewerRunningAgainstOtherServer reads it; loadStudy neither reads nor adds
     * to it. The capacity of 3 only sizes the initial backing array.
     */
    private ArrayList<String> itsListOfCurrentServers = new ArrayList<String>(3);

    /**
     * Identifier handed in by the creator and returned by getViewerID; separate from itsID, which
     * this class generates itself.
     */
    private String itsViewerID;

    public static String ACCESSION_NUMBER_PARAMETER = "accession=";

    List<String> aStudyCacheList;

    /**
     * Action names understood by cacheStudy. Only CACHE sets the cache-request flag passed to
     * requestPreCaching, while both names make cacheStudy demand that the request's host equals
     * the running viewer's host.
     */
    private static final String CACHE = "cache";
    private static final String ADD_CACHE = "addcache";
    /**
     * Prompt given to CloseApplication in prepForReinit when switching server or user requires the
     * running viewer to be closed first.
     */
    private static final String PROMPT_CLOSE_VIEWER_MSG = "The currently-running viewer must be closed to complete the requested operation.\nProceed with closing the viewer?";

    static {
        // Runs once when the class loads, so the rmiDebug system property must be set before first
        // use. Only the value "true", in any case, enables it; the default "false" or any other
        // value leaves RMI logging alone.
        boolean aRmiDebugRequest = "true".equalsIgnoreCase(System.getProperty("com.torvodor.viewer.service.ViewerServiceImpl.rmiDebug",
                "false"));
        if (aRmiDebugRequest) {
            System.setProperty("java.rmi.server.logCalls", "true");
            System.setProperty("sun.rmi.client.logCalls", "true");
            System.setProperty("sun.rmi.loader.logLevel", "VERBOSE");
            System.setProperty("sun.rmi.server.logLevel", "VERBOSE");

            // A single ConsoleHandler is attached to both the sun.rmi and java.rmi JDK loggers at
            // FINE, so their records reach the console in addition to any existing handlers.
            ConsoleHandler aHandler = new ConsoleHandler();
            java.util.logging.Logger aLogger = java.util.logging.Logger.getLogger("sun.rmi");
            aLogger.addHandler(aHandler);
            aLogger.setLevel(Level.FINE);
            aLogger = java.util.logging.Logger.getLogger("java.rmi");
            aLogger.addHandler(aHandler);
            aLogger.setLevel(Level.FINE);
        }
    }

    /**
     * Built by the first cacheStudy call with that call's server URL and the current user, then
     * reused by every later call, even one naming a different server.
     */
    private StudyCachingManager itsStudyCachingManager;

    /**
     * Stored by setViewerBorrowed and only pushed to the viewer at the start of loadStudy and
     * again after a reinitialization inside it; displayBrowser does not apply it.
     */
    private boolean itsViewerBorrowed;

    /**
     * The super call exports this object for RMI and may throw RemoteException. The int port
     * widens to the long createID takes, and itsID is null if createID cannot resolve the local
     * host.
     */
    public ViewerServiceImpl(ImageViewerContainer theAppInstance, int thePort, String theViewerID) throws RemoteException {
        super();
        itsID = createID(thePort);
        itsViewerApp = theAppInstance;
        itsViewerID = theViewerID;
    }

    /**
     * Replaces the container used by all later calls and by any runnable already queued but not
     * yet run.
     */
    public void setViewerApp(ImageViewerContainer theViewerApp) {
        itsViewerApp = theViewerApp;
    }

    /**
     * Only records the flag; it affects the viewer on the next loadStudy call.
     */
    @Override
    public void setViewerBorrowed(boolean viewerBorrowed) throws ServerUnavailableException, RemoteException {
        itsViewerBorrowed = viewerBorrowed;

    }

    public ImageViewerContainer getViewerApp() {
        return itsViewerApp;
    }

    /**
     * Returns null when no primary study is set. Otherwise it looks the primary study up by UID
     * for its patient name and description, giving for example "PATIENT NAME: DOE; STUDY: :CT
     * HEAD" from the literal text. It runs on the caller's thread, not the event thread.
     */
    @Override
    public String getStudyName() throws ServerUnavailableException, RemoteException {
        String studyName = null;
        String primaryStudyUID = itsViewerApp.getStudyManager().getPrimaryStudyUID();
        if (primaryStudyUID != null) {
            String patientname = itsViewerApp.getStudyManager().getStudy(primaryStudyUID).getPatientName();
            String primaryStudyDesc = itsViewerApp.getStudyManager().getStudy(primaryStudyUID).getStudyDescription();
            studyName = "PATIENT NAME: " + patientname + "; STUDY: :" + primaryStudyDesc;
        }
        return studyName;
    }

    /**
     * Convenience form that always authenticates, never reuses the viewer blindly and makes the
     * viewer and browser visible.
     */
    @Override
    public void displayBrowser(String theServerURL, String theUserName, String thePassword, boolean theIsCookieModeFlag)
            throws ServerUnavailableException, RemoteException {
        displayBrowser(theServerURL, theUserName, thePassword, theIsCookieModeFlag, true, false, true);
    }

    /**
     * Always authenticates; the reuse and visibility flags are passed through unchanged to the
     * full form.
     */
    @Override
    public void displayBrowser(String theServerURL, String theUserName, String thePassword, boolean theIsCookieModeFlag,
            boolean theReuseViewerWithoutAuthentication, boolean theSetViewerVisible) throws ServerUnavailableException, RemoteException {
        displayBrowser(theServerURL, theUserName, thePassword, theIsCookieModeFlag, true, theReuseViewerWithoutAuthentication,
                theSetViewerVisible);
    }

    /**
     * Full form. It decides on the calling thread whether a reinitialization is needed, then does
     * logout, authentication, reinitialization, preference loading, server registration and
     * visibility in one Runnable on the event thread. Each failure before preference loading shows
     * a dialog and abandons the rest.
     */
    public void displayBrowser(final String theServerURL, final String theUserName, final String thePassword,
            final boolean theIsCookieModeFlag, final boolean theNeedToAuthenticate, final boolean theReuseViewerWithoutAuthentication,
            final boolean theSetViewerVisible) throws ServerUnavailableException, RemoteException {
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("displayBrowser(): " + theServerURL + " userName: " + theUserName + " password: xxxx" + " isCookieMode: "
                    + theIsCookieModeFlag);
        }

        // The current server, file-URL flag and user are captured before the Runnable is queued,
        // so prepForReinit later logs out and removes the old session even if the locator changes
        // in between.
        final String aCurrentServerURL = itsViewerApp.getStudyLocator().getServerURL();
        final boolean anIsCurrentAFileURL = itsViewerApp.getStudyLocator().isFileURL();
        final String aCurrentUserName = itsViewerApp.getStudyLocator().getUsername();

        // such that we reuse the viewer "as is" (no UN/P reset, etc.)
        final boolean anIsBlindReuseScenario = theReuseViewerWithoutAuthentication;

        final boolean aNeedToReinitialize = (!anIsBlindReuseScenario)
                && (!serverURLsMatch(aCurrentServerURL, theServerURL)
                        || (aCurrentUserName != null && !aCurrentUserName.equals(theUserName)) || (aCurrentUserName == null && theUserName != null));
        // In blind reuse the requested server and user are ignored and the viewer's current ones
        // are kept for everything that follows.
        final String aNewServerURL = (anIsBlindReuseScenario) ? aCurrentServerURL : theServerURL;
        final String aNewUserName = (anIsBlindReuseScenario) ? aCurrentUserName : theUserName;

        itsLogger.info("displayBrowser: need to reinitialize = " + aNeedToReinitialize);

        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                itsLogger.info("displayBrowser()'s run: " + aNewServerURL + " userName: " + aNewUserName + " password: xxxx");
                try {
                    // If the server or user is changing, close the running viewer and log out first.
                    if (aNeedToReinitialize) {
                        // A false result means the running viewer was not closed, so the whole
                        // request is dropped. An IOException from the logout request falls to the
                        // catch below and shows the credentials dialog.
                        if (!prepForReinit("displayBrowser", aCurrentServerURL, anIsCurrentAFileURL, aCurrentUserName)) {
                            return;
                        }
                    }

                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("displayBrowser(): " + aNewServerURL + " password: xxxx" + " isCookieMode: "
                                + theIsCookieModeFlag);
                    }

                    // We need to set the new user credentials
                    if (theNeedToAuthenticate) {
                        // Credentials are set only when authentication is requested, the call is
                        // not a blind reuse, and a server URL is present. In cookie mode
                        // thePassword carries the cookie, so it goes into the cookie slot and the
                        // password slot receives null.
                        if (!anIsBlindReuseScenario) {
                            if (!StringUtils.isNullOrEmpty(aNewServerURL)) {
                                if (!authenticateUser(aNewServerURL, aNewUserName, theIsCookieModeFlag ? null : thePassword,
                                        theIsCookieModeFlag ? thePassword : null)) {
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception anException) {
                    // Any exception from logout or authentication ends here. Both paths return
                    // before initApp, so a failed switch leaves the viewer closed and the old user
                    // removed without a new session.
                    itsLogger.error("Unable to set credentials for the server: " + aNewServerURL, anException);

                    // We can't set the user credentials.
                    SynthDialog.showMessageDialogInEventThread("Unable to set credentials for the server!", "Failed User Authentication",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Reinitialization happens only after the old session was torn down and the new
                // credentials were set. In cookie mode no password is passed, since the value
                // given is a cookie.
                if (aNeedToReinitialize) {
                    try {
                        ViewerApplication.initApp(aNewServerURL, aNewUserName, (theIsCookieModeFlag) ? null : thePassword, ViewerServiceImpl.this);
                    } catch (Exception anException) {
                        itsLogger.error(
                                "Unable to reinitialize the running aViewer with the new parameters: "
                                        + anException);

                        // We can't reinitialize the app.
                        SynthDialog.showMessageDialogInEventThread(
                                "Unable to reinitialize the running aViewer with the new parameters!",
                                "Failed aViewer reinitialization", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("Loading preferences for user " + aNewUserName + " from server " + aNewServerURL);
                }
                // Preferences are loaded on every call, not only after a switch, because the
                // privilege checks below read them for the new server and user.
                PreferenceManager.getInstance().loadPreferences(aNewServerURL, aNewUserName);

                // Do we need to initialize the browser?
                Iterator<String> anIterator = itsListOfCurrentServers.iterator();
                boolean aServerAlreadyAddedFlag = false;
                while (!aServerAlreadyAddedFlag && anIterator.hasNext()) {
                    if (anIterator.next().compareToIgnoreCase(aNewServerURL) == 0) {
                        aServerAlreadyAddedFlag = true;
                    }
                }

                // Five privileges drive the rest: viewer access, patient dashboard, worklist,
                // query tab and local studies. The last four each give the user a way to pick a
                // study from the browser.
                boolean userHasAccesstoImageViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
                boolean userHasAccessToPatientDashboard = PreferenceManager.getInstance().hasPrivilege(
                        "vw.access.patient.dashboard");
                boolean userHasAccessToRTWL = PreferenceManager.getInstance()
                        .hasPrivilege("vw.canviewworklist");
                boolean userHasAccessToQP = PreferenceManager.getInstance().hasPrivilege(
                        "dashboard.querytab");
                boolean userHasAccessToLocalStudies = PreferenceManager.getInstance().hasPrivilege(
                        "vw.access.local.studies");

                itsLogger.info("displayBrowser: userHasAccessToViewer: " + userHasAccesstoImageViewer + "; userHasAccessToPatientRecord: "
                        + userHasAccessToPatientDashboard);
                itsLogger.info("displayBrowser: userHasAccessToRTWL: " + userHasAccessToRTWL + "; userHasAccessToQP: " + userHasAccessToQP
                        + "; userHasAccessToLocalStudies: " + userHasAccessToLocalStudies);

                // Both privilege messages are warnings only. The method still registers the server
                // and sets frame visibility afterwards, unlike loadStudy, which exits the process
                // when the first check fails.
                if (!userHasAccesstoImageViewer && !userHasAccessToPatientDashboard) {
                    itsLogger.fatal("user cannot access Patient Dashboard and Imaging Viewer!");
                    SynthDialog.showMessageDialogInEventThread(
                            "User does not have access to the Patient Record and the Imaging Viewer!\nPlease Check Privilege Settings",
                            "Fatal User Privilege Exception", JOptionPane.ERROR_MESSAGE);
                } else if (!userHasAccessToPatientDashboard && !userHasAccessToRTWL && !userHasAccessToQP && !userHasAccessToLocalStudies) {
                    itsLogger.fatal("user cannot access Patient Dashboard to load a study into the Imaging Viewer!");
                    SynthDialog.showMessageDialogInEventThread(
                            "User does not have permission to select a study for the Imaging Viewer! \nAsk PACS Administrator to verify user privilege settings",
                            "Unsupported User Privilege Setting", JOptionPane.ERROR_MESSAGE);
                }

                // A server seen for the first time is appended to the list, so later
                // isViewerRunningAgainstOtherServer calls compare against it.
                if (!aServerAlreadyAddedFlag) {
                    itsLogger.info("displayBrowser(): adding to TORVODOR Browser" + aNewServerURL); // aNewServerURL has been added to list of
                                                                                                 // servers
                    itsListOfCurrentServers.add(aNewServerURL);

                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Initializing viewer....");
                        itsLogger.debug("Display Query Page / RTWL / File Open Control");
                    }
                } else {
                    itsLogger.info("displayBrowser(): " + aNewServerURL + " already added to TORVODOR Browser");
                }

                // The viewer frame follows theSetViewerVisible only when the user has viewer
                // access and a primary study is loaded. Otherwise the frame is hidden whatever was
                // requested, so the browser is shown without an empty viewer.
                if (userHasAccesstoImageViewer && itsViewerApp.getStudyManager().getPrimaryStudy() != null) {
                    itsViewerApp.getCurrentFrame().setVisible(theSetViewerVisible);
                    if (theSetViewerVisible) {
                        makeViewerVisible();
                    }
                } else {
                    itsViewerApp.getCurrentFrame().setVisible(false);
                }

                // The browser follows theSetViewerVisible only when not suppressed and the user
                // has at least one of the four study-selection privileges; otherwise its
                // visibility is left as it was.
                if (!itsViewerApp.isSuppressTorvodorBrowser()
                        && (userHasAccessToPatientDashboard || userHasAccessToRTWL || userHasAccessToQP || userHasAccessToLocalStudies)) {
                    itsViewerApp.getPrimaryTorvodorBrowser().setVisible(theSetViewerVisible);
                }
            }
        };

        // On the event thread the work runs inline and the caller waits for it. From an RMI thread
        // it is queued and the remote call returns at once, so failures reach the user only as
        // dialogs and logs.
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    @Override
    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer)
            throws ServerUnavailableException, RemoteException {
        itsLogger.error("This loadStudy is not currently working!");
        SynthDialog.showMessageDialogInEventThread("This loadStudy is not currently working!", "This loadStudy is not currently working",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Convenience form: no blind reuse, and the viewer is made visible.
     */
    @Override
    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer, String theUserName,
            String thePassword, String theCookie, boolean viewerLaunchedFromStudyURL) throws ServerUnavailableException, RemoteException {
        loadStudy(theServerRootURL, theStudyInstanceUID, theLoadInSecondaryViewer, theUserName, thePassword, theCookie,
                viewerLaunchedFromStudyURL, false, true);
    }

    @Override
    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer, String theUserName,
            String thePassword, String theCookie, boolean viewerLaunchedFromStudyURL, boolean theReuseViewerWithoutAuthentication,
            boolean theSetViewerVisible) throws ServerUnavailableException, RemoteException {
        loadStudy(theServerRootURL, theUserName, thePassword, theCookie, theStudyInstanceUID, theLoadInSecondaryViewer, theSetViewerVisible,
                viewerLaunchedFromStudyURL, true, theReuseViewerWithoutAuthentication);
    }

    /**
     * QC Specific Feature - loads a study using the given QC launch parameters
     * 
     * @param theServerRootURL
     * @param theStudyInstanceUID
     * @param theLoadInSecondaryViewer
     * @param theUserName
     * @param thePassword
     * @param theCookie
     * @param viewerLaunchedFromStudyURL
     * @param theReuseViewerWithoutAuthentication
     * @param theSetViewerVisible
     * @param theQCParameters
     * @param theBrowserVisible
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    @Override
    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer, String theUserName,
            String thePassword, String theCookie, boolean viewerLaunchedFromStudyURL, boolean theReuseViewerWithoutAuthentication,
            boolean theSetViewerVisible, String theQCParameters, boolean theBrowserVisible) throws ServerUnavailableException,
            RemoteException {

        // QC launch form. The QC parameter string is handed on, and QCParams parses it before the
        // load; theBrowserVisible passes through to the full form.
        loadStudy(theServerRootURL, theUserName, thePassword, theCookie, theStudyInstanceUID, theLoadInSecondaryViewer, theSetViewerVisible,
                viewerLaunchedFromStudyURL, true, theReuseViewerWithoutAuthentication, theQCParameters, theBrowserVisible);
    }

    /**
     * Adds blind reuse as false before delegating.
     */
    public void loadStudy(String theServerRootURL, String theUserName, String thePassword, String theCookie, String theStudyInstanceUID,
            boolean theLoadInSecondaryViewer, boolean theSetViewerVisible, boolean viewerLaunchedFromStudyURL, boolean theNeedToAuthenticate,
            boolean theBrowserVisible) throws ServerUnavailableException, RemoteException {
        loadStudy(theServerRootURL, theUserName, thePassword, theCookie, theStudyInstanceUID, theLoadInSecondaryViewer, theSetViewerVisible,
                viewerLaunchedFromStudyURL, theNeedToAuthenticate, false, theBrowserVisible);
    }

    /**
     * Adds a null QC parameter string before delegating to the full form.
     */
    public void loadStudy(String theServerRootURL, String theUserName, String thePassword, String theCookie, String theStudyInstanceUID,
            boolean theLoadInSecondaryViewer, boolean theSetViewerVisible, boolean viewerLaunchedFromStudyURL, boolean theNeedToAuthenticate,
            boolean theReuseViewerWithoutAuthentication, boolean theBrowserVisible) throws ServerUnavailableException, RemoteException {
        loadStudy(theServerRootURL, theUserName, thePassword, theCookie, theStudyInstanceUID, theLoadInSecondaryViewer, theSetViewerVisible,
                viewerLaunchedFromStudyURL, theNeedToAuthenticate, theReuseViewerWithoutAuthentication, null, theBrowserVisible);
    }

    /**
     * Full form. Argument checks, the borrowed flag, the reinitialization decision and QC
     * parameter parsing happen on the caller's thread. Logout, authentication, reinitialization,
     * QC state checks and the actual load happen later in one Runnable on the event thread.
     */
    public void loadStudy(final String theServerRootURL, final String theUserName, final String thePassword, final String theCookie,
            final String theStudyInstanceUID, final boolean theLoadInSecondaryViewer, final boolean theSetViewerVisible,
            final boolean viewerLaunchedFromStudyURL, final boolean theNeedToAuthenticate, final boolean theReuseViewerWithoutAuthentication,
            final String theParameter, final boolean theBrowserVisible) throws ServerUnavailableException, RemoteException {

        if (itsLogger.isInfoEnabled()) {
            itsLogger.info("loadStudy: theServerRootURL=" + theServerRootURL + " StudyUID=" + theStudyInstanceUID);
            itsLogger.info("loadStudy: theLoadInSecondaryViewer=" + theLoadInSecondaryViewer + " isVisible=" + theSetViewerVisible);
        }

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("ViewerServiceImpl.loadStudy QCParameters: " + theParameter);
        }

        // Only a blind reuse may omit the server URL. Otherwise the IllegalArgumentException
        // reaches the remote caller synchronously, before anything is queued.
        if ((!theReuseViewerWithoutAuthentication) && (StringUtils.isNullOrEmpty(theServerRootURL))) {
            throw new IllegalArgumentException("Parameter theServerRootURL cannot be null or empty");
        }

        // Pass the borrowed state on to the viewer.
        itsViewerApp.setViewerBorrowed(itsViewerBorrowed);
        // Logs the borrowed state just applied, so a later reinitialization can be compared
        // against it in the logs.
        itsLogger.info("Loading study in Borrowed Viewer :" + itsViewerBorrowed);

        // The same snapshot and decision as in displayBrowser. In blind reuse the viewer's current
        // server and user stand in for the requested ones.
        final String aCurrentServerURL = itsViewerApp.getStudyLocator().getServerURL();
        final boolean anIsCurrentAFileURL = itsViewerApp.getStudyLocator().isFileURL();
        final String aCurrentUserName = itsViewerApp.getStudyLocator().getUsername();
        // such that we reuse the viewer "as is" (no UN/P reset, etc.)
        final boolean anIsBlindReuseScenario = theReuseViewerWithoutAuthentication;
        final boolean aNeedToReinitialize = (!anIsBlindReuseScenario)
                && (!serverURLsMatch(aCurrentServerURL, theServerRootURL)
                        || (aCurrentUserName != null && !aCurrentUserName.equals(theUserName)) || (aCurrentUserName == null && theUserName != null));
        final String aNewServerURL = (anIsBlindReuseScenario) ? aCurrentServerURL : theServerRootURL;
        final String aNewUserName = (anIsBlindReuseScenario) ? aCurrentUserName : theUserName;

        itsLogger.info("loadStudy: need to reinitialize = " + aNeedToReinitialize);

        // Parsed into the QCParams singleton before queuing. The Runnable,
        // getDisplayableSeriesForViewer and closeQCSession all read that singleton when they run,
        // not a private copy.
        QCParams.getInstance().updateProperties(theParameter);

        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("loadStudy: performing study loading in separate Runnable - run() - starting");
                }
                // Declared outside the try so the finally block can test it. It stays false when
                // the run ends before the privilege check, so those early exits skip the
                // allowedToLoadStudy call.
                boolean userHadAccesstoImageViewer = false;
                boolean userHasAccessToPatientDashboard = false;

                try {
                    // If the server or user is changing, close the running viewer and log out first.
                    if (aNeedToReinitialize) {
                        // Same teardown as in displayBrowser. Returning false here means the user
                        // kept the running viewer, and nothing else happens.
                        if (!prepForReinit("loadStudy", aCurrentServerURL, anIsCurrentAFileURL, aCurrentUserName)) {
                            return;
                        }
                    }

                    // We need to set the new user credentials
                    if (theNeedToAuthenticate) {
                        if (!anIsBlindReuseScenario) {
                            try {
                                // Unlike displayBrowser, the password and cookie pass through as
                                // given, with no cookie-mode swap and no empty-URL check. Any
                                // authentication exception shows its own dialog and stops the
                                // load.
                                if (!authenticateUser(aNewServerURL, aNewUserName, thePassword, theCookie)) {
                                    return;
                                }
                            } catch (Exception anException) {
                                itsLogger.error("Unable to set credentials for the server: " + aNewServerURL, anException);
                                SynthDialog.showMessageDialogInEventThread("Invalid Username or Password or Cookie!",
                                        "Failed User Authentication", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    }

                    // The QC editor flag is read after authentication because initApp takes it as
                    // an extra argument and the container is told it again before the load.
                    boolean isQCEditor = QCParams.getInstance().isQCEditor();

                    if (aNeedToReinitialize) {
                        try {
                            // No password is passed when launched from a study URL. The borrowed
                            // flag is applied again after initApp, since the earlier application
                            // happened before reinitialization.
                            ViewerApplication.initApp(aNewServerURL, aNewUserName, (viewerLaunchedFromStudyURL) ? null : thePassword,
                                    ViewerServiceImpl.this, isQCEditor);
                            itsViewerApp.setViewerBorrowed(itsViewerBorrowed);
                        } catch (Exception anException) {
                            itsLogger.error("Unable to reinitialize the running aViewer with the new parameters: "
                                    + anException);

                            // We can't reinitialize the app.
                            SynthDialog.showMessageDialogInEventThread(
                                    "Unable to reinitialize the running aViewer with the new parameters!", "Failed aViewer reinitialization",
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }

                    userHadAccesstoImageViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
                    userHasAccessToPatientDashboard = PreferenceManager.getInstance().hasPrivilege(
                            "vw.access.patient.dashboard");

                    if (itsLogger.isInfoEnabled()) {
                        itsLogger.info("loadStudy: userHadAccesstoImageViewer=" + userHadAccesstoImageViewer
                                + " userHasAccessToPatientDashboard=" + userHasAccessToPatientDashboard);

                    }
                    // With neither privilege the process ends with status -1 after the dialog
                    // call, whereas displayBrowser only warns in this case.
                    if (!userHadAccesstoImageViewer && !userHasAccessToPatientDashboard) {
                        itsLogger.fatal("user cannot access Patient Dashboard OR Imaging Viewer!");
                        SynthDialog.showMessageDialogInEventThread(
                                "User does not have access to the Patient Record or the Imaging Viewer!", "Fatal User Privilege Exception",
                                JOptionPane.ERROR_MESSAGE);
                        System.exit(-1);
                    }

                    // The locator for the new study uses the same password rule as initApp: no
                    // password when launched from a study URL.
                    StudyLocator aStudyLocator = new StudyLocator(aNewServerURL, aNewUserName,
                            (viewerLaunchedFromStudyURL) ? null : thePassword);

                    boolean isOfflineStudy = false;
                    // For the QC editor, the server's QC state is checked in order: no study,
                    // jailed images, then restricted. Each of these shows an exit dialog and
                    // returns. Only then is the availability status looked up, with 5000 passed as
                    // the last argument.
                    if (isQCEditor) {
                        itsLogger.info("Checking the Study is available in the server or not for QC Editor for StudyInstanceUID: "
                                + theStudyInstanceUID);
                        String aErrorMessage = null;
                        QcStudyState aQcStudyState = QCRequestManager.getQCStudyState(aNewServerURL, theStudyInstanceUID, true);
                        if (aQcStudyState.getState() == StudyState.NO_STUDY) {
                            itsLogger.info("Enter inside for message dialog:Enter");
                            aErrorMessage = "Study is not available in Merge PACS server. Unable to launch the QC editor.";
                            itsLogger.fatal(aErrorMessage + theStudyInstanceUID);
                            ExitDialog.getInstance().showErrorMessageAndExit(aErrorMessage, "Unable to open QC Editor !", 0);
                            return;
                        }

                        itsLogger.info("Checking the Study has Jailed Images for StudyInstanceUID: " + theStudyInstanceUID);
                        if (aQcStudyState.getState() == StudyState.JAILED) {
                            aErrorMessage = "Study has Jailed Images. QC Operation is not possible and Study Can't open in QC Editor.";
                            itsLogger.fatal(aErrorMessage + theStudyInstanceUID);
                            ExitDialog.getInstance().showErrorMessageAndExit(aErrorMessage, "Unable to open QC Editor For Jailed Images", 0);
                            return;
                        }

                        itsLogger.info("Checking if the Study is under QC.");
                        if (aQcStudyState.getState() == StudyState.RESTRICTED) {
                            aErrorMessage = "<html><body><div align='center'>Unable to open the QC Editor for the specified Study. <br/>Some other QC operation is in progress for this Study.<br/>Please try again Later!!!</div></body></html>";
                            itsLogger.fatal(aErrorMessage + theStudyInstanceUID);
                            ExitDialog.getInstance().showErrorMessageAndExit(aErrorMessage, "Unable to open QC Editor now",
                                    JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }

                        // Outcomes that do not load (statuses -2 and -1, status -5 unless the QC
                        // state is OFFLINE_EXTERNAL, and a NEARLINE state otherwise) show a dialog
                        // or the archive-request dialog. They then close the plug-in session
                        // through closeQCSession and return. Status -5 with OFFLINE_EXTERNAL falls
                        // through to loading.
                        AvailabilityStatusClient.AvailabilityStatusContainer container = AvailabilityStatusManager.getInstance()
                                .getAvailabilityStatusContainer(theStudyInstanceUID, true, 5000L);
                        int status = container.getAvailabilityStatus();
                        if (status == -2) {
                            JOptionPane
                                    .showMessageDialog(
                                            null,
                                            "State of the study could not be determined. Please contact your administrator for assistance.",
                                            "Merge PACS Workstation", JOptionPane.ERROR_MESSAGE);
                            closeQCSession(aStudyLocator);
                            return;
                        } else if (status == -1) {
                            JOptionPane.showMessageDialog(null, "A request to retrieve this study has already been submitted.",
                                    "Retrieve Request Submitted", JOptionPane.WARNING_MESSAGE);
                            closeQCSession(aStudyLocator);
                            return;
                        } else if (status == -5) {
                            if (aQcStudyState.getState() == StudyState.OFFLINE_EXTERNAL) {

                            } else {
                                isOfflineStudy = true;
                                // show request from archive dialog
                                if (aQcStudyState.getState() != StudyState.OFFLINE_EXTERNAL) {
                                    RequestFromArchiveDialog.showDialog(theStudyInstanceUID, aStudyLocator, 5000);
                                    closeQCSession(aStudyLocator);
                                    return;
                                }
                            }
                        } else if (aQcStudyState.getState() == StudyState.NEARLINE) {
                            // show request from archive dialog
                            RequestFromArchiveDialog.showDialog(theStudyInstanceUID, aStudyLocator, 5000);
                            closeQCSession(aStudyLocator);
                            return;
                        }
                    }

                    // A secondary load builds a separate container and launches the exam through
                    // its own workflow manager. It leaves the primary container, the start time,
                    // the browser logic and the series lookup untouched. The browser flag is
                    // passed to the new container inverted.
                    if (theLoadInSecondaryViewer) {
                        if (itsLogger.isInfoEnabled()) {
                            itsLogger.info("Launching Secondary Viewer.. STARTING");
                        }
                        ImageViewerContainer secondaryViewerFrame = new ImageViewerContainer(aStudyLocator, false,
                                theLoadInSecondaryViewer, true, false,
                                !theBrowserVisible, false, false);

                        LaunchableExam launchableExam = new LaunchableExam(theStudyInstanceUID, aStudyLocator);
                        secondaryViewerFrame.getWorkflowManager().launchExam(launchableExam);
                        // The secondary frame is shown only when visibility was requested and the
                        // user has viewer access, and it is restored from a minimized or maximized
                        // state.
                        secondaryViewerFrame.getCurrentFrame().setVisible(theSetViewerVisible && userHadAccesstoImageViewer);
                        secondaryViewerFrame.getCurrentFrame().setExtendedState(Frame.NORMAL);
                        itsLogger.info("Launching Secondary Viewer.. COMPLETE");
                    } else {
                        // record when the load starts
                        ViewerApplication.setStartMillis(System.currentTimeMillis());

                        // Stays null, meaning series come from the study UID, unless the locator
                        // is a server URL and no study UID was given. Then the QC parameters must
                        // yield a non-empty series list, or the RemoteException ends the load
                        // through the generic error dialog below.
                        List<String> aDisplayableSeriesForViewer = null;
                        if (aStudyLocator.isFileURL() == false) {
                            if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
                                // without a study UID, take the displayable series from the QC parameters
                                aDisplayableSeriesForViewer = getDisplayableSeriesForViewer(aStudyLocator);
                                if ((aDisplayableSeriesForViewer == null) || (aDisplayableSeriesForViewer.isEmpty())) {
                                    throw new RemoteException("loadStudy: theStudyInstanceUID is null");
                                }
                            }
                        }

                        // These four privileges are read again here; the patient dashboard value
                        // is reused from the earlier check.
                        boolean userHasAccesstoImageViewer = PreferenceManager.getInstance().hasPrivilege(
                                "vw.access.viewer");
                        boolean userHasAccessToRTWL = PreferenceManager.getInstance().hasPrivilege(
                                "vw.canviewworklist");
                        boolean userHasAccessToQP = PreferenceManager.getInstance().hasPrivilege(
                                "dashboard.querytab");
                        boolean userHasAccessToLocalStudies = PreferenceManager.getInstance().hasPrivilege(
                                "vw.access.local.studies");

                        itsLogger.info("loadStudy: userHasAccessToViewer: " + userHasAccesstoImageViewer + "; userHasAccessToPatientRecord: "
                                + userHasAccessToPatientDashboard);
                        itsLogger.info("loadStudy: userHasAccessToRTWL: " + userHasAccessToRTWL + "; userHasAccessToQP: " + userHasAccessToQP
                                + "; userHasAccessToLocalStudies: " + userHasAccessToLocalStudies);

                        itsLogger.info("loadStudy: qcParam: " + theParameter);

                        itsViewerApp.setQCEditor(isQCEditor);

                        if (itsLogger.isDebugEnabled()) {
                            itsLogger.debug("loadStudy: Loading the study: " + theStudyInstanceUID + " : visibility is " + theSetViewerVisible);
                        }

                        itsLogger.info("loadStudy: viewerLaunchedFromStudyURL = " + viewerLaunchedFromStudyURL);

                        // A launch from a study URL hides the browser only when the user has no
                        // way to pick studies, and marks the container so it knows how it was
                        // launched.
                        if (viewerLaunchedFromStudyURL) {
                            if (!userHasAccessToPatientDashboard && !userHasAccessToRTWL && !userHasAccessToQP && !userHasAccessToLocalStudies) {
                                itsLogger.info("loadStudy: hiding the primary torvodor browser");
                                itsViewerApp.getPrimaryTorvodorBrowser().setVisible(false);
                            }
                            itsViewerApp.setViewerLaunchedFromStudyURL(true);
                        }
                        // theBrowserVisible can only show the browser; false leaves its current
                        // visibility unchanged.
                        if (theBrowserVisible) {
                            if (userHasAccessToPatientDashboard || userHasAccessToRTWL || userHasAccessToQP || userHasAccessToLocalStudies) {
                                itsViewerApp.getPrimaryTorvodorBrowser().setVisible(true);
                            }
                        }
                        // Visibility is handed to the container before setPrimaryStudy, which
                        // receives the locator, the study UID, the series list or null, and the
                        // offline flag.
                        itsViewerApp.setViewerVisible(theSetViewerVisible);

                        // A failed study change closes the current frame, except in blind reuse.
                        // There the frame stays, and visibility is applied as on success: shown
                        // and raised only when requested and the user has viewer access.
                        StudyManager.StudyChangeState aState = itsViewerApp.setPrimaryStudy(aStudyLocator, theStudyInstanceUID,
                                aDisplayableSeriesForViewer, true, isOfflineStudy);
                        // If we fail to set the study close the viewer.
                        if ((aState == StudyManager.StudyChangeState.StudyChangeRequestFailed) && (anIsBlindReuseScenario == false)) {
                            itsViewerApp.closeInstance(itsViewerApp.getCurrentFrame());
                        } else {
                            itsViewerApp.getCurrentFrame().setVisible(theSetViewerVisible && userHadAccesstoImageViewer);
                            if (theSetViewerVisible && userHadAccesstoImageViewer) {
                                makeViewerVisible();
                            }
                        }
                    }
                } catch (Throwable aThrowable) {
                    // Catches Throwable, including Errors and the RemoteException above, so
                    // nothing escapes the event-thread Runnable. The user sees one generic dialog
                    // and the details go to the log.
                    itsLogger.error("Caught unhandled exception while loading study invoked by ViewerServiceImpl.loadStudy(" + aNewServerURL
                            + ", " + theStudyInstanceUID + ")", aThrowable);
                    SynthDialog.showMessageDialogInEventThread("Error while loading study", "Study Load Exception",
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    // allow loading when the viewer is not to be made visible
                    if (!theSetViewerVisible && userHadAccesstoImageViewer) {
                        // For hidden loads by a user with viewer access, the workflow manager is
                        // told loading is allowed. This happens on success, on failure and after
                        // the QC early returns, since finally runs on each.
                        if (itsViewerApp != null) {
                            itsViewerApp.getWorkflowManager().allowedToLoadStudy(true);
                        }
                    }
                }

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("loadStudy: performing study loading in separate Runnable - run() - completed");
                }
            }
        };

        // Same threading rule as displayBrowser: inline on the event thread, otherwise queued,
        // with the remote call returning before the load starts.
        if (SwingUtilities.isEventDispatchThread()) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("loadStudy: running study loading code now since already running on EDT");
            }
            aRunnable.run();
        } else {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("loadStudy: dispatching study loading code to run later on EDT");
            }
            SwingUtilities.invokeLater(aRunnable);
        }

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("loadStudy: returning");
        }
    }

    /**
     * 
     * @param theStudyLocator
     *            used on a fallback basis (if an empty list is returned by the QC parameters)
     * @return null; meaning derive displayable series based on StudyInstanceUID; an empty list; meaning no displayable series; a list of
     *         displayable series UID
     */
    public static List<String> getDisplayableSeriesForViewer(StudyLocator theStudyLocator) {
        // obtain displayable series UIDs from QC parameters
        QCParams aLaunchParam = QCParams.getInstance();
        // A non-viewer launch returns null, and so does no QCParams instance. A null or non-empty
        // QC series list is returned as it is. Only an empty list, with a locator and a valid
        // plug-in, triggers a server fetch of the session's launch parameters, whose
        // "seriesInstanceUids" value becomes the list; otherwise an empty list also gives null.
        if (aLaunchParam != null) {
            if (aLaunchParam.isViewer()) {
                List<String> aDisplayableSeries = aLaunchParam.getDisplayableSeries();
                if ((aDisplayableSeries == null) || !aDisplayableSeries.isEmpty()) {
                    return aDisplayableSeries;
                } else if ((theStudyLocator != null) && aLaunchParam.isValidPlugin()) {
                    Properties aQcParamsServer = QCRequestManager.getLaunchParamsFromServer(theStudyLocator.getServerURL(),
                            aLaunchParam.getPlugInID(), aLaunchParam.getSessionId());
                    String aValue = aQcParamsServer.getProperty("seriesInstanceUids");
                    return QCViewerUtil.asList(aValue);
                }
            }
        }
        return null;
    }

    /**
     * Closes the QC plug-in session named by the current QCParams on the locator's server. A false
     * reply shows an information dialog. An exception is logged, and because finally still runs
     * with closeSession false, the same dialog appears then too.
     */
    private void closeQCSession(StudyLocator aStudyLocator) {
        boolean closeSession = false;

        try {
            closeSession = QCRequestManager.getRequestClient(aStudyLocator.getServerURL()).closePluginSession(
                    QCParams.getInstance().getPlugInID(), QCParams.getInstance().getSessionId());
        } catch (Exception theException) {
            itsLogger.error("Error while closing the QC Editor session." + theException);
            return;
        } finally {
            if (!closeSession) {
                JOptionPane.showMessageDialog(null, "Failed to close the session, Please check the server log for more details.",
                        "Send Alert", JOptionPane.INFORMATION_MESSAGE);
            }
        }

    }

    /**
     * Does no work. A normal return tells the remote caller that the RMI link and this exported
     * object are alive.
     */
    @Override
    public void ping() throws ServerUnavailableException, RemoteException {
        if (itsLogger.isInfoEnabled()) {
            itsLogger.info("Torvodor Viewer was pinged successfully");
        }
        // We are fine.
        // Do nothing.
    }

    /**
     * attemptToShutdown runs through SwingInvoker, with its answer handed back through the array.
     * When it is true, the study cache manager is shut down and the JVM exits with status 0.
     * Otherwise the container's answer is returned to the caller.
     */
    @Override
    public boolean shutdown() throws ServerUnavailableException, RemoteException {
        // Staring shutdown() process
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Staring shutdown() process...");
        }

        // A one-element array lets the anonymous Runnable store a value that the enclosing method
        // reads afterwards, since locals captured by the Runnable must be final.
        final Boolean[] aResult = new Boolean[1];

        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                aResult[0] = itsViewerApp.attemptToShutdown(true);

                if ((aResult[0] != null) && aResult[0]) {
                    StudyCacheManagerControlServiceClient.shutdownStudyCacheManager();

                    // Exit the app
                    System.exit(0);
                }
            }
        };

        SwingInvoker.runInEventDispatcher(aRunnable, true);

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("shutdown() process failed!");
        }
        return aResult[0];
    }

    /**
     * Closes the primary study window of the current container through SwingInvoker; it does not
     * shut down the application or log out.
     */
    @Override
    public void close() throws ServerUnavailableException, RemoteException {
        // Staring to close the viewer window...
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Starting to close the viewer window...");
        }

        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                itsViewerApp.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow().closeWindow();
            }
        };

        SwingInvoker.runInEventDispatcher(aRunnable, true);
    }

    @Override
    public String getPatientName() throws ServerUnavailableException, RemoteException {
        return null;
    }

    @Override
    public String getPrimaryStudyDescription() throws ServerUnavailableException, RemoteException {
        return null;
    }

    @Override
    public String getID() throws ServerUnavailableException, RemoteException {
        return itsID;
    }

    /**
     * The frame is shown while the primary study window closes its study and is hidden afterwards,
     * so it ends hidden whatever its state was before.
     */
    @Override
    public void closeStudy() throws ServerUnavailableException, RemoteException {
        // Staring to close the study...
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Starting to close the study...");
        }
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                itsViewerApp.getCurrentFrame().setVisible(true);

                itsViewerApp.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow().closeStudy();

                itsViewerApp.getCurrentFrame().setVisible(false);
            }
        };

        SwingInvoker.runInEventDispatcher(aRunnable, true);
    }

    /*
     * Creates the ID. This is used to uniquely identify an instance of this service. The format is
     * Viewer[<random>/<port>/<host name>/<host address>/<time>]
     */
    public static String createID(long thePort) {
        // Random part from the shared source seeded at class load, then the port. A getLocalHost
        // failure is logged and gives null, so callers such as the constructor may hold a null ID.
        try {
            StringBuilder anID = new StringBuilder("Viewer");
            anID.append('[');
            anID.append(itsRandomNumberSource.nextLong());
            anID.append('/');
            anID.append(thePort);
            anID.append('/');

            /** Use the host name (if any) and address. */
            InetAddress aLocalAddress = InetAddress.getLocalHost();
            // Get the hostname, if available
            String aHostIdentifier;
            // The separators are appended even when a host part is missing, so the ID always has
            // five slash-separated fields, ending with the creation time in milliseconds.
            if ((aHostIdentifier = aLocalAddress.getHostName()) != null) {
                anID.append(aHostIdentifier);
            }
            anID.append('/');
            // Get the host address, if available
            if ((aHostIdentifier = aLocalAddress.getHostAddress()) != null) {
                anID.append(aHostIdentifier);
            }
            anID.append('/').append(System.currentTimeMillis());
            anID.append(']');

            return anID.toString();
        } catch (UnknownHostException anException) {
            itsLogger.warn("Failed to create ID", anException);

            return null;
        }
    }

    @Override
    public boolean isViewerRunningAgainstOtherServer(String theServerURL) throws ServerUnavailableException, RemoteException {
        boolean aResult = false;

        // Check to see if the viewer is running against a different server
        Iterator<String> anIterator = itsListOfCurrentServers.iterator();
        String aURL;
        while (anIterator.hasNext()) {
            aURL = anIterator.next();
            if (!aURL.equalsIgnoreCase(theServerURL)) {
                aResult = true;
                break;
            }
        }

        return aResult;
    }

    /**
     * Asks AuthenticationUtils which user is already authenticated for the server. A lookup
     * failure is logged and treated as no user. The result is true only when a user is known and
     * differs, case-sensitively, from theUserName.
     */
    @Override
    public boolean isViewerRunningAgainstOtherUser(String theServerURL, String theUserName) throws ServerUnavailableException,
            RemoteException {
        boolean aResult = false;

        // Get the authenticated user name for the server
        String anAlreadyAuthenticatedUser = null;
        try {
            anAlreadyAuthenticatedUser = AuthenticationUtils.getAuthenticatedUserName(theServerURL);
        } catch (UnknownHostException anException) {
            // Failed to get user.
            itsLogger.warn("Failed to get previous authenticated user name.", anException);
        } catch (MalformedURLException anException) {
            // Failed to get user.
            itsLogger.warn("Failed to get previous authenticated user name.", anException);
        }

        // Check to see if the authenticated user name matches the current use name
        if ((anAlreadyAuthenticatedUser != null) && !anAlreadyAuthenticatedUser.equals(theUserName)) {
            aResult = true;
        }

        // Both branches set the container's prompt state so it matches the result. On true it
        // receives both names for a login choice; on false the names are cleared.
        if (aResult) {
            // Provide data to display as user name options
            itsViewerApp.setItsPromptUserLoginInfo(aResult);
            itsViewerApp.setItsAlreadyAuthenticatedUser(anAlreadyAuthenticatedUser);
            itsViewerApp.setItsCurrentLoginUser(theUserName);
        } else {
            // No need to display
            itsViewerApp.setItsPromptUserLoginInfo(aResult);
            itsViewerApp.setItsAlreadyAuthenticatedUser(null);
            itsViewerApp.setItsCurrentLoginUser(null);
        }

        return aResult;
    }

    private static boolean serverURLsMatch(String theServerURLOne, String theServerURLTwo) {
        if (theServerURLOne == null && theServerURLTwo == null) {
            return true;
        } else if ((theServerURLOne == null && theServerURLTwo != null) || (theServerURLTwo == null && theServerURLOne != null)) {
            return false;
        }

        URL url1 = null;
        URL url2 = null;

        try {
            url1 = new URL(theServerURLOne);
        } catch (MalformedURLException e) {
            itsLogger.log(org.apache.log4j.Level.ERROR, e);
            return false;
        }

        try {
            url2 = new URL(theServerURLTwo);
        } catch (MalformedURLException e) {
            itsLogger.log(org.apache.log4j.Level.ERROR, e);
            return false;
        }

        if (url1.getHost().equals(url2.getHost())) {
            return true;
        }
        return false;
    }

    /**
     * The order matters. The viewer is closed first, so a refusal leaves the old session fully
     * intact. Only then is the old server logged out, the old user dropped from the authenticator
     * and the cookies reset, so the following authentication starts from an empty cookie store.
     */
    private boolean prepForReinit(String theLogPrefix, String theCurrentServerURL, boolean theIsCurrentAFileURL, String theCurrentUserName)
            throws IOException {
        // Check if app can be closed and force a close if needed.
        CloseApplication aCloseApp = new CloseApplication(true, false, PROMPT_CLOSE_VIEWER_MSG, false);
        // Returns whether the running viewer could be closed, with PROMPT_CLOSE_VIEWER_MSG as the
        // prompt; false makes both callers abandon their request.
        boolean anOldAppClosed = aCloseApp.executeWithResult(getViewerApp().getImageViewerContentPane());

        if (!anOldAppClosed) {
            return false;
        }

        // If we have a server connection logout.
        if (!StringUtils.isNullOrEmpty(theCurrentServerURL) && !theIsCurrentAFileURL) {
            itsLogger.debug(theLogPrefix + "'s run: calling logout");
            String aURLString = theCurrentServerURL;
            if (!aURLString.endsWith("/")) {
                aURLString += "/";
            }
            aURLString += "servlet/actions/torvodor-viewer/logout";

            URL aURL = new URL(aURLString);
            URLConnection aConnection = aURL.openConnection();
            aConnection.setUseCaches(false);
            // The response is read below, so a server that never answers must not hold the switch.
            aConnection.setReadTimeout(5000);
            aConnection.connect();
            // For HTTP, getResponseCode sends the request and waits for the reply, whose content
            // is ignored, before disconnecting; other connection types are only connected.
            if (aConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) aConnection).getResponseCode();
                ((HttpURLConnection) aConnection).disconnect();
            }
        }

        // Drop the current user and reset the cookies.
        MultisiteAuthenticator.getInstance().removeUser(theCurrentUserName);

        itsLogger.debug(theLogPrefix + "'s run: resetting cookie handler");

        // A new CookieManager with the default in-memory store and an accept-all policy replaces
        // the JVM-wide handler. Removing the shared Cookie header as well drops the old session
        // for every connection in this process.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        URLHeaders.getInstance().remove("Cookie");
        return true;
    }

    /**
     * A cookie takes precedence over a password when both are given. An empty user name, or an
     * empty cookie and password together, shows a dialog and returns false. Exceptions from
     * AuthenticationUtils propagate to the callers' catch blocks.
     */
    private boolean authenticateUser(final String theServerRootURL, final String theUserName, final String thePassword,
            final String theCookie) throws UnknownHostException, MalformedURLException, Exception {
        boolean aSuccess = true;
        if (!StringUtils.isNullOrEmpty(theUserName)) {
            if (!StringUtils.isNullOrEmpty(theCookie)) {
                itsLogger.debug("authenticateUser: calling setCredentialsWithCookie");
                AuthenticationUtils.setCredentialsWithCookie(theServerRootURL, theUserName, theCookie);
            } else if (!StringUtils.isNullOrEmpty(thePassword)) {
                itsLogger.debug("authenticateUser: calling setCredentials");
                AuthenticationUtils.setCredentials(theServerRootURL, theUserName, thePassword);
            } else {
                itsLogger.error("Null cookie and password for server: " + theServerRootURL + "; username: "
                        + theUserName);
                SynthDialog.showMessageDialogInEventThread("Null password and cookie!", "Failed User Authentication",
                        JOptionPane.ERROR_MESSAGE);
                aSuccess = false;
            }
        } else {
            itsLogger.error("Null Username for server: " + theServerRootURL + "; username: " + theUserName + "; cookie is null = "
                    + (theCookie == null ? true : false));

            // We can't set the user credentials.
            SynthDialog.showMessageDialogInEventThread("Null Username!", "Failed User Authentication",
                    JOptionPane.ERROR_MESSAGE);
            aSuccess = false;
        }
        return aSuccess;
    }

    public String getViewerID() {
        return itsViewerID;
    }

    /**
     * The frame is restored to its normal state on the current thread, and the raising is queued
     * so it runs after pending event-thread work.
     */
    private void makeViewerVisible() {
        itsViewerApp.getCurrentFrame().setExtendedState(Frame.NORMAL);
        // Bring the viewer forward
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                // Setting always-on-top around toFront brings the frame above other applications'
                // windows; resetting it at the end keeps the frame from staying pinned on top.
                itsViewerApp.getCurrentFrame().setAlwaysOnTop(true);
                itsViewerApp.getCurrentFrame().toFront();
                itsViewerApp.getCurrentFrame().requestFocus();
                itsViewerApp.getCurrentFrame().repaint();
                itsViewerApp.getCurrentFrame().setAlwaysOnTop(false);
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    /**
     * Runs on the caller's thread. Any failure, such as a malformed request URL or a viewer with
     * no current server, is logged and swallowed, so the remote caller never sees an error.
     */
    @Override
    public void cacheStudy(final String theServerRootURL, final String theAction, final String theStudyInstanceUIDList,
            final String theAccessionNumberList) throws ServerUnavailableException, RemoteException {
        try {
            boolean isCacheRequest = false;
            String aExistingServerInfo = null;
            URL aCurrentServerURL = null;
            URL aExistingServerURL = null;
            if (CACHE.equals(theAction)) {
                isCacheRequest = true;
            }
            aExistingServerInfo = itsViewerApp.getStudyLocator().getServerURL();
            aCurrentServerURL = new URL(theServerRootURL);
            aExistingServerURL = new URL(aExistingServerInfo);
            // For "cache" and "addcache", a request from another host than the running viewer's
            // server is logged and ignored. Any other action string skips this check and is
            // forwarded as a non-cache request.
            if ((isCacheRequest || ADD_CACHE.equals(theAction)) && !aExistingServerURL.getHost().equals(aCurrentServerURL.getHost())) {
                itsLogger.error("Mismatch in Server URL. The Currently running viewer is " + aExistingServerInfo + " and the " + theAction
                        + " request for StudyInstanceUID " + theStudyInstanceUIDList + " is from " + aCurrentServerURL + " server. " + "Skipping the "
                        + theAction + " process. Please provide running server information to proceed " + theAction);
                return;
            }
            itsLogger.info("Pre-Caching Request received: Action: " + theAction + " StudyInstanceUID: " + theStudyInstanceUIDList
                    + " AccessionNumber: " + theAccessionNumberList);
            List<String> aStudyListToCache = null;
            // Study UIDs and accession numbers from the request are resolved into one list of
            // study UIDs against the request's server.
            aStudyListToCache = StudyUtils.getStudyInstanceUIDList(theServerRootURL, theStudyInstanceUIDList, theAccessionNumberList);
            itsLogger.info("Initilising the study caching manager ");
            // The manager is created once, but start and notifyConnected are called again on every
            // request before the list is handed over with the cache flag.
            if (itsStudyCachingManager == null) {
                itsStudyCachingManager = new StudyCachingManager(theServerRootURL, itsViewerApp.getStudyLocator().getUsername());
            }
            itsStudyCachingManager.start();
            itsStudyCachingManager.notifyConnected();
            itsLogger.info("List of studies to be cached: " + aStudyListToCache);
            itsStudyCachingManager.requestPreCaching(aStudyListToCache, isCacheRequest);

        } catch (Exception anException) {
            itsLogger.error("Failed to cache the studies " + anException);
        }
    }

}
