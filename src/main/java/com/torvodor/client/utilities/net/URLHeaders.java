package com.torvodor.client.utilities.net;

import com.torvodor.preferences.PreferenceManager;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A utility class for storing name value pairs when creating HTTP connections.
 * 
 * A concrete example is for storing torvodor user id in a request header - this needs to be sent up on every new request out to the web server in the HTTP
 * header. This class is a singleton so it can be accessed wherever other HTTP header information is being setup through a convenient API.
 * 
 * Whenever a URLConnection is created, setHeaders() should be called to populate the header information, since the stored fields may be added or removed
 * during the lifetime of the application's execution.
 */
public class URLHeaders
{
	private static final URLHeaders INSTANCE = new URLHeaders();

	/**
	 * Raw map of String header names to String values. Every access locks URLHeaders.class, which
	 * is enough because there is only one instance.
	 */
	private final HashMap hashMap = new HashMap();

	private URLHeaders()
	{
	} // must be a singleton

	/**
	 * Return the instance of the URLHeaders object.
	 */
	public static URLHeaders getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Should be called whenever a new URLConnection is created to update the HTTP header.
	 * 
	 * @param urlConnection
	 *            connection whose request properties are set
	 */
	public void setHeaders(URLConnection urlConnection)
	{
		if (urlConnection == null)
		{
			return;
		}

		// The lock is held for the whole loop so a concurrent set or remove cannot change the map
		// while it is being iterated.
		synchronized (URLHeaders.class)
		{
			// Update all the keys in the URLConnection

			final Set set = hashMap.keySet();
			for (Iterator iter = set.iterator(); iter.hasNext();)
			{
				final String key = (String) iter.next();
				// HashMap accepts a null key through set(null, ...). Such a key cannot become a
				// request property, so it is skipped.
				if (key == null)
				{
					continue;
				}
				final String value = (String) hashMap.get(key);

				urlConnection.setRequestProperty(key, value);
			}
		}
	}

	/**
	 * Returns null if the value was not set.
	 * 
	 * @param key
	 *            e.g. "Accept-Language"
	 * @return value e.g. "en-uk"
	 */
	public String get(String key)
	{
		synchronized (URLHeaders.class)
		{
			return (String) hashMap.get(key);
		}
	}

	/**
	 * Remove a name/value pair from the header.
	 * 
	 * @param key
	 *            header name
	 * @return the removed value
	 */
	public String remove(String key)
	{
		synchronized (URLHeaders.class)
		{
			return (String) hashMap.remove(key);
		}
	}

	/**
	 * Sets a name/value pair in the header.
	 * 
	 * @param key
	 *            header name
	 * @param value
	 *            header value
	 * @return the previous value
	 */
	public String set(String key, String value)
	{
		synchronized (URLHeaders.class)
		{
			return (String) hashMap.put(key, value);
		}
	}

	/**
	 * Returns null if no user id set in the headers.
	 */
	public String getTorvodorUserID()
	{
		synchronized (URLHeaders.class)
		{
			String userCookie = get("Cookie");
			if (userCookie == null)
			{
				return null;
			}
			// Splits a Cookie value such as "a=1; ID=42" on ';'. Each token is trimmed to drop the
			// space after the separator.
			StringTokenizer st = new StringTokenizer(userCookie, ";", false);
			boolean hasCookie = false;
			String cookie = null;
			while (st.hasMoreTokens())
			{
				cookie = st.nextToken().trim();
				// contains the cookie id
				if (cookie.indexOf(PreferenceManager.getCookieId() + "=") != -1)
				{
					hasCookie = true;
					break;
				}
			}
			// found the cookie ... return the value
			if (hasCookie && cookie != null)
			{
				// Takes the text after "ID=" from the start of the token, so "ID=42" gives "42".
				return cookie.substring((PreferenceManager.getCookieId() + "=").length());
			}

			return null;
		}
	}

	/**
	 * Sets the torvodor user id in the headers when it is possible to do so. Otherwise it silently ignores the input parameter.
	 */
	public void setTorvodorUserID(String value)
	{
		synchronized (URLHeaders.class)
		{
			/* ignore null parameters */
			if (value != null)
			{
				String userCookie = get("Cookie");

				/* Need to create the cookie */
				if (userCookie == null)
				{
					set("Cookie", PreferenceManager.getCookieId() + "=" + value);
				}
				else
				// update the user id
				{
					// hold the new list
					List list = new ArrayList();

					StringTokenizer st = new StringTokenizer(userCookie, ";", false);
					String newCookie = PreferenceManager.getCookieId() + "=" + value;
					String cookie;
					boolean hasCookie = false;

					while (st.hasMoreTokens())
					{
						cookie = st.nextToken().trim();
						// Any token containing the cookie id is replaced by the new "ID=value".
						// Other cookies keep their order.
						if (cookie.indexOf(PreferenceManager.getCookieId()) != -1)
						{
							hasCookie = true;
							if (!cookie.equals(newCookie))
							{
								cookie = newCookie;
							}
						}
						list.add(cookie);
					}

					if (!hasCookie)
					{
						list.add(newCookie);
					}

					/* remove existing cookie, and rebuild it */
					remove("Cookie");

					StringBuffer buff = new StringBuffer(128);

					for (ListIterator iter = list.listIterator(); iter.hasNext();)
					{
						String cstr = (String) iter.next();
						buff.append(cstr).append("; ");
					}
					cookie = buff.toString();
					// Removes the trailing "; ". For example, ["a=1", "ID=7"] builds "a=1; ID=7;
					// ", which becomes "a=1; ID=7".
					if (cookie.length() > 2)
					{
						cookie = cookie.substring(0, cookie.length() - 2);
					}

					set("Cookie", cookie);
				}
			}

		}
	}

	/**
	 * Updates the URLHeaders with information stored in the URLconnection
	 * 
	 * @param con
	 *            URLConnection
	 */
	public void updateHeaders(URLConnection con)
	{
		synchronized (URLHeaders.class)
		{
			try
			{
				if (con != null)
				{

					/* get the cookie from the response */
					String setCookie = con.getHeaderField("Set-Cookie");
					if (setCookie != null)
					{
						/*
						 * Parse the cookie id value and insert it into our stored cookie values
						 */
						StringTokenizer st = new StringTokenizer(setCookie, ";", false);
						String cookie;
						int index;

						while (st.hasMoreTokens())
						{
							cookie = st.nextToken().trim();
							index = -1;
							if ((index = cookie.indexOf(PreferenceManager.getCookieId() + "=")) != -1)
							{
								// Skips the id and '=' in the matched token: "ID=42; Path=/" gives
								// "42". setTorvodorUserID takes the same class lock, which works
								// because Java monitors are reentrant.
								setTorvodorUserID(cookie.substring(index + PreferenceManager.getCookieId().length() + 1));
								break; // only care about the cookie id value
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure while reading the response header is printed and ignored, so the
				// stored headers stay as they were.
				e.printStackTrace();
			}
		}
	}

	// For debugging ...
	public void print()
	{
		synchronized (URLHeaders.class)
		{
			System.out.println("hashMap values: " + hashMap);
		}
	}
}
