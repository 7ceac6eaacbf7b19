/*
 * Asks the remote study cache manager for its ID and returns that value as the command's result.
 * Only the server handle is needed.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class GetID extends StubCachingRemoteMethodCall{

	public GetID(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
		
	/**
	 * A remote object that does not implement the cache manager service makes this cast throw
	 * ClassCastException before any remote call is made.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		return ((RemoteStudyCacheManagerService) theRemoteObject).getID();
	}
}
