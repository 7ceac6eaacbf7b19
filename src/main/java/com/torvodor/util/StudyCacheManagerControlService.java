package com.torvodor.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
* The StudyCacheManagerControlService interface defines the RMI services
* offered by StudyCacheManagerControlService.
*/

public interface StudyCacheManagerControlService extends Remote {


    public static final String SERVICE_NAME = "StudyCacheManagerControlService";


  /**
   * Result in an exception if service is not available. This method can be
   * used to determine if StudyCacheManagerControlService is running.
   */
    public void ping()
        throws ServerUnavailableException, RemoteException;


  /**
   * Request immediate termination of the service.
   */
    public void shutdown()
        throws ServerUnavailableException, RemoteException;


  /**
   * Returns a unique identifier for the client.
   */
    public String getID()
        throws ServerUnavailableException, RemoteException;
}
