/*
 * Gives one shared launcher instance for this application. Each IApplicationLauncher method that
 * takes an application name ignores that name and calls the inherited no-argument form from
 * ThirdPartyApplicationLauncher. getLogger hands this class's logger to the base class's code.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;

import org.apache.log4j.Logger;

/**
 * This class launches the MModal application.
 */
public class MModalApplicationLauncher extends ThirdPartyApplicationLauncher implements IApplicationLauncher
{

    private static final Logger itsLogger = Logger.getLogger(MModalApplicationLauncher.class);
    /**
     * Built eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one object.
     */
    private static final MModalApplicationLauncher itsMModalApplicationLauncher 
    										= new MModalApplicationLauncher();

    /**
     * Gets the singleton instance.
     * @return the singleton instance.
     */
    public static MModalApplicationLauncher getInstance()
    {
        return itsMModalApplicationLauncher;
    }
    
    @Override
	protected Logger getLogger()
    {
    	return itsLogger;
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.integration.xml.IApplicationLauncher#launchApplication(com.torvodor.client.authentication.AuthData, java.lang.String)
     */
    @Override
	public ErrorCode launchApplication(AuthData theAuthData, String theApplicationName)
    {
    	// The application name is not used, so every name launches the same application.
    	return launchApplication(theAuthData);
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.integration.xml.IApplicationLauncher#shutdownApplication(java.lang.String)
     */
    @Override
	public boolean shutdownApplication(String theApplicationName)
    {
    	// The name is ignored here as well.
    	return shutdownApplication();
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.integration.xml.IApplicationLauncher#isApplicationLaunched(java.lang.String)
     */
    @Override
	public boolean isApplicationLaunched(String theApplicationName)
    {
    	// The answer is the same for any name passed.
    	return isApplicationLaunched();
    }
}
