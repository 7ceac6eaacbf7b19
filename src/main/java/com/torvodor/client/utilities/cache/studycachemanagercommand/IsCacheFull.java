/*
 * Asks the remote study cache manager whether its cache is full and returns that answer as the
 * command's result. No arguments are sent.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class IsCacheFull extends StubCachingRemoteMethodCall{
	
	public IsCacheFull(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
	
	
	/**
	 * The service's reply is returned without change, so the caller sees exactly what the service
	 * reported.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		return ((RemoteStudyCacheManagerService) theRemoteObject).isCacheFull();
	}
}
