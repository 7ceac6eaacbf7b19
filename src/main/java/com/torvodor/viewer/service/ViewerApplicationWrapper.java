package com.torvodor.viewer.service;

import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.DirectoryLocator;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.util.ViewerControlServiceClient;
import com.torvodor.viewer.remote.client.ServerConfigurationServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.LoginDialog;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.viewer.launch.service.ViewerLaunchServiceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.ConnectException;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * ViewerApplicationWrapper is a wrapper for the original ViewerApplication.
 * It checks if the ViewerLaunchService is already running and if it is not
 * running then it starts it. It then checks if a viewer with the same viewerId
 * is already running and is reusable. If this is the case then the necessary
 * input information is provided to this existing viewer. Otherwise a new
 * viewer is launched through the viewer launch service.
 */
public class ViewerApplicationWrapper implements ViewerLaunchConstants {

    /**
     * The name of the log4j file (not the entire path!) used for logging from the Viewer.
     */
    private static final String DEFAULT_LOG_FILE_NAME = "ViewerApplicationWrapperLog";

    /** The default log file title. */
    private static final String DEFAULT_LOG_FILE_TITLE = "Viewer Application Wrapper Log";
    private static final Logger itsLogger = Logger.getLogger(ViewerApplicationWrapper.class);

    /**
     * itsArgsMap contains a mapping of all of the arguments passed to the
     * ViewerApplicationWrapper
     */
    private static Map<String, String> itsArgsMap;

