/*
 * Asks the viewer service for its ID and returns that value unchanged as the command's result; a
 * remote object that is not a RemoteViewerService fails the cast with ClassCastException.
 */
package com.torvodor.viewer.invoker.command;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;
import com.torvodor.viewer.service.RemoteViewerService;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class GetID extends StubCachingRemoteMethodCall {
    
    public GetID( RemoteServerHandle theServerHandle ) {
        super( theServerHandle );
    }
    
    protected Object performRemoteCall( Remote theRemoteObject ) throws ServerUnavailableException, RemoteException {
        return ((RemoteViewerService) theRemoteObject).getID();
    }
}
