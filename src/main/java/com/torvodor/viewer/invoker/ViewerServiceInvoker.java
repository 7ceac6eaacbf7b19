package com.torvodor.viewer.invoker;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ViewerControlService;
import com.torvodor.util.ViewerControlServiceClient;
import com.torvodor.util.rmi.AdditiveWaitRetryStrategyFactory;
import com.torvodor.util.rmi.NonLaunchingAdditiveWaitRetryStrategyFactory;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.RemoteServerHandleExternalRegistry;
import com.torvodor.util.rmi.RemoteStubCache;
import com.torvodor.util.rmi.RetryStrategyFactory;
import com.torvodor.util.rmi.ServerLauncher;
import com.torvodor.viewer.invoker.command.CacheStudy;
import com.torvodor.viewer.invoker.command.Close;
import com.torvodor.viewer.invoker.command.CloseStudy;
import com.torvodor.viewer.invoker.command.DisplayBrowser;
import com.torvodor.viewer.invoker.command.GetID;
import com.torvodor.viewer.invoker.command.GetPatientName;
import com.torvodor.viewer.invoker.command.GetPrimaryStudyDescription;
import com.torvodor.viewer.invoker.command.GetStudyName;
import com.torvodor.viewer.invoker.command.IsViewerRunningAgainstOtherServer;
import com.torvodor.viewer.invoker.command.IsViewerRunningAgainstOtherUser;
import com.torvodor.viewer.invoker.command.LoadStudy;
import com.torvodor.viewer.invoker.command.Ping;
import com.torvodor.viewer.invoker.command.Shutdown;
import com.torvodor.viewer.launcher.ViewerLauncher;
import com.torvodor.viewer.service.ViewerService;
import com.torvodor.viewer.util.UserSecurityToken;

