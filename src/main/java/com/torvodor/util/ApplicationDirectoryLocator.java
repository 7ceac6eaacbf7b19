package com.torvodor.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The directories of the operating system that applications keep their files in, found by
 * the OSDirectoryLocator of the running system.
 */
public class ApplicationDirectoryLocator extends DirectoryLocator
{
    private static ApplicationDirectoryLocator itsDefaultInstance;

    private final OSDirectoryLocator itsOSDirectoryLocator;

    protected ApplicationDirectoryLocator(OSDirectoryLocator theOSDirectoryLocator)
    {
        itsOSDirectoryLocator = theOSDirectoryLocator;
    }

    /**
     * @return the locator of the running operating system.
     */
    public static synchronized ApplicationDirectoryLocator getDefaultInstance()
    {
        if (itsDefaultInstance == null)
        {
            itsDefaultInstance = new ApplicationDirectoryLocator(OSDirectoryLocatorFactory.getInstance().getOSDirectoryLocator());
        }
        return itsDefaultInstance;
    }

    /**
     * @return whether the operating system is 64 bit.
     */
    public static boolean is64BitOS()
    {
        return getDefaultInstance().itsOSDirectoryLocator.is64BitOS();
    }

    /**
     * @return the directory for the user's roaming settings.
     * @throws FileNotFoundException if it is unknown or can't be created.
     */
    public File getUserSpecificRoamingSettingsPathFile() throws FileNotFoundException
    {
        return getDirectory(toFile(itsOSDirectoryLocator.getUserSpecificRoamingSettingsPath()));
    }

    /**
     * @return the directory for the user's local settings.
     * @throws FileNotFoundException if it is unknown or can't be created.
     */
    public File getUserSpecificLocalSettingsPathFile() throws FileNotFoundException
    {
        return getDirectory(toFile(itsOSDirectoryLocator.getUserSpecificLocalSettingsPath()));
    }

    /**
     * @return the directory for the user's local settings that need no elevated rights; the
     *         local settings directory where the system has no such directory.
     * @throws FileNotFoundException if it is unknown or can't be created.
     */
    public File getUserSpecificLocalLowSettingsPathFile() throws FileNotFoundException
    {
        String aPath = itsOSDirectoryLocator.getUserSpecificLocalLowSettingsPath();
        return aPath == null ? getUserSpecificLocalSettingsPathFile() : getDirectory(new File(aPath));
    }

    /**
     * @return the directory for documents shared by all users.
     * @throws FileNotFoundException if it is unknown or can't be created.
     */
    public File getSharedLocalDocumentPathFile() throws FileNotFoundException
    {
        return getDirectory(toFile(itsOSDirectoryLocator.getSharedLocalDocumentPath()));
    }

    private static File toFile(String thePath)
    {
        return thePath == null ? null : new File(thePath);
    }
}
