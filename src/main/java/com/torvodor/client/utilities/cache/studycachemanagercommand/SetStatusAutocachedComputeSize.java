/*
 * Asks the remote study cache manager to run setStatusAutocachedComputeSize for one study. The
 * study is named by the UID captured at construction.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class SetStatusAutocachedComputeSize extends StubCachingRemoteMethodCall{
	/**
	 * Passed unchanged to the service each time performRemoteCall runs. A null or empty value is
	 * not rejected here.
	 */
	private String itsStudyInstanceUID;
	
	public SetStatusAutocachedComputeSize(RemoteServerHandle theServerHandle, String theStudyInstanceUID){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
	}
		
	/**
	 * The service returns nothing to this command, so the command's result is null.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).setStatusAutocachedComputeSize(itsStudyInstanceUID);
		return null;
	}
}
