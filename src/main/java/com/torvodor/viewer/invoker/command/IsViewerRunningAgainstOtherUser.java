/*
 * Asks the viewer service whether it is running against a user other than the given one, passing
 * the stored server URL and user name and returning the service's answer unchanged as the
 * command's result.
 */
package com.torvodor.viewer.invoker.command;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;
import com.torvodor.viewer.service.RemoteViewerService;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class IsViewerRunningAgainstOtherUser extends StubCachingRemoteMethodCall {

    /**
     * Both values are fixed at construction, so every run of this command checks the same pair.
     */
    private String itsServerURL;
    private String itsUserName;

	public IsViewerRunningAgainstOtherUser( RemoteServerHandle theServerHandle, String serverURL, String userName ) {
        super( theServerHandle );
        itsServerURL = serverURL;
        itsUserName = userName;
    }
    
    protected Object performRemoteCall( Remote theRemoteObject ) throws ServerUnavailableException, RemoteException {
       return ((RemoteViewerService) theRemoteObject).isViewerRunningAgainstOtherUser( itsServerURL, itsUserName );
    }
}
