package com.torvodor.util;

import java.io.File;

/**
 * Creates the OSDirectoryLocator of the running operating system: on Windows the
 * NoDLLWindowsDirectoryLocator, elsewhere one that keeps everything under the user's home.
 */
public abstract class OSDirectoryLocatorFactory
{
    /**
     * Get the OSDirectoryLocator.
     *
     * @return the OSDirectoryLocator.
     */
    public abstract OSDirectoryLocator getOSDirectoryLocator();

    /**
     * @return the factory for the running operating system.
     */
    public static OSDirectoryLocatorFactory getInstance()
    {
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
        {
            return new NoDLLWindowsDirectoryLocatorFactory();
        }
        return new OSDirectoryLocatorFactory()
        {
            public OSDirectoryLocator getOSDirectoryLocator()
            {
                return new HomeDirectoryLocator();
            }
        };
    }

    /**
     * The directories of a system without Windows' folder layout: the settings under the
     * hidden folder .local/share of the user's home, shared documents in the temporary folder.
     */
    private static class HomeDirectoryLocator implements OSDirectoryLocator
    {
        private final String itsSettingsPath = System.getProperty("user.home") + File.separator + ".local"
            + File.separator + "share";

        public String getUserSpecificRoamingSettingsPath()
        {
            return itsSettingsPath;
        }

        public String getUserSpecificLocalSettingsPath()
        {
            return itsSettingsPath;
        }

        public String getUserSpecificLocalLowSettingsPath()
        {
            return itsSettingsPath;
        }

        public String getSharedLocalDocumentPath()
        {
            return System.getProperty("java.io.tmpdir");
        }

        public boolean is64BitOS()
        {
            return System.getProperty("os.arch", "").contains("64");
        }
    }
}
