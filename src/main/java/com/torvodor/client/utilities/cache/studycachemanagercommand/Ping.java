/*
 * Pings the remote study cache manager's control service and lets the caller choose how failed
 * attempts are retried. The one-argument constructor stores a new
 * AdditiveWaitRetryStrategyFactory, the two-argument one stores the given factory, and
 * getRetryStrategyFactory returns whichever was stored.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StudyCacheManagerControlService;
import com.torvodor.util.rmi.AdditiveWaitRetryStrategyFactory;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.RetryStrategyFactory;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class Ping extends StubCachingRemoteMethodCall{
	private RetryStrategyFactory itsRetryStrategyFactory;
	
	public Ping(RemoteServerHandle theServerHandle){
		super(theServerHandle);
		itsRetryStrategyFactory = new AdditiveWaitRetryStrategyFactory();
	}

	public Ping(RemoteServerHandle theServerHandle, RetryStrategyFactory theRetryStrategyFactory){
		super(theServerHandle);
		// A null factory is stored as is. Nothing here replaces it with the additive default.
		itsRetryStrategyFactory = theRetryStrategyFactory;
	}
	
	protected RetryStrategyFactory getRetryStrategyFactory() {
		return itsRetryStrategyFactory;
	}
	
	/**
	 * Unlike the other commands, this one casts to StudyCacheManagerControlService. The handle's
	 * remote object must implement that interface, or the cast throws ClassCastException. A
	 * successful ping yields null.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((StudyCacheManagerControlService) theRemoteObject).ping();
		return null;
	}
}