    /**
     * Main method for ViewerApplicationWrapper.
     * 
     * @param args	Name/value pairs for configuring the ViewerApplicationWrapper
     */
    public static void main( String[] args ) {

        // Turn on log4j logger.
        try {
            // A failure here only prints to standard error; the launch continues.
            ViewerLogUtils.initLogging( false, false, false, ViewerLogUtils.getLogFilePath( DEFAULT_LOG_FILE_NAME ),
                            "TorvodorViewer-log4j.xml", DEFAULT_LOG_FILE_TITLE );
            itsLogger.info( "Log4j was initialized successfully." );
        } catch ( FileNotFoundException e ) {
            // Log to system error.
            System.err.println( "Failed to initialize the logging: " + e.getMessage() );
        }

        itsLogger.info( "Started ViewerApplicationWrapper#main()" );

        // Launch the viewer launch service using the "easy" to use icon 'aViewerLaunchService.bat'
        File currentInstallationDir = ViewerLaunchServiceUtils.getCurrentViewerInstallationFolder();
        // The service process is started on every run, before the arguments are parsed, whether or
        // not a new viewer turns out to be needed.
        launchViewerLaunchService( currentInstallationDir );
        DirectoryLocator.setDefaultApplicationInstallationDirectory( currentInstallationDir );
        DirectoryLocator.setApplicationInstallationDirectory( currentInstallationDir );

        // Set the multi-site aware authenticator - required for username/password URLconnection authentication
        Authenticator.setDefault( MultisiteAuthenticator.getInstance() );

		// Install the AuthenticationAwareUrlStreamHandlerFactory
		AuthenticationAwareUrlStreamHandlerFactory.install();
        // Place command line arguments into a String Map for later use.
        itsArgsMap = initArgumentsMap( args );

        // Get values from the arguments map
        String reUseViewer = getArgument( ViewerApplicationWrapper.P_REUSE_VIEWER_PARAMETER_NAME );
        String viewerID = getArgument( ViewerApplicationWrapper.P_VIEWER_ID_PARAMETER_NAME );
        String browserVisible = getArgument( ViewerApplicationWrapper.P_BROWSER_VISIBLE );
        String serverURL = ViewerLaunchServiceUtils.getServerURL( itsArgsMap );
        String studyInstanceUID = getArgument( ViewerApplicationWrapper.P_STUDY_ID_PARAMETER_NAME );
        // Boolean.parseBoolean treats a missing value as false.
        boolean theLoadInSecondaryViewer = Boolean.parseBoolean( getArgument( ViewerApplicationWrapper.P_SECOND_VIEWER_PARAMETER_NAME ) );
        String userName = ViewerLaunchServiceUtils.getUserName( itsArgsMap );
        String password = itsArgsMap.get( ViewerApplicationWrapper.P_DEFAULT_PASSWORD_PARAMETER_NAME );
        String cookie = ViewerLaunchServiceUtils.getCookie( itsArgsMap );
        String setVisibleArgValue = itsArgsMap.get( ViewerApplicationWrapper.P_SET_VISIBLE_PARAMETER_NAME );
        // Defaults to true only when the argument is absent; a bare "-PsetVisible" gives "" and
        // therefore false.
        boolean setVisible = ( setVisibleArgValue != null ) ? "true".equalsIgnoreCase( setVisibleArgValue ) : true;
        boolean viewerLaunchedFromStudyURL = false;
        boolean reuseViewerWithoutAuthentication = false;
        int reUsable = ViewerApplication.getReUsableValue( getArgument( ViewerApplicationWrapper.P_REUSABLE_VIEWER_PARAMETER_NAME ) );

        Registry registry = ViewerApplication.getRmiRegistry();
        // The lookup uses viewerID with special characters removed, as the running viewers are named.
        String viewerServiceName = getRunningViewerService( registry, ViewerApplication.removeSpecialChars( viewerID ) );

        // A viewer named with the specified viewerID is going to be launched.
        // It is an error to have a named viewer with out a reusable
        // value of true because this cant be reused.
        if ( !StringUtils.isNullOrEmpty( viewerID ) && ( reUsable == 1 ) ) {
            itsLogger
                            .fatal( "A viewer ID has been specified ("
                                            + viewerID
                                            + ") but reusable=false. Informed the user that it does not make sense to label a viewer if it is not intended for reuse." );
            // Initialize look and feel
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane
                            .showMessageDialog(
                                            null,
                                            "A viewer ID has been specified, but reusable is set to false.\nPlease do not specify the reusable flag if you want to label the viewer.",
                                            "Named viewers should be reusable", JOptionPane.ERROR_MESSAGE );
            LookAndFeelManager.resetSystemLookAndFeel();

            // exit so the caller can see the results of running this process.
            System.exit( -1 );
        }

        // Remove special characters from the viewerID.
        viewerID = ViewerApplication.removeSpecialChars( viewerID );

        // isViewerRunning is false for an empty ID, so reuseViewer=false without a viewer ID never
        // stops here.
        if ( "false".equalsIgnoreCase( reUseViewer ) && isViewerRunning( viewerID ) ) {
            // Inform user that reuseViewer can not be false while viewerID parameter has been provided and same viewer id is running
            itsLogger
                            .fatal( "There is already a viewer running with viewer ID "
                                            + viewerID
                                            + ", but user has specified reuseViewer=false.  Informing user to reuse or shut down the running viewer." );
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane
                            .showMessageDialog(
                                            null,
                                            "There is already a viewer running with the specified viewer ID.\nPlease shut it down first or reuse it.",
                                            "Viewer already running with specified viewer ID",
                                            JOptionPane.ERROR_MESSAGE );
            LookAndFeelManager.resetSystemLookAndFeel();

            // exit so the caller can see the results of running this process.
            System.exit( -1 );
        }

        // A missing reuseViewer argument counts as reuse without re-authentication, as does
        // "trueNoReauth" in any case. "true", or the empty value left by a bare -PreuseViewer,
        // leaves this false.
        if ( "trueNoReauth".equalsIgnoreCase( reUseViewer ) || reUseViewer == null ) {
            reuseViewerWithoutAuthentication = true;
        }

        // If viewerID and reuseViewer are not provided, reUsable=2 and a viewer is already running then
        // it is an error condition because we can not reuse the running viewer but we are not providing
        // a viewer ID for the new viewer
        if ( reUsable == 2 && StringUtils.isNullOrEmpty( reUseViewer ) && StringUtils.isNullOrEmpty( viewerID ) ) {
            // Reached only with reUsable 2 and neither reuseViewer nor viewerID given. Any viewer
            // service found in the registry blocks the launch here, not just the default one.
            if ( !StringUtils.isNullOrEmpty( viewerServiceName ) ) {
                itsLogger
                                .fatal( "There is already a viewer running and it cannot be reused, Informing user to reuse or shut down the running viewer." );
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane
                                .showMessageDialog(
                                                null,
                                                "There is already a viewer running and cannot be reused, Informing user to reuse or shut down the running viewer.",
                                                "Unnamed viewers already running", JOptionPane.ERROR_MESSAGE );
                LookAndFeelManager.resetSystemLookAndFeel();

                // exit so the caller can see the results of running this process.
                System.exit( -1 );
            }
        }

        try {
            // A running service name must also be found. If the registry holds no matching or
            // other *ViewerService entry, a new viewer is launched even when reuse is allowed.
            if ( useAlreadyRunningViewer( viewerID, reUseViewer, reuseViewerWithoutAuthentication )
                            && !StringUtils.isNullOrEmpty( viewerServiceName ) ) {
                itsLogger.info( "Using existing viewer without authentication." );
                RemoteViewerService remoteViewerSvc = (RemoteViewerService) registry.lookup( viewerServiceName );
                remoteViewerSvc.loadStudy( serverURL, studyInstanceUID, theLoadInSecondaryViewer, userName, password,
                                cookie, viewerLaunchedFromStudyURL, reuseViewerWithoutAuthentication, setVisible, null,
                                Boolean.parseBoolean( browserVisible ) );
                return;
            }

            if ( needLogin() ) {
                itsLogger.info( "Need to login." );

                // This key has no "-P" prefix and must be passed as "ViewerLaunchedFromCD=...".
                // Anything but "true", ignoring case, counts as false.
                boolean isViewerLaunchedFromCD = Boolean.parseBoolean( getArgument( "ViewerLaunchedFromCD" ) );
                String aLocalStudyDirectory = getArgument( ViewerApplicationWrapper.LOCAL_STUDY_DIR_PARAMETER_NAME );

                boolean useLightUI = getArgumentAsBoolean( ViewerApplicationWrapper.P_LIGHT_UI_PARAMETER_NAME, false );
                boolean orthoSplashScreen = getArgumentAsBoolean( ViewerApplicationWrapper.P_ORTHO_SPLASH_SCREEN_PARAMETER_NAME, false );

                // A CD launch ignores -PlightUI and -PorthoSplashScreen and derives both from the
                // local study directory.
                if ( isViewerLaunchedFromCD ) {
                    orthoSplashScreen = ViewerApplication.isCDInOrthoProfile( aLocalStudyDirectory );
                    useLightUI = orthoSplashScreen;
                }

                LookAndFeelManager.initLookAndFeel( useLightUI );
                String serverURLString = ViewerLaunchServiceUtils.getServerURL( itsArgsMap );
                String serverHostString = "";
                URL serverUrl = null;
                if ( !StringUtils.isNullOrEmpty( serverURLString ) ) {
                    try {
                        serverUrl = new URL( serverURLString );
                        serverHostString = serverUrl.getHost();

                        int port = serverUrl.getPort();
                        if ( ( port != 80 ) && ( port != -1 ) ) {
                            serverHostString = serverHostString + ":" + port;
                        }
                    } catch ( MalformedURLException e ) {
                        itsLogger.error( "Invalid server URL: ", e );
                        ViewerLaunchServiceUtils.showErrorMessage( "Invalid server url " + serverURLString, true );
                    }
                } else {
                    serverHostString = ViewerLaunchServiceUtils.getDefaultHost( itsArgsMap );
                }

                LoginDialog.LoginData aLoginData = null;
                boolean useHttps = false;
                if ( ( serverUrl != null ) && "https".equalsIgnoreCase( serverUrl.getProtocol() ) ) {
                    useHttps = true;
                }

                try {
                    aLoginData = ViewerApplication.promptCredentials( serverHostString, useHttps, true );
                } catch ( Exception e ) {

                    itsLogger.error( "Error occurred when log in: ", e );
                    return;
                }

                if ( aLoginData == null ) {
                    itsLogger
                                    .info( "Login dialog returned no data.  Perhaps user clicked the Cancel button.  Exiting application now." );
                    return;
                }

                // When logged in successfully, use the server URL and user name from the login data.
                serverURLString = aLoginData.getServerUrl();
                userName = aLoginData.getUserName();
                // Cleared so that a login URL that fails to parse is not replaced by the earlier
                // command-line URL.
                serverUrl = null;
                try {
                    serverUrl = new URL( serverURLString );
                } catch ( MalformedURLException e ) {
                    itsLogger.error( "Invalid server URL: ", e );
                    ViewerLaunchServiceUtils.showErrorMessage( "Invalid server url " + serverURLString, true );
                }

                // Get the cookie of the server so the viewer can get the parameter information.
                String cookieValue = AuthenticationUtils.getCookie( serverUrl );
                if ( StringUtils.isNullOrEmpty( cookieValue ) ) {
                    String msg = "Could not get the cookie of the server";
                    itsLogger.error( msg );
                    ViewerLaunchServiceUtils.showErrorMessage( msg, true );
                }

                // Put user login information into itsArgsMap
                itsArgsMap.put( ViewerLaunchConstants.P_SERVER_URL_PARAMETER_NAME, serverURLString );
                // Together with the server URL above, these overwrite any command-line values, so
                // the version lookup and the launch request below use the result of the dialog.
                itsArgsMap.put( ViewerLaunchConstants.P_DEFAULT_USER_NAME_PARAMETER_NAME, userName );
                itsArgsMap.put( ViewerLaunchConstants.P_USER_COOKIE_PARAMETER_NAME, cookieValue );
            } else {
                itsLogger.info( "Does not need to login." );
                try {
                    // Only MalformedURLException is handled here; other failures reach the outer
                    // catch, which logs them before the process exits.
                    ViewerApplication.authenticateUser( serverURL, userName, password, cookie, false );
                } catch ( MalformedURLException e ) {
                    String msg = "Invalid server URL: " + serverURL;
                    itsLogger.warn( msg, e );
                    ViewerLaunchServiceUtils.showErrorMessage( msg, true );
                }
            }

            // Retrieve the viewer version on the server.
            itsLogger.info( "Try to get the version of the viewer that's on the server" );

            // The lookup runs on its own thread so that it can be bounded by the 20-second wait
            // below.
            ExecutorService service = Executors.newSingleThreadExecutor();
            Future<String> future = service.submit( new Callable<String>() {
                @Override
                public String call()
                        throws Exception {
                    ServerConfigurationServiceClient aServerConfigurationServiceClient = WebServiceClientCache
                                    .getInstance().getServerConfigurationServiceClient(
                                                    ViewerLaunchServiceUtils.getServerURL( itsArgsMap ) );
                    return aServerConfigurationServiceClient.getViewerVersionOnServer();
                }
            } );

            // Stays empty when the lookup throws, times out or is interrupted. Those cases
            // therefore also show the empty-version message below.
            String viewerVersionOnServer = "";
            try {
                viewerVersionOnServer = future.get( 20, TimeUnit.SECONDS );
                itsLogger.info( String.format( "Viewer version on the server: %s", viewerVersionOnServer ) );
            } catch ( Exception anException ) {
                // Log a warning and show the user a pop up message.
                String msg = "Failed to retrieve the version of the viewer on the server via web service";
                itsLogger.warn( msg, anException );

                ViewerLaunchServiceUtils.showErrorMessage( msg, true );
            }

            // The viewer is launched only when the server reported a non-empty version.
            if ( !StringUtils.isNullOrEmpty( viewerVersionOnServer ) ) {
                // Specify the the viewer version on the server for the local viewer, so it could launch itself
                itsArgsMap.put( ViewerLaunchConstants.VIEWER_VERSION_ON_SERVER_PARAMETER_NAME, viewerVersionOnServer );
                launchViewer();
            } else {
                String msg = "The viewer version on the server is empty";
                itsLogger.error( msg );
                ViewerLaunchServiceUtils.showErrorMessage( msg, true );
            }
        } catch ( Exception exception ) {
            itsLogger.error( "Exception occurs while launching the viewer.", exception );
        } finally {
            // Runs on every path out of the try, including the early returns after reuse, after a
            // failed login prompt and after a cancelled login, so all of them end the process with
            // status 0. Only the three checks above exit with -1. It also ends the version-lookup
            // executor thread, which is never shut down.
            System.exit( 0 );
        }
    }

