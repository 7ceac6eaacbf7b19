/*
 * Creates RMI server sockets through the default RMI socket factory and records the port each
 * socket actually bound, so a server exported on port 0 can report its assigned port; equality and
 * hashing follow that recorded port.
 */
package com.torvodor.util.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;

/**
 * An RMI server socket factory that keeps track of dynamic port number
 * assigned for an RMI server.
 */
public class AnonymousRMIServerSocketFactory implements RMIServerSocketFactory {
   public AnonymousRMIServerSocketFactory() {
   }

   public ServerSocket createServerSocket(int thePort) throws IOException {
      ServerSocket aSocket = RMISocketFactory.getDefaultSocketFactory().createServerSocket(thePort);
      // A request for port 0 yields a system-chosen port, which getLocalPort reports; every new
      // socket overwrites the previous value.
      itsPort = aSocket.getLocalPort();
      return aSocket;
   }

   @Override
   public int hashCode() {
      return itsPort * 57;
   }

   @Override
   public boolean equals(Object theObject) {
      return theObject != null && (getClass() == theObject.getClass()) && (itsPort == ((AnonymousRMIServerSocketFactory) theObject).itsPort);
   }

   public int getPort() {
      return itsPort;
   }

   private int itsPort = 0;
}
