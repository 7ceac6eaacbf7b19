package com.torvodor.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Holds the application installation directory, which the programs set at start-up, and
 * the directories found under it.
 */
public class DirectoryLocator
{
    /** The subdirectory of the installation directory holding the native libraries. */
    private static final String NATIVE_LIBRARY_SUBDIRECTORY = "bin";

    private static File itsDefaultApplicationInstallationDirectory;

    private static File itsApplicationInstallationDirectory;

    protected DirectoryLocator()
    {
    }

    /**
     * Sets the installation directory used while no other one is set.
     */
    public static synchronized void setDefaultApplicationInstallationDirectory(File theDirectory)
    {
        itsDefaultApplicationInstallationDirectory = theDirectory;
    }

    /**
     * Sets the installation directory.
     */
    public static synchronized void setApplicationInstallationDirectory(File theDirectory)
    {
        itsApplicationInstallationDirectory = theDirectory;
    }

    /**
     * @return the installation directory, else the default one, else the working directory.
     */
    public static synchronized File getApplicationInstallationDirectory()
    {
        if (itsApplicationInstallationDirectory != null)
        {
            return itsApplicationInstallationDirectory;
        }
        if (itsDefaultApplicationInstallationDirectory != null)
        {
            return itsDefaultApplicationInstallationDirectory;
        }
        return new File(System.getProperty("user.dir"));
    }

    /**
     * @return the name of the native library directory within the installation directory.
     */
    public static String getNativeLibrarySubDirectory()
    {
        return NATIVE_LIBRARY_SUBDIRECTORY;
    }

    /**
     * @return the directory of the native libraries.
     */
    public static File getNativeLibraryDirectory()
    {
        return new File(getApplicationInstallationDirectory(), getNativeLibrarySubDirectory());
    }

    /**
     * @return the directory, created if it doesn't exist.
     * @throws FileNotFoundException if the path is unknown or the directory can't be created.
     */
    protected static File getDirectory(File theDirectory) throws FileNotFoundException
    {
        if (theDirectory == null)
        {
            throw new FileNotFoundException("The directory is undefined");
        }
        if (!theDirectory.isDirectory() && !theDirectory.mkdirs() && !theDirectory.isDirectory())
        {
            throw new FileNotFoundException("Unable to create the directory " + theDirectory.getAbsolutePath());
        }
        return theDirectory;
    }
}
