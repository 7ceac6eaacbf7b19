/*
 * Starts the desktop image viewer process. main parses name=value command-line arguments into a
 * shared map, sets up logging, authentication and a local RMI registry on port 2109. It then
 * either hands the request to an already-running viewer over RMI and exits, or builds a new
 * ImageViewerContainer, binds it in the registry and runs one startup action: a local or CD study,
 * caching, a study load or close, or the browser. Static fields hold the arguments map, server
 * URL, credentials, launch-mode flags, splash screen and grayscale-monitor flag, and static
 * getters expose them afterwards. Order matters: arguments before logging, logging before RMI,
 * authentication before trusted types and the container, and initApp arms an idle timer that shuts
 * the viewer down after the configured minutes.
 */
package com.torvodor.viewer.service;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.preferences.GroupManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.Windows;
import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.NativeDebugging;
import com.torvodor.util.NativeLibraryPathInitializer;
import com.torvodor.util.RandomizedUniqueID;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StringUtils;
import com.torvodor.util.Version;
import com.torvodor.util.ViewerControlServiceClient;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.invoker.ViewerServiceInvoker;
import com.torvodor.viewer.remote.client.ServerConfigurationServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.LoginDialog;
import com.torvodor.viewer.synth.ui.WorkFlowRules;
import com.torvodor.viewer.ui.SimpleSplashScreen;
import com.torvodor.viewer.ui.ViewerTrayIcon;
import com.torvodor.viewer.util.MemoryUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.service.MergePacsTrustedTypes;
import com.zennerel.util.MergecomUtils;
import com.zennerel.viewer.systemstatus.StatusEventManager;
import com.zennerel.xstream.PacsXStream;

import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.SystemTray;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PackedColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.cxf.common.logging.Slf4jLogger;
import org.apache.cxf.common.logging.LogUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Every member is static, so the fields below are shared by the whole process and by every caller
 * of the getters.
 */
public class ViewerApplication {

    /**
     * Title handed to ViewerLogUtils.initLogging together with the log file path built from
     * itsLogfileName.
     */
    private static final String DEFAULT_LOG_FILE_TITLE = "PACS Viewer Log";
    private static final Logger itsLogger = Logger.getLogger(ViewerApplication.class);
    public static final String DisablePreCacheKey = "com.torvodor.viewer.service.ViewerApplication.DisablePreCache";

    //
    // the log4j configuration filename and the log file name
    //
    public static final String itsLogConfigurationFilename = "TorvodorViewer-log4j.xml";
    /**
     * Log file name template; its ${ProcessID} placeholder matches the argument that main settles
     * before it calls initLogging.
     */
    public static final String itsLogfileName = "TorvodorViewer${ProcessID}log";
    /**
     * ProcessID value, compared ignoring case, that asks main to use the JVM's own process id
     * instead of the literal text.
     */
    public static final String itsPidPlaceHolder = "$pid";

    /**
     * These three keys are looked up in the arguments map; initSystem also copies the first two
     * into system properties of the same name.
     */
    public static final String CACHE_PATH = "cache.path";
    public static final String LOGGER_STREAM_TRACE = "loggerStream.trace";
    public static final String MAXIMUM_RMISTARTUP_WAITTIME = "rmi.maximumWaitTime";

    /**
     * Separate locks for the two timestamps, so a reader of one never waits on a writer of the
     * other.
     */
    private static final Object timerMutex = new Object();
    private static final Object cacheTimerMutex = new Object();

    /**
     * Epoch milliseconds at which the current main() run began; main's finally block puts it back
     * to 0.
     */
    private static long itsStartTime;
    private static long itsImageCacheStartTime;
    /**
     * Command-line arguments keyed by the text before the first '='; every read and write locks on
     * the map itself.
     */
    private static final HashMap<String, String> itsArgumentsMap = new HashMap<String, String>(128);
    /**
     * Latest splash screen shown; SplashScreenCloser disposes it when main ends.
     */
    private static SimpleSplashScreen itsSplashScreen;

    private static final String SPLASH_IMAGE = "haloSplash.png";
    private static final String SPLASH_IMAGE_ORTHO = "haloSplashOrtho.png";

    /**
     * Set to true by checkMonitorConfiguration when any monitor reports a grayscale color space;
     * only setSystemHasGrayscaleMonitor sets it back.
     */
    private static boolean itsGrayscaleMonitorFound = false;
    private static boolean itsIsCDViewer = false;
    /**
     * Starts as a placeholder, then becomes serverRootURL, an http URL built from defaultHostID,
     * or null, and may be replaced by the server chosen in the login dialog.
     */
    private static String itsServerRootURL;
    /**
     * Port taken from serverRootURL. It stays 80 unless that URL was parsed, and it becomes -1
     * when the URL names no port.
     */
    private static int itsServerPort = 80;

    /**
     * Launch-mode flags, read once from the arguments in main and exposed later through the static
     * getters.
     */
    private static boolean itsIsViewerLaunchedFromCD = false;
    private static boolean itsIsViewerLaunchedFromLocal = false;
    private static boolean itsViewerLaunchedFromStudyURL;
    private static boolean itsViewerLaunchedFromDownloadPage;

    /**
     * Seeded from the clock; used only to make up a viewer ID for viewers that are not meant to be
     * reused.
     */
    private static transient Random itsRandomNumberSource = new Random(System.currentTimeMillis() * 61);

    /**
     * Decided in main, and also read by showSplashScreenAndinitConfigurationBasedOnProperty, which
     * shows the splash chosen by server configuration for launches that main itself did not
     * splash.
     */
    private static boolean isShowSplashScreen;


    /**
     * Values of the action argument that route startup to cacheStudy instead of a load.
     */
    private static final String CACHE = "cache";
    private static final String ADDCACHE = "addcache";
    /**
     * Credentials from the arguments or the login dialog, kept for later service calls;
     * getUserName returns the user name.
     */
    private static String itsUserName;
    private static String itsPassword;

    /**
     * Read under timerMutex; it returns 0 before main starts and after main has returned.
     */
    public static long getStartMillis() {
        synchronized(timerMutex) {
            return itsStartTime;
        }
    }

     public static void resetStartMillis() {
        synchronized(timerMutex) {
            itsStartTime = 0;
        }
    }
    public static void setStartMillis(long startTime) {
        synchronized(timerMutex) {
            itsStartTime = startTime;
        }
    }

    /**
     * The cache start time has its own set, reset and get trio under cacheTimerMutex; reset writes
     * 0.
     */
    public static void setCacheStartTime(long startTime) {
        synchronized(cacheTimerMutex) {
            itsImageCacheStartTime = startTime;
        }
    }

    public static void resetCacheStartTime() {
        synchronized(cacheTimerMutex) {
            itsImageCacheStartTime = 0;
        }
    }

    public static long getCacheStartTime() {
        synchronized(cacheTimerMutex) {
            return itsImageCacheStartTime;
        }
    }

    /**
     * Prompts credentials from UI.
     *
     * @param aDefaultHostID hostID
     * @param useHttps https or not
     * @param enableServerSelect enable Server selection from userInterface
     * @return LoginData or null if none.
     * @throws Exception
     */
    public static LoginDialog.LoginData promptCredentials(String aDefaultHostID, boolean useHttps, boolean enableServerSelect) throws Exception {
        // Credentials are registered only when both user name and password come back non-empty. A
        // result with either field empty is still returned, and main treats any non-null result as
        // a finished login.
        LoginDialog.LoginData loginData = LoginDialog.getLoginInformation(aDefaultHostID,
                                                                          useHttps, enableServerSelect);

        if(loginData != null && !StringUtils.isNullOrEmpty(loginData.getUserName()) &&
            !StringUtils.isNullOrEmpty(loginData.getPassword())) {
            // Sets the credentials for connection.
            AuthenticationUtils.setCredentials(loginData.getServerUrl(),
                                               loginData.getUserName(),
                                               loginData.getPassword());
        }
        
        return (loginData);
    }
    
    
    /**
     * Replaces any earlier splash reference, so SplashScreenCloser disposes only the most recent
     * splash.
     */
    private static void showSplashScreen(boolean useOrthoSplash) {
        if (useOrthoSplash) {
            itsSplashScreen = new SimpleSplashScreen(SPLASH_IMAGE_ORTHO);
            itsSplashScreen.splash();
        } else {
            itsSplashScreen = new SimpleSplashScreen(SPLASH_IMAGE);
            itsSplashScreen.splash();
        }
    }

    /**
     * The low-fragmentation heap is requested before anything else, but the result is logged only
     * after logging is initialized further down.
     */
    public static void main(String[] theArgs) {
        boolean aLFHCRTHeapEnabled = DICOMLibProxy.setLowFragmentationHeapForCRTHeap(true);
        // Set when the RMI registry can't be reached or started; the final catch uses it to pick
        // which error message to show.
        boolean RMIError = false;
        
        // Record the startup time; it is reset when main() exits.
        setStartMillis(System.currentTimeMillis());
        
        // Placeholder that appears in the fatal error message if an exception is thrown before the
        // real URL is resolved.
        itsServerRootURL = "null server";
        String aDefaultHostID;
        try {
            
            // Argument parsing errors are kept here and reported once logging is up, so startup
            // goes on with whatever entries were stored.
            Exception anArgInitException = null;
            
            try {
                initArgumentsMap(theArgs);
            } catch (Exception anException) {
                anArgInitException = anException;
            }

            // Read after parsing even when parsing threw part-way, so entries stored before the
            // failing argument still count.
            aDefaultHostID = getArgument("defaultHostID");
            
            boolean aSetVisible = getArgumentAsBoolean("setVisible", true);
            // A launch with no defaultHostID and setVisible=false counts as auto-launched. That
            // turns the splash off by default and keeps the user-derived viewer ID later on.
            boolean anAutoLaunched = StringUtils.isNullOrEmpty(aDefaultHostID) && !aSetVisible;
            
            String aDefaultStudyInstanceUID = getArgument("defaultStudyUID");
            itsServerRootURL = getArgument("serverRootURL");
            if (StringUtils.isNullOrEmpty(itsServerRootURL)) {
                if (aDefaultHostID != null) {
                    itsServerRootURL = "http://" + aDefaultHostID + "/";
                } else {
                    itsServerRootURL = null;
                }
            } else {
                if (StringUtils.isNullOrEmpty(aDefaultHostID)) {
                    try {
                        URL serverURL = new URL(itsServerRootURL);
                        aDefaultHostID = serverURL.getHost();
                        itsServerPort = serverURL.getPort();
                    } catch (MalformedURLException e) {
                        itsLogger.log(Level.ERROR, "Invalid server URL: " + itsServerRootURL);
                    }
                }
            }

            // get Viewer ID
            String aViewerID = getArgument("viewerID");
            // An empty viewerID counts as not provided, and the user-derived default is used
            // instead. A given ID is stripped to letters and digits. Either result is written
            // back, so later getArgument("viewerID") calls see it.
            boolean viewerIDProvided = !StringUtils.isNullOrEmpty(aViewerID);
            
            if (! viewerIDProvided)                         
            {
                aViewerID = getDefaultViewerId();            
            }
            else
            {
                aViewerID = removeSpecialChars(aViewerID);
            }            
            putArgument("viewerID", aViewerID);
            
            // Only OutOfMemoryError is acted on. Because this becomes the JVM-wide default
            // handler, other uncaught throwables in threads without their own handler are not
            // printed by it.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
                public void uncaughtException(Thread theThread, Throwable theThrowable) {
                    if(theThrowable instanceof OutOfMemoryError) {
                        ImageViewerContainer.handleOutOfMemoryError();
                    }
                }
            });
            
