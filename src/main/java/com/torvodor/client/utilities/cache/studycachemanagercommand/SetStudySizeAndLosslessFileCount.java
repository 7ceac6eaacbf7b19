/*
 * Records a study's cached size and lossless file count on the remote study cache manager, leaving
 * the lossy count out. The three values are captured at construction and sent together.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class SetStudySizeAndLosslessFileCount extends StubCachingRemoteMethodCall{
	private String itsStudyInstanceUID;
	/**
	 * Held as a long and sent without rounding or range checks.
	 */
	private long itsCachedSize;
	private int itsLosslessFileCount;
	
	public SetStudySizeAndLosslessFileCount(RemoteServerHandle theServerHandle, String theStudyInstanceUID, long theCachedSize, int theLosslessFileCount){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
		itsCachedSize = theCachedSize;
		itsLosslessFileCount = theLosslessFileCount;
	}
		
	/**
	 * For a UID with a size of 2048 and a count of 3, the service receives (UID, 2048, 3). No
	 * lossy count is sent, and the command's result is null.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).setStudySizeAndLosslessFileCount(itsStudyInstanceUID, itsCachedSize, itsLosslessFileCount);
		return null;
	}
}
