/*
 * Holds the one RMI registry of this process, on which Remote objects are bound by name, created
 * lazily on the loopback address. register, getRMIRegistry and getRMIPort create it on first use
 * through initRMIRegistry. That method binds on the port from a system property or 0, reads the
 * actual port back from the server socket factory and publishes it through
 * StudyCacheManagerRMIPortNumberManager. Creating and reading the registry is synchronized on the
 * singleton, so it is created at most once.
 */
package com.torvodor.client.utilities.cache;

import com.torvodor.util.RMIClientSocketFactoryImplementation;
import com.torvodor.util.StudyCacheManagerRMIPortNumberManager;
import com.torvodor.util.rmi.AnonymousRMIServerSocketFactory;

import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * Entry point into Remote Method Invocation framework for Study cache manager
 */
public class StudyCacheManagerRMIEnvironment {

  public static final StudyCacheManagerRMIEnvironment getInstance(){
    return itsInstance;
  }

  private StudyCacheManagerRMIEnvironment(){
  }

  public final void register(String theName,Remote theObject) throws RemoteException, AlreadyBoundException,AccessException {
    // bind fails with AlreadyBoundException if the name is taken, so replacing a binding needs
    // unregister first.
    getRMIRegistry().bind(theName,theObject);
  }

  public final synchronized void unregister(String theName) throws RemoteException, NotBoundException,AccessException {
    // Unregistering before any registry exists is reported as NotBoundException instead of
    // creating a registry just to unbind.
    if( itsRMIRegistry == null ){
      throw new NotBoundException(theName + " is not registered");
    }
    itsRMIRegistry.unbind(theName);
  }

  public final synchronized Registry getRMIRegistry() throws RemoteException {
    if(itsRMIRegistry == null) {
      initRMIRegistry();
    }
    return itsRMIRegistry;
  }

  public final synchronized void initRMIRegistry() throws RemoteException {
    if(itsRMIRegistry == null) {
      try {
        InetAddress anAddress = InetAddress.getByName("127.0.0.1");
        String anIpAddress = anAddress.getHostAddress();
        System.setProperty("java.rmi.server.hostname",anIpAddress);
      } catch (UnknownHostException anException) {
		itsLogger.error("Error while setting the RMI hostname " + anException);
      }
      try {
    	  // Integer.getInteger gives 0 when the property is missing or not a number, and 0 lets
    	  // RMI pick a free port; evaluating getServerSocketFactory here also creates
    	  // itsServerSocketFactory before its port is read below.
    	  itsRMIRegistry = LocateRegistry.createRegistry(Integer.getInteger(RMI_PORT_KEY,0),getClientSocketFactory(),getServerSocketFactory());
      } catch (RemoteException anException) {
    	  if(anException.detail != null
    			  && anException.detail instanceof BindException) {
    		  throw new RemoteException("StudyCacheManager appears to be running already. If not, please reboot your workstation and try again. If you wish to restart StudyCacheManager, please exit it first. If problems recurr, contact your system administrator for assistance.",anException);
    	  }
    	  throw anException;
      }
      // The port is read from the factory because with port 0 the number is not known beforehand;
      // publishing it is what lets clients find the registry.
      itsRMIPort = itsServerSocketFactory.getPort();
      StudyCacheManagerRMIPortNumberManager.publishPortNumber(itsRMIPort);
    }
  }

  public final synchronized int getRMIPort() throws RemoteException {
    if(itsRMIRegistry == null) {
      initRMIRegistry();
    }
    // Triggers registry creation first, so the returned port is never the unset default of 0
    // unless creation itself fails.
    return itsRMIPort;
  }

  public final synchronized RMIServerSocketFactory getServerSocketFactory() {
    if(itsServerSocketFactory == null) {
      itsServerSocketFactory = new AnonymousRMIServerSocketFactory();
    }
    return itsServerSocketFactory;
  }

  public final synchronized RMIClientSocketFactory getClientSocketFactory() {
    if(itsClientSocketFactory == null) {
      itsClientSocketFactory = new RMIClientSocketFactoryImplementation();
    }
    return itsClientSocketFactory;
  }

  private int itsRMIPort;
  private AnonymousRMIServerSocketFactory itsServerSocketFactory;
  private RMIClientSocketFactory itsClientSocketFactory;
  private Registry itsRMIRegistry;

  private final static StudyCacheManagerRMIEnvironment itsInstance = new StudyCacheManagerRMIEnvironment();
  
  public final static String RMI_PORT_KEY = "com.torvodor.client.utilities.cache.studycachemanager.RMI_PORT_NUMBER";
  
  private final static Logger itsLogger = Logger.getLogger(StudyCacheManagerRMIEnvironment.class);
}
