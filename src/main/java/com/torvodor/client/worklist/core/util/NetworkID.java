package com.torvodor.client.worklist.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * NetworkID provides identifiers that are useful for transmitting across systems.
 */
public class NetworkID {

	/**
	 * Prevent instantiation.
	 */
	private NetworkID() {
	}

	/**
	 * Create an id based on a name, the system's hostname,
	 * internet address and the current time, as follows:
	 * <pre>
	 * name[hostname/hostaddress/time]
	 * </pre>
	 *
	 * @param name the name used in the identifier
	 * @return the id, or null if the local host cannot be resolved
	 */
	public static String createNetworkID(String name) {
		try {
			StringBuffer networkID = new StringBuffer(name);
			networkID.append('[');

			InetAddress localHost = InetAddress.getLocalHost();

			String tmp;
			if ((tmp = localHost.getHostName()) != null) {
				networkID.append(tmp).append('/');
			}

			if ((tmp = localHost.getHostAddress()) != null) {
				networkID.append(tmp);
			}

			// Adding the count, which grows by one per call, keeps values distinct within one
			// millisecond: two calls at 1000 ms with count 0 and 1 give 1000 and 1001.
			networkID.append('/').append(System.currentTimeMillis() + count++);
			networkID.append(']');

			return networkID.toString();
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static long count = 0;
}
