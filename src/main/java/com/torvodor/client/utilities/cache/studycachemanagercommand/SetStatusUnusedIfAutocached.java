/*
 * Asks the remote study cache manager to run setStatusUnusedIfAutocached for one study. Whether
 * the status actually changes is decided by the service.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class SetStatusUnusedIfAutocached extends StubCachingRemoteMethodCall{
	/**
	 * Set in the constructor and never changed, so repeated calls always target the same study.
	 */
	private String itsStudyInstanceUID;
	
	public SetStatusUnusedIfAutocached(RemoteServerHandle theServerHandle, String theStudyInstanceUID){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
	}
		
	/**
	 * The command does not learn whether the status changed. Its result is null either way.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).setStatusUnusedIfAutocached(itsStudyInstanceUID);
		return null;
	}
}
