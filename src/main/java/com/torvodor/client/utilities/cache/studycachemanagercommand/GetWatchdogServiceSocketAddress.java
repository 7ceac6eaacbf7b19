/*
 * Asks the remote study cache manager for its watchdog service socket address and returns the
 * service's answer unchanged. Only the server handle is stored.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class GetWatchdogServiceSocketAddress extends StubCachingRemoteMethodCall{
	
	public GetWatchdogServiceSocketAddress(RemoteServerHandle theServerHandle){
		super(theServerHandle);
	}
		
	/**
	 * The result comes back as a plain Object, and the caller casts it to the expected address
	 * type.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		return ((RemoteStudyCacheManagerService) theRemoteObject).getWatchdogServiceSocketAddress();
	}
}
