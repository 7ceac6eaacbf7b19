/*
 * Asks the remote study cache manager for the lease on one study and returns whatever object the
 * service gives back. The study is named by the UID captured at construction.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class GetStudyLease extends StubCachingRemoteMethodCall{
	/**
	 * Fixed at construction, so a single instance always asks about the same study, however often
	 * the call runs.
	 */
	private String itsStudyInstanceUID;
	
	public GetStudyLease(RemoteServerHandle theServerHandle, String theStudyInstanceUID){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
	}
		
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		return ((RemoteStudyCacheManagerService) theRemoteObject).getStudyLease(itsStudyInstanceUID);
	}
}
