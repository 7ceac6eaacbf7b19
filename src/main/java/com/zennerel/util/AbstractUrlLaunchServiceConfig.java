package com.zennerel.util;

import java.util.Properties;

/**
 * The configuration of the URL launch service: for each URL that may be launched, the
 * privilege a user needs to launch it and how its arguments are encrypted. Each URL is set up
 * by the server properties UrlLaunchService.N.Url, UrlLaunchService.N.PrivilegeId and
 * UrlLaunchService.N.EncryptionType, N counting from 1; a launched URL uses the entry whose Url
 * it begins with, ignoring case.
 */
public abstract class AbstractUrlLaunchServiceConfig
{
    /** The prefix of the properties of the entries. */
    public static final String PROPERTY_PREFIX = "UrlLaunchService.";

    /**
     * @return the properties the configuration is read from.
     */
    public abstract Properties loadServerProperties();

    /**
     * @return the privilege needed to launch the URL, or null if none is configured.
     */
    public String getPrivilegeIdByUrl(String theUrl)
    {
        return getEntryValue(theUrl, "PrivilegeId");
    }

    /**
     * @return the encryption type of the URL's arguments, or null if they aren't encrypted.
     */
    public String getEncryptionTypeByUrl(String theUrl)
    {
        return getEntryValue(theUrl, "EncryptionType");
    }

    private String getEntryValue(String theUrl, String theName)
    {
        Properties aProperties = loadServerProperties();
        if (theUrl == null || aProperties == null)
        {
            return null;
        }
        String anUrl = theUrl.trim().toLowerCase();
        for (int i = 1; aProperties.getProperty(PROPERTY_PREFIX + i + ".Url") != null; i++)
        {
            String anEntryUrl = aProperties.getProperty(PROPERTY_PREFIX + i + ".Url").trim().toLowerCase();
            if (anEntryUrl.length() > 0 && anUrl.startsWith(anEntryUrl))
            {
                return aProperties.getProperty(PROPERTY_PREFIX + i + "." + theName);
            }
        }
        return null;
    }
}