    /**
     * Starts the service through its batch file but checks for the process name
     * aViewerLaunchService.exe. It polls every 100 ms for up to 5 seconds. If the exec call fails,
     * the full wait still runs before the error is shown.
     */
    private static void launchViewerLaunchService( File currentInstallationDir ) {
        // Check whether the ViewerLaunchService is already running or not.
        if ( ViewerLaunchServiceUtils.isUserProcessRunning( "aViewerLaunchService.exe" ) ) {
            return;
        }

        // If it is not running then run it as a separate process.
        File binFolder = new File( currentInstallationDir.getAbsolutePath(), "bin" );

        // Always use the easy to use batch file for launching the viewer
        File exeFile = new File( binFolder.getAbsolutePath(), "aViewerLaunchService.bat" );

        try {
            Runtime.getRuntime().exec( exeFile.getAbsolutePath(), null, binFolder );
        } catch ( IOException e ) {
            itsLogger.error( "Failed to launch the viewer launch service: ", e );
        }

        SimpleTimer timer = new SimpleTimer();

        // Note that we will first wait for 5 seconds for the viewer launch service to be created before report an error
        while ( timer.getElapsedSeconds() < 5 ) {
            // Sleep for 100 milli second.
            try {
                // Interruption is ignored; the loop continues until the time limit passes or the
                // process appears.
                Thread.sleep( 100 );
            } catch ( InterruptedException e ) {
            }

            if ( ViewerLaunchServiceUtils.isUserProcessRunning( "aViewerLaunchService.exe" ) ) {
                return;
            }
        }

        // Show an error message if the viewer launch service is not launched in 5 seconds.
        ViewerLaunchServiceUtils.showErrorMessage( "The viewer launch service can not be launched.", true );
    }

