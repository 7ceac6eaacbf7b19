package com.torvodor.client.utilities.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Used by RemoteStudyCacheManagerService to clean
 * up study references in the Study Cache Manager, for example when
 * disconnections occur between the client and server.
 */
public interface RemoteStudyLease extends Remote {
    /**
     * Relinquish the study reference
     * 
     * @throws RemoteException Thrown if the RMI connection to the StudyCacheManager
     * fails.
     */
    void relinquishLease() throws RemoteException;
}
