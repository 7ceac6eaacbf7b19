/*
 * Carries the arguments for a study-caching request and, when its remote-call hook runs, forwards
 * them unchanged to the viewer service's cacheStudy method. All four strings are fixed at
 * construction, so one instance always sends the same request, and a remote object that is not a
 * RemoteViewerService fails the cast with ClassCastException.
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

public class CacheStudy extends StubCachingRemoteMethodCall {
    
    private String itsStudyInstanceUID;
    private String itsAccesionNumber;
    private String itsServerRootURL;
    private String itsAction;
    
    public CacheStudy( RemoteServerHandle theServerHandle, String theServerRootURL, String theAction, String theStudyInstanceUID, String theAccessionNumber ) {
        super( theServerHandle );
        
        itsServerRootURL = theServerRootURL;
        itsAction = theAction;
        itsStudyInstanceUID = theStudyInstanceUID;
        itsAccesionNumber = theAccessionNumber;
    }
    
    protected Object performRemoteCall( Remote theRemoteObject ) throws ServerUnavailableException, RemoteException {
        itsLogger.debug("performRemoteCall for Cache Study");
        ((RemoteViewerService) theRemoteObject).cacheStudy( itsServerRootURL, itsAction, itsStudyInstanceUID, itsAccesionNumber );
        // Whatever cacheStudy yields is not passed on; callers always get null and learn of
        // failure only through a thrown exception.
        return null;
    }
    private static final Log itsLogger = LogFactory.getLog(CacheStudy.class);

}
