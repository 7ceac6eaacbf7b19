/*
 * Bundles everything needed to have the viewer load a study, namely server root, study UID,
 * secondary-viewer flag and optionally credentials, cookie and QC parameters, and sends it when
 * the remote-call hook runs. The hook first pushes the borrowed flag through setViewerBorrowed,
 * then picks one of two loadStudy overloads by the reuse flag and the cookie. Nothing is sent at
 * all unless itsNeedExplicitCall is true. Because the borrowed flag is read only inside the hook,
 * setViewerBorrowed must be called before the call runs to have any effect.
 */
package com.torvodor.viewer.invoker.command;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;
import com.torvodor.viewer.service.RemoteViewerService;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadStudy extends StubCachingRemoteMethodCall {
    
    private String itsStudyInstanceUID;
    private String itsServerRootURL;
    private boolean itsLoadInSecondaryViewer;
    
    private boolean itsNeedExplicitCall;
    private String itsPassword;
    private boolean itsReuseViewerWithoutAuthentication;
    private boolean itsSetVisible;
    private String itsQCParameters;
    private String itsUserName;
    private String itsCookie;
	private boolean viewerLaunchedFromStudyURL;
	/**
	 * Defaults to false; only setViewerBorrowed changes it.
	 */
	private boolean itsViewerBorrowed;
    
    /**
     * Short form: no credentials, cookie or QC parameters, reuse off and visible on, so the hook
     * always takes the three-argument loadStudy branch; viewerLaunchedFromStudyURL keeps its
     * default of false.
     */
    public LoadStudy( RemoteServerHandle theServerHandle, String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer, boolean theNeedExplicitCall ) 
    {
        super( theServerHandle );
        
        itsStudyInstanceUID = theStudyInstanceUID;
        itsServerRootURL = theServerRootURL;
        itsLoadInSecondaryViewer = theLoadInSecondaryViewer;

        itsUserName = null;
        itsPassword = null;
        itsCookie = null;
        itsNeedExplicitCall = theNeedExplicitCall;
        itsReuseViewerWithoutAuthentication = false;
        itsSetVisible = true;

    }
   
    public LoadStudy( RemoteServerHandle theServerHandle, String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer, String theUserName, String thePassword, String theCookie, boolean forViewerLaunchedFromStudyURL, boolean theNeedExplicitCall, boolean theReuseViewerWithoutAuthentication, boolean theSetVisible ) 
    {
        // Delegates with null QC parameters.
        this( theServerHandle, theServerRootURL, theStudyInstanceUID, theLoadInSecondaryViewer, theUserName, thePassword, theCookie, forViewerLaunchedFromStudyURL, theNeedExplicitCall, theReuseViewerWithoutAuthentication, theSetVisible, null );
    }
    public LoadStudy( RemoteServerHandle theServerHandle, String theServerRootURL, String theStudyInstanceUID, boolean theLoadInSecondaryViewer, String theUserName, String thePassword, String theCookie, boolean forViewerLaunchedFromStudyURL, boolean theNeedExplicitCall, boolean theReuseViewerWithoutAuthentication, boolean theSetVisible, String theQCParameters) 
    {
        super( theServerHandle );
        
        itsStudyInstanceUID = theStudyInstanceUID;
        itsServerRootURL = theServerRootURL;
        itsLoadInSecondaryViewer = theLoadInSecondaryViewer;

        itsUserName = theUserName;
        itsPassword = thePassword;
        itsCookie = theCookie;
        viewerLaunchedFromStudyURL = forViewerLaunchedFromStudyURL;
        itsNeedExplicitCall = theNeedExplicitCall;
        itsReuseViewerWithoutAuthentication = theReuseViewerWithoutAuthentication;
        itsSetVisible = theSetVisible;
        itsQCParameters = theQCParameters;
    }

    protected Object performRemoteCall( Remote theRemoteObject ) throws ServerUnavailableException, RemoteException {
    	itsLogger.debug("performRemoteCall ENTER");
    	// When false, even the borrowed flag is not sent to the remote side.
    	if (itsNeedExplicitCall)
    		{
                if(itsLogger.isDebugEnabled())  itsLogger.debug("LoadStudy.performRemoteCall QCParameters: " + itsQCParameters);
                RemoteViewerService remoteViewerService = (RemoteViewerService) theRemoteObject;
                // Example: reuse false and cookie "abc" gives the long overload with false in the
                // reuse position; reuse false and cookie null gives the three-argument overload,
                // so user name, password, QC parameters and the launched-from-URL flag are not
                // sent even if set. The reuse flag wins over the cookie: with reuse true the long
                // overload is used whether or not a cookie exists.
                remoteViewerService.setViewerBorrowed( itsViewerBorrowed );
                // Credentials are passed only when reusing the viewer or when a cookie is available
                if (itsReuseViewerWithoutAuthentication)
                    remoteViewerService.loadStudy( itsServerRootURL, itsStudyInstanceUID, itsLoadInSecondaryViewer, itsUserName, itsPassword, itsCookie, viewerLaunchedFromStudyURL, true, itsSetVisible, itsQCParameters, true);
    			else if (itsCookie != null)
    				remoteViewerService.loadStudy( itsServerRootURL, itsStudyInstanceUID, itsLoadInSecondaryViewer, itsUserName, itsPassword, itsCookie, viewerLaunchedFromStudyURL, false, itsSetVisible, itsQCParameters, true);
    			else
                    remoteViewerService.loadStudy( itsServerRootURL, itsStudyInstanceUID, itsLoadInSecondaryViewer );
    		}    		
        // Any load result is not passed on; callers always get null.
        return null;        
    }
    public void setViewerBorrowed(boolean viewerBorrowed) {
    	itsViewerBorrowed = viewerBorrowed;
    }
    private static final Log itsLogger = LogFactory.getLog(LoadStudy.class);

}
