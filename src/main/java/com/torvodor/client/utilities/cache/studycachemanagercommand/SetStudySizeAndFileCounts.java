/*
 * Records a study's cached size and both file counts on the remote study cache manager. The four
 * values are captured at construction and forwarded in one call, in the same order they were
 * given.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class SetStudySizeAndFileCounts extends StubCachingRemoteMethodCall{
	private String itsStudyInstanceUID;
	/**
	 * A long, so sizes beyond the int range pass through without truncation. For example,
	 * 5000000000 is sent as 5000000000.
	 */
	private long itsCachedSize;
	/**
	 * The two counts are plain ints and are not checked for negative values before sending.
	 */
	private int itsLosslessFileCount;
	private int itsLossyFileCount;
	
	public SetStudySizeAndFileCounts(RemoteServerHandle theServerHandle, String theStudyInstanceUID, long theCachedSize, int theLosslessFileCount, int theLossyFileCount){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
		itsCachedSize = theCachedSize;
		itsLosslessFileCount = theLosslessFileCount;
		itsLossyFileCount = theLossyFileCount;
	}
		
	/**
	 * For a UID with a size of 1048576 and counts of 12 and 30, the service receives exactly (UID,
	 * 1048576, 12, 30). The command's result is null.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).setStudySizeAndFileCounts(itsStudyInstanceUID, itsCachedSize, itsLosslessFileCount, itsLossyFileCount);
		return null;
	}
}
