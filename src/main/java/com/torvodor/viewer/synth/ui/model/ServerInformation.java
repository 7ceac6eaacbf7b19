/*
 * Holds session details as named display properties: user, server, session start time, version,
 * build and timestamp. Each setter writes one property through addProperty under a fixed label.
 * The no-argument constructor fills all six with empty strings. The three-argument constructor
 * sets only user, server and start time.
 */
package com.torvodor.viewer.synth.ui.model;

/**
 * This class holds the Server name, Session Time, the client User-Id and version information
 */
public class ServerInformation extends InformationDataModel
{

    public ServerInformation()
    {
        setUserName("");
        setServerName("");
        setSessionStartTime("");
        setVersionInfo("", "", "");
    }

    public ServerInformation(String theUserName, String theServerName, String theSerionStart)
    {
        setUserName(theUserName);
        setServerName(theServerName);
        setSessionStartTime(theSerionStart);
    }

    public void setSessionStartTime(String theSerionStart)
    {
        // The label string is the property key; later calls on this setter pass the same key
        // again.
        addProperty("Session Start At", theSerionStart);
    }

    public void setServerName(String theServerName)
    {
        addProperty("Server", theServerName);
    }

    public void setUserName(String theUserName)
    {
        // The key includes a trailing space, and anything that looks this property up must use the
        // exact same string.
        addProperty("User Name ", theUserName);
    }

    /**
     * Sets the three version-related properties together, in the order version, build, timestamp.
     */
    public void setVersionInfo(String theVersion, String theBuild, String theTimeStamp)
    {
        setVersion(theVersion);
        setBuild(theBuild);
        setTimeStamp(theTimeStamp);
    }

    public void setTimeStamp(String theTimeStamp)
    {
        addProperty("Timestamp", theTimeStamp);
    }

    public void setBuild(String theBuild)
    {
        addProperty("Build", theBuild);
    }

    public void setVersion(String theVersion)
    {
        addProperty("Version", theVersion);
    }
}
