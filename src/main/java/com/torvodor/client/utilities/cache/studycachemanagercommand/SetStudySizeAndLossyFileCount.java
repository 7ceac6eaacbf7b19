package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A call to the remote study cache manager service to record the cache size and lossy file count for a study.
 * 
 */
public class SetStudySizeAndLossyFileCount extends StubCachingRemoteMethodCall
{
	/**
	 * These values are fixed at construction and sent unchanged every time performRemoteCall runs,
	 * so a repeated call records the same size and count.
	 */
	private String itsStudyInstanceUID;
	private long itsCachedSize;
	private int itsLossyFileCount;

	/**
	 * Returns a new RemoteMethodCall to record the given cache size and lossy file count for a study on the given remote server.
	 * 
	 * @param theServerHandle
	 *            Server to which the remote service belongs
	 * @param theStudyInstanceUID
	 *            Study Instance UID of the study to record
	 * @param theCachedSize
	 *            Study cached size to record
	 * @param theLossyFileCount
	 *            Surrogate lossy file count to record
	 */
	public SetStudySizeAndLossyFileCount(RemoteServerHandle theServerHandle, String theStudyInstanceUID, long theCachedSize, int theLossyFileCount)
	{
		// The server handle goes to the superclass; this class only keeps the arguments for the
		// remote call.
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
		itsCachedSize = theCachedSize;
		itsLossyFileCount = theLossyFileCount;
	}

	/**
	 * All implementations of this method should be in the following format: <br>
	 * <br>
	 * ((<i>ClassName</i>)theRemoteObject).<i>methodName</i>(<i>arguments</i>);<br>
	 * return null;<br>
	 * 
	 */

	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException
	{
		((RemoteStudyCacheManagerService) theRemoteObject).setStudySizeAndLossyFileCount(itsStudyInstanceUID, itsCachedSize, itsLossyFileCount);
		// The remote method returns nothing, so null is the result of this call.
		return null;
	}
}
