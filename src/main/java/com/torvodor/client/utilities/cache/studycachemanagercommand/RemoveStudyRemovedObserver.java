/*
 * Counterpart of AddStudyRemovedObserver: it hands the observer captured at construction to the
 * remote study cache manager's removeStudyRemovedObserver. The command's result is null.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.client.utilities.cache.RemoteStudyRemovedObserver;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class RemoveStudyRemovedObserver extends StubCachingRemoteMethodCall{
	/**
	 * Sent exactly as it was given to the constructor. Whether the service matches it against an
	 * earlier registration is up to the service.
	 */
	private RemoteStudyRemovedObserver itsObserver;
	
	public RemoveStudyRemovedObserver(RemoteServerHandle theServerHandle, RemoteStudyRemovedObserver theObserver){
		super(theServerHandle);
		itsObserver = theObserver;
	}
	
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).removeStudyRemovedObserver(itsObserver);
		return null;
	}
}
