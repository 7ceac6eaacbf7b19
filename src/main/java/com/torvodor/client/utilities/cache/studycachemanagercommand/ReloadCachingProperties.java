/*
 * Tells the remote study cache manager to reload its caching properties. No arguments are sent,
 * and the command's result is null.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class ReloadCachingProperties extends StubCachingRemoteMethodCall{
	
	public ReloadCachingProperties(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
	
	
	/**
	 * Only the invocation matters. Anything the reload produces on the service side is not
	 * returned to the caller.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).reloadCachingProperties();
		return null;
	}
}
