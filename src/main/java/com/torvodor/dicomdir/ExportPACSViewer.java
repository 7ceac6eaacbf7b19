package com.torvodor.dicomdir;

import com.torvodor.client.utilities.FileUtilities;
import com.torvodor.models.ProductVersionModel;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.viewer.synth.ui.model.ProductVersion;
import com.torvodor.viewer.util.FileUtils;
import com.zennerel.service.MergePacsTrustedTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * This class is used to copy the viewer to CD
 */
public class ExportPACSViewer extends ExportViewer implements FolderZipperListener
{
    // Zipper used to compress the viewer; this class listens to its progress
    private FolderZipper itsFolderZipper = new FolderZipper();
    // Following variables are used to track the copy progress
    long itsTotalFileSize = 0; // Files total length
    long itsTotalBytesCopied = 0; // total length of the files copied
    private static final String PRODUCT_VERSION = "product.version";
    private static final String VERSION_TXT = "version.txt";
    private static final String CDVIEWER_ZIP = "CDViewer.zip";

    public static final String HELP_FOLDER_NAME = "Help";
    public static final String HELP_TEMP_FOLDER_NAME = "HelpTemp";
    private File itsCacheHelpFile;
    private String itsCacheHelpFolderPath;

    private static String trustedTypesPropertiesComments = null;

    static
    {
        // Builds the header that Properties.store writes above the trusted types. Every line
        // already starts with "#", so store keeps each line as a comment and loading the file
        // ignores them.
        StringBuilder commentsBuilder = new StringBuilder();
        commentsBuilder.append("#------------------------------------------------------------------------------------").append(System.lineSeparator());
        commentsBuilder.append("# This property file is used to hold the Merge PACS trusted types(classes) for ").append(System.lineSeparator());
        commentsBuilder.append("# un-marshaling using the classes PacsXStream and MPDeserializer. Trusted types are").append(System.lineSeparator());
        commentsBuilder.append("# loaded from this file in ServerConfig and ViewerApplication using ").append(System.lineSeparator());
        commentsBuilder.append("# MergePacsTrustedTypes.intializeWithApplicationSpecificTypes().").append(System.lineSeparator());
        commentsBuilder.append("#").append(System.lineSeparator());
        commentsBuilder.append("# NOTE: Each trusted type shall be included in this list. Each type shall be included").append(System.lineSeparator());
        commentsBuilder.append("#       in a separate line and must be ended with comma(,) and  each line must be ").append(System.lineSeparator());
        commentsBuilder.append("#       ended with backslash (\\) as separator. Even an empty line or a comment line ").append(System.lineSeparator());
        commentsBuilder.append("#       inside the multi-line property value must be ended with the backslash (,\\)").append(System.lineSeparator());
        commentsBuilder.append("#       Comment lines shall begin with any of these characters ! or # or ;").append(System.lineSeparator());
        commentsBuilder.append("#------------------------------------------------------------------------------------").append(System.lineSeparator());
        trustedTypesPropertiesComments = commentsBuilder.toString();
    }

    private static final Logger itsLogger = Logger.getLogger(ExportPACSViewer.class);

    public ExportPACSViewer(DicomDirRequest theRequest, DicomDirResult theResult, DicomDir theDicomDir)
    {
        super(theRequest, theResult, theDicomDir);
        itsFolderZipper.addFolderZipperListener(this);
        // PROGRESS_MSG is static in ExportViewer, so this assignment changes the progress text for
        // every ExportViewer instance.
        PROGRESS_MSG = "Creating Viewer Content...";
    }

