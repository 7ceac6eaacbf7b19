/*
 * Tells the remote study cache manager to reset its viewing status. The call takes no arguments,
 * and the command's result is null.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class ResetViewingStatus extends StubCachingRemoteMethodCall{
	
	public ResetViewingStatus(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
	
	
	/**
	 * The command only triggers the reset. Any state change happens on the service side and is not
	 * reported back.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).resetViewingStatus();
		return null;
	}
}
