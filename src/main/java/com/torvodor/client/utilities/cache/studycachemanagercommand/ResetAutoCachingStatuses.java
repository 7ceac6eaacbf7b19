/*
 * Tells the remote study cache manager to reset its auto-caching statuses. Only the server handle
 * is stored, and the command's result is null.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class ResetAutoCachingStatuses extends StubCachingRemoteMethodCall{
	
	public ResetAutoCachingStatuses(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
		
	/**
	 * The reset takes no study UID, so its scope is decided entirely by the service.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).resetAutoCachingStatuses();
		return null;
	}
}
