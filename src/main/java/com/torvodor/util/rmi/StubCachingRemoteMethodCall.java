package com.torvodor.util.rmi;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Class for making remote calls that must call a specific remote object.
 * <p>
 * Extend this class if you need a particular remote call to be made to a particular server (as defined by its
 * remote server handle).
 * </p>
 */
public abstract class StubCachingRemoteMethodCall extends AbstractRemoteMethodCall {
    /**
     * Create a new remote method call to a specific server.
     *
     * @param theServerHandle handle on the remote server to use
     */
    public StubCachingRemoteMethodCall(RemoteServerHandle theServerHandle) {
        itsServerHandle = theServerHandle;
    }

    /**
     * Override to get correct behavior when a call is done with the remote stub cache.
     *
     * @return requested data
     * @throws com.torvodor.util.ServerUnavailableException    if the method could not be executed
     * @throws java.rmi.RemoteException                if a remote error occurs
     */
    @Override
    public Object makeCall() throws ServerUnavailableException, RemoteException {
        try {
            // Each failed attempt evicts the cache entry, and the next attempt creates a new entry
            // with count 1. The single release in finally therefore matches the entry in use at
            // the end. If that entry was evicted too, the release is ignored.
            return super.makeCall();
        }
        finally {
            // tell the remote stub cache that this remote is done being used
            RemoteStubCache.getInstance().doneUsingRemoteStub(itsServerHandle);
        }
    }

    /**
     * Get the specific remote server's stub.
     *
     * @return stub for the remote server
     * @throws com.torvodor.util.ServerUnavailableException when unable to find the remote server
     */
    @Override
    protected Remote getRemoteObject() throws ServerUnavailableException {
        return RemoteStubCache.getInstance().getRemoteStub(itsServerHandle);
    }

    /**
     * Ensure that a remote exception causes the server handle to be cleared from the cache.
     *
     * @param theRemoteException
     */
    @Override
    protected void handleRemoteException(RemoteException theRemoteException) {
        // The entry is evicted so the next pass of the retry loop locates the server again instead
        // of reusing the failed stub.
        RemoteStubCache.getInstance().removeRemoteStub(itsServerHandle);
    }

    /**
     * Get the retry strategy factory of this call's server handle.
     *
     * @return factory used to create retry strategies
     */
    @Override
	protected RetryStrategyFactory getRetryStrategyFactory() {
		// Retry settings come from the handle, so all calls to one server share them; each call
		// still gets its own strategy.
		return itsServerHandle.getRetryStrategyFactory();
	}

	private final RemoteServerHandle itsServerHandle;
}
