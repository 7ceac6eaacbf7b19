package com.torvodor.util.rmi;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Template for a remote call with retries: subclasses supply the stub and the call, and the
 * factory supplies the retry policy.
 */
public abstract class AbstractRemoteMethodCall {
    public AbstractRemoteMethodCall() {
    }

    /**
     * Make the remote method call and return the result.
     *
     * @return requested data
     * @throws ServerUnavailableException   if the method could not be executed
     * @throws RemoteException for RMI errors other than server unavailability
     */
    public Object makeCall() throws ServerUnavailableException, RemoteException {
        // A new strategy is made for each call, so every call starts with its own full count of
        // attempts.
        RetryStrategy aRetryStrategy = getRetryStrategyFactory().createStrategy();
        RemoteException aFirstException = null;
        while(aRetryStrategy.shouldAttempt()) {
            // The stub is fetched again on every attempt, so a stub dropped by
            // handleRemoteException is replaced by a fresh one on the next pass.
            Remote theRemoteObject = getRemoteObject();
            if (theRemoteObject != null) {
                try {
                    return performRemoteCall(theRemoteObject);
                }
                catch(RemoteException aRemoteException) {
                    if (aFirstException == null) {
                        aFirstException = aRemoteException;
                    }
                    try {
                        // This runs before the strategy counts the failure, so subclass cleanup
                        // also happens on the last attempt.
                        handleRemoteException(aRemoteException);
                        // Either sleeps before the next attempt or throws RetryException once no
                        // attempts remain.
                        aRetryStrategy.handleRemoteException();
                    }
                    catch(RetryException aRetryException) {
                        // The default implementation throws ServerUnavailableException with the
                        // latest remote exception as its cause, which ends the loop.
                        handleRetryException(theRemoteObject, aRemoteException);
                    }
                }
            }
            else {
                // A null stub is not retried.
                throw new ServerUnavailableException("getRemoteObject() returned null remote object");
            }
        }
        // Reached only when the strategy allows no attempt at all, or when an overriding
        // handleRetryException returns instead of throwing.
        return null;
    }

    /**
     * Get the remote object to be used in the method call.
     *
     * @return remote server's RMI stub
     * @throws ServerUnavailableException if unable to connect to the remote server
     */
    protected abstract Remote getRemoteObject() throws ServerUnavailableException;

    /**
     * Perform the remote method call.
     *
     * @param theRemoteObject
     * @return requested data
     * @throws ServerUnavailableException  if server is unavailable
     * @throws RemoteException if other RMI specific errors occured
     */
    protected abstract Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException;

    /**
     * Get a factory for creating retry strategy objects for this type of remote method call.
     * <p>
     * Creates a default additive wait retry strategy factory.
     * <p>
     * Override this method to get a factory for createing customized retry strategies.
     * </p>
     *
     * @return a retry strategy to be used by this method call
     */
    protected RetryStrategyFactory getRetryStrategyFactory() {
        return new AdditiveWaitRetryStrategyFactory();
    }

    /**
     * Handle a retry exception that got triggered by a remote exception.
     * <p>
     * Create and throw a new ServerUnavailableException to report the failure to communication with the remote server.
     * </p>
     *
     * @param theRemoteObject
     * @param theCause
     * @throws ServerUnavailableException Create and throw a new ServerUnavailableException to report the failure to communication with the remote server.
     */
    protected void handleRetryException(Remote theRemoteObject, Exception theCause) throws ServerUnavailableException {
        if (theCause == null) {
            throw new ServerUnavailableException("Repeated attempts to communicate with " + theRemoteObject + " failed.");
        }
        throw new ServerUnavailableException("Repeated attempts to communicate with " + theRemoteObject + " failed.",
                theCause);
    }

    /**
     * Handle a specific remote exception, prior to the retry strategy deciding whether to retry or not.
     *
     * @param theRemoteException
     */
    @SuppressWarnings("UnusedParameters")
	protected void handleRemoteException(RemoteException theRemoteException) {
    }
}
