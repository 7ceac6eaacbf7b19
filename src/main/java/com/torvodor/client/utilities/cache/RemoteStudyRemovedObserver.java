package com.torvodor.client.utilities.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Used by RemoteStudyCacheManagerService to notify clients of studies being removed from
 * the Study Cache Manager.
 */
public interface RemoteStudyRemovedObserver extends Remote {
    /**
     * Called from the StudyCacheManager when a study is removed from the cache
     * 
     * @param theStudyInstanceUID the study which has been removed
     * @throws RemoteException Any RMI error which occurs
     */
    void notifyStudyRemoved(final String theStudyInstanceUID) throws RemoteException;
}
