/*
 * Fetches the cache directory name from the remote study cache manager. The command keeps no state
 * beyond the server handle given to the base class.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class GetCacheDirectoryName extends StubCachingRemoteMethodCall{

	public GetCacheDirectoryName(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
		
	/**
	 * The service's answer is returned unchanged as an Object, so callers must cast it back to the
	 * type they expect.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		return ((RemoteStudyCacheManagerService) theRemoteObject).getCacheDirectoryName();
	}
}