    /**
     * This method copies the installed viewer to cache and zips the content. In addition
     * to the viewer files this method adds an extra file MergePacsTrustedTypes.properties that
     * holds the merge pacs trusted types. These types are used by the classes PacsXStream and
     * MPDeserializer. The file is stored in the config folder of the zip.
     *
     * @throws Exception If an exception occurs while cache copy
     */
    public void copyInstalledViewerToCDViewerCache() throws Exception
    {

        // The cache is first built in "ViewerTemp" and only renamed to "Viewer" at the end. A
        // "Viewer" folder therefore appears only after the zip and version.txt have both been
        // written.
        String aLocation = getCDViewerCachePath();
        String aSourcePath = getInstalledViewerPath();
        // Without an installed viewer there is nothing to cache. The method returns without an
        // exception, so callers see no failure and no "Viewer" folder is created.
        if (aSourcePath == null)
        {
            itsLogger.error("Failed to get the installed viewer path");
            return;
        }

        itsLogger.info("Viewer Installed Path: " + aSourcePath);

        String aDestPath = aLocation + "\\" + "Viewer";
        String aDestTempPath = aDestPath + "Temp";
        try
        {
            File aSourceFile = new File(aSourcePath);
            File aDestinationFile = new File(aDestPath);
            File aDestinationTempFile = new File(aDestTempPath);

            // Create a zipfile to compress the contents of the viewer.
            File aViewerZipFile = new File(aDestinationTempFile, CDVIEWER_ZIP);
            // The zip is written inside the temp folder, so the finished cache folder holds
            // CDViewer.zip rather than the loose viewer files.
            itsFolderZipper.openZip(aViewerZipFile);
            itsFolderZipper.addFolderToZip(aSourceFile);
            // Add MergePacsTrustedTypes.properties to the zip file
            File trustedTypesPropertyFile = getMergePacsTrustedTypesPropertyFile(aDestTempPath);
            // The helper returns the File even when writing failed, so existence is checked before
            // adding it.
            if (trustedTypesPropertyFile != null && trustedTypesPropertyFile.exists())
            {
                // The properties file is stored under "config" inside the zip. It is then deleted,
                // so it does not stay as a loose file in the cache folder.
                itsFolderZipper.addFileToZip(trustedTypesPropertyFile, "config");
                trustedTypesPropertyFile.delete();
            }
            itsFolderZipper.closeZip();

            // version.txt is read from the installed viewer folder and rewritten into the temp
            // folder. isLatestViewerCached later reads that copy from the cache.
            String aVersionFileName = aSourcePath + "\\" + VERSION_TXT;
            FileInputStream aSourceFileStream = new FileInputStream(aVersionFileName);
            Properties aPropertySet = new Properties();

            aPropertySet.load(aSourceFileStream);
            ProductVersionModel productVersion = ProductVersion.getProductVersion();
            // product.version is replaced with the running product's version. The cache therefore
            // records the current product version, not the value from the installed file.
            aPropertySet.setProperty(PRODUCT_VERSION, productVersion.getVerion());
            aSourceFileStream.close();

            FileOutputStream aDesFileStream = new FileOutputStream(aDestTempPath + "\\" + VERSION_TXT);
            aPropertySet.store(aDesFileStream, null);
            aDesFileStream.close();

            if (aDestinationFile.exists())
            {
                // The old cache folder is removed before the rename, so the rename does not target
                // an existing folder.
                FileUtilities.recursiveDelete(aDestinationFile);
            }

            // Rename the folder after copy
            boolean aResult = aDestinationTempFile.renameTo(aDestinationFile);

            if (!aResult)
            {
                // The temp folder is left in place when the rename fails. The next call's temp
                // build writes over it.
                throw new Exception("Failed to rename the folder from " + aDestinationTempFile.getName()
                                + " to " + aDestinationFile.getName());
            }
        }
        catch (InterruptedException theException)
        {
            // Delete the existing CacheTemp folder.
            FileUtilities.recursiveDelete(new File(aDestTempPath), true);
            // Delete the existing Cache folder also, so that if it is not exist at next time,
            // the viewer will be re-cached
            FileUtilities.recursiveDelete(new File(aDestPath), true);
            // Both the temp and the final folders were deleted above, so the cached version.txt is
            // gone. isLatestViewerCached then returns false and the viewer is cached again next
            // time.
            itsLogger.info(theException.getMessage());
            throw theException;
        }
        catch (Exception theException)
        {
            itsLogger.error(theException.getMessage(), theException);
            throw theException;
        }            
    }

