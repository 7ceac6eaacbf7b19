/*
 * Sends a delete-on-exit flag to the remote study cache manager. The flag is captured at
 * construction, and the command's result is null.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class SetDeleteOnExit extends StubCachingRemoteMethodCall{
	/**
	 * Fixed per instance, so switching the setting on and then off takes two commands, one built
	 * with true and one with false.
	 */
	private boolean itsDeleteOnExit;
	
	public SetDeleteOnExit(RemoteServerHandle theServerHandle, boolean theDeleteOnExitFlag){
		super(theServerHandle);
		itsDeleteOnExit = theDeleteOnExitFlag;
	}
		
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).setDeleteOnExit(itsDeleteOnExit);
		return null;
	}
}
