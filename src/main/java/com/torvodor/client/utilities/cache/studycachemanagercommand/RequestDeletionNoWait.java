/*
 * Asks the remote study cache manager for deletion through its requestDeletionNoWait method. No
 * arguments are sent, and the command's result is null.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class RequestDeletionNoWait extends StubCachingRemoteMethodCall{
	
	public RequestDeletionNoWait(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
	
	/**
	 * Returns as soon as the remote method returns. No result or status from the service is passed
	 * back.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).requestDeletionNoWait();
		return null;
	}
}
