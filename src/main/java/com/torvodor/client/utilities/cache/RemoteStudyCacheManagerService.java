package com.torvodor.client.utilities.cache;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.StudyCacheManagerControlService;

import java.net.SocketAddress;
import java.rmi.RemoteException;

/**
 * Defines access to the Study Cache Manager when accessed remotely.
 */
public interface RemoteStudyCacheManagerService extends StudyCacheManagerControlService {
    /**
     * The name under which the RMI registry exposes the service
     */
    static final String SERVICE_NAME = "StudyCacheManagerService";

    /**
     * request and wait for deletion
     * 
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void requestAndWaitForDeletion() throws ServerUnavailableException, RemoteException;

    /**
     * request deletion but don't wait
     * 
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void requestDeletionNoWait() throws ServerUnavailableException, RemoteException;

    /**
     * request and wait for the deletion of study
     * 
     * @param theStudyInstanceUID -the study instance UID
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void requestAndWaitForDeleteOfStudy(String theStudyInstanceUID) throws ServerUnavailableException, RemoteException;

    /**
     * sets whether to delete associated directories when the JVM exits.
     * 
     * @param theDeleteOnExit
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void setDeleteOnExit(boolean theDeleteOnExit) throws ServerUnavailableException, RemoteException;

    /**
     * gets cache directory name
     * 
     * @return cache directory name
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    String getCacheDirectoryName() throws ServerUnavailableException, RemoteException;

    /**
     * sets study size and file counts
     * 
     * @param theStudyInstanceUID
     * @param theStudySize
     * @param theLosslessFileCount
     * @param theLossyFileCount
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void setStudySizeAndFileCounts(String theStudyInstanceUID, long theStudySize, int theLosslessFileCount, int theLossyFileCount) throws ServerUnavailableException, RemoteException;

    /**
     * resets the viewing statuses
     * 
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void resetViewingStatus() throws ServerUnavailableException, RemoteException;

    /**
     * creates study directory and sets autocaching status
     * 
     * @param theStudyInstanceUID
     * @param theStudyDirectory
     * @param theDelta
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void mkdirsAndSetStatusAutocaching(String theStudyInstanceUID, String theStudyDirectory, long theDelta) throws ServerUnavailableException, RemoteException;

    /**
     * sets study size and lossless file count
     * 
     * @param theStudyInstanceUID
     * @param theStudySizeDelta
     * @param theFileCountDelta
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void setStudySizeAndLosslessFileCount(String theStudyInstanceUID, long theStudySizeDelta, int theFileCountDelta) throws ServerUnavailableException, RemoteException;

    /**
     * sets study size and lossy file count
     * 
     * @param theStudyInstanceUID
     * @param theStudySizeDelta
     * @param theFileCountDelta
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void setStudySizeAndLossyFileCount(String theStudyInstanceUID, long theStudySizeDelta, int theFileCountDelta) throws ServerUnavailableException, RemoteException;

    /**
     * sets status as autocached and computes size
     * 
     * @param theStudyInstanceUID -study UID
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void setStatusAutocachedComputeSize(String theStudyInstanceUID) throws ServerUnavailableException, RemoteException;

    /**
     * adds a study removed observer
     * 
     * @param theObserver -observer
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void addStudyRemovedObserver(RemoteStudyRemovedObserver theObserver) throws ServerUnavailableException, RemoteException;

    /**
     * removes study removed observer
     * 
     * @param theObserver
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void removeStudyRemovedObserver(RemoteStudyRemovedObserver theObserver) throws ServerUnavailableException, RemoteException;

    /**
     * determines if cache has reached its quota.
     * 
     * @return true if the cache has reached its quota
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    boolean isCacheFull() throws ServerUnavailableException, RemoteException;

    /**
     * sets status as unused if the study is autocached
     * 
     * @param theStudyInstanceUID
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void setStatusUnusedIfAutocached(String theStudyInstanceUID) throws ServerUnavailableException, RemoteException;

    /**
     * resets all autocaching statuses
     * 
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void resetAutoCachingStatuses() throws ServerUnavailableException, RemoteException;

    /**
     * reloads caching properties
     * 
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    void reloadCachingProperties() throws ServerUnavailableException, RemoteException;

    /**
     * gets lossy file count
     * 
     * @param theStudyInstanceUID
     * @return file count
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    int getLossyFileCount(String theStudyInstanceUID) throws ServerUnavailableException, RemoteException;

    /**
     * gets lossless file count
     * 
     * @param theStudyInstanceUID
     * @return file count
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    int getLosslessFileCount(String theStudyInstanceUID) throws ServerUnavailableException, RemoteException;

    /**
     * gets a study lease
     * 
     * @param theStudyUID
     * @return a study lease
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    RemoteStudyLease getStudyLease(String theStudyUID) throws ServerUnavailableException, RemoteException;

    /**
     * gets watchdog socket address
     * 
     * @return watchdog socket address
     * @throws ServerUnavailableException
     * @throws RemoteException
     */
    SocketAddress getWatchdogServiceSocketAddress() throws ServerUnavailableException, RemoteException;
}
