package com.torvodor.util.rmi;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.server.RemoteStub;

/**
 * Handle for uniquely naming a remote server and its stub.
 */
public abstract class RemoteServerHandle {
    /**
     * Create the remote server handle.
     *
     * @param theServerMachine
     * @param theServerName
     * @param theServerLauncher interface to explicitly launch the server on the given machine
     * @param theRetryStrategyFactory
     */
    public RemoteServerHandle(String theServerMachine, String theServerName,
                              ServerLauncher theServerLauncher, RetryStrategyFactory theRetryStrategyFactory) {
        itsServerMachine = theServerMachine;
        itsServerName = theServerName;
        itsServerLauncher = theServerLauncher;
        // The key is built once here, and equals, hashCode and toString all use it. Later changes
        // to the protected machine or name fields therefore do not change the handle's identity. A
        // null part appears as "null" in the key.
        itsKey = itsServerMachine + "/" + itsServerName;
        itsRetryStrategyFactory = theRetryStrategyFactory;
    }

    @Override
	public int hashCode() {
        return itsKey.hashCode();
    }

    @Override
	public String toString() {
        return itsKey;
    }

    @Override
	public boolean equals(Object theObject) {
        // This uses instanceof, not the exact class. Handles of different subclasses with the same
        // machine and name are equal and share one RemoteStubCache entry, whatever their launcher
        // or retry factory.
        if (!(theObject instanceof RemoteServerHandle)) return false;
        return itsKey.equals(((RemoteServerHandle)theObject).itsKey);
    }

    /**
     * Get this handle's retry strategy factory used to create retry strategies for making remote method calls.
     *
     * @return factory used to create retry strategies
     */
    public RetryStrategyFactory getRetryStrategyFactory() {
        return itsRetryStrategyFactory;
    }

    /**
     * Retrieve or locate the remote server's stub.
     *
     * @return stub for the remote server
     * @throws com.torvodor.util.ServerUnavailableException    if the remote server is not available and cannot be located
     */
    protected abstract RemoteStub getRemoteStub() throws ServerUnavailableException;


    /**
     * Name of the remote server's machine (can include DNS name).
     */
    protected String itsServerMachine;

    /**
     * Name of the remote server (unique on its machine).
     */
    protected String itsServerName;

    /**
     * Interface implementation to explicitly launch the server remotely.
     */
    protected ServerLauncher itsServerLauncher;

    /**
     * String identifying the server (combination of its machine and its name).
     */
    protected String itsKey;

    /**
     * Factory for creating retry strategies used to make remote method calls to this remote server.
     */
    protected RetryStrategyFactory itsRetryStrategyFactory;
}
