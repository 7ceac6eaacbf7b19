package com.torvodor.util;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The viewer's own directories: the installation directory, and under the application
 * folder of the user's settings its configuration, logs, temporary files and caches.
 * Each directory is created on first request.
 */
public class TorvodorApplicationDirectoryLocator extends ApplicationDirectoryLocator
{
    /** The application folder within the settings directories of the operating system. */
    private static final String APPLICATION_FOLDER = "Torvodor";

    /** The image cache set by the caller, used instead of the default one. */
    private static File itsImageCachePathFile;

    private TorvodorApplicationDirectoryLocator()
    {
        super(null);
    }

    /**
     * @return the path of the directory the viewer is installed in.
     */
    public static String getViewerJarPath()
    {
        return getApplicationInstallationDirectory().getAbsolutePath();
    }

    /**
     * @return the directory of the 3D server's executable and presets.
     */
    public static File get3DserverExecutableDirectory()
    {
        return new File(getApplicationInstallationDirectory(), "3DServer");
    }

    /**
     * Sets the image cache directory, replacing the default one.
     */
    public static synchronized void setImageCachePathFile(File theFile)
    {
        itsImageCachePathFile = theFile;
    }

    /**
     * @return the image cache directory: the one set, else "cache" in the local application folder.
     */
    public static File getImageCachePathFile() throws FileNotFoundException
    {
        File aFile;
        synchronized (TorvodorApplicationDirectoryLocator.class)
        {
            aFile = itsImageCachePathFile;
        }
        return aFile != null ? getDirectory(aFile) : getLocalDirectory("cache");
    }

    /**
     * @return the cache directory, which is the image cache directory.
     */
    public static File getCachePathFile() throws FileNotFoundException
    {
        return getImageCachePathFile();
    }

    /** @return the cache of presentation states. */
    public static File getGSPSPathFile() throws FileNotFoundException
    {
        return getLocalDirectory("gsps");
    }

    /** @return the cache of hanging protocols. */
    public static File getHangingProtocolsCachePathFile() throws FileNotFoundException
    {
        return getLocalDirectory("hangingprotocols");
    }

    /** @return the cache of studies burnt to a DICOMDIR medium. */
    public static File getDicomDirCachePathFile() throws FileNotFoundException
    {
        return getLocalDirectory("dicomdir");
    }

    /** @return the cache of a viewer launched from a CD. */
    public static File getCDViewerCachePathFile() throws FileNotFoundException
    {
        return getLocalDirectory("cdviewercache");
    }

    /** @return the cache of the eFilm viewer. */
    public static File getEFilmViewerCachePathFile() throws FileNotFoundException
    {
        return getLocalDirectory("efilmcache");
    }

    /** @return the user's local configuration directory. */
    public static File getUserSpecificLocalConfigPathFile() throws FileNotFoundException
    {
        return getLocalDirectory("config");
    }

    /** @return the user's roaming configuration directory. */
    public static File getUserSpecificRoamingConfigPathFile() throws FileNotFoundException
    {
        return getDirectory(new File(new File(getDefaultInstance().getUserSpecificRoamingSettingsPathFile(),
            APPLICATION_FOLDER), "config"));
    }

    /** @return the application folder where software is installed without elevated rights. */
    public static File getUserSpecificElevatedLocalSettingsPathFile() throws FileNotFoundException
    {
        return getDirectory(new File(getDefaultInstance().getUserSpecificLocalLowSettingsPathFile(), APPLICATION_FOLDER));
    }

    /** @return the log directory. */
    public static File getLogPathFile() throws FileNotFoundException
    {
        return getLocalDirectory("logs");
    }

    /** @return the user's local log directory. */
    public static File getUserSpecificLocalLogPathFile() throws FileNotFoundException
    {
        return getLogPathFile();
    }

    /** @return the user's local temporary directory. */
    public static File getUserSpecificLocalTempPathFile() throws FileNotFoundException
    {
        return getLocalDirectory("temp");
    }

    /** @return the temporary directory of QC operations. */
    public static File getQCOperationsTempPathFile() throws FileNotFoundException
    {
        return getDirectory(new File(getUserSpecificLocalTempPathFile(), "qc"));
    }

    /** @return the temporary directory of uploads from a CD. */
    public static File getCDUploadTempPathFile() throws FileNotFoundException
    {
        return getDirectory(new File(getUserSpecificLocalTempPathFile(), "cdupload"));
    }

    /** @return the temporary directory of images converted from other formats to DICOM. */
    public static File getNonDcmTempFolder() throws FileNotFoundException
    {
        return getDirectory(new File(getUserSpecificLocalTempPathFile(), "nondcm"));
    }

    private static File getLocalDirectory(String theName) throws FileNotFoundException
    {
        File anApplicationFolder = new File(getDefaultInstance().getUserSpecificLocalSettingsPathFile(), APPLICATION_FOLDER);
        return getDirectory(new File(anApplicationFolder, theName));
    }
}
