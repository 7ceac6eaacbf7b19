/*
 * Holds a server address, credentials and display flags for a request that tells the viewer to
 * show its browser, and sends them in one displayBrowser call when the remote-call hook runs. The
 * call is made only when itsNeedExplicitCall was set true; otherwise the hook does nothing but
 * log. Both constructors store the same values except the reuse flag, which the shorter one fixes
 * to false.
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

public class DisplayBrowser extends StubCachingRemoteMethodCall {
    
    private String itsServerURL;
    private String itsUserName;
    private String itsPassword;
    private boolean itsCookieMode;
    private boolean itsNeedExplicitCall;
    private boolean itsReuseViewerWithoutAuthentication;
    private boolean itsSetVisible;
    
    /**
     * Same as the eight-argument form with theReuseViewerWithoutAuthentication set to false.
     */
    public DisplayBrowser( RemoteServerHandle theServerHandle, String theServerURL, String theUserName, String thePassword, boolean theCookieMode, boolean theSetVisible, boolean theNeedExplicitCall ) {
        super( theServerHandle );
        
        itsServerURL = theServerURL;
        itsUserName = theUserName;
        itsPassword = thePassword;
        itsCookieMode = theCookieMode;
        itsSetVisible = theSetVisible;
        itsNeedExplicitCall = theNeedExplicitCall;
        itsReuseViewerWithoutAuthentication = false;
    }

    public DisplayBrowser(RemoteServerHandle theServerHandle, String theServerURL, String theUserName, String thePassword, boolean theCookieMode, boolean theSetVisible, boolean theNeedExplicitCall, boolean theReuseViewerWithoutAuthentication) {
        super( theServerHandle );
        
        itsServerURL = theServerURL;
        itsUserName = theUserName;
        itsPassword = thePassword;
        itsCookieMode = theCookieMode;
        itsSetVisible = theSetVisible;
        itsNeedExplicitCall = theNeedExplicitCall;
        itsReuseViewerWithoutAuthentication = theReuseViewerWithoutAuthentication;
    }

    protected Object performRemoteCall( Remote theRemoteObject ) throws ServerUnavailableException, RemoteException {
        itsLogger.debug("performRemoteCall ENTER");
        // The remote argument order differs from the constructor's: the reuse flag is sent before
        // the visibility flag, so reordering the arguments here would silently swap the two
        // booleans.
        if (itsNeedExplicitCall)
        {
            ((RemoteViewerService) theRemoteObject).displayBrowser( itsServerURL, itsUserName, itsPassword, itsCookieMode, itsReuseViewerWithoutAuthentication, itsSetVisible);
        }
        // Always null, whether or not the call was sent.
        return null;
    }
    private static final Log itsLogger = LogFactory.getLog(DisplayBrowser.class);
}
