/*
 * Sends one study's UID, a path and a last-use time to the remote study cache manager's
 * mkdirsAndSetStatusAutocaching. The three values are captured at construction and forwarded in
 * the same order.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class MkdirsAndSetStatusAutocaching extends StubCachingRemoteMethodCall{
	private String itsStudyInstanceUID;
	private String itsPath;
	/**
	 * Kept as a long and forwarded exactly as given. The command does not check or convert it, so
	 * its unit is whatever the service expects.
	 */
	private long itsLastUseTime;
	
	public MkdirsAndSetStatusAutocaching(RemoteServerHandle theServerHandle, String theStudyInstanceUID, String thePath, long theLastUseTime){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
		itsPath = thePath;
		itsLastUseTime = theLastUseTime;
	}
		
	/**
	 * The remote method's outcome is not inspected. The command's result is null, and any failure
	 * shows up only as a thrown exception.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).mkdirsAndSetStatusAutocaching(itsStudyInstanceUID, itsPath, itsLastUseTime);
		return null;
	}
}
