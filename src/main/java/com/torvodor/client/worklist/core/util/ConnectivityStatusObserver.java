package com.torvodor.client.worklist.core.util;

/**
 * Callbacks notified when connectivity to the server is gained or lost.
 */
public interface ConnectivityStatusObserver
{

    /**
     * Counterpart of notifyDisconnected. No connection details are passed.
     */
    void notifyConnected();

    void notifyDisconnected();
}