import java.net.PasswordAuthentication;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ViewerServiceInvoker implements ViewerService, ViewerControlService, ServerLauncher {

    /**
     * The viewer ID is used only to name the RMI registry entry; a null or empty ID gives the
     * plain name "ViewerService".
     */
    public ViewerServiceInvoker (String theViewerID) {
        itsViewerID = theViewerID;
        itsLogger.info("ViewerServiceInvoker c-tor with viewerID " + theViewerID);
    }

    /**
     * The values are only stored here. launchServer reads them in its legacy branch, which runs
     * only while no UserSecurityToken has been built by loadStudy.
     */
    public void setCredentials(String theServerUrl, String theUserName, String theTorvodorCookie) {
        itsServerRootURL = theServerUrl;
        itsUserName = theUserName;
        itsTorvodorCookie = theTorvodorCookie;
    }

    @Override
    public String getStudyName() {
        try {
            // The remote result is cast to String; either caught exception makes the method fall
            // through and return null.
            return (String)new GetStudyName(getServerHandle()).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Unable to get study name from viewer", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to get study name from viewer (can't contact viewer)", anException);
        }
        return null;
    }

    @Override
    public boolean isStudyOpen() {
    	try {
    		// Uses the second handle, built with NonLaunchingAdditiveWaitRetryStrategyFactory and
    		// 1 rather than 4 as first argument, not the handle used by the other calls.
    		String aName = (String)new GetStudyName(getNonLaunchingServerHandle()).makeCall();
    		// A study counts as open only for a non-null name holding a non-blank character, so "
    		// " gives false.
    		return aName != null && aName.trim().length() > 0;
    	} catch (Exception ignore) {
    	    System.err.println("isStudyOpen exception " + ignore);
    		return false;
    	}
    }	

    public String getPatientName() {

        try {
            return (String)new GetPatientName(getServerHandle()).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Unable to get patient name from viewer", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to get patient name from viewer (can't contact viewer)", anException);
        }
        return null;
    }

    public void displayBrowser(String theServerURL, String theUserName, String thePassword,
                               boolean theIsCookieMode, boolean theNeedExplicitCall, boolean theSetVisible) {
        // Convenience overload that leaves reuse-without-authentication off.
        displayBrowser(theServerURL, theUserName, thePassword, theIsCookieMode, theNeedExplicitCall, false, theSetVisible);
    }

    public void displayBrowser(String theServerURL, String theUserName, String thePassword,
                               boolean theIsCookieMode, boolean theNeedExplicitCall, boolean theReuseViewerWithoutAuthentication, boolean theSetVisible) {

        itsLogger.info("displayBrowser ENTER");

        // A caller that forces the explicit call skips the stub-cache check; otherwise
        // decideNeedOfExplicitCall may still turn it on.
        boolean aDoExplicitCall = theNeedExplicitCall;
        if (!aDoExplicitCall) {
            aDoExplicitCall = decideNeedOfExplicitCall();
        }
        itsLogger.info("displayBrowser: need explicit call?: " + aDoExplicitCall);
        // Remembered so that a launch triggered after this point starts with the same server URL.
        itsServerRootURL = theServerURL;
        try {
            new DisplayBrowser(getServerHandle(), theServerURL, theUserName, thePassword,
                    theIsCookieMode, theSetVisible, aDoExplicitCall, theReuseViewerWithoutAuthentication).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Unable to display browser", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to display browser (can't contact viewer)", anException);
        }
    }

    public String getPrimaryStudyDescription() {
        try {
            return (String)new GetPrimaryStudyDescription(getServerHandle()).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Unable to get patine name from viewer", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to get patient name from viewer (can't contact viewer)", anException);
        }
        return null;
    }

    @Override
    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer,
                          boolean theNeedExplicitCall) {

        itsLogger.debug("loadStudy (4 arguments) ENTER");

        // Same rule as in displayBrowser: true from the caller wins, and false is checked again
        // against the stub cache.
        boolean aDoExplicitCall = theNeedExplicitCall;
        if (!aDoExplicitCall) {
            aDoExplicitCall = decideNeedOfExplicitCall();
        }
        itsLogger.info("loadStudy: need explicit call?: " + aDoExplicitCall);
        try {
            // pass the viewer borrowed flag to load study
        	LoadStudy  loadStudy = new LoadStudy(getServerHandle(), theServerRootURL, theStudyInstanceUID,
                     theLoadInSecondaryViewer, aDoExplicitCall);
        	// The borrowed flag is set on the command before makeCall, so it reflects the latest
        	// setViewerBorrowed value.
        	loadStudy.setViewerBorrowed(itsViewerBorrowed);
        	loadStudy.makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reported error while loading study " + theStudyInstanceUID + " from server " +
                    theServerRootURL, anException);

        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to load study " + theStudyInstanceUID + " from server " +
                    theServerRootURL + " (can't contact viewer)", anException);
        }
    }

    public void cacheStudy (String theServerRootURL, String theAction, String theStudyInstanceUID, String theAccessionNumber) {
        try {
        	// The four values are stored before the remote call so that launchServer, which reads
        	// them, uses this request's server, study, action and accession number.
        	itsServerRootURL=theServerRootURL;
        	itsAction=theAction;
        	itsStudyUID=theStudyInstanceUID;
        	itsAccesionNumber=theAccessionNumber;
        	 new CacheStudy(getServerHandle(), theServerRootURL, theAction,theStudyInstanceUID ,theAccessionNumber).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Unable to cache Study  " + theStudyInstanceUID + " from server " +
                    theServerRootURL, anException);

        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to cache Study " + theStudyInstanceUID + " from server " +
                    theServerRootURL, anException);
        }
    }

    @Override
    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer,
                          String theUserName, String thePassword, String theCookie, boolean viewerLaunchedFromStudyURL,
                          boolean theNeedExplicitCall) {
        // Delegates with reuse-without-authentication false and setVisible true.
        loadStudy(theServerRootURL, theStudyInstanceUID, theLoadInSecondaryViewer,
                theUserName, thePassword, theCookie, viewerLaunchedFromStudyURL,
                theNeedExplicitCall, false, true);
    }


    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer,
                          String theUserName, String thePassword, String theCookie, boolean viewerLaunchedFromStudyURL,
                          boolean theNeedExplicitCall, String theQCParams) {
        // Same defaults as the overload above, but keeps the QC parameters.
        loadStudy(theServerRootURL, theStudyInstanceUID, theLoadInSecondaryViewer,
                theUserName, thePassword, theCookie, viewerLaunchedFromStudyURL,
                theNeedExplicitCall, false, true, theQCParams);
    }

    @Override
    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer,
                          String theUserName, String thePassword, String theCookie, boolean viewerLaunchedFromStudyURL,
                          boolean theNeedExplicitCall, boolean theReuseViewerWithoutAuthentication, boolean theSetVisible) {
        // Delegates with no QC parameters; launchServer then sends the text "-PqcParams=null" if a
        // token exists.
        this.loadStudy(theServerRootURL, theStudyInstanceUID, theLoadInSecondaryViewer,
                theUserName, thePassword, theCookie, viewerLaunchedFromStudyURL,
                theNeedExplicitCall, theReuseViewerWithoutAuthentication, theSetVisible, null);
    }

    public void loadStudy(String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer,
                          String theUserName, String thePassword, String theCookie, boolean viewerLaunchedFromStudyURL,
                          boolean theNeedExplicitCall, boolean theReuseViewerWithoutAuthentication, boolean theSetVisible,String theQCParams) {

        itsLogger.debug("loadStudy (9 arguments) ENTER");

        // Server URL, study UID and QC parameters are stored for launchServer, which builds its
        // start-up arguments from them.
        itsServerRootURL = theServerRootURL;
        // A null cookie keeps the earlier token, or none at all, so a later launch may fall back
        // to the legacy credentials from setCredentials.
        if (theCookie != null) {
            itsUserSecurityToken = new UserSecurityToken(theUserName, null, theCookie);
        }
        itsStudyUID=theStudyInstanceUID;
        itsQCParams=theQCParams;
        boolean aDoExplicitCall = theNeedExplicitCall;
        if (!aDoExplicitCall) {
            aDoExplicitCall = decideNeedOfExplicitCall();
        }
        itsLogger.info("loadStudy: need explicit call?: " + aDoExplicitCall);
        try {
        	if(itsLogger.isDebugEnabled()){
        		itsLogger.debug("ViewerServiceInvoker-> loadStudy: theQCParams: "+theQCParams);
        	}

            // pass the viewer borrowed flag to load study
        	LoadStudy  loadStudy = new LoadStudy(getServerHandle(), theServerRootURL, theStudyInstanceUID,
                    theLoadInSecondaryViewer, theUserName, thePassword, theCookie, viewerLaunchedFromStudyURL,
                    aDoExplicitCall, theReuseViewerWithoutAuthentication, theSetVisible, theQCParams);
        	// The borrowed flag goes to the command through its setter, as in the four-argument
        	// overload.
        	loadStudy.setViewerBorrowed(itsViewerBorrowed);
        	loadStudy.makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reported error while loading study " + theStudyInstanceUID + " from server " +
                    theServerRootURL, anException);

        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to load study " + theStudyInstanceUID + " from server " +
                    theServerRootURL + " (can't contact viewer)", anException);
        }
    }

    /**
     * Retrieves the viewer instance ID.
     */
    @Override
    public String getID() {

        // The cast result is returned; on either caught exception the method returns null.
        // launchServer calls this after a successful start.
        try {
            return (String)new GetID(getServerHandle()).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reports error while retrieving instance ID", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to get Viewer instance ID from viewer (can't contact viewer)", anException);
        }
        return null;
    }

    @Override
    public void ping () throws ServerUnavailableException, RemoteException {
        // Unlike most calls here, ping lets both exceptions reach the caller, so it can be used to
        // test whether the viewer answers.
        new Ping(getServerHandle()).makeCall();
    }

    public void ping (RetryStrategyFactory theRetryStrategyFactory) throws ServerUnavailableException, RemoteException {
        // Same as ping() but passes a caller-chosen retry strategy to the command.
        new Ping(getServerHandle(), theRetryStrategyFactory).makeCall();
    }

    @Override
    public boolean shutdown () throws ServerUnavailableException, RemoteException {
        try {
            // Both exceptions in the throws clause are caught here and turned into a false return.
            return (Boolean)new Shutdown(getServerHandle()).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reports error during shutdown", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to shutdown viewer (can't contact viewer)", anException);
        }
        return false;
    }

    @Override
    public void close() throws ServerUnavailableException, RemoteException {
        try {
            // Errors are only logged; the caller gets no sign that the close failed.
            new Close(getServerHandle()).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reports error during close", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to close viewer (can't contact viewer)", anException);
        }
    }

    @Override
    public void closeStudy() throws ServerUnavailableException, RemoteException {
        try {
            new CloseStudy(getServerHandle()).makeCall();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reports error during close", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to close viewer (can't contact viewer)", anException);
        }
    }

    public boolean isViewerRunningAgainstOtherServer (String serverURL) throws ServerUnavailableException, RemoteException {
        try {
            // Either caught exception gives false, the same as a viewer that reports it is not on
            // another server.
            return (Boolean)new IsViewerRunningAgainstOtherServer(getServerHandle(), serverURL).makeCall ();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reports error during shutdown", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to shutdown viewer (can't contact viewer)", anException);
        }
        return false;
    }

    public boolean isViewerRunningAgainstOtherUser (String serverURL, String userName) throws ServerUnavailableException, RemoteException {
        try {
            // Either caught exception gives false, the same as a negative answer.
            return (Boolean)new IsViewerRunningAgainstOtherUser(getServerHandle(), serverURL, userName).makeCall ();
        } catch (RemoteException anException) {
            itsLogger.error("Viewer reports error during shutdown", anException);
        } catch (ServerUnavailableException anException) {
            itsLogger.error("Unable to shutdown viewer (can't contact viewer)", anException);
        }
        return false;
    }

    /**
     * Built once and reused by every command; synchronized so concurrent first calls share one
     * handle. With viewer ID "A1" the registry name is "A1_ViewerService".
     */
    private synchronized RemoteServerHandle getServerHandle () {
        itsLogger.info("ViewerServiceInvoker getServerHandle() - Entry");
        if (itsServerHandle == null) {
        	 itsLogger.info("ViewerServiceInvoker getServerHandle() -constructing ServerHandle");
            String aServerName = "ViewerService";
            if (!StringUtils.isNullOrEmpty (itsViewerID)) {
                aServerName = itsViewerID + "_" + aServerName;
            }
            itsLogger.info("RMIRegistryName == " + aServerName);
            // This object is passed as the ServerLauncher, which ties the handle to the
            // launchServer methods below.
            itsServerHandle = new RemoteServerHandleExternalRegistry("127.0.0.1", aServerName, this,
                            new AdditiveWaitRetryStrategyFactory(4,20,180));
        }
        itsLogger.info("ViewerServiceInvoker getServerHandle() -" + itsServerHandle.toString());
        return itsServerHandle;
    }

    /**
     * Kept in its own field, so its lifetime is separate from the handle used by the other calls.
     */
    private synchronized RemoteServerHandle getNonLaunchingServerHandle () {
    	if (itsNonLaunchingServerHandle == null) {
    		String aServerName = "ViewerService";
    		if (!StringUtils.isNullOrEmpty (itsViewerID)) {
    			aServerName = itsViewerID + "_" + aServerName;
    		}
    		itsLogger.info("RMIRegistryName == " + aServerName);
    		// Differs from getServerHandle only in the retry strategy factory and its first
    		// argument.
    		itsNonLaunchingServerHandle = new RemoteServerHandleExternalRegistry("127.0.0.1", aServerName, this,
    				new NonLaunchingAdditiveWaitRetryStrategyFactory(1,20,180));
    	}
    	return itsNonLaunchingServerHandle;
    }    
    
    public void launchServer (Map<String, String> parameters) {
        // Only the check and set of itsLaunching run under the lock; a second call made during a
        // launch returns at once without waiting for it.
        synchronized(this) {
            if (itsLaunching) {
                return;
            } else {
                itsLaunching = true;
            }
        }

        // Writes the default -run class into the caller's map, so the caller sees the added entry
        // afterwards.
        if (parameters.get("-run") == null) {
            // add run option to the parameters
            parameters.put("-run", "com.torvodor.viewer.service.ViewerApplication");
        }

        List<String> anOverrideList = new ArrayList<String>(parameters.size());

        for(Map.Entry<String, String> anEntry : parameters.entrySet()) {
            String aKey = anEntry.getKey();
            // Each -P or -J key becomes one token, for example "-Pfoo" with "bar" gives
            // "-Pfoo=bar", and an empty value leaves the bare key.
            if (aKey.startsWith("-P") || aKey.startsWith("-J")) {
                String aValue = anEntry.getValue();
                if (StringUtils.isNullOrEmpty(aValue)) {
                    anOverrideList.add(aKey);
                } else {
                    anOverrideList.add(aKey + "=" + aValue);
                }
            } else if ("-err".equals(aKey) || 
                    "-out".equals(aKey) || 
                    "-jvm".equals(aKey) || 
                    "-wd".equals(aKey) ||
                    "-run".equals(aKey)) {
                String aValue = anEntry.getValue();
                if (StringUtils.isNullOrEmpty(aValue)) {
                    itsLogger.error("Missing value for argument: " + aKey);
                    continue;
                } 
                anOverrideList.add(aKey);
                anOverrideList.add(aValue);
            }
        }

        ViewerLauncher aLauncher = new ViewerLauncher();
        // The viewer ID is set through a static method, so it applies at class level rather than
        // to this launcher object alone.
        ViewerLauncher.setViewerID (itsViewerID);
        boolean aLaunchResult = false;
        try {
            // Passes true as the first argument, where the no-argument launchServer passes false.
            aLaunchResult = aLauncher.launchViewerApplication(true,
                    anOverrideList);
            if (aLaunchResult) {
                try {
                    // Any error from this first remote call is only logged by getID; its result is
                    // not used.
                    getID();
                } catch (Exception ignore) {} // dummy call to get an error, if any, in a log 
            }
        } catch (InterruptedException ignore) {} 
        finally {
            // Cleared in finally so that an interrupted or failed launch does not block later
            // launches.
            synchronized(this) {
                itsLaunching = false;
            }
        }

    }

    @Override
    public void launchServer () {
        // Same guard as the map-based launchServer: an overlapping call returns at once.
        synchronized(this) {
            if (itsLaunching) {
                return;
            } else {
                itsLaunching = true;
            }
        }
        try {
            ViewerLauncher aLauncher = new ViewerLauncher();
            ViewerLauncher.setViewerID (itsViewerID);
            boolean aLaunchResult = false;
            List<String> anOverrideList = new ArrayList<String>();
            // A token exists only after loadStudy was called with a non-null cookie; otherwise the
            // legacy credentials from setCredentials are used.
            if (itsUserSecurityToken != null) {
                if (itsUserSecurityToken.isBasicAuthorization()) {
                    PasswordAuthentication credentials = itsUserSecurityToken.getBasicAuthorizationCredentials();
                    // The password is sent as plain text inside the start-up argument.
                    anOverrideList.add("-PdefaultUserName=" + credentials.getUserName());
                    anOverrideList.add("-PdefaultPassword=" + new String(credentials.getPassword()));
                } else if (itsUserSecurityToken.isNtlmAuthorization()) {
                    anOverrideList.add("-PdefaultUserName=" + itsUserSecurityToken.getLogin());
                    anOverrideList.add("-PntlmAuthorization=" + itsUserSecurityToken.getNtlmAuthorizationContent());
                }
                // A cookie adds -PdefaultUserName again, so a basic or NTLM token that also holds
                // a cookie gives that argument twice.
                if (itsUserSecurityToken.hasCookie()) {
                    anOverrideList.add("-PdefaultUserName=" + itsUserSecurityToken.getLogin());
                    anOverrideList.add("-PuserCookie=" + itsUserSecurityToken.getCookie());
                    // Server URL and study UID are sent in this branch only when both are present,
                    // and only for a token that holds a cookie.
                    if (itsServerRootURL != null && !((StringUtils.isNullOrEmpty(itsStudyUID)))) {
                        anOverrideList.add("-PserverRootURL=" + itsServerRootURL);
                        anOverrideList.add("-PdefaultStudyUID=" + itsStudyUID);
                    }
                  
                }
                  // Added for every token; a null value is joined as the text "null".
                  anOverrideList.add("-PqcParams=" + itsQCParams);
            } else { // legacy cookie credentials
            	// Legacy credentials are sent only when both user name and cookie are non-empty.
            	if (!((StringUtils.isNullOrEmpty(itsUserName)) || (StringUtils.isNullOrEmpty(itsTorvodorCookie)))) {
            		anOverrideList.add("-PdefaultUserName=" + itsUserName);
            		anOverrideList.add("-PuserCookie=" + itsTorvodorCookie);
            	}
            	if (!StringUtils.isNullOrEmpty(itsServerRootURL)){
            		anOverrideList.add("-PserverRootURL=" + itsServerRootURL);
            	}
            	// Only null is excluded here, so an empty study UID still produces the argument.
            	if (itsStudyUID != null) {
            		anOverrideList.add("-PdefaultStudyUID=" + itsStudyUID);
            	}
            	
            }
          
            // Action and accession number are always sent; before any cacheStudy call they are
            // joined as "null".
            anOverrideList.add("-Paction=" + itsAction);
            anOverrideList.add("-PdefaultAccesionNumber=" +itsAccesionNumber);
            anOverrideList.add("-PlightUI=" + Boolean.toString(itsUseLightUI));
            anOverrideList.add("-PenableServerSelect=" + Boolean.toString(itsEnableServerSelect));
            anOverrideList.add("-PfromDownloadPage=" + Boolean.toString(itsFromDownloadPage));
            // No method in this class assigns itsShowViewer, so this sends "-PsetVisible=true".
            anOverrideList.add("-PsetVisible="+itsShowViewer);
            anOverrideList.add("-PorthoSplashScreen="+Boolean.toString(itsUseOrthoSplashScreen));
            // reuse the viewer and open the study from the study url
            anOverrideList.add("-Preusable=true");
            anOverrideList.add("-PfromStudyURL=true");
            anOverrideList.add("-Psecondary=false");

            aLaunchResult = aLauncher.launchViewerApplication(false,
                                    anOverrideList);
            if (aLaunchResult) {
                try {
                    getID();
                } catch (Exception ignore) {} // dummy call to get an error, if any, in a log
            }
        } catch (InterruptedException ignore) {}
        finally {
            synchronized(this) {
                itsLaunching = false;
            }
        }
    }

    public void setUseLightUI(boolean useLightUI) {
        itsUseLightUI = useLightUI;
    }

    public void setEnableServerSelect(boolean enableServerSelect) {
        itsEnableServerSelect = enableServerSelect;
    }
    public void setFromDownloadPage(boolean fromDownloadPage) {
        itsFromDownloadPage = fromDownloadPage;
    }

    public void setUseOrthoSplash(boolean useOrthoSplashScreen) {
        itsUseOrthoSplashScreen = useOrthoSplashScreen;
    }

    public void setViewerBorrowed(boolean viewerBorrowed) {
        itsViewerBorrowed = viewerBorrowed;
    }

    public void setViewerControlServiceClient(ViewerControlServiceClient theViewerControlServiceClient) {
        itsViewerControlServiceClient = theViewerControlServiceClient;
    }

    /**
     * Returns true only when a stub for the handle is cached. If a control client is set and says
     * the viewer is not running, the stub is evicted and false is returned. Without a client the
     * cached stub alone decides, for example a cached stub and no client give true.
     */
    private boolean decideNeedOfExplicitCall() {
        boolean needExplicitCall = RemoteStubCache.getInstance().containsRemoteStub(getServerHandle());
        // if the remote stub is still cached, make sure the viewer is running.
        if (needExplicitCall) {
            if (itsViewerControlServiceClient != null) {
                if (!itsViewerControlServiceClient.isViewerRunning()) {
                    RemoteStubCache.getInstance().removeRemoteStub(getServerHandle());
                    needExplicitCall = false;
                }
                itsLogger.debug("need explicit call to load study? :" + needExplicitCall);
            }
        }
        return needExplicitCall;
    }

    static {
        // Runs once when the class loads, so RMI uses the loopback host for this process, the same
        // host the handles connect to.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    }

    private String itsShowViewer = "true";
    private boolean itsUseOrthoSplashScreen;
    private RemoteServerHandle itsServerHandle;
    private RemoteServerHandle itsNonLaunchingServerHandle;
    /**
     * Guarded by this object's lock in both launchServer methods so that only one launch runs at a
     * time.
     */
    private boolean itsLaunching;
    private String itsViewerID;
    private boolean itsViewerBorrowed;
    private boolean itsUseLightUI;
    private boolean itsEnableServerSelect;
    private boolean itsFromDownloadPage;
    private static final Logger itsLogger = Logger.getLogger(ViewerServiceInvoker.class);
    /**
     * Set only by the loadStudy overloads that take a cookie, and only when that cookie is
     * non-null; read by the no-argument launchServer.
     */
    private UserSecurityToken itsUserSecurityToken;
    private String itsServerRootURL;
    private String itsStudyUID;
    /**
     * Set by cacheStudy and sent as -PdefaultAccesionNumber at launch.
     */
    private String itsAccesionNumber;
    private String itsQCParams;
    /**
     * Set by cacheStudy and sent as -Paction at launch.
     */
    private String itsAction;
    /**
     * Optional; while null, decideNeedOfExplicitCall trusts the stub cache without asking whether
     * the viewer runs.
     */
    private ViewerControlServiceClient itsViewerControlServiceClient;
    private String itsUserName;
    private String itsTorvodorCookie;

}
