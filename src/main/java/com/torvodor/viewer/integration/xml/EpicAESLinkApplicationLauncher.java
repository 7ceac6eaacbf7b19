/*
 * Provides one shared launcher for the Epic AES link, adapting each IApplicationLauncher call that
 * takes an application name to the matching no-argument method inherited from
 * ThirdPartyApplicationLauncher.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;

import org.apache.log4j.Logger;

public class EpicAESLinkApplicationLauncher extends ThirdPartyApplicationLauncher implements IApplicationLauncher
{
    public static EpicAESLinkApplicationLauncher getInstance()
    {
        // The instance is built once during class initialization, so every caller receives the
        // same object.
        return itsEpicAESLinkApplicationLauncher;
    } // getInstance

    @Override
    protected Logger getLogger()
    {
        return itsLogger;
    } // getLogger

    @Override
    public ErrorCode launchApplication(AuthData theAuthData, String theApplicationName)
    {
        // The application name is ignored; only the auth data reaches the inherited launch.
        return launchApplication(theAuthData);
    } // launchApplication

    @Override
    public boolean shutdownApplication(String theApplicationName)
    {
        return shutdownApplication();
    } // shutdownApplication

    @Override
    public boolean isApplicationLaunched(String theApplicationName)
    {
        return isApplicationLaunched();
    } // isApplicationLaunched

    private static final Logger itsLogger = Logger.getLogger(EpicAESLinkApplicationLauncher.class);
    private static final EpicAESLinkApplicationLauncher itsEpicAESLinkApplicationLauncher = new EpicAESLinkApplicationLauncher();
}