            // Boolean.parseBoolean yields false for a missing argument, so each of these flags
            // needs an explicit 'true'.
            boolean aSecondaryViewer = Boolean.parseBoolean(getArgument("secondary"));
            boolean aConsolePresent = Boolean.parseBoolean(getArgument("commandline"));

            itsViewerLaunchedFromStudyURL = Boolean.parseBoolean(getArgument("fromStudyURL"));
            itsViewerLaunchedFromDownloadPage = Boolean.parseBoolean(getArgument("fromDownloadPage"));
            itsIsCDViewer = Boolean.parseBoolean(getArgument("CDViewer"));
            itsIsViewerLaunchedFromCD = Boolean.parseBoolean(getArgument("ViewerLaunchedFromCD"));
            // Apart from the CD checks below, a non-null value makes this folder the first choice
            // of startup action at the end of main.
            String aLocalStudyDirectory = getArgument("localStudyDirectory");

            List<String> aArguments = Arrays.asList(theArgs);
            // Unlike the map lookups, localOnly must match a raw argument exactly: no trimming and
            // no '=value' part.
            itsIsViewerLaunchedFromLocal = aArguments.contains("localOnly");

            
            boolean useLightUI = getArgumentAsBoolean("lightUI", false);
            boolean orthoSplashScreen = getArgumentAsBoolean("orthoSplashScreen", false);

            //Todo: we don't know what the server configuration for ortho splash screen is here.
            // Need to refactor this code.
            if (itsIsViewerLaunchedFromCD) {
                orthoSplashScreen = isCDInOrthoProfile(aLocalStudyDirectory);
                useLightUI = orthoSplashScreen;
            }
            
            // The look and feel is set before the splash or any dialog below is created; initApp
            // may set it again from server configuration.
            LookAndFeelManager.initLookAndFeel(useLightUI);
            // The splash is skipped only when a viewer ID comes with a blank defaultStudyUID;
            // otherwise showSplashScreen decides, defaulting to off for auto-launched viewers.
            // Here it is shown only for study-URL or CD launches not started from the download
            // page. The other launches get theirs in
            // showSplashScreenAndinitConfigurationBasedOnProperty, and a given launch never meets
            // both conditions.
            if(!viewerIDProvided || (aDefaultStudyInstanceUID == null || !aDefaultStudyInstanceUID.trim().isEmpty())) {
                isShowSplashScreen = getArgumentAsBoolean("showSplashScreen", (!anAutoLaunched));

                if (isShowSplashScreen) {
                    if((itsViewerLaunchedFromStudyURL || itsIsViewerLaunchedFromCD) && !itsViewerLaunchedFromDownloadPage) {
                        showSplashScreen(orthoSplashScreen);
                    }
                }
            }
            
            // get PID
            String aPID = getArgument("ProcessID");
            // When ProcessID is missing, a generated ID with an 'R' prefix is stored; the startup
            // log line below reads that prefix as 'process ID unknown'.
            if ((aPID == null) || (aPID.length() == 0)){
                aPID = "R" + Long.toString(RandomizedUniqueID.getID());
                
                putArgument("ProcessID", aPID);
                
            } else if (itsPidPlaceHolder.equalsIgnoreCase(aPID)) {

                // For '$pid' the JVM runtime name, commonly of the form 'pid@host', is cut at '@',
                // so '4120@ws1' gives '4120'. If the bean or the name is unusable, ProcessID stays
                // '$pid'.
                RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
                
                if (mxBean != null) {
                    String name = ManagementFactory.getRuntimeMXBean().getName();
                    if (name != null && name.indexOf('@') > 0) {
                        aPID = name.substring(0, name.indexOf('@'));
                        putArgument("ProcessID", aPID);
                    }
                }
            }
            
            // ProcessID is settled before this call, and the log file name passed in carries the
            // ${ProcessID} placeholder. Messages logged earlier in main were sent before this
            // setup.
            ViewerLogUtils.initLogging(aSecondaryViewer, aConsolePresent, false, ViewerLogUtils.getLogFilePath(aSecondaryViewer, itsLogfileName), itsLogConfigurationFilename, DEFAULT_LOG_FILE_TITLE);
            
            boolean isQCEditor = false;
            String aQCParameters = getArgument("qcParams");
			
            try {
                // A QCParams error overwrites any argument parsing error held in the same slot, so
                // only one of the two is reported.
                isQCEditor = QCParams.getInstance().isQCEditor();
            } catch (Exception theException) {
                anArgInitException = theException;
            }
           
            itsLogger.info("ViewerApplication started");
            if(isQCEditor) {
                itsLogger.info("QCEditor Param = "+ isQCEditor);
            }
            // The property is only checked and logged; startup continues whether or not it is set.
            String javaBug7075600Workaround =System.getProperty("java.util.Arrays.useLegacyMergeSort");
            if ("true".equals(javaBug7075600Workaround)) {
               itsLogger.info("Found the -Djava.util.Arrays.useLegacyMergeSort option as expected.");
            }else {
                itsLogger.warn("The -Djava.util.Arrays.useLegacyMergeSort option was not included.  Erratic viewport behaviour may be observed.");
            }

            // Used with action=cache or addcache to pick the study to cache.
            String aAccesionNumber = getArgument("defaultAccesionNumber");
            String aAction = getArgument("action");
            
            if (itsLogger.isDebugEnabled()) {
                
                itsLogger.debug("main() entered roughly " + (System.currentTimeMillis() - getStartMillis()) + "ms ago.");
                itsLogger.debug("aViewerID=" + aViewerID);
                itsLogger.debug("aDefaultStudyInstanceUID = " + aDefaultStudyInstanceUID);
                itsLogger.debug("aDefaultHostID = " + aDefaultHostID);
                itsLogger.debug("aQCParameters = " + aQCParameters);
            }
            
            if (aPID.startsWith("R")) {
                if (itsLogger.isInfoEnabled()) {
                    itsLogger.info("TORVODOR " + (aSecondaryViewer ? "Secondary " : "") + "Viewer " + Version.LABEL + "(" + Version.STARBASE_LABEL + ")" + ", SVN URL = " + Version.URL + " started. Process ID is unknown (no \"-PProcessID=nnn\" argument supplied on command line)");
                }
            } else {
                if (itsLogger.isInfoEnabled()) {
                    itsLogger.info("TORVODOR " + (aSecondaryViewer ? "Secondary " : "") + "Viewer " + Version.LABEL + "(" + Version.STARBASE_LABEL + ")" + ", SVN URL = " + Version.URL + " started. Process ID=" + aPID);
                }
            }
			