    /**
     * This method generates the MergePacsTrustedTypes.properties that holds the merge pacs
     * trusted types(Classes)
     *
     * @param destPath Path to the viewer destination. This file will be saved directly
     *                 under the destination path
     * @return Instance of the generated property file.
     */
    private File getMergePacsTrustedTypesPropertyFile(String destPath)
    {
        // The file goes directly under destPath, which is the temp cache folder when called from
        // copyInstalledViewerToCDViewerCache.
        File mergePacsTrustedTypePropertiesFile = new File(destPath + File.separator + "MergePacsTrustedTypes.properties");
        try(FileOutputStream stream = new FileOutputStream(mergePacsTrustedTypePropertiesFile))
        {
            Properties trustedApplicationTypesProperties = new Properties();

            // Each value is one comma-joined string, for example ["a.B", "c.D"] becomes "a.B,c.D".
            String pacsXStreamTypesFullNames = String.join(",", MergePacsTrustedTypes.getInstance().getTrustedApplicationTypes("PacsXStream.AllowTrustedTypes.FullNames"));
            String mpDeserializerTypesFullNames = String.join(",", MergePacsTrustedTypes.getInstance().getTrustedApplicationTypes("MPDeserializer.AllowTrustedTypes.FullNames"));
            String mpDeserializerTypesShortNames = String.join(",", MergePacsTrustedTypes.getInstance().getTrustedApplicationTypes("MPDeserializer.AllowTrustedTypes.ShortNames"));

            trustedApplicationTypesProperties.setProperty("PacsXStream.AllowTrustedTypes.FullNames", pacsXStreamTypesFullNames);
            trustedApplicationTypesProperties.setProperty("MPDeserializer.AllowTrustedTypes.FullNames", mpDeserializerTypesFullNames);
            trustedApplicationTypesProperties.setProperty("MPDeserializer.AllowTrustedTypes.ShortNames", mpDeserializerTypesShortNames);
            trustedApplicationTypesProperties.store(stream, trustedTypesPropertiesComments);
        }
        catch (Exception exp)
        {
            // Failure is only logged. The File is still returned, so callers must check exists()
            // before using it.
            itsLogger.error("Severe ERROR - Failed to generate MergePacsTrustedTypes.properties", exp);
        }

        return mergePacsTrustedTypePropertiesFile;
    }

    /**
     * get the cached location for the CDViewer
     */
    private String getCDViewerCachePath()
    {
        return itsDicomDirResult.getCDViewerCachePath();
    }

    /**
     * This method returns the installed viewer path.
     */
    private String getInstalledViewerPath()
    {
        String anInstalledViewerPath = null;
        // Returns an absolute path only when the viewer jar path exists on disk, otherwise null.
        File anInstalledViewerFile = new File(TorvodorApplicationDirectoryLocator.getViewerJarPath());
        if(anInstalledViewerFile != null && anInstalledViewerFile.exists())
        {
            anInstalledViewerPath = anInstalledViewerFile.getAbsolutePath();
        }
        else
        {
            anInstalledViewerPath = null;
            itsLogger.warn("Viewer Installation path is null");
        }

        return anInstalledViewerPath;
    }