    /**
     * Login is needed when there is no server URL, or when user name, password, cookie and NTLM
     * authorization are all empty. Any one of the four is enough to skip the dialog and
     * authenticate directly.
     */
    private static boolean needLogin() {
        // Whether to login or not is determined by
        // 1) Server url is null or empty
        // 2) The four authentication properties are null or empty
        if ( StringUtils.isNullOrEmpty( ViewerLaunchServiceUtils.getServerURL( itsArgsMap ) ) ) {
            return true;
        }

        if ( StringUtils.isNullOrEmpty( ViewerLaunchServiceUtils.getUserName( itsArgsMap ) )
                        && StringUtils.isNullOrEmpty( itsArgsMap.get( P_DEFAULT_PASSWORD_PARAMETER_NAME ) )
                        && StringUtils.isNullOrEmpty( ViewerLaunchServiceUtils.getCookie( itsArgsMap ) )
                        && StringUtils.isNullOrEmpty( itsArgsMap.get( P_NTLM_AUTHORIZATION_PARAMETER_NAME ) ) ) {
            return true;
        }

        return false;
    }

    /**
     * Place the command line arguments into a string map for later use in main
     * 
     * @param theArgs command line arguments
     * @return argument string map
     */
    private static HashMap<String, String> initArgumentsMap( String[] theArgs ) {
        // Add command line parameterts to string map.
        HashMap<String, String> argumentsMap = new HashMap<String, String>( 128 );
        // Each argument is trimmed and blank ones are skipped. The names -err, -out, -run, -jvm
        // and -wd take the next argument as their value; every other argument splits at the first
        // "=". "-PviewerID=a=b" gives key "-PviewerID" with value "a=b". "-PlightUI" gives value
        // "", while "-PlightUI=" adds nothing, so lookups see null. A repeated name keeps its last
        // value.
        for ( int anIndex = 0; anIndex < theArgs.length; anIndex++ ) {
            String anArg = theArgs[anIndex];
            anArg = anArg.trim();

            if ( StringUtils.isNullOrEmpty( anArg ) ) {
                continue;
            }

            if ( ViewerLaunchConstants.ERROR_LOG_PARAMETER_NAME.equals( anArg ) || ViewerLaunchConstants.OUT_LOG_PARAMETER_NAME.equals( anArg )
                            || ViewerLaunchConstants.RUN_PARAMETER_NAME.equals( anArg ) || ViewerLaunchConstants.JVM_PARAMETER_NAME.equals( anArg )
                            || ViewerLaunchConstants.WORKING_DIRECTORY_PARAMETER_NAME.equals( anArg ) ) {
                // Note that these arg names have a value in the following string in args[]
                anIndex++;
                // A trailing name without its value is logged and left out of the map.
                if ( anIndex < theArgs.length ) {
                    argumentsMap.put( anArg, theArgs[anIndex].trim() );
                } else {
                    itsLogger.error( "Missing value for argument " + anArg );
                }
            } else {
                // These arg names have an embedded value after an "=",
                // which is split off from the name when adding to the hashmap of args
                int anEqualsIndex = anArg.indexOf( "=" );
                if ( anEqualsIndex == -1 ) {
                    // missing
                    argumentsMap.put( anArg, "" );
                } else {
                    // if there is something after the "=", then including
                    // that thing as the value
                    if ( anEqualsIndex + 1 < anArg.length() ) {
                        argumentsMap.put( anArg.substring( 0, anEqualsIndex ), anArg.substring( anEqualsIndex + 1 ) );
                    }
                }
            }
        }
        return argumentsMap;
    }