            // At debug level every system property is dumped, together with each argument's name
            // but not its value.
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Properties for " + ViewerApplication.class.getName());
                Iterator<Object> iter = System.getProperties().keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    String value = System.getProperty(key, "");
                    itsLogger.debug(key +'=' + value);
                }
                itsLogger.debug("Arguments for " + ViewerApplication.class.getName());
                for(int i = 0; i < theArgs.length; i++) {
                    // argument values may hold credentials, so only their names are logged
                    String anArgument = theArgs[i];
                    int anEqualsIndex = anArgument == null ? -1 : anArgument.indexOf('=');
                    // Example: 'defaultPassword=secret' is logged as 'defaultPassword=(provided)',
                    // while a bare flag such as 'localOnly' is logged as it is.
                    itsLogger.debug("Argument["+Integer.toString(i) + "]=" + (anEqualsIndex == -1 ? anArgument : anArgument.substring(0, anEqualsIndex + 1) + "(provided)"));
                }
            }
            
            // The process-wide authenticator and URL stream handler factory are installed before
            // any of the network or RMI work below.
            Authenticator.setDefault(MultisiteAuthenticator.getInstance());
            AuthenticationAwareUrlStreamHandlerFactory.install();

            NativeLibraryPathInitializer.initializeNativeLibraryPath();

            itsLogger.warn("BEGINNING the RMI registry starting process");

            // A false result is turned into an exception, which sends startup to the outer catch;
            // that catch shows the RMI port message.
            RMIError = !startRMIRegistryIfNotStarted();
            if(RMIError) {
                throw new Exception("Issues with RMI registry");
            }
            
            // The toolkit's configuration is read from config/merge.ini beside the viewer jar. A
            // failed initialization is only logged, and startup continues.
            String aMergeINIFilePath = TorvodorApplicationDirectoryLocator.getViewerJarPath() + File.separator + "config" + File.separator + "merge.ini";
       
            boolean isMergeCOMInitialized = MergecomUtils.initializeMergeCOM(aMergeINIFilePath);
            if(!isMergeCOMInitialized)
            {
              itsLogger.error("MergeCOM-3 Toolkit is not initialized");  
            }
            else
            {
                itsLogger.info("MergeCOM-3 Toolkit is initialized successfully");
            }

            if (NativeDebugging.isNativeDebuggingEnabled()) {
                itsLogger.info("Native heap handles in use: " + NativeDebugging.getHeapHandles());
            }

            if(aLFHCRTHeapEnabled) {
                itsLogger.info("Low Fragmentation CRT Heap enabled.");
            } else {
                itsLogger.warn("Failed to enable Low Fragmentation CRT Heap.");
            }

            // Reported only now, so the error reaches the log file set up above as well as stderr.
            if(anArgInitException != null) {
                System.err.println("Error while initializing command line arguments map");
                anArgInitException.printStackTrace();
                itsLogger.warn("Error while initializing command line argument map.", anArgInitException);
            }

            itsUserName = getArgument("defaultUserName");
            itsPassword = getArgument("defaultPassword");

            if(itsLogger.isDebugEnabled()) {
                itsLogger.debug("aServerRootURL = " + itsServerRootURL);
                itsLogger.debug("itsUserName = " + (itsUserName == null ? "null" : "(provided)"));
                itsLogger.debug("itsPassword = " + (itsPassword == null ? "null" : "(provided)"));
            }

            // A cookie or NTLM value in the arguments suppresses the login dialog below.
            String aCookieValue = getArgument("userCookie");
            String aNtlmAuthorizationValue = getArgument("ntlmAuthorization");

            String aReuseViewerArg = getArgument("reuseViewer");

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("aReuseViewerArg" + aReuseViewerArg);
            }
            boolean aReuseViewer = false;

            boolean aReuseViewerWithoutAuthentication = false;
            boolean aReuseViewerExplicitlySet = false;

            // For reuseViewer, 'false' only marks the choice as explicit, 'true' reuses with
            // reauthentication, and 'trueNoReauth' reuses without it. Any other value, or none,
            // leaves all three flags false.
            if ("false".equalsIgnoreCase(aReuseViewerArg)) {
                aReuseViewerExplicitlySet = true;
            } else if ("true".equalsIgnoreCase(aReuseViewerArg)) {
                aReuseViewer = true;
                aReuseViewerExplicitlySet = true;
            } else if ("trueNoReauth".equalsIgnoreCase(aReuseViewerArg)) {
                aReuseViewer = true;
                aReuseViewerWithoutAuthentication = true;
                aReuseViewerExplicitlySet = true;
           }

            String aReusableViewerArg = getArgument("reusable");
           
            if (itsLogger.isDebugEnabled()) itsLogger.debug("reusable="+aReusableViewerArg);
            // 0: not specified (undefined)
            // 1: false
            // 2 : true
            int aReusable = getReUsableValue(aReusableViewerArg);            

            // Outside study-URL launches, naming a viewer while setting reusable=false is
            // rejected. The dialog runs on the event thread and exits with -1, and invokeAndWait
            // holds main until then.
            if (!itsViewerLaunchedFromStudyURL) {
                if (viewerIDProvided && aReusable == 1) {
                    itsLogger.fatal("A viewer ID has been specified ("+aViewerID+") but reusable=false.  Informed the user that it does not make sense to label a viewer if it is not intended for reuse.");
                    Runnable aRunnable = new Runnable() {
                        public void run() {
                            LookAndFeelManager.setSynthLookAndFeel();
                            JOptionPane.showMessageDialog(null, "A viewer ID has been specified, but reusable is set to false.\nPlease do not specify the reusable flag if you want to label the viewer.", "Named viewers should be reusable", JOptionPane.ERROR_MESSAGE);
                            LookAndFeelManager.resetSystemLookAndFeel();
                            System.exit(-1);
                        }
                    };
                    SwingUtilities.invokeAndWait(aRunnable);
                }
            }

            if (viewerIDProvided && !aReuseViewerExplicitlySet) {
                // A given viewer ID implies that we should try to reuse the
                // existing viewer if there is one.
                aReuseViewer = true;
                aReuseViewerWithoutAuthentication = true;
            }
            

            // Study-URL launches of a primary viewer always look for a running viewer; other
            // launches look only when reuse is requested or implied.
            boolean anAttemptToReuseViewer = (itsViewerLaunchedFromStudyURL && !aSecondaryViewer) || aReuseViewer;
            ViewerServiceInvoker aViewerServiceInvoker = null;
            boolean anIsViewerRunning = false;

            // The running-viewer check also runs for a named viewer with reuse off, so a clash
            // with an existing viewer of that ID can be reported.
            if (anAttemptToReuseViewer || (viewerIDProvided && !aReuseViewer)) {

                // Created whenever the check runs, so it is non-null on every path that calls it
                // later.
                aViewerServiceInvoker = new ViewerServiceInvoker(aViewerID);
                
                ViewerControlServiceClient aViewerControlServiceClient = new ViewerControlServiceClient(aViewerID);

                anIsViewerRunning = aViewerControlServiceClient.isViewerRunning();
            }
            
            // Reachable only when reuseViewer=false was given explicitly, because a named viewer
            // without that argument was switched to reuse above.
            if (viewerIDProvided && !aReuseViewer && anIsViewerRunning) {
                itsLogger.fatal("There is already a viewer running with viewer ID "+aViewerID+", but user has specified reuseViewer=false.  Informing user to reuse or shut down the running viewer.");
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(null, "There is already a viewer running with the specified viewer ID.\nPlease shut it down first or reuse it.", "Viewer already running with specified viewer ID", JOptionPane.ERROR_MESSAGE);
                LookAndFeelManager.resetSystemLookAndFeel();
                System.exit(-1);
            }
            
            // Set only when the login dialog supplied the credentials; it stops authenticateUser
            // from registering them a second time.
            boolean aUserAuthenticatedByLoginDlg = false;
            
            if (!aReuseViewerWithoutAuthentication || !anIsViewerRunning) { // authenticate unless reusing an already running viewer without authentication
                
                // When both user name and password are given they are verified against the server.
                // A failure only queues an error dialog on the event thread, and startup continues
                // either way.
                if (!StringUtils.isNullOrEmpty(itsUserName) && !StringUtils.isNullOrEmpty(itsPassword)) {
                    long aTime = 0;
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("main(): before authenticate using user name and password");
                        aTime = System.currentTimeMillis();
                    }
                    try {
                        if (!AuthenticationUtils.verifyCredentialsWithPassword(itsServerRootURL, itsUserName, itsPassword)) {
                            String aURL = itsServerRootURL;
                            // the user is informed, but allowed to continue anyway
                            Runnable aRunnable = new Runnable() {
                                public void run() {
                                    LookAndFeelManager.setSynthLookAndFeel();
                                    JOptionPane.showMessageDialog(null, "Could not connect to the server (" + aURL + ").\nThe server may be down, or credentials are invalid.", "Error", JOptionPane.ERROR_MESSAGE);
                                    LookAndFeelManager.resetSystemLookAndFeel();
                                }
                            };
                            SwingUtilities.invokeLater(aRunnable);
                        }
                    } catch (Throwable t) {
                            String aURL = itsServerRootURL;
                            Runnable aRunnable = new Runnable() {
                                public void run() {
                                    LookAndFeelManager.setSynthLookAndFeel();
                                    JOptionPane.showMessageDialog(null, "Could not connect to the server (" + aURL + ").\nThe server may be down, or credentials are invalid.", "Error", JOptionPane.ERROR_MESSAGE);
                                    LookAndFeelManager.resetSystemLookAndFeel();
                                }
                            };
                            SwingUtilities.invokeLater(aRunnable);
                    } finally {
                        if (itsLogger.isDebugEnabled()) {
                            aTime = System.currentTimeMillis() - aTime;
                            itsLogger.debug("main(): authentication completed, elapsed time = " + aTime + " msec");
                        }
                    }
                } else { // use log-in dialog
                    itsLogger.debug("main(): before log-in dialog");
                    try {
                        
                        // The login dialog appears only when a server URL is known and no user
                        // name, password, cookie or NTLM value was passed. If only one of user
                        // name or password was given, neither the check above nor the dialog runs.
                        if (!StringUtils.isNullOrEmpty(itsServerRootURL)
                            && StringUtils.isNullOrEmpty(itsUserName) 
                            && StringUtils.isNullOrEmpty(itsPassword)
                            && StringUtils.isNullOrEmpty(aCookieValue)
                            && StringUtils.isNullOrEmpty(aNtlmAuthorizationValue)) {
                            
                            // If server port is standard, use only the host.
                            String hostID = aDefaultHostID;
                            // The port is appended only when it is non-standard: 8443 gives
                            // 'pacs01:8443', while 80 or -1 (no port in the URL) leaves just the
                            // host.
                            if((itsServerPort != 80) && (itsServerPort != -1)) {
                                hostID += ":" + itsServerPort;
                            }

                            boolean enableServerSelect = getArgumentAsBoolean("enableServerSelect", true);
                            
                            boolean useHttps = false;
                            URL serverURL = new URL(itsServerRootURL);
                            // The dialog's HTTPS setting follows the scheme of the resolved server
                            // URL.
                            if("https".equalsIgnoreCase(serverURL.getProtocol())) {
                                useHttps = true;
                            }
                            
                            // promptCredentials has already registered non-empty credentials.
                            // Cancel returns null and exits with 0.
                            LoginDialog.LoginData aLoginData = promptCredentials(hostID, useHttps, enableServerSelect);
                            if (aLoginData == null) {
                                itsLogger.info("Login dialog returned no data.  Perhaps user clicked the Cancel button.  Exiting application now.");
                                System.exit(0);
                            }
                            // The dialog may switch servers, so the root URL is replaced together
                            // with the credentials.
                            itsServerRootURL = aLoginData.getServerUrl();
                            itsUserName = aLoginData.getUserName();
                            itsPassword = aLoginData.getPassword();
                            aUserAuthenticatedByLoginDlg=true;
                        }
                    } catch (Exception anException) {
                        itsLogger.warn("Could not authenticate the user!", anException);
                    }
                }
            } 

            // Auto-start or auto-launch:
            // Reuse an already-running viewer process specifically prepared for AutoLaunching
            try { // Check for an already-running viewer 
                // On the reuse path the running viewer is told what to do over RMI, and this
                // process always exits: 0 when the remote calls succeed, -1 when they throw.
                if (anAttemptToReuseViewer && anIsViewerRunning) {
                    // An already-running viewer has been detected.  Reuse it by loading it with the specified study, or force it to display its browser.
                    // If launching a CD viewer, do not reuse it.  Instead, inform user to quit the existing viewer and try again.
                    
                    if (itsIsViewerLaunchedFromCD) {
                        // Inform the user that launching CD Viewer is prohibited when a (stand-in) viewer is hidden and running
                        itsLogger.fatal("Attempting to launch CD Viewer with viewer already running.  Informing user to shutdown existing viewer and try again.");
                        // A CD launch never reuses a viewer: this dialog exits the process from
                        // the event thread before any remote call is made.
                        Runnable aRunnable = new Runnable() {
                            public void run() {
                                LookAndFeelManager.setSynthLookAndFeel();
                                JOptionPane.showMessageDialog(null, "CD Viewer cannot be launched with a viewer already running.\nPlease exit the already-running viewer and try again.", "Viewer already running", JOptionPane.ERROR_MESSAGE);
                                LookAndFeelManager.resetSystemLookAndFeel();
                                System.exit(-1);
                            }
                        };
                        SwingUtilities.invokeAndWait(aRunnable);
                    }
                    
                    try { 
                        // The remote request is chosen in this order: QC displayable series leads
                        // to loadStudy with QC parameters, no defaultStudyUID to displayBrowser, a
                        // blank UID to closeStudy, and any other UID to loadStudy.
                        List<String> aDisplayableSeries = QCParams.getInstance().getDisplayableSeries();
                        boolean isSeriesInstanceuidsPresent = (aDisplayableSeries != null && !aDisplayableSeries.isEmpty());
                        
                        if( isSeriesInstanceuidsPresent) {
                            
                            boolean aLoadInSecondaryViewerFlag = aSecondaryViewer;
                            
                            itsLogger.info("Starting to launch the already-running viewer with study...");
                            
                            aViewerServiceInvoker.loadStudy(itsServerRootURL,
                                                            aDefaultStudyInstanceUID,
                                                            aLoadInSecondaryViewerFlag,
                                                            itsUserName,
                                                            itsPassword,
                                                            aCookieValue,
                                                            itsViewerLaunchedFromStudyURL,
                                                            true,
                                                            aReuseViewerWithoutAuthentication,
                                                            aSetVisible,
                                                            aQCParameters );
                            
                            itsLogger.info("Finished launching the already-running viewer browser with study.");
                        } else if (aDefaultStudyInstanceUID == null) {
                            
                            itsLogger.info("Starting to display the already-running viewer browser...");
                            
                            // With a cookie, the cookie travels in the password slot and the next
                            // boolean says so; without one, the plain password is sent.
                            aViewerServiceInvoker.displayBrowser(itsServerRootURL, itsUserName, (aCookieValue == null ? itsPassword : aCookieValue), (aCookieValue != null), true, aReuseViewerWithoutAuthentication, aSetVisible);
                            
                            itsLogger.info("Finished launching the already-running viewer browser.");
                        } else if (aDefaultStudyInstanceUID.trim().isEmpty()){
                            itsLogger.info("Starting to close the study");
                            aViewerServiceInvoker.closeStudy();
                            itsLogger.info("Finished closing the study");
                        } else {
                            boolean aLoadInSecondaryViewerFlag = aSecondaryViewer;
                            
                            itsLogger.info("Starting to launch the already-running viewer with study...");
                            
                            aViewerServiceInvoker.loadStudy(itsServerRootURL, aDefaultStudyInstanceUID, aLoadInSecondaryViewerFlag, itsUserName, itsPassword, aCookieValue, itsViewerLaunchedFromStudyURL, true, aReuseViewerWithoutAuthentication, aSetVisible);
                            
                            itsLogger.info("Finished launching the already-running viewer browser with study.");
                        }
                            
                        // The exit sits inside the try, so a remote call that throws skips it and
                        // reaches the -1 exit below.
                        System.exit(0); // If viewer was reused successfully, exit gracefully.
                    } catch (Exception anException) { // Remote method calls on the running viewer failed
                        itsLogger.log(Level.WARN, "Unable to launch viewer", anException);
                    }
                        
                    System.exit(-1); // Unable to reuse the running viewer -> Exit the application
                }
            } catch (Exception e) {
                itsLogger.log(Level.WARN, "Unable to check for already-running viewer.", e);
            }

            // Reached only by new viewers, because every reuse path has exited. After a
            // login-dialog result the cookie branch also does nothing, since the dialog appears
            // only when no cookie was given.
            authenticateUser(itsServerRootURL, itsUserName, itsPassword, aCookieValue,
                             aUserAuthenticatedByLoginDlg);

            //
            // initialize merge pacs trusted types , used across the viewer
            //
            initializeMergePacsTrustedTypes();

            // initSystem sets XML parser defaults, the cache path and console redirection before
            // the container is built.
            initSystem();
                   
            
            // Routes Apache CXF's own logging through its SLF4J logger class.
            LogUtils.setLoggerClass(Slf4jLogger.class);

            ImageViewerContainer anApp = initApp(itsServerRootURL, itsUserName, itsPassword, isQCEditor);

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("aSetVisible = " + getArgument("setVisible"));
            }
            

            // For non-Autolaunched viewers which do not have viewerID, when reusable is not true, we will generate a different viewerID for it.
            if (!viewerIDProvided && !anAutoLaunched && ((!itsViewerLaunchedFromStudyURL && aReusable != 2) || aSecondaryViewer)) {
                // The long millisecond time and the random int are added first and only then
                // turned into a decimal string, so 1700 plus -25 gives '1675'. The new ID gives
                // this viewer RMI names that differ from the user-derived default names.
                aViewerID = System.currentTimeMillis() + itsRandomNumberSource.nextInt()+"";
            }
            
            // Binds this container under names derived from the viewer ID; the returned object
            // also performs the startup action below.
            ViewerServiceImpl aViewerServiceImpl = setupRMI(anApp, aViewerID); // returns interface for invoking remote methods

            if (SystemTray.isSupported()) { // a Linux desktop may have no system tray, where the tray icon can't be made
                ViewerTrayIcon.getInstance().addSystemTrayIcon();
            }

            // Compare installed viewer version to viewer version on server,
            // provided that a server web service is available.
            if (!ViewerApplication.isViewerLaunchedFromLocalOrCD()) {
                // The version check runs on its own thread, so a slow service call doesn't hold up
                // startup; a mismatch or a failure only raises a status event.
                new Thread(new Runnable() {
                        public void run() {
                            try {
                                ServerConfigurationServiceClient aServerConfigurationServiceClient =
                                    WebServiceClientCache.getInstance().getServerConfigurationServiceClient(getServerRootURL());
                                String serverViewerVersion = aServerConfigurationServiceClient.getViewerVersionOnServer();
                                if (!Version.LABEL.equals(serverViewerVersion)) {
                                    StatusEventManager.getInstance().notifyStatusEvent(1, "Installed viewer version (" + Version.LABEL + ") does not match viewer version on the server (" + serverViewerVersion + ").");
                                }
                            } catch (Exception anException) {
                                itsLogger.warn("Failed to retrieve the version of the viewer on the server via web service: ", anException);
                                StatusEventManager.getInstance().notifyStatusEvent(1, "Unable to retrieve the version of the viewer on the server (to compare with the installed viewer).");
                            }

                        }
                    }).start();
            }

            // Both singletons are created here only when the viewer was not launched from a CD.
            if(!itsIsViewerLaunchedFromCD) {
                GroupManager.getInstance();
                WorkFlowRules.getInstance();
            }
            // Called after setupRMI, so the container already has its viewer ID.
            anApp.initActionButtonManager();

            if (itsLogger.isInfoEnabled()) {
                itsLogger.info("TIME_TO_INITIALIZE_VIEWER_APPLICATION: " + (System.currentTimeMillis() - getStartMillis()) + " ms on server " + itsServerRootURL);
            }
            
            // Load the StudyCacheManager in a separate thread to minimize the impact on users.
            Runnable aRunnable = new Runnable() {
                    // Pings the study cache service, then applies the deleteViewerImageCacheOnExit
                    // preference (default true). RMI or unavailability errors log a warning, any
                    // other throwable logs a fatal message, and the viewer keeps running either
                    // way.
                    public void run() {
                        itsLogger.debug("main(): preload aStudyCacheManager...starting");
                        try {
                            StudyCacheManagerServiceInvoker.getInstance().ping(); // Ping the remote object in order to ensure it is up and running.
                            boolean aDeleteOnExit = PreferenceManager.getInstance().getPreferenceAsBoolean("deleteViewerImageCacheOnExit", true);
                            StudyCacheManagerServiceInvoker.getInstance().setDeleteOnExit(aDeleteOnExit);
                            itsLogger.debug("main(): preload aStudyCacheManager...complete");                                               
                        } catch (ServerUnavailableException|java.rmi.RemoteException anException) {
                            itsLogger.warn("main(): unable to initialize the StudyCachemanager: ", anException);
                        } catch (Throwable aThrowable) {
                            itsLogger.fatal("main(): unable to initialize the StudyCachemanager: ", aThrowable);
                        }
                    }                                
                };
            Thread aRunner = new Thread(aRunnable);
            aRunner.setName("StudyCacheManagerLoader");
            itsLogger.debug("Starting StudyCacheManagerLoader...");
            aRunner.start();

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("aLocalStudyDirectory = " + aLocalStudyDirectory );
            }

            // The QC series are read again here because the reuse branch reads them only when a
            // running viewer was found.
            List<String> aDisplayableSeries = QCParams.getInstance().getDisplayableSeries();
            boolean isSeriesInstanceuidsPresent = (aDisplayableSeries != null && !aDisplayableSeries.isEmpty());
            boolean aSetBrowserVisible = getArgumentAsBoolean("setBrowserVisible", true);

            // The startup action is the first match in this order: local study directory, cache or
            // addcache action, QC series, study UID with cookie and user, study UID alone, then
            // server URL alone. With none of these, nothing is opened.
            if( aLocalStudyDirectory != null  ) {
                try {
                    File aStudyDir = new File(aLocalStudyDirectory);
                    if(aStudyDir.exists()) {
                    String aLocalStudyURL = aStudyDir.toURI().toString();

                    // For CD launches the DICOMDIR search goes down through subfolders; if none is
                    // found, only the browser is made visible.
                    if(itsIsViewerLaunchedFromCD) {
                        File dicomdirFolder = findDicomdirFolder(aStudyDir);
                        if (dicomdirFolder  != null) {
                            anApp.setSuppressTorvodorBrowserFlag(false);
                            aViewerServiceImpl.getViewerApp().getPrimaryTorvodorBrowser().loadCDViewer(dicomdirFolder.getAbsolutePath());
                        } else {
                            aViewerServiceImpl.getViewerApp().getPrimaryTorvodorBrowser().setVisible(true);
                        }
                    } else {
                        // A local folder outside CD launches loads as a study from its file: URI.
                        aViewerServiceImpl.loadStudy( aLocalStudyURL, null, null, null, null, false, aSetVisible, itsViewerLaunchedFromStudyURL, false, aSetBrowserVisible);
                    }
                    } else {
                        aViewerServiceImpl.getViewerApp().getPrimaryTorvodorBrowser().setVisible(true);
                    }
                } catch(Exception e) {
                    // Any failure while opening the local study falls back to showing the browser.
                    itsLogger.warn("unknown exception during loading of local study", e);
                    aViewerServiceImpl.getViewerApp().getPrimaryTorvodorBrowser().setVisible(true);
                }
            } else if (CACHE.equals(aAction) || ADDCACHE.equals(aAction)) {
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("Calling the cacheStudy: StudyInstanceUID" + aDefaultStudyInstanceUID + " AccesionNumber: " + aAccesionNumber);
                }
                aViewerServiceImpl.cacheStudy( itsServerRootURL, aAction, aDefaultStudyInstanceUID, aAccesionNumber);
            } else if(isSeriesInstanceuidsPresent) {
                if(itsLogger.isDebugEnabled()) {
                    itsLogger.debug("doing aServiceImplementation.loadStudy using series instance uid : "+" for the embedded viewer");
                }
                aViewerServiceImpl.loadStudy( itsServerRootURL, itsUserName, itsPassword,
                                              aCookieValue, aDefaultStudyInstanceUID, false, true, itsViewerLaunchedFromStudyURL, false, false, aQCParameters, aSetBrowserVisible );
            } else if (aDefaultStudyInstanceUID != null && itsServerRootURL != null
                && aCookieValue != null && itsUserName != null) {
                // A blank study UID means closing the current study rather than loading one.
                if(!aDefaultStudyInstanceUID.trim().isEmpty())
                {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug(
                            "doing aServiceImplementation.loadStudy: " + aDefaultStudyInstanceUID + " for the embedded viewer");
                    }
                    // This path always loads into the primary viewer and makes it visible,
                    // whatever secondary and setVisible say.
                    aViewerServiceImpl.loadStudy( itsServerRootURL, itsUserName, itsPassword,
                                                  aCookieValue, aDefaultStudyInstanceUID, false, true, itsViewerLaunchedFromStudyURL, false, false, aQCParameters, aSetBrowserVisible );
                }
                else
                {
                    itsLogger.debug("doing aServiceImplementation.closeStudy: for the embedded viewer");
                    aViewerServiceImpl.closeStudy();
                }
            } else if (aDefaultStudyInstanceUID != null && itsServerRootURL != null) {
                if(!aDefaultStudyInstanceUID.trim().isEmpty())
                {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("doing aServiceImplementation.loadStudy: " + aDefaultStudyInstanceUID + ":" + aSetVisible);
                    }
                    // Unlike the cookie path, this load follows the secondary and setVisible
                    // arguments.
                    aViewerServiceImpl.loadStudy( itsServerRootURL, itsUserName, itsPassword,
                                                  aCookieValue, aDefaultStudyInstanceUID, aSecondaryViewer, aSetVisible, itsViewerLaunchedFromStudyURL, false, false, aQCParameters, aSetBrowserVisible );
                }
                else
                {
                    itsLogger.debug("doing aServiceImplementation.closeStudy");
                    aViewerServiceImpl.closeStudy();
                }
            } else if (itsServerRootURL != null) {
                // Browser only; the cookie goes in the password slot as on the reuse path.
                aViewerServiceImpl.displayBrowser( itsServerRootURL, itsUserName, (aCookieValue == null ? itsPassword : aCookieValue), (aCookieValue != null), false, false, aSetVisible);
            }

        } catch (Throwable aThrowable) {
            // Any throwable from startup ends up here. The dialog runs later on the event thread
            // and exits with 1.
            itsLogger.fatal("TORVODOR Viewer exiting due to unhandled exception", aThrowable);
            String errorMessage;
            // Only the registry failure gets its own message; every other failure is reported as a
            // server or credential problem.
            if(RMIError) {
                errorMessage = "RMI Registry cannot be started on port 2109.\nAnother process might be listening on this port.\nRetrying...";
            }
            else {
                errorMessage = "Could not connect to the server (" + itsServerRootURL + ").\nThe server may be down, or credentials are invalid.";
            }
            
            Runnable aRunnable = new Runnable() {
                    public void run() {
                        LookAndFeelManager.setSynthLookAndFeel();
                        JOptionPane.showMessageDialog(null, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
                        LookAndFeelManager.resetSystemLookAndFeel();
                        System.exit(1);
                    }
                };
            SwingUtilities.invokeLater(aRunnable);
        } finally {
            
            // Close the splash screen if it is still
            // open (this should be a rare case).
            EventQueue.invokeLater( new SplashScreenCloser());
            
            // Clearing the start time makes getStartMillis return 0 once main has returned. The
            // splash closer queued above runs later on the event thread.
            resetStartMillis();
            itsLogger.debug("main(): TORVODOR Viewer main() exiting");
        }
    }

    /**
     * Returns 1 for 'false', 2 for 'true' (ignoring case), and 0 when the value is absent or
     * unrecognised, so 'yes' gives 0.
     */
    public static int getReUsableValue(String aReusableViewerArg) {

        int aReusable = 0;
        if ("false".equalsIgnoreCase(aReusableViewerArg)) {
            aReusable = 1;
        } else if ("true".equalsIgnoreCase(aReusableViewerArg)) {
            aReusable = 2;
        }

        return aReusable;
    }

    /**
     * Removes every character outside A-Z, a-z and 0-9, so 'ward-3 A' becomes 'ward3A'. Null or
     * empty input gives null, and input made only of symbols gives an empty string.
     */
    public static String removeSpecialChars(String aViewerID) {
        String viewerID = null;
        if(!StringUtils.isNullOrEmpty(aViewerID) ) {
            viewerID = aViewerID.replaceAll("[^A-Za-z0-9]", "");
        }
        return viewerID;
    }
    
    /**
     * Depth-first search that returns the first folder, starting with rootFolder itself, holding a
     * regular file named DICOMDIR. Siblings are visited in listFiles order, which is not fixed.
     * Returns null when no such folder exists or a folder can't be listed.
     */
    private static File findDicomdirFolder(File rootFolder) {
        
        File dicomdirFile = new File(rootFolder, "DICOMDIR");
        if(dicomdirFile.exists() && dicomdirFile.isFile()) {
            return rootFolder;
        }
        
        File[] dirs = rootFolder.listFiles(pathname -> pathname.isDirectory());
        if(dirs != null) {
            for(File aDir : dirs) {

                File dicomdirDir = findDicomdirFolder(aDir);
                if(dicomdirDir != null) {
                    return dicomdirDir;
                }
            }
        }

        return null;
    }
    
    /**
     * Check if cd profile is ortho or not
     * 
     * @param theLocalStudyDirectory the local study directory of the CD
     * @return true if the CD contains the ortho logo
     */ 
    public static boolean isCDInOrthoProfile(String theLocalStudyDirectory) {
        // True only when the fixed logo file exists at its path under the given directory; null or
        // empty input gives false.
        if(!StringUtils.isNullOrEmpty(theLocalStudyDirectory)) {
            File anTorvodorDir = new File(theLocalStudyDirectory + "/TORVODOR/mergeorthologo.png");
            if(anTorvodorDir.exists()) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Starts the RMI registry if it is not started.
     */
    private static boolean startRMIRegistryIfNotStarted() {
        // Check if the RMI registry is running and start it if it is not.
        boolean aStartRMIRegisterServer = true;
        // The retry budget counts 500 ms waits. The default is 30 (15 s). A maximum wait time of
        // '10' seconds gives 20 waits, and a non-numeric value falls back to 30.
        int aRetryCount = 30;
        int anAttempted = 0;

        // Default retry count is 30 attempts at 500 msec intervals.
        // The maximum wait time argument (in seconds) overrides the retry count.
        try {
            String aMaximumRMIStartupWaitTime = getArgument(MAXIMUM_RMISTARTUP_WAITTIME);
            if(!StringUtils.isNullOrEmpty(aMaximumRMIStartupWaitTime)) {
                aRetryCount = (Integer.parseInt(aMaximumRMIStartupWaitTime)) * 2;
            }
        }
        catch (NumberFormatException exp) {
            aRetryCount = 30;
        }
        // The first pass has no wait. If list() fails, the registry is launched once, and each
        // later pass sleeps 500 ms before trying again. With 30 retries the method gives up when
        // the try after the 30th wait still fails.
        while(true) {
            try {
                if(!aStartRMIRegisterServer && anAttempted <= aRetryCount) {
                    try {
                        itsLogger.warn(String.format("Waiting to start aRmiRegistry. Attempt  :%s",anAttempted));
                        Thread.sleep(500);
                    }
                    catch (InterruptedException exp) {
                        itsLogger.error("Exception on attempting to wait for starting aRmiRegistry",exp);
                    }
                }
                // getRegistry only builds a local stub; list() is the call that actually contacts
                // the registry and throws RemoteException when none answers.
                Registry aRegistry = LocateRegistry.getRegistry("127.0.0.1", 2109);
                aRegistry.list();
                itsLogger.warn("RMI REGISTRY SUCCESSFULLY STARTED");
                break;
            } 
            catch (RemoteException exp) {                            // Start the RMI Registry
                if(aStartRMIRegisterServer) {
                    itsLogger.warn("Try to launch aRmiRegistry");
                    try {
                        if (File.separatorChar == '/') { // no aRmiRegistry.exe outside Windows: the registry runs in this process
                            // An in-process registry lasts as long as this JVM.
                            LocateRegistry.createRegistry(2109);
                        } else {
                            // On Windows an external registry process is started and not waited
                            // for; the polling above detects when it answers.
                            String rmiRegistryCommand = "aRmiRegistry.exe -J-Djava.rmi.server.useCodebaseOnly=false 2109";
                            Runtime.getRuntime().exec(rmiRegistryCommand);
                        }
                        aStartRMIRegisterServer = false;
                        itsLogger.warn("Initiated the process to start the RMI Registry!");
                    } catch (IOException ioexp) {
                        itsLogger.error("Failed to launch aRmiRegistry:", ioexp);
                        // A failed launch gives up at once, without retrying.
                        return false;
                     }
                }
                else {
                    if(anAttempted == aRetryCount) {
                        itsLogger.error("Failed to get aRmiRegistry:", exp);
                        return false;
                    }
                }
                anAttempted++;
            }
        }
        return true;
    }

    /**
     * With a user name and password not already set by the login dialog, the credentials are
     * registered directly, and a failure only shows a dialog. Otherwise, when server URL, user
     * name and cookie are all present, the cookie is used. With none of these, nothing is set.
     */
    protected static void authenticateUser(
      String theServerRootURL, String theUserName, String thePassword, String theCookieValue, boolean theUserAuthenticatedByLoginDlg)
    throws MalformedURLException {
        if(!StringUtils.isNullOrEmpty(theUserName) && !StringUtils.isNullOrEmpty(thePassword) && !theUserAuthenticatedByLoginDlg) {
            try {
                AuthenticationUtils.setCredentials(theServerRootURL, theUserName, thePassword);
            } catch (Throwable t) {
                String aURL = theServerRootURL;
                Runnable aRunnable = new Runnable() {
                    public void run() {
                        LookAndFeelManager.setSynthLookAndFeel();
                        JOptionPane.showMessageDialog(null, "Could not connect to the server (" + aURL + ").\nThe server may be down, or credentials are invalid.", "Error", JOptionPane.ERROR_MESSAGE);
                        LookAndFeelManager.resetSystemLookAndFeel();
                    }
                };
                SwingUtilities.invokeLater(aRunnable);
            }
        } else { // use cookie
            if(itsLogger.isDebugEnabled()) {
                itsLogger.debug("aCookieValue = " + (theCookieValue == null ? "null" : "(provided)"));
            }
            if (!StringUtils.isNullOrEmpty(theServerRootURL) && !StringUtils.isNullOrEmpty(theUserName) && !StringUtils.isNullOrEmpty(theCookieValue)) {
                // validate user with cookie
                URL aUrl = new URL(theServerRootURL);
                
                // The URL is parsed once before the loop, so a malformed URL throws out of the
                // method. Each failed attempt passes the host to handleAuthenticationException,
                // and a false answer exits with 0.
                while(true) {
                    try {
                        itsLogger.debug("authenticateUser: before setting credentials with a cookie.");

                        // Sets the credentials for connection.
                        AuthenticationUtils.setCredentialsWithCookie(theServerRootURL, theUserName, theCookieValue);
                        itsLogger.debug("authenticateUser: credentials were set using a cookie.");
                        break;
                    }catch (Exception e) {
                        boolean aTryAgain = AuthenticationAwareUrlStreamHandlerFactory.handleAuthenticationException(e, aUrl.getHost());
                        if(!aTryAgain) {
                            System.exit(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * XML defaults come first, then the cache path and trace properties, then console redirection,
     * so output from the monitor check onward goes through the logger streams.
     */
    public static void initSystem() throws FileNotFoundException {
        itsLogger.debug("initSystem ENTER");

        initXMLHandling();
        
        String aCachePath = getArgument(CACHE_PATH);
        
        if (itsLogger.isDebugEnabled()) itsLogger.debug("aCachePath = " + aCachePath);
        
        // An empty cache.path argument leaves the default image cache location in place.
        if (!StringUtils.isNullOrEmpty(aCachePath)) {
            System.setProperty(CACHE_PATH, aCachePath);
            TorvodorApplicationDirectoryLocator.setImageCachePathFile(new File(aCachePath));
        }
        
        String loggerStream = getArgument(LOGGER_STREAM_TRACE);
        if (!StringUtils.isNullOrEmpty(loggerStream)) {
            System.setProperty(LOGGER_STREAM_TRACE, loggerStream);
        }
        // System.err and System.out are replaced by logger-backed streams wrapped around the
        // original streams; StderrStream also drops one listed message.
        ViewerLoggerStream anErrStream = new StderrStream();
        ViewerLoggerStream anOutStream = new ViewerLoggerStream(Logger.getLogger("STDOUT"), Level.INFO, System.out);
        System.setErr(anErrStream);
        System.setOut(anOutStream);

        checkMonitorConfiguration();
                
        // Keeps the private-tag setting in step with later preference changes; initApp applies the
        // first value after preferences load.
        PreferenceManager.getInstance().addPreferenceChangeListener(new PreferenceManager.PreferenceChangeListener() {

            @Override
            public void preferenceChanged(String theKey) {
                if(!"ignorePrivateDicomTags".equals(theKey)) {
                    return ;
                }
            
                DICOMDataObjectProxy.setAlwaysIgnoreUnknownPrivateTags(PreferenceManager.getInstance().getPreferenceAsBoolean("ignorePrivateDicomTags", false));
            }
        });

        itsLogger.debug("initSystem EXIT");
    }
    
    /**
     * Gives the container its viewer ID, builds the RMI service on port 2109 and binds the same
     * object under two names. ID 'user01' gives 'user01_ViewerService' and
     * 'user01_ViewerControlService', and an empty ID uses the bare names. rebind replaces any
     * existing binding under those names.
     */
    public static ViewerServiceImpl setupRMI(ImageViewerContainer theImageViewerContainer, String theViewerID)
    throws RemoteException, java.rmi.AlreadyBoundException {
        itsLogger.debug("setupRMI ENTER");

        theImageViewerContainer.setViewerID(theViewerID);
        
        // Create and bind RMI server implementation class.
        ViewerServiceImpl aServiceImplementation = new ViewerServiceImpl(theImageViewerContainer, 2109, theViewerID);
        
        String aViewerServiceName = "ViewerService";
        String aViewerControlServiceName = "ViewerControlService";

        if (!StringUtils.isNullOrEmpty(theViewerID)) {
            // Prepend it with the viewer ID
            aViewerServiceName = theViewerID + "_" + aViewerServiceName;
            aViewerControlServiceName = theViewerID + "_" + aViewerControlServiceName;
        }

        Registry aRegistry = ViewerApplication.getRmiRegistry();
        aRegistry.rebind(aViewerServiceName, aServiceImplementation);
        aRegistry.rebind(aViewerControlServiceName, aServiceImplementation);

        itsLogger.debug("setupRMI EXIT");
        return aServiceImplementation;

    }
    
    /**
     * Overload for non-QC callers.
     */
    public static ImageViewerContainer initApp(String theServerURL,
                                                String theUserName,
                                                String thePassword)
        throws RemoteException, ServerUnavailableException {
        return initApp(theServerURL, theUserName, thePassword, false);
    }

    /**
     * Registers NTLM credentials, builds the StudyLocator, works out window visibility, then loads
     * server configuration and preferences. Only after that does it build the container and apply
     * the cache, tag and logout settings that depend on those preferences.
     */
    public static ImageViewerContainer initApp(String theServerURL,
                                                String theUserName,
                                                String thePassword,
                                                boolean theQCEditorFlag)
        throws RemoteException, ServerUnavailableException 
    {
        itsLogger.debug("initApp ENTER");
        String aNtlmAuthorizationValue = getArgument("ntlmAuthorization");
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("aNtlmAuthorizationValue = " + (aNtlmAuthorizationValue == null ? "null" : "(provided)"));
        }
        // Registered for any host and port (null and -1) under the 'ntlm' scheme and paired with
        // the given user name.
        if (!StringUtils.isNullOrEmpty(aNtlmAuthorizationValue)) {
            // Register the NTLM authorization value with the MultisiteAuthenticator
            // so that it is returned as the password for the "ntlm" scheme.
            MultisiteAuthenticator.getInstance().addPasswordAuthentication(
                    null, -1, null, "ntlm",
                    new PasswordAuthentication(theUserName, aNtlmAuthorizationValue.toCharArray()));
        }

        StudyLocator aStudyLocator;
        // A null server URL gives the locator an empty string and leaves the stored root URL
        // untouched.
        if (theServerURL != null ) {
            aStudyLocator = new StudyLocator(theServerURL, theUserName, thePassword);
            setServerRootURL(theServerURL);
        } else {
            aStudyLocator = new StudyLocator("", theUserName, thePassword);
        }

        // Only the text 'false', in any case, hides the viewer; a missing or different value keeps
        // it visible.
        String aSetVisibleArg = getArgument("setVisible");
        boolean aSetVisible = true;
        if ("false".equalsIgnoreCase(aSetVisibleArg)) {
            aSetVisible = false;
        }

        String aSetBrowserVisibleArg = getArgument("setBrowserVisible");
        boolean aSetBrowserVisible = true;
        if ("false".equalsIgnoreCase(aSetBrowserVisibleArg)) {
            aSetBrowserVisible = false;
        }
        
        // With a local study directory, the browser is hidden for CD launches and otherwise shown
        // only when setBrowserVisible was explicitly 'true'. A local directory with no
        // setBrowserVisible argument therefore hides it.
        if(aSetBrowserVisible)
        {
            String aLocalStudyDirectory = getArgument("localStudyDirectory");
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("aLocalStudyDirectory = " + aLocalStudyDirectory );
            }

            if( aLocalStudyDirectory != null  ) {
                if(isViewerLaunchedFromCD())
                    aSetBrowserVisible = false;
                else
                    aSetBrowserVisible ="true".equalsIgnoreCase(aSetBrowserVisibleArg); 
            }
        }
        
        
        PreferenceManager aNewPrefManager = PreferenceManager.getInstance();
        // Loads the server configuration that the header cache and autologout settings below read
        // from.
        showSplashScreenAndinitConfigurationBasedOnProperty(aNewPrefManager, aStudyLocator.getServerURL());
        String aUsername = aStudyLocator.getUsername();
	// Falls back to the user name the authentication layer holds for the server. A failure leaves
	// it null, which sends preference loading to the local branch.
	if (StringUtils.isNullOrEmpty(aUsername)) {
		try {
			aUsername = AuthenticationUtils.getAuthenticatedUserName(aStudyLocator.getServerURL());
		} catch (Exception e) {
			itsLogger.warn("Cannot get authenticated user name: ", e);
			aUsername = null;
		}

	}
        // A malformed server URL leaves aServerURL null; for CD launches this is expected and only
        // noted.
        URL aServerURL = null;
        if (theServerURL != null) {
          try {
            aServerURL = new URL(theServerURL);
          }
          catch (Exception theException) {
            if (!isViewerLaunchedFromCD()) {
                itsLogger.warn("Exception thrown while getting server URL : ", theException);
            } else {
                itsLogger.warn("theServerURL is bad since Viewer Launched from CD");
            }
          }
        }
        CustomUILabels.init(aServerURL);
	// Server preferences need a URL string, a parsed URL and a user name. A scheme other than http
	// or https, such as file:, loads local preferences for that user name instead.
	if (!StringUtils.isNullOrEmpty(theServerURL) && aServerURL != null && !StringUtils.isNullOrEmpty(aUsername)) {
	  try {
	    if (!"http".equalsIgnoreCase(aServerURL.getProtocol()) && !"https".equalsIgnoreCase(aServerURL.getProtocol())) {
	      itsLogger.info("ViewerApplication before loading local preferences");
	      aNewPrefManager.loadPreferences(null, aUsername);
	      itsLogger.info("ViewerApplication after loading local preferences");
            } else {
              itsLogger.info("ViewerApplication before loading server preferences");
              aNewPrefManager.loadPreferences(theServerURL, aUsername);
              itsLogger.info("ViewerApplication after loading server preferences");
	    }
          }
          catch (Throwable aThrowable) {
            itsLogger.warn("Exception thrown in initApp: ", aThrowable);
          }
          finally 
          {
                // In finally, so the logoff hook is added even when loading preferences throws; it
                // is added only on this branch and not for CD viewers.
                if(!itsIsCDViewer)
                {
                   itsLogger.info("ViewerApplication adding the ShutDownHook to Log off Windows on Exit based on the User Preferences");
                   Windows.addShutDownHook();
                }
          }
        } else {
          // Without a usable URL or user name, only local preferences are loaded and no logoff
          // hook is added.
          itsLogger.info("ViewerApplication before loading local preferences");
	  aNewPrefManager.loadPreferences(null, aUsername);
	  itsLogger.info("ViewerApplication after loading local preferences");
	}

	// Viewer.UseHeaderCache defaults to 'true'. A false value sets the header pool size to 0;
	// otherwise MemoryUtils suggests the size.
	String useHeaderCacheString = aNewPrefManager.getServerConfiguration().getTorvodorServerProperty("Viewer.UseHeaderCache", "true");        
        ReadOnlyDICOMDataObjectProxy.DicomHeaderPool.getInstance().setMaxPoolSize(StringUtils.stringToBoolean(useHeaderCacheString) ? MemoryUtils.getSuggestedHeaderCacheSize() : 0);
       
        boolean isLaunchFromServer = !ViewerApplication.isViewerLaunchedFromLocalOrCD();

	long aTime = 0;
	if (itsLogger.isDebugEnabled()) {
          itsLogger.debug("initApp(): before ImageViewerContainer()");
          aTime = System.currentTimeMillis();
        }

        // Browser suppression is passed as the inverse of aSetBrowserVisible.
        ImageViewerContainer anApp =
          new ImageViewerContainer(aStudyLocator, false, false, aSetVisible, false, !aSetBrowserVisible, theQCEditorFlag, false, aUsername, isLaunchFromServer);
        if (itsLogger.isDebugEnabled()) {
          aTime = System.currentTimeMillis() - aTime;
          itsLogger.debug("initApp(): after ImageViewerContainer() - elapsed time to construct ImageViewerContainer: " + aTime);
        }

	//Add ShutdownHook to Save the Recently Viewed Studies when
	//Application Shuts-down.
	if (!isViewerLaunchedFromLocalOrCD()) {
		// Recent-study history is loaded, and saved at shutdown, only for server launches; it is
		// keyed by user name and server URL.
		RecentStudiesHolder.getInstance().loadRecentStudiesListFromCachedData(theUserName, theServerURL);
		RecentStudiesHolder.RecentlyViewedStudiesSavingThread aRecentlyViewedStudiesSavingThread =
			new RecentStudiesHolder.RecentlyViewedStudiesSavingThread(theUserName, theServerURL);
		aRecentlyViewedStudiesSavingThread.addShutDownHookToSaveRecentStudies();
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("Shutdown Hook added for saving recently viewed studies in file.");
			itsLogger.debug("UserName: " + theUserName + " and ServerRootURL: " + theServerURL);
		}
	}

        // Read after the preferences were loaded above, so these two settings reflect the user's
        // values.
        boolean aDeleteOnExit = aNewPrefManager.getPreferenceAsBoolean("deleteViewerImageCacheOnExit", true);
        StudyCacheManagerServiceInvoker.getInstance().setDeleteOnExit(aDeleteOnExit);
        
        boolean ignorePrivateTags = aNewPrefManager.getPreferenceAsBoolean("ignorePrivateDicomTags", false);
        DICOMDataObjectProxy.setAlwaysIgnoreUnknownPrivateTags(ignorePrivateTags);
        
        // Armed last, because its timeout comes from the preferences and server configuration
        // loaded above.
        setUpLogoutTimer();
        
        if (itsLogger.isDebugEnabled()) itsLogger.debug("initApp EXIT");
        return anApp;
    }


    /**
     * Always loads server configuration for the URL first. Then, for launches not from a CD that
     * are either not from a study URL or from the download page, it shows the splash using the
     * server's ortho choice and applies the server's light look-and-feel feature.
     */
    private static void showSplashScreenAndinitConfigurationBasedOnProperty(PreferenceManager aPrefManager, String theServerURL) {

        aPrefManager.getServerConfiguration().load(theServerURL );
        if (!itsViewerLaunchedFromStudyURL || itsViewerLaunchedFromDownloadPage) {
            if ( !itsIsViewerLaunchedFromCD) {
                if (isShowSplashScreen) {
                    boolean orthoSplashScreen = aPrefManager.getServerConfiguration().isOrthoSplashScreenEnabled();
                    showSplashScreen(orthoSplashScreen);
                }
                boolean isLightUI = aPrefManager.getServerConfiguration().isFeatureOn("Torvodor.Viewer.UI.LightLookAndFeel");
                LookAndFeelManager.initLookAndFeel(isLightUI);
            }
        }
    }

    public static void initApp(String theServerURL,
                               String theUserName,
                               String thePassword,
                               ViewerServiceImpl theViewerServiceImpl)
        throws RemoteException, ServerUnavailableException {
        initApp(theServerURL, theUserName, thePassword, theViewerServiceImpl, false);
    }

    /**
     * Builds a new container for an existing RMI service: the container takes the service's viewer
     * ID and becomes its viewer app.
     */
    public static void initApp(String theServerURL,
                               String theUserName,
                               String thePassword,
                               ViewerServiceImpl theViewerServiceImpl,
                               boolean theQCEditorFlag)
        throws RemoteException, ServerUnavailableException {
        
        ImageViewerContainer anIVC = initApp(theServerURL, theUserName, thePassword, theQCEditorFlag);
        anIVC.setViewerID(theViewerServiceImpl.getViewerID());
        theViewerServiceImpl.setViewerApp(anIVC);
    }

    /**
     * Logs each monitor's color model at debug level and sets the grayscale flag when any monitor
     * reports a grayscale color space; it never clears the flag.
     */
    public static void checkMonitorConfiguration() {

         GraphicsConfiguration[] monitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();
        for (int i = 0; i < monitorGCs.length; i++) {
            if (monitorGCs[i].getColorModel() instanceof PackedColorModel) {
                PackedColorModel aColorModel = (PackedColorModel)monitorGCs[i].getColorModel();
                if(itsLogger.isDebugEnabled()) itsLogger.debug("************************* 24-bit/32-bit color model:" + aColorModel.getPixelSize());
            } else if (monitorGCs[i].getColorModel() instanceof IndexColorModel) {
                IndexColorModel aColorModel = (IndexColorModel)monitorGCs[i].getColorModel();
                if(itsLogger.isDebugEnabled()) itsLogger.debug("************************* index color model:" + aColorModel.getMapSize());
            } else if (monitorGCs[i].getColorModel() instanceof ComponentColorModel) {
                ComponentColorModel aColorModel = (ComponentColorModel)monitorGCs[i].getColorModel();
                if(itsLogger.isDebugEnabled()) itsLogger.debug("************************* component color model:" + aColorModel.getNumComponents());
            } else {
                if(itsLogger.isDebugEnabled()) itsLogger.debug("************************* unknown color model");
            }

            ColorSpace aColorSpace = monitorGCs[i].getColorModel().getColorSpace();
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("aColorSpace:  " + aColorSpace.getType() + " : " + monitorGCs[i].getColorModel().getColorSpace().toString());
            }
            if (aColorSpace.getType() ==  6) { // grayscale color space type
                itsLogger.info("grayscale color space found!");
                itsGrayscaleMonitorFound = true;
            }
        }
    }

    public static void setSystemHasGrayscaleMonitor(boolean theValue) {
        itsGrayscaleMonitorFound= theValue;
    }

    public static boolean systemHasGrayscaleMonitor() {
        return itsGrayscaleMonitorFound;
    }

    /**
     * Each property keeps any value already set, for example by -D on the command line, and
     * otherwise gets the Apache Xerces or Xalan class named here.
     */
    private static void initXMLHandling() {
        String aProperty = System.getProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", aProperty);
        
        aProperty = System.getProperty("javax.xml.parsers.SAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory", aProperty);

        aProperty = System.getProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
        System.setProperty("org.xml.sax.driver", aProperty);
        
        aProperty = System.getProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", "org.apache.xerces.parsers.IntegratedParserConfiguration");
        System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", aProperty);
        
        aProperty = System.getProperty("org.apache.xml.dtm.DTMManager", "org.apache.xml.dtm.ref.DTMManagerDefault");
        System.setProperty("org.apache.xml.dtm.DTMManager", aProperty);

        aProperty = System.getProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory", aProperty);
    }

    /**
     * Each argument is trimmed. 'key=value' stores the value, while 'key' or 'key=' stores an
     * empty string. Only the first '=' splits, so 'a=b=c' stores 'b=c' under 'a'. Null or blank
     * arguments are skipped, and a repeated key keeps its last value.
     */
    private static void initArgumentsMap(String[] theArgs) {
        synchronized(itsArgumentsMap) {
            for(int anIndex = 0; anIndex < theArgs.length; anIndex++) {
                String anArg = theArgs[anIndex] == null ? null : theArgs[anIndex].trim();
                if(anArg != null && anArg.length() > 0) {
                    int anEqualsIndex = anArg.indexOf("=");
                    if(anEqualsIndex == -1) {
                        itsArgumentsMap.put(anArg, "");
                    } else if(anEqualsIndex + 1 >= anArg.length()) {
                        itsArgumentsMap.put(anArg.substring(0, anEqualsIndex), "");
                    } else {
                        itsArgumentsMap.put(anArg.substring(0, anEqualsIndex), anArg.substring(anEqualsIndex + 1));
                    }
                }
            }
        }
    }

    public static String getArgument(String theKey) {
        synchronized(itsArgumentsMap) {
            return itsArgumentsMap.get(theKey);
        }
    }
    
    /**
     * True even for a bare flag, whose stored value is the empty string.
     */
    public static boolean isArgumentPresent(String key) {
        synchronized(itsArgumentsMap) {
            return null != itsArgumentsMap.get(key);
        }
    }

    /**
     * A present key is true unless its value is 'false' in any case, so a bare 'setVisible' reads
     * as true; only an absent key returns the default.
     */
    public static boolean getArgumentAsBoolean(String theKey, boolean def) {
        synchronized(itsArgumentsMap) {
            if (itsArgumentsMap.containsKey(theKey)) {
                String arg = itsArgumentsMap.get(theKey);
                return !"false".equalsIgnoreCase(arg);
            }
            return def;
        }
    }

    /**
     * A null value removes the key, so getArgument then returns null for it.
     */
    public static void putArgument(String theKey, String theValue) {
        synchronized(itsArgumentsMap) {
            if(theValue != null) {
                itsArgumentsMap.put(theKey, theValue);
            } else {
                itsArgumentsMap.remove(theKey);
            }
        }
    }

    /**
     * Run on the event thread from main's finally block; does nothing when no splash was shown.
     */
    private static final class SplashScreenCloser implements Runnable {
        public void run() {
            if(itsSplashScreen != null) {
                itsSplashScreen.dispose();
            }
        }
    }

    public static boolean isCDViewer() {
        return itsIsCDViewer;
    }

    public static boolean isViewerLaunchedFromCD() {
        return itsIsViewerLaunchedFromCD;
    }

    public static boolean isViewerLaunchedFromLocalOrCD() {
        return itsIsViewerLaunchedFromCD || itsIsViewerLaunchedFromLocal;
    }
    
    /**
     * Without the override privilege, the server timeout applies. With it, the local
     * autologoutTimeout preference wins unless it is negative, and its default of -1 falls back to
     * the server value. A result of 0 or less arms no timer.
     */
    private static void setUpLogoutTimer() {
        int anAutologoutTimeout = 0;
        
        if (!PreferenceManager.getInstance().hasPrivilege("vw.overwrite.autologout.timeout")) {
            anAutologoutTimeout = PreferenceManager.getInstance().getServerConfiguration().getViewerAutologoutTimeout();
        } else {
            Integer aLocalUserTimeout = PreferenceManager.getInstance().getLocalPreferencesAsInt("autologoutTimeout", -1);
            if (aLocalUserTimeout < 0) {
                anAutologoutTimeout = PreferenceManager.getInstance().getServerConfiguration().getViewerAutologoutTimeout();
            } else {
                anAutologoutTimeout = aLocalUserTimeout;
            }
        }
        
        if (anAutologoutTimeout > 0) {
            setUpLogoutTimer(anAutologoutTimeout);
        }
    }
    
    /**
     * Any keyboard-focus property change or key event resets the idle count, and focusOwner
     * changes also record whether the app holds focus, which gates mouse tracking in the task. The
     * key dispatcher returns false, so each key event still goes on to normal dispatch.
     */
    private static void setUpLogoutTimer(int theAutologoutTimeout) {
        KeyboardFocusManager aFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        aFocusManager.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    itsAutologoutTimer.restartTimer();
                    if ("focusOwner".equals(e.getPropertyName()) && e.getNewValue() == null) {
                        synchronized (itsAutologoutTimerLock) {
                            isAppInFocus = false;
                        }
                    } else if ("focusOwner".equals(e.getPropertyName()) && e.getNewValue() != null) {
                        synchronized (itsAutologoutTimerLock) {
                            isAppInFocus = true;
                        }
                    }
                }
            });
        aFocusManager.addKeyEventDispatcher(e -> {
                itsAutologoutTimer.restartTimer();
                return false;
            });
        
        itsAutologoutTimer.startTimer(theAutologoutTimeout);
    }
    
    /**
     * Restarts the timer with a new timeout; 0 or less leaves any running timer as it is.
     */
    public static void startAutologoutTimer(int theAutologoutTimeout) {
        if (theAutologoutTimeout > 0) {
            itsAutologoutTimer.startTimer(theAutologoutTimeout);
        }
    }
    
    public static void stopAutologoutTimer() {
        itsAutologoutTimer.stopTimer();
    }
    
    /**
     * Holds one single-thread scheduler and one task at a time; startTimer stops the previous pair
     * first, so a restart replaces the earlier task.
     */
    private static class AutologoutTimer {

        private AutologoutTask itsAutologoutTask = null;
        private ScheduledExecutorService scheduler = null; 
        
        public void startTimer(int theTimeout) {
            stopTimer();
            
            // A non-empty workstation property replaces the timeout. '0' leaves the timer stopped,
            // and a non-numeric value throws NumberFormatException to the caller.
            String workstationOverride = System.getProperty("com.zennerel.pacs.viewer.autologout.override", null);
            if(!StringUtils.isNullOrEmpty(workstationOverride)) {
                theTimeout = Integer.parseInt(workstationOverride);
                itsLogger.info("The auto-logout timeout is overwritten on this workstation to " + theTimeout);
                if (theTimeout == 0) {
                    return;
                }
            }
            
            itsAutologoutTask = new AutologoutTask();
            itsAutologoutTask.setTimeout(theTimeout);
            
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Ticks every 5 seconds after an initial 5-second delay; the task counts ticks rather
            // than measuring time.
            scheduler.scheduleAtFixedRate(itsAutologoutTask, 5, 5, TimeUnit.SECONDS);
        }
        /**
         * shutdownNow also ends the schedule when the task itself calls this at logout or on a
         * zero timeout.
         */
        public void stopTimer() {
            if (scheduler != null) {
                scheduler.shutdownNow();
                itsAutologoutTask = null;
                scheduler = null;
            }
        }
        public void restartTimer() {
            if (itsAutologoutTask != null) {
                itsAutologoutTask.restartTask();
            }
        }
        
        /**
         * Counts 5-second ticks since the last activity; the counter, the timeout and the focus
         * flag are all guarded by itsAutologoutTimerLock.
         */
        private class AutologoutTask implements Runnable {
            private int itsTimeout;
            private int itsIterationCounter = 0;
            private Point itsPrevPoint = null;
            
            public void restartTask() {
                synchronized (itsAutologoutTimerLock) {
                    itsIterationCounter = 0;
                }
            }
            public void setTimeout(int theTimeout) {
                synchronized (itsAutologoutTimerLock) {
                    itsTimeout = theTimeout;
                    itsIterationCounter = 0;
                }
            }
            public void run() {
                try {
                    synchronized (itsAutologoutTimerLock) {
                        itsIterationCounter++;
                        if (itsTimeout == 0) {
                            stopTimer();
                            return;
                        }

                        // Mouse movement counts as activity only while the app has focus; the
                        // first in-focus tick always resets, because the previous point starts as
                        // null.
                        if (isAppInFocus) {
                            PointerInfo aPointerInfo = MouseInfo.getPointerInfo();
                            if (aPointerInfo != null) {
                                Point aPoint = aPointerInfo.getLocation();
                                if (aPoint != null && !aPoint.equals(itsPrevPoint)) {
                                    itsPrevPoint = aPoint;
                                    itsIterationCounter = 0;
                                }
                            }
                        }
                        
                        // Twelve ticks of 5 s make a minute, so the timeout is in minutes: 15
                        // gives a limit of 180, and logout fires on tick 181, about 15 minutes 5
                        // seconds after the last activity.
                        if (itsIterationCounter > (itsTimeout * 12)) {
                            itsLogger.info("It's time for auto logout");
                            // Each container that has an integrated-apps manager publishes a
                            // StudyClose event before the viewer is shut down.
                            List<ImageViewerContainer> containers = ImageViewerContainer.getImageViewerContainerList();
                            for (ImageViewerContainer aContainer: containers) {
                                if(aContainer.getWorkflowManager().getXmlIntegratedAppsManager() != null)  {
                                    aContainer.getWorkflowManager().getXmlIntegratedAppsManager().publishStudyContext(StudyContextPublisher.EventType.StudyClose);
                                }
                            }
                            deauthenticateApp(); 
                            stopTimer();
                        }                    
                    }
                } catch (Exception ex) {
                    // Catching here keeps the fixed-rate schedule alive, because an exception
                    // escaping a scheduled task cancels all its later runs.
                    itsLogger.error("Error occured during AutologoutTimer iterations", ex);
                }
            }
        }
    }
    
    /**
     * Created at class load; setUpLogoutTimer and the public start and stop methods all drive this
     * one instance.
     */
    private static AutologoutTimer itsAutologoutTimer = new AutologoutTimer();
    
    /**
     * Written by the focus listener and read by the task, both under itsAutologoutTimerLock.
     */
    private static boolean isAppInFocus = false;
    private static final Object itsAutologoutTimerLock = new Object();

    /**
     * Shuts down the first container on the event thread after adding a shutdown hook that
     * publishes Logout to third-party apps, and removes the hook if shutdown throws. The stored
     * authenticator credentials are removed at once, before the queued shutdown runs.
     */
    public static void deauthenticateApp() {
        ImageViewerContainer aContainer = getImageViewerContainer();
        if (aContainer!=null) {
            ImageViewerContainer afContainer = aContainer;
            aContainer.getWorkflowManager().skipStatusUpdate();
            try {
                SwingUtilities.invokeLater(new Runnable(){
			public void run() {
                              Thread aDropShutdownHook = getXMLDropShutdownHook(afContainer);
                              Runtime.getRuntime().addShutdownHook(aDropShutdownHook);
                              try {
                                afContainer.attemptToShutdown(false);
                              } catch (Exception theException) {
                                Runtime.getRuntime().removeShutdownHook(aDropShutdownHook); // if application was not shut down, remove the hook
                                aDropShutdownHook = null;
                              }
                            }
		});
            } catch (Exception e) {
                itsLogger.error("Error occured while shutting down the viewer: ", e);
            }
        }
        MultisiteAuthenticator.getInstance().removeAll();
    }

    /**
     * Collects the locator, publisher and third-party manager now, while the container is still
     * live. The returned thread is not started here; when run, it publishes a Logout event to each
     * configured application if viewer XML integration is set up, and only logs errors.
     */
    protected static Thread getXMLDropShutdownHook(final ImageViewerContainer theContainer){
      final StudyLocator aStudyLocator = theContainer.getStudyLocator();
      final StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
      final ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.getThirdPartyConfiguration(aStudyLocator,aStudyLocator.getUsername()); 
      Runnable aRunnable = new Runnable() { 
		public void run() { 
                  try { 
                    boolean isViewerXMLConfigured = anInstance.isViewerXMLConfigured(aStudyLocator,aStudyLocator.getUsername()); 
                    if (isViewerXMLConfigured) { 
                      Iterator<String> i = aThirdPartyIntegrationManager.getApplications().keySet().iterator();
                      while(i.hasNext()) 
                        aThirdPartyIntegrationManager.publishContext(StudyContextPublisher.EventType.Logout.toString(), aStudyLocator.getServerURL(),
                            true,i.next()); 
                      } 
                    } 
                  catch (Exception theException) { 
                    itsLogger.error("Exception caught while publish study context for "+StudyContextPublisher.EventType.Logout+" event", theException); 
                  }
           }
           };
      return new Thread(aRunnable);
    }
    
    public static String getServerRootURL()
    {
        return itsServerRootURL;
    }
    
      /**
       * Also called by initApp whenever a server URL is given.
       */
      public static void setServerRootURL(String serverURL)
    {
        itsServerRootURL = serverURL;
    }
    
    /**
     * Returns the first registered container, or null when there are none.
     */
    public static ImageViewerContainer getImageViewerContainer()
    {
      ImageViewerContainer aContainer = null;
      List<ImageViewerContainer> containers = ImageViewerContainer.getImageViewerContainerList();

      if (!containers.isEmpty()) { 
        aContainer =  containers.get(0);
      }

      return aContainer;
    }      



    /**
     * Drops whole lines passed to println(String) that exactly match a listed message; other print
     * methods are not filtered.
     */
    static final class StderrStream extends ViewerLoggerStream {

        private final List<String> itsFilteredLines = new ArrayList<String>();
        
        public StderrStream() {
            super(Logger.getLogger("STDERR"), Level.ERROR, System.err);
            itsFilteredLines.add("isDefaultBrowserMozilla");
        }
        
        public void println(String theMessage) {
            if(!itsFilteredLines.contains(theMessage)) {
                super.println(theMessage);
            }
        }
    }

    /**
     * Non-alphanumerics are stripped, so 'user_01' becomes 'user01'; a name with no letters or
     * digits gives an empty ID.
     */
    public static String getDefaultViewerId() 
    { 
      // Windows names the user in "username"; elsewhere the JVM's user.name stands in
      return (Objects.toString(System.getenv("username"), System.getProperty("user.name")).replaceAll("[^A-Za-z0-9]", ""));    
    }
 
    /**
     * Returns a stub for port 2109 on the local host; getRegistry does not contact the registry,
     * so a missing one shows up only at the first remote call, such as rebind.
     */
    public static Registry getRmiRegistry()
    {
      Registry registry = null;
      try
      {
         registry = LocateRegistry.getRegistry("127.0.0.1", 2109);       
      }
      catch (RemoteException remoteException)
      {
        itsLogger.error("Failed to load the RMI registry. ", remoteException);
      }
      return registry;
    }
    
    public  static String getUserName()
    {
      return itsUserName;
    }
    
    /**
     * False for local or CD launches and whenever the service call fails.
     */
    public static boolean canUserChangePassword()
    {
      try
      {
        if(isViewerLaunchedFromLocalOrCD())
           return false;
        
        UserProfileManagementService service = WebServiceClientCache.getInstance().getUserProfileManagementService(itsServerRootURL);
        return (service.canUserChangePassword(itsUserName));      
      }
      catch(Exception e)
      {
        itsLogger.error("canUserChangePassword() could not check if the current user can change password or not for user "+itsUserName +".",e);
        return false;
      }
    }
    
  /**
   * CD launches read config/MergePacsTrustedTypes.properties from the folder holding the viewer
   * jar. Server launches fetch the same file from the server as XML and turn it back into
   * Properties. Any failure is logged without the exception, and startup continues.
   */
  private static void initializeMergePacsTrustedTypes()
  {
     try
     {
       Properties trustedTypeProperties = new Properties();
       if(isViewerLaunchedFromCD())
       {
           CodeSource codeSource = ViewerApplication.class.getProtectionDomain().getCodeSource();
           
           String currentRootDirectoryPath = null;
       
           File torvodorViewerjarFile = new File(codeSource.getLocation().toURI().getPath());
           currentRootDirectoryPath = torvodorViewerjarFile.getParentFile().getPath();

           if (currentRootDirectoryPath != null) 
           {
             File propertyFile = new File( currentRootDirectoryPath + File.separator + "config" + File.separator + "MergePacsTrustedTypes.properties");
             BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(propertyFile));
             trustedTypeProperties.load(inputStream);
             itsLogger.info("Loaded MergePacsTrustedTypes from PACS CD/DVD Viewer.");
            } 
            else 
            {
                 itsLogger.error(" Failed to load MergePacsTrustedTypes from PACS CD/DVD Viewer.");
            }
       }
       else
       {
         ServerConfigurationServiceClient client = WebServiceClientCache.getInstance().getServerConfigurationServiceClient(getServerRootURL());
         String trustedTypes = client.getServerPropertyFile("MergePacsTrustedTypes.properties");
         PacsXStream xStream = new PacsXStream();
         trustedTypeProperties = (Properties) xStream.fromXML(trustedTypes);   
         itsLogger.info("Loaded MergePacsTrustedTypes from server.");
       }
       MergePacsTrustedTypes.getInstance().initializeMergePacsTrustedTypes(trustedTypeProperties);
       itsLogger.info("Initialized MergePacsTrustedTypes.");
     }
     catch(Exception exp)
     {
       itsLogger.error("Severe ERROR - Failed to initialize the MergePacsTrustedTypes.");
     }
  }
    
}
