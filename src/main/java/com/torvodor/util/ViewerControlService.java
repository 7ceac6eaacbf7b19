package com.torvodor.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The interface for the RMI service
 * to support launching a viewer instance, and manage it.
 */
public interface ViewerControlService extends Remote
{
	/**
	 * This is the registry binding name. Clients look up "<viewerID>_ViewerControlService" when an
	 * ID is given, and this bare name otherwise.
	 */
	public static final String SERVICE_NAME = "ViewerControlService";

	/*
	* Just pings the launcher for proof of life.
	* @exception RemoteException
	*/
	public void ping() throws ServerUnavailableException, java.rmi.RemoteException;

	/**
	* Shut down the JVM and close the window.
	* @exception RemoteException
	*/
	public boolean shutdown() throws ServerUnavailableException, java.rmi.RemoteException;

	/**
	* Close the viewer window. 
	* @exception RemoteException
	*/
	public void close() throws ServerUnavailableException, java.rmi.RemoteException;

	/** getID gets the viewer ID
	* @exception RemoteException
	*/
	public String getID() throws ServerUnavailableException, java.rmi.RemoteException;

	/**
	* Close the study.
	* @exception RemoteException
	*/
	public void closeStudy() throws ServerUnavailableException, java.rmi.RemoteException;


}
