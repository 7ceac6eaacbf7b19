/*
 * Gives one shared launcher instance for this application. Each IApplicationLauncher method that
 * takes an application name drops the name and calls the inherited no-argument version in
 * ThirdPartyApplicationLauncher. getLogger gives the base class this class's logger, so messages
 * it logs through that call carry this class's name.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;

import org.apache.log4j.Logger;

/**
 * This class launches the PowerScribe application.
 */
public class PowerScribeApplicationLauncher extends ThirdPartyApplicationLauncher implements IApplicationLauncher{

	 private static final Logger itsLogger = Logger.getLogger(PowerScribeApplicationLauncher.class);
    
    /**
     * Created once when the class loads, and getInstance always returns this same object.
     */
    private static final PowerScribeApplicationLauncher itsPowerscribeApplicationLauncher 
    												= new PowerScribeApplicationLauncher();

    /**
     * Gets the singleton instance.
     * @return the singleton instance.
     */
    public static PowerScribeApplicationLauncher getInstance()
    {
        return itsPowerscribeApplicationLauncher;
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
    	// The name is not used, so any name launches the same application.
    	return launchApplication(theAuthData);
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.integration.xml.IApplicationLauncher#shutdownApplication(java.lang.String)
     */
    @Override
	public boolean shutdownApplication(String theApplicationName)
    {
    	// The application name plays no part in the shutdown.
    	return shutdownApplication();
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.integration.xml.IApplicationLauncher#isApplicationLaunched(java.lang.String)
     */
    @Override
	public boolean isApplicationLaunched(String theApplicationName)
    {
    	// The same result is returned for every name.
    	return isApplicationLaunched();
    }

}
