/*
 * Holds a server URL, or null when given a null string, and builds a "user:password" credential
 * string for it. getAuthorization skips file URLs, looks up the user name and password for
 * non-file URLs through AuthenticationUtils, and logs host or format errors instead of throwing.
 * It returns null unless both parts are non-empty.
 */
package com.torvodor.util;

import com.torvodor.viewer.util.StudyLocator;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Encapsulates the URL of a remote server and provides its authentication credentials.
 *
*/
public class ServerInfo
    implements Serializable
	{
        private static final long serialVersionUID = -8035313816763518014L;

        public ServerInfo(String theURL)
            throws MalformedURLException
            {
            if (theURL != null)
                {
                URLInfo aURL = new URLInfo(theURL);
                itsURL = aURL.getURL();
                }
            else
                {
                itsURL = null;
                }
            }

        public String getAuthorization()
            {
            StringBuilder sb = new StringBuilder();
            String username = null;
            String password = null;

            // For a file URL no lookup is made, so username and password stay null and the method
            // returns null.
            if (!StudyLocator.isFileURL(itsURL.toExternalForm()))
                {
                try
                    {
                    username = AuthenticationUtils.getAuthenticatedUserName(itsURL.toString());
                    password = AuthenticationUtils.getAuthenticatedPassWord(itsURL.toString());
                    // For example, user "ann" with password "pw" gives "ann:pw".
                    sb.append(username).append(":").append(password);
                    }
                catch (UnknownHostException e)
                    {
                    itsLogger.error("Bad hostname configured for URL: " + itsURL.getHost());
                    }
                catch (MalformedURLException e)
                    {
                    itsLogger.error("Bad URL format: " + itsURL.toString());
                    }
                }

            // The check uses the two values rather than the buffer, so it returns null when either
            // lookup gave an empty or null part, or when the password lookup threw after the user
            // name was set.
            if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password))
                {
                return null;
                }
            else
                {
                return sb.toString();
                }
            }

        public URL getURL()
            {
            return itsURL;
            }

        private static final Logger itsLogger = Logger.getLogger(ServerInfo.class);
        private final URL itsURL;
	}
