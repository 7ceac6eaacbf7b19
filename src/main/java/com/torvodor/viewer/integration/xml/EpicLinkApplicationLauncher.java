/*
 * Supplies a single shared launcher for the Epic link, forwarding name-based IApplicationLauncher
 * calls to the inherited no-argument launch, shutdown and status methods.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.authentication.AuthData;

import org.apache.log4j.Logger;

public class EpicLinkApplicationLauncher extends ThirdPartyApplicationLauncher implements IApplicationLauncher
{
    public static EpicLinkApplicationLauncher getInstance()
    {
        return itsEpicApplicationLauncher;
    } // getInstance

    @Override
    protected Logger getLogger()
    {
        return itsLogger;
    } // getLogger

    @Override
    public ErrorCode launchApplication(AuthData theAuthData, String theApplicationName)
    {
        return launchApplication(theAuthData);
    } // launchApplication

    @Override
    public boolean shutdownApplication(String theApplicationName)
    {
        // The name is not passed on, so the result depends only on the inherited method's state.
        return shutdownApplication();
    } // shutdownApplication

    @Override
    public boolean isApplicationLaunched(String theApplicationName)
    {
        return isApplicationLaunched();
    } // isApplicationLaunched


    /**
     * Declared before the instance field because static fields initialize in textual order, so the
     * logger exists before the singleton is constructed.
     */
    private static final Logger itsLogger = Logger.getLogger(EpicLinkApplicationLauncher.class);
    private static final EpicLinkApplicationLauncher itsEpicApplicationLauncher = new EpicLinkApplicationLauncher();
}
