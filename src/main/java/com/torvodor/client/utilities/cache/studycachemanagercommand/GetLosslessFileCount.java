/*
 * Queries the remote study cache manager for one study's lossless file count. The study is named
 * by the UID captured at construction, and the service's answer is returned unchanged.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class GetLosslessFileCount extends StubCachingRemoteMethodCall{
	/**
	 * Set once in the constructor and sent as is on every performRemoteCall. A null UID is passed
	 * through without any check here.
	 */
	private String itsStudyInstanceUID;
	
	public GetLosslessFileCount(RemoteServerHandle theServerHandle, String theStudyInstanceUID){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
	}
		
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		return ((RemoteStudyCacheManagerService) theRemoteObject).getLosslessFileCount(itsStudyInstanceUID);
	}
}