    /**
     * Ask the local viewer launch service to launch the viewer.
     */
    private static void launchViewer() {
        itsLogger.info( "Try to launch viewer." );

        // Then initiate the viewer
        int port = ViewerLaunchServiceUtils.getServicePort();
        StringBuilder builder = new StringBuilder();
        // Every entry of itsArgsMap is URL-encoded into the query of this local request, including
        // the values added after login and the server version.
        builder.append( "http://localhost" ).append( ":" ).append( port ).append( "/servlet/com.torvodor.embeddedviewer.localhost" );
        builder.append( "?" );
        builder.append( URLEncoderUTF8.getEncodedUrlArguments( itsArgsMap ) );

        URL url = null;
        try {
            url = new URL( builder.toString() );
        } catch ( MalformedURLException e ) {
            String msg = "Invalid server url:" + builder.toString();
            itsLogger.error( msg );
            ViewerLaunchServiceUtils.showErrorMessage( msg, true );
        }

        ViewerLaunchServiceUtils.HttpResponseContent content = ViewerLaunchServiceUtils.sendRequest( url, 60 * 1000, false );
        if ( content == null ) {
            String msg = "Could not connect to the viewer launch service.";
            itsLogger.error( msg );
            ViewerLaunchServiceUtils.showErrorMessage( msg, true );
        } else {
            // A non-200 reply with an empty body is not reported to the user.
            if ( content.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                // If there is error information then show it. 
                String message = content.getResponseBody();
                if ( !StringUtils.isNullOrEmpty( message ) ) {
                    itsLogger.error( message );
                    ViewerLaunchServiceUtils.showErrorMessage( message, true );
                }
            }
        }
    }

