/*
 * Registers an observer with the remote study cache manager as a command object. The constructor
 * hands the server handle to the base class and keeps the observer; performRemoteCall casts the
 * remote object it is given to the cache manager service and passes that observer on.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.client.utilities.cache.RemoteStudyRemovedObserver;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class AddStudyRemovedObserver extends StubCachingRemoteMethodCall{
	private RemoteStudyRemovedObserver itsObserver;
	
	public AddStudyRemovedObserver(RemoteServerHandle theServerHandle, RemoteStudyRemovedObserver theObserver){
		super(theServerHandle);
		itsObserver = theObserver;
	}
	
	/**
	 * Registration has no result, so the command's result is null. If the remote object does not
	 * implement the cache manager service, the cast throws ClassCastException.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).addStudyRemovedObserver(itsObserver);
		return null;
	}
}
