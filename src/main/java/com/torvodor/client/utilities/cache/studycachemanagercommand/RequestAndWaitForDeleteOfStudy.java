/*
 * Asks the remote study cache manager to delete one study, named by the UID captured at
 * construction. The command has no result of its own.
 */
package com.torvodor.client.utilities.cache.studycachemanagercommand;

import com.torvodor.client.utilities.cache.RemoteStudyCacheManagerService;
import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.rmi.RemoteServerHandle;
import com.torvodor.util.rmi.StubCachingRemoteMethodCall;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class RequestAndWaitForDeleteOfStudy extends StubCachingRemoteMethodCall{
	private String itsStudyInstanceUID;
	
	public RequestAndWaitForDeleteOfStudy(RemoteServerHandle theServerHandle, String theStudyInstanceUID){
		super(theServerHandle);
		itsStudyInstanceUID = theStudyInstanceUID;
	}
		
	/**
	 * Because the remote call is synchronous, performRemoteCall does not return until the
	 * service's method returns. The command's result is then null.
	 */
	protected Object performRemoteCall(Remote theRemoteObject) throws ServerUnavailableException, RemoteException {
		((RemoteStudyCacheManagerService) theRemoteObject).requestAndWaitForDeleteOfStudy(itsStudyInstanceUID);
		return null;
	}
}