    /**
     * Returns true only when reuse without re-authentication applies and either the given viewer
     * ID is running, or no viewer ID is given but reuseViewer has a value. With reuseViewer absent
     * and no ID this is false. An unnamed launch therefore reuses a viewer only with
     * reuseViewer=trueNoReauth.
     */
    private static boolean useAlreadyRunningViewer( String viewerID, String reUseViewer, boolean noReAuthentication ) {
        itsLogger.info( "Find the already running viewer can be usable." );
        // Check if there is already a viewer running and this viewer can be reused without authentication.
        boolean useOldViewer = false;

        if ( noReAuthentication ) {
            useOldViewer = true;

            // If viewerId is provided but specific viewer is not running then we need to run a new viewer.
            if ( (!StringUtils.isNullOrEmpty( viewerID ) && !isViewerRunning( viewerID ))
                            || (StringUtils.isNullOrEmpty( viewerID ) && StringUtils.isNullOrEmpty( reUseViewer )) ) {
                useOldViewer = false;
            }
        }

        return useOldViewer;
    }

    /**
     * Looks for "<viewerId>_ViewerService", using the default viewer ID when none is given. An
     * exact match, ignoring case, wins. Otherwise the last listed name ending in "ViewerService"
     * is returned, which may belong to a different viewer. Returns null when nothing matches or
     * the registry cannot be read.
     */
    private static String getRunningViewerService( Registry registry, String viewerId ) {
        itsLogger.info( "Get already running service using the RMI registry." );
        String runningService = null;
        try {
            String viewerService = "ViewerService";

            if ( StringUtils.isNullOrEmpty( viewerId ) ) {
                viewerId = ViewerApplication.getDefaultViewerId();
            }

            viewerService = viewerId + "_" + viewerService;

            String[] registryLookup = registry.list();
            for ( String lookup : registryLookup ) {
                // if the exact viewer (uniquely defined by the viewer id) is found, then we quit the search
                if ( lookup.equalsIgnoreCase( viewerService ) ) {
                    runningService = lookup;
                    break;
                } else if ( lookup.endsWith( "ViewerService" ) ) {
                    // otherwise, keep searching for a viewer service - but keep searching for one that matches the viewer id
                    runningService = lookup;
                }
            } // end of for loop on running services
        }
        catch ( ConnectException exception ) {
            // No previously instantiated viewer has been started (or the RMI registry could not bind to the local host).
            itsLogger.warn( "Unable to lookup RMI registry." );
        } catch ( Exception exception ) {
            // We have a problem connecting to the RMI Registry on this machine.  The exception will be handled and we'll
            // return null and a new viewer (if necessary) will get created.  This is a non fatal problem.
            itsLogger.error( "Failed to identify running viewer service. ", exception );
        }

        return runningService;
    }

    /**
     * An empty ID returns false without contacting any viewer.
     */
    private static boolean isViewerRunning( String viewerId ) {
        boolean isViewerRunnung = false;
        if ( !StringUtils.isNullOrEmpty( viewerId ) ) {
            ViewerControlServiceClient viewerControlServiceClient = new ViewerControlServiceClient( viewerId );
            isViewerRunnung = viewerControlServiceClient.isViewerRunning();
        }

        return isViewerRunnung;
    }

    /**
     * Null when the argument is absent or was given as "name=" with nothing after the sign.
     */
    private static String getArgument( String theKey ) {
        return itsArgsMap.get( theKey );
    }

    /**
     * Any present value other than "false" (ignoring case) counts as true, including the "" from a
     * bare flag such as "-PlightUI". Only an absent key yields def. This differs from
     * Boolean.parseBoolean, used for -Psecondary and -PsetBrowserVisible, where an absent or empty
     * value is false.
     */
    private static boolean getArgumentAsBoolean( String theKey, boolean def ) {
        if ( itsArgsMap.containsKey( theKey ) ) {
            String arg = itsArgsMap.get( theKey );
            return !"false".equalsIgnoreCase( arg );
        }

        return def;
    }
}