    /**
     * This is a support method to copy file or directory
     * @param theSource Input source file or directory
     * @param theDestination Destination file or directory
     * @return Instance of true/false
     * @throws IOException Throws exception if file or folder copy fails or file or folder creation error.
     * @throws InterruptedException Throws exception if user stopped DDR generation
     */
    private boolean copy(File theSource, File theDestination) throws IOException, InterruptedException
    {
        boolean aResult = false;
        // The cancel flag is checked on every file and directory. A cancel takes effect at the
        // next entry, and the file being copied is finished first.
        if(itsStopCopy)
        {
            throw new InterruptedException("Stop copying the viewer");
        }

        if(theSource.isDirectory())
        {
            // Missing destination directories are created. An existing directory is reused.
            if (!theDestination.exists() && !theDestination.mkdirs())
            {
                throw new IOException("Failed to create the directory " + theDestination.toString());
            }

            File[] aChilds = theSource.listFiles();
            for  (int i = 0; i < aChilds.length; i++)
            {
                File aDestination = new File(theDestination, aChilds[i].getName());

                // For a directory, the result is that of the last child copied, so an empty
                // directory returns false.
                aResult = copy(aChilds[i], aDestination);
            }
        }
        else
        {
            if (!theSource.exists())
            {
                throw new FileNotFoundException(theSource.toString());
            }
            String aParentDirPath = theDestination.getParent();

            // Handle the condition, if folder has been deleted while copying, then
            // create the folder again.
            File aParentDirFile = new File(aParentDirPath);
            // The parent folder may have been removed while copying, so it is recreated before
            // each file.
            if(!aParentDirFile.exists())
            {
                aResult = aParentDirFile.mkdirs();
                if(!aResult)
                {
                    throw new IOException("Folder creation error: Failed to create folder " + aParentDirPath);
                }
            }

            int srcFileSize = (int)theSource.length();
            // Without copy options, Files.copy throws if the destination file already exists. The
            // target tree must not already hold these files.
            Files.copy(theSource.toPath(), theDestination.toPath());
            int destFileSize = (int)theDestination.length();
            /**
             * Copy completed, but check the file size of the source against the destination
             * */
            if(srcFileSize != destFileSize)
            {
                throw new IOException("File copy error:"
                                + " source file " + theSource.getAbsolutePath() + " has length " + srcFileSize
                                + " but destination file " + theDestination.getAbsolutePath()
                                + " has length " + destFileSize);
            }
            //Update the copied bytes of files and notify the listener about the progress.
            itsTotalBytesCopied += destFileSize;
            // Progress is reported after every file, using the running byte total against
            // itsTotalFileSize.
            this.updateProgress();
            aResult = true;
        }

        return aResult;
    } // copy(File theSource, File theDestination)

    /**
     * Method to report the progress to any listeners.
     */
    private void updateProgress()
    {
        // A total of zero means the size was not set or the source is empty. Skipping avoids a
        // division by zero.
        if(itsTotalFileSize == 0)
        {
            return;
        }

        // Notify the selected files copy progress to all the listeners.
        double aFileCopiedPercentage = ((double)itsTotalBytesCopied / itsTotalFileSize) * 100;

        // The cast truncates, for example 30 of 120 bytes gives 25 and 99.9% is reported as 99.
        updateProgress(null, PROGRESS_MSG, (int) aFileCopiedPercentage);
    } // updateProgress()

