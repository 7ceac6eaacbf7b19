package com.torvodor.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMISocketFactory;

/**
 * An RMI client socket factory that creates its sockets with the default RMI socket factory.
 */
public final class RMIClientSocketFactoryImplementation
	implements RMIClientSocketFactory, Serializable
{
	/**
	 * This hash code agrees with equals, which treats all instances of this class as equal.
	 */
	public int hashCode()
	{
		// All instances are equal, so they share one fixed hash code.
		return (57);
	}
	
	public boolean equals( Object theObject )
	{
		if ( theObject == null )
			return(false);
		// Instances are equal only to objects of exactly this class, not to subclasses or other
		// factories.
		return(getClass() == theObject.getClass());
	}
	
	public Socket createSocket( final String theHost, final int thePort )
		throws IOException
	{
		return(RMISocketFactory.getDefaultSocketFactory().createSocket(theHost, thePort));
	}

	/**
	 * Keeps the serialized form stable for RMI peers.
	 */
	private static final long serialVersionUID = -4424719938994374009L;
}
