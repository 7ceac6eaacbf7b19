package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StudyCacheManagerControlService;
import com.torvodor.util.rmi.AdditiveWaitRetryStrategyFactory;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.RetryStrategyFactory;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A RemoteMethodCall which allows the associated server to shutdown. Note that this call will have the effect of invalidating the stub the next time a remote
 * method is called by a service using the same server handle. When this occurs, an <code>ServerUnavailableException</code> will be thrown and the service will try to
 * do a lookup with the server to get a fresh stub.
 * 
 */
public class Shutdown extends StubCachingRemoteMethodCall
{
	/**
	 * Strategy factory for this <code>RemoteMethodCall</code>. Defaults to an <code>AdditiveWaitRetryStrategyFactory</code> if a strategy factory is not provided.
	 * 
	 */
	private RetryStrategyFactory itsRetryStrategyFactory;

	/**
	 * Constructs a new shutdown command with a pre-established server handle. This instance will use a <code>AdditiveWaitRetryStrategyFactory</code> when the server
	 * is unavailable.
	 * 
	 * @param theServerHandle
	 *            The server handle which represents the server we want to shutdown
	 */
	public Shutdown(RemoteServerHandle theServerHandle)
	{
		super(theServerHandle);
		// Without an explicit factory, retries when the server is unavailable use an
		// AdditiveWaitRetryStrategyFactory.
		itsRetryStrategyFactory = new AdditiveWaitRetryStrategyFactory();
	}

	/**
	 * Constructs a new method call instance with the specified remote service and a strategy factory to use when the server is unavailable.
	 * 
	 * @param theServerHandle
	 *            The server handle which represents the server we want to shutdown
	 * @param theRetryStrategyFactory
	 *            A factory for creating <code>RetryStrategy</code> instances
	 */
	public Shutdown(RemoteServerHandle theServerHandle, RetryStrategyFactory theRetryStrategyFactory)
	{
		super(theServerHandle);
		// The factory is stored as given, with no null check, and getRetryStrategyFactory returns
		// it unchanged.
		itsRetryStrategyFactory = theRetryStrategyFactory;
	}

	/**
	 * Overrides the parent <code>getRetryStrategyFactory()</code> to return the strategy factory given at construction, or an
	 * <code>AdditiveWaitRetryStrategyFactory</code> by default.
	 * 
	 * @return A retry strategy factory
	 */
	protected RetryStrategyFactory getRetryStrategyFactory()
	{
		// Replaces the parent's factory, so this command retries by its own strategy rather than
		// the superclass default.
		return itsRetryStrategyFactory;
	}

	/**
	 * @see StubCachingRemoteMethodCall
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException
	{
		((StudyCacheManagerControlService) theRemoteObject).shutdown();
		// Shutdown returns no value; null is the call's result.
		return null;
	}
}
