package com.torvodor.client.utilities.cache;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.RemoteException;

/**
 * Interface for remote invocation of the services provided
 * by StudyCacheManager
 * 
 */
public interface StudyCacheManagerService {

    /**
     * This is the registry name for binding the service. The launcher treats a successful lookup
     * of this name as meaning the application is running.
     */
    public final static String SERVICE_NAME = "StudyCacheManagerService";

    /**
     * This sets at runtime whether the caches are deleted when StudyCacheManagerApplication exits.
     */
    public void setDeleteOnExit(boolean theValue) throws ServerUnavailableException,RemoteException;

	// Call before StudyCacheManagerApplication terminates;
	// will block until all StudyCaches are deleted or exception;
	public void requestAndWaitForDeletion() throws ServerUnavailableException,RemoteException;

	/**
	 * This starts the same deletion as requestAndWaitForDeletion but returns without blocking
	 * until the StudyCaches are gone.
	 */
	public void requestDeletionNoWait() throws ServerUnavailableException,RemoteException;;

	// Will block until the StudyCache of the given study is deleted or exception;
	public void requestAndWaitForDeleteOfStudy(String theStudyUID) throws ServerUnavailableException,RemoteException;

	// Get the cache directory used by StudyCache instances;
	// null if not yet created
	public String getCacheDirectoryName()throws ServerUnavailableException,RemoteException;

	// Get the total number of lossy files in the image cache;
	// -1 if no value yet available;
	public int getLossyFileCount(String theStudyUid);

	// Get the total number of lossless files in the image cache;
	// -1 if no value yet available;
	public int getLosslessFileCount(String theStudyUid);
	
	/**
	 * This sets the study size and both the lossless and lossy file counts in one call, instead of
	 * using the separate lossless and lossy setters.
	 */
	public void setStudySizeAndFileCounts(String theStudyUid, long theSizeInmBytes, int theLosslessFileCount, int theLossyFileCount)throws ServerUnavailableException,RemoteException;
	
	// Reset all CACHED studies to UNUSED;
	public void resetViewingStatus()throws ServerUnavailableException,RemoteException;;

	// Make local directory for this StudyCache,
	// set status to AUTOCACHING and add
	// the StudyCache to the registry.
	public void mkdirsAndSetStatusAutocaching(String theStudyUid,
			String theCacheDirectoryName, long theSizeInmBytes)throws ServerUnavailableException,RemoteException;

	// Set the total number of files for the StudyUID;
	// set size of cache
	public void setStudySizeAndLosslessFileCount(String theStudyUid,
			long theSizeInmBytes, int theFileCount)throws ServerUnavailableException,RemoteException;;

	// Set the total number of files for the StudyUID;
	// set size of cache
	public void setStudySizeAndLossyFileCount(String theStudyUid,
			long theSizeInmBytes, int theFileCount)throws ServerUnavailableException,RemoteException;;

	// Set status to CACHED for the StudyUID;
	// compute cache size as well
	public void setStatusAutocachedComputeSize(String theStudyUid)throws ServerUnavailableException,RemoteException;;

	// Add a StudyRemovedObserver
	public void addStudyRemovedObserver(StudyRemovedObserver theObserver)throws ServerUnavailableException,RemoteException;;

	// Remove a StudyRemovedObserver
	public void removeStudyRemovedObserver(
			StudyRemovedObserver theObserver)throws ServerUnavailableException,RemoteException;;

	// Return true if cache is full with
	// no UNUSED or CACHED studies that
	// could be removed to make room.
	// This will happen if autocaching
	// has gotten ahead of the user.
	public boolean isCacheFull()throws ServerUnavailableException,RemoteException;;

	// If the StudyUid is cached and not
	// being viewed, set a status of UNUSED.
	// If the study is being viewed,
	// do not set the status to UNUSED.
	public void setStatusUnusedIfAutocached(String theStudyUid)throws ServerUnavailableException,RemoteException;;

	// Just set all the status' to UNUSED.
	public void resetAutoCachingStatuses()throws ServerUnavailableException,RemoteException;;
	
	/**
	 * This makes the running service re-read its caching properties without being restarted.
	 */
	public void reloadCachingProperties()throws ServerUnavailableException,RemoteException;

}
