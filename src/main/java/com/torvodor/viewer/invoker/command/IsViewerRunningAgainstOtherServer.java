/*
 * Asks the viewer service whether it is running against a server other than the one given at
 * construction, passing the stored URL and returning the service's answer unchanged as the
 * command's result.
 */
package com.torvodor.viewer.invoker.command;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;
import com.torvodor.viewer.service.RemoteViewerService;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class IsViewerRunningAgainstOtherServer extends StubCachingRemoteMethodCall {

    /**
     * Fixed at construction, so every run of this command checks the same URL.
     */
    private String itsServerURL;
    
	public IsViewerRunningAgainstOtherServer( RemoteServerHandle theServerHandle, String serverURL ) {
        super( theServerHandle );
        itsServerURL = serverURL;
    }
    
    protected Object performRemoteCall( Remote theRemoteObject ) throws ServerUnavailableException, RemoteException {
       return ((RemoteViewerService) theRemoteObject).isViewerRunningAgainstOtherServer( itsServerURL );
    }
}