    /**
     * Reports the progress to the DICOMDIR listeners.
     *
     * @param theEventTag the zipper event, may be null.
     * @param theMessage the message that would appear as a description of the update.
     * @param thePercentage The percentage for the progress bar.
     */
    @Override
    public void updateProgress(FolderZipperEvent theEventTag, String theMessage, int thePercentage)
    {
        // Called both by copy() and by FolderZipper as its listener. The event tag is not used.
        if (itsDicomDir != null)
        {
            itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, theMessage, thePercentage);
        }
        else
        {
            // No DICOMDIR to notify, so only log the progress.
            itsLogger.debug(PROGRESS_MSG + thePercentage);
        }
    } // updateProgress(FolderZipperEvent theEventTag, String theMessage, int thePercentage)

    /**
     * Compares the version of the current cached view and the installed viewer.
     * @return instance of False if version of the cached viewer is older than the
     *          installed viewer version or a version can't be read, otherwise True.
     */
    @Override
    public boolean isLatestViewerCached()
    {
        try
        {
            // Open the cached folder version
            String aCDViewerCachePath = itsDicomDirResult.getCDViewerCachePath() + "\\" + "Viewer";
            // The cache "Viewer" folder is the one created by copyInstalledViewerToCDViewerCache.
            // A missing or unreadable version.txt means no usable cache.
            String aCachedViewerVersion = getProductVersion(aCDViewerCachePath);
            if(aCachedViewerVersion == null)
            {
                return false;
            }
            //Open the installed path folder version
            String anInstalledViewerPath = getInstalledViewerPath();
            String anInstalledViewerVersion = getProductVersion(anInstalledViewerPath);
            if(anInstalledViewerVersion == null)
            {
                return false;
            }
            String[] anInstalledViewerVersions = anInstalledViewerVersion.split("\\.");
            String[] aCachedViewerVersions = aCachedViewerVersion.split("\\.");

            // Compare all the version number is in the format of 4 decimal place versioning.
            int aVersionArraySize = 4;
            int anInstalledVersion = 0;
            int aCachedVersion = 0;
            // Versions must have exactly four dot-separated parts. Any other form counts as not
            // cached, so the viewer is cached again.
            if(anInstalledViewerVersions.length != aVersionArraySize)
            {
                return false;
            }
            else if(aCachedViewerVersions.length != aVersionArraySize)
            {
                return false;
            }

            for(int anIndex = 0; anIndex < aVersionArraySize; anIndex++)
            {
                anInstalledVersion = Integer.parseInt(anInstalledViewerVersions[anIndex]);
                aCachedVersion = Integer.parseInt(aCachedViewerVersions[anIndex]);
                if(anInstalledVersion > aCachedVersion)
                {
                    return false;
                }
            } // for
        }
        catch(Exception anException)
        {
            itsLogger.warn(anException.getMessage(), anException);
            // A part that is not a number throws NumberFormatException and also gives false.
            return false;
        }

        return true;
    }

    /**
     * Returns the product version.
     * @param theViewerPath viewer folder.
     * @return string instance of product version.
     */
    private String getProductVersion(String theViewerPath)
    {
        String aProductVersion = null;
        FileInputStream aCacheViewerVersionFileStream = null;
        // Returns null when version.txt is missing, cannot be read, or has no product.version key.
        File aCacheViewerVersionFile = new File(theViewerPath, VERSION_TXT);
        if(!aCacheViewerVersionFile.exists())
        {
            return null;
        }

        try
        {
            aCacheViewerVersionFileStream = new FileInputStream(aCacheViewerVersionFile);
            Properties aPropertySet = new Properties();

            aPropertySet.load(aCacheViewerVersionFileStream);
            aProductVersion = aPropertySet.getProperty(PRODUCT_VERSION);
        }
        catch(Exception anException)
        {
            itsLogger.warn(anException.getMessage(), anException);
            return aProductVersion;
        }
        finally
        {
            if(aCacheViewerVersionFileStream != null)
            {
                try
                {
                    aCacheViewerVersionFileStream.close();
                }
                catch(IOException anException)
                {
                    itsLogger.warn(anException.getMessage(), anException);
                }
            }
        }
        return aProductVersion;
    }

    @Override
    protected void dispose()
    {
        // super.dispose() blocks in stopCopy until the worker threads have counted down. The
        // zipper is stopped and detached only after that.
        super.dispose();
        itsFolderZipper.stopZipping();
        itsFolderZipper.removeFolderZipperListener(this);
        // After dispose the zipper is null, so this instance cannot be used for another copy.
        itsFolderZipper = null;
    }

    /** Start the file copy thread */
    @Override
    public void startCopyViewerThread(boolean isCDViewerCacheUpdateRequired)
    {
        // Two counts: one from the help thread and one from the viewer thread. The latch must
        // exist before copyHelpFileThread starts, because that thread counts it down.
        itsFileCopyWatcher = new CountDownLatch(2);
        copyHelpFileThread();
        Thread aCacheViewerContentThread = new Thread("Cache Viewer Content")
        {
            @Override
            public void run()
            {
                try
                {
                    //Update viewer chached copy if required
                    if(isCDViewerCacheUpdateRequired)
                    {
                        itsLogger.info("ExportPACSViewer: Caching viewer and help file");
                        copyInstalledViewerToCDViewerCache();
                    }
                    else
                    {
                        itsLogger.info("ExportPACSViewer: Using cached viewer and downloading help file");
                    }

                    /*
                     * Copy the viewer from the cached location if the DDR location is not a burner.
                     * In case of a burner the cached location would be the write location and in that
                     * case we don't need to copy from the cached location as the cache location path
                     * is taking care of viewer copy.
                     */
                    if(!itsDicomDirResult.isLocationBurner() )
                    {
                        // In the burner case, getDICOMDIRLocation returns the cache path, so the
                        // viewer is already in place.
                        copyCachedInstalledViewerToDICOMDirLocation();
                    }
                }
                catch(Exception anException)
                {
                    String anErrorMsg = "Caught Exception while copying the installed viewer. " + anException.getMessage();
                    itsLogger.error(anErrorMsg, anException);
                    // Both threads write the same field. If both fail, the exception assigned last
                    // is the one rethrown by waitThreadToComplete.
                    itsFileCopyException = new Exception(anErrorMsg, anException);
                }
                finally
                {
                    if (itsFileCopyWatcher != null)
                    {
                        // The count is released in finally so waitThreadToComplete and stopCopy
                        // return even when copying failed.
                        itsFileCopyWatcher.countDown();
                    }
                }
            } // run()
        };

        aCacheViewerContentThread.start();
    }


    /** Copy the CD viewer from the cache location to the selected DCIOMDIR location */
    protected void copyCachedInstalledViewerToDICOMDirLocation() throws IOException, InterruptedException
    {
        File aDestViewerFolder = new File(getDICOMDIRLocation(), "Viewer");
        // mkdir creates only the last level. copy() recreates missing parents for each file.
        aDestViewerFolder.mkdir();

        File aSourceFile = new File(getCDViewerCachePath(), "Viewer");

        // Get the total file size from the source
        itsTotalFileSize =  FileUtils.size(aSourceFile);
        itsTotalBytesCopied = 0;

        if(itsLogger.isDebugEnabled())
        {
            itsLogger.debug("Copying chached CD viewer to DCIOMDir location. Destination path: " + aDestViewerFolder.getAbsolutePath());
            itsLogger.debug("Destination path: " + aDestViewerFolder.getAbsolutePath());
            itsLogger.debug("Source path: " + aSourceFile.getAbsolutePath());
            itsLogger.debug("Total bytes copied: " + itsTotalFileSize);
        }

        copy(aSourceFile, aDestViewerFolder);
    }

    public void startCopyHelpFileThread()
    {
        // Only the help thread runs here, so one count releases waiters. Any earlier latch is
        // replaced.
        itsFileCopyWatcher = new CountDownLatch(1);
        copyHelpFileThread();
    }

    private void copyHelpFileThread()
    {
         Thread aHelpFileDownLoader = new Thread("Downloading Help File")
         {
            @Override
            public void run()
            {
                try
                {
                    // Check the cached help file exists or not
                    File aCacheHelpFile = getCacheHelpFile();

                    // The help file is downloaded only when it is not already cached. An existing
                    // cached file is reused as is.
                    if(!aCacheHelpFile.exists())
                    {
                        // Download the help file and cache it
                        updateCDViewerHelpCache();
                    }

                    // If the result is going to the hard drive,
                    // copy the cached help file to result location
                    if (!itsDicomDirResult.isLocationBurner())
                    {
                        File aDestHelpFolder = new File(getDICOMDIRLocation() + File.separatorChar + HELP_FOLDER_NAME);

                        // Create the help folder at the DICOMDIR location
                        if(!aDestHelpFolder.exists())
                        {
                            aDestHelpFolder.mkdirs();
                        }
                        File aDestHelpFile = new File(aDestHelpFolder, "\\UserGuide.pdf");
                        FileUtilities.copyFile(aCacheHelpFile, aDestHelpFile);
                    }

                }
                catch(Exception anException)
                {
                    String anErrorMsg = "Caught Exception while copying the help file. " + anException.getMessage();
                    itsLogger.error(anErrorMsg, anException);
                    itsFileCopyException = new Exception(anErrorMsg, anException);
                }
                finally
                {
                    if (itsFileCopyWatcher != null)
                    {
                        itsFileCopyWatcher.countDown();
                    }
                }
            }
         };

         aHelpFileDownLoader.start();
    }

    /**
     * Check the CDViewer help file available at DDR Cache location
     */
    public boolean isHelpFileCached()
    {
        try
        {
            return getCacheHelpFile().exists();
        }
        catch(Exception exp)
        {
            itsLogger.warn(exp.getMessage(), exp);
        }

        return false;
    }

    /**
     * Return CDViewer help folder path available at DDR Cache location.
     */
    private String getCacheHelpFolderPath()
    {
        // The path is computed once. Later changes to the result's cache path are not seen, and no
        // result is needed after the first call.
        if(itsCacheHelpFolderPath == null)
        {
            itsCacheHelpFolderPath = itsDicomDirResult.getCDViewerCachePath()
                                  + File.separatorChar
                                  + HELP_FOLDER_NAME;
        }

        return itsCacheHelpFolderPath;
    }

    /**
     * Return pdf file available at DDR Cache location.
     */
    private File getCacheHelpFile()
    {
        if(itsCacheHelpFile == null)
        {
            itsCacheHelpFile = new File(getCacheHelpFolderPath(), "\\UserGuide.pdf");
        }

        return itsCacheHelpFile;
    }

    private void updateCDViewerHelpCache() throws Exception
    {
        // Create the temporary help folder next to the cache help folder
        String aCacheHelpFolderPath = getCacheHelpFolderPath();
        // This "HelpTemp" folder sits next to "Help". The download lands here first, so "Help" is
        // replaced only after a download has completed.
        File aTempCacheHelpFolder = new File(aCacheHelpFolderPath + "Temp");

        // If the temporary help folder already exist, then delete the
        // files from it.
        if(aTempCacheHelpFolder.exists())
        {
            FileUtilities.recursiveDelete(aTempCacheHelpFolder, false);
        }
        else
        {
            aTempCacheHelpFolder.mkdirs();
        }

        File aCDViewerHelpFile = new File(aTempCacheHelpFolder, "\\UserGuide.pdf");

        // The Help pdf available at server merge-viewer folder
        String aBaseUrl = itsDicomDirRequest.getServerRootURL();

        if (aBaseUrl == null)
        {
            throw new IOException("Failed to get the server base URL.");
        }

        // aBaseUrl is joined without a separator, so it must end with a slash. Spaces in the file
        // name are written as %20 because URL does not encode them.
        downloadFileFromServer(aBaseUrl + "merge-viewer/help/Merge%20PACS%20Workstation%20CD%20Viewer%20Users%20Guide.pdf", aCDViewerHelpFile);

        File aCacheHelpFolder = new File(aCacheHelpFolderPath);
        if(aCacheHelpFolder.exists())
        {
            // The old help folder is removed before the rename, so the rename does not target an
            // existing folder.
            FileUtilities.recursiveDelete(aCacheHelpFolder);
        }

        // Rename the folder after copy
        boolean aResult = aTempCacheHelpFolder.renameTo(aCacheHelpFolder);

        if (!aResult)
        {
            throw new Exception("Failed to rename the help folder from " + aTempCacheHelpFolder.getName()
                            + " to " + aCacheHelpFolder.getName());
        }
    }
}
