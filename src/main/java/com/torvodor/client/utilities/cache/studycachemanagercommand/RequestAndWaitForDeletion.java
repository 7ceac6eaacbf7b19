/*
 * Asks the remote study cache manager to carry out deletion and waits for its method to return. No
 * arguments are sent.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class RequestAndWaitForDeletion extends StubCachingRemoteMethodCall{
	
	public RequestAndWaitForDeletion(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
	
	
	/**
	 * The call blocks for as long as the remote method runs. It yields null, and failures surface
	 * as exceptions.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).requestAndWaitForDeletion();
		return null;
	}
}
