package com.torvodor.dicomdir;

import com.torvodor.viewer.util.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

/**
 * Wraps a native burner handle. Callers must call dispose() when done; finalize only logs a
 * warning and frees the handle if that was skipped.
 */
public class Burner {

    // information needed to burn DICOMDIR structure to removable media are
    // included in this class

    /**
     * This member variable stores the object handle value of a C++ level
     * Burner class. It is set from createBurner() and reset to 0 after
     * deleteBurner(long theBurnerHandle) frees the memory. Hence, whenever you
     * are using this member variable, make sure to check for 0.
     */
    private long itsNativePtr = 0;

    /**
     * This member variable holds the DicomDir object. This DicomDir object will
     * be used to update progress for burning the register while burning the
     * DICOMDIR structure into CD.
     */
    private DicomDir itsDicomDir = null;

    /**
     * itsLogger.
     */
    private static Logger itsLogger = Logger.getLogger(Burner.class);

    /*
     * if the system contains a valid inserted DISC then following values will
     * be non-zero. Where BR_DI_MEDIUM_PRESENT = 1 if medium present, 0 if
     * absent BR_DI_FREE_BYTES = will contain the avail space
     * BR_DI_USED_BYTES = will contain the used space
     */
    private static int BR_DI_MEDIUM_PRESENT = 0;
    /**
     * These are indexes into itsDiscInfoValues, filled by getDiscInfo. BR_DI_ARRAY_SIZE must stay
     * greater than the highest index.
     */
    private static int BR_DI_FREE_BYTES = 1;
    private static int BR_DI_USED_BYTES = 2;
    private static int BR_DI_ARRAY_SIZE = 3;

    /**
     * The file looked for by isCacheFileExist.
     */
    private static String BR_CACHE_FILE_NAME = "Cache.mcb";

    /*
     * This member variable holds the DISC info Values retrieved from the
     * Inserted IsCDDVD Burner
     */
    private long[] itsDiscInfoValues = null;

    /**
     * Default constructor. Initializes the member variables.
     * 
     * @throws com.torvodor.dicomdir.BurnerException
     */
    public Burner() throws BurnerException {
        // A zero handle means native creation failed. The constructor throws, so no instance
        // starts with a zero handle.
        itsNativePtr = NativeBurner.createBurner();
        if (itsNativePtr == 0) {
            throw new BurnerException("itsNativePtr is null");
        }

        // The handle is initialized before any other native call uses it.
        NativeBurner.initializeBurner(itsNativePtr);
        // The array starts as all zeros, so until isValidDiscPresent fills it, free bytes reads 0
        // and burnDISC rejects any non-empty folder.
        itsDiscInfoValues = new long[BR_DI_ARRAY_SIZE];
    }

    /**
     * This method checks whether the given location is burner location or not.
     * 
     * @param theLocation
     *            holds the burner location to be checked
     * @return if the given location is of CD/DVD or not.
     * @throws com.torvodor.dicomdir.BurnerException
     */
    public boolean isLocationBurner(String theLocation) throws BurnerException {
        // After dispose() the handle is 0. Each native call checks for that and throws rather than
        // passing a freed handle.
        if (itsNativePtr == 0) {
            throw new BurnerException("itsNativePtr is null");
        }

        return (NativeBurner.isLocationBurner(itsNativePtr, theLocation));
    }

    /**
     * This method is responsible for burning the temporary stage location to
     * removable media storage like CD/DVD.
     * 
     * 
     * @param theStageLocation
     *            holds the DICOMDIR structure stage location.
     * @param theCacheLocation
     *            holds the Cache Location.
     * @return Returns whether all the required files are copied to CD/DVD or
     *         not.
     * @throws com.torvodor.dicomdir.BurnerException
     */
    public boolean burnDISC(String theStageLocation,
                            final boolean isViewerIncluded,
                            final String theCacheLocation) throws BurnerException, IOException {
        if (itsNativePtr == 0) {
            throw new BurnerException("itsNativePtr is null");
        }
        // get the folder structure size
        long aFolderSize = FileUtils.size(theStageLocation);
        // add the viewer size also if the viewer is included
        if (isViewerIncluded) {
            aFolderSize += FileUtils.size(theCacheLocation);
        }
        // Free space comes from the last isValidDiscPresent call, so that call must come first.
        // Example: 650,000,000 staged + 60,000,000 viewer = 710,000,000 against 700,000,000 free
        // throws.
        if (aFolderSize > itsDiscInfoValues[BR_DI_FREE_BYTES]) {
            throw new BurnerException("Not enough free space available in the CD/DVD.");
        }
        // Burned the dicomdir into CD/DVD.
        return (NativeBurner.burnDISC(itsNativePtr,
                this,
                theStageLocation,
                isViewerIncluded,
                theCacheLocation));
    }

    /**
     * This method is responsible for checking the inserted medium (CD/DVD)
     * whether it is valid or not. It returns false if it is unable to read any
     * information from the inserted medium and true on success.
     * 
     * @return true (valid) or false (invalid)
     * @throws com.torvodor.dicomdir.BurnerException
     *             if no medium is present or it already contains data
     */
    public boolean isValidDiscPresent() throws BurnerException {
        if (itsNativePtr == 0) {
            throw new BurnerException("itsNativePtr is null");
        }

        // On false, the method returns without checking the array, whose contents may then be from
        // an earlier call.
        boolean aResult = NativeBurner.getDiscInfo(itsNativePtr, itsDiscInfoValues);
        if (!aResult) {
            return false;
        }
        // A missing medium is reported before the used-bytes check. Only a blank disc, with zero
        // used bytes, passes both.
        if (itsDiscInfoValues[BR_DI_MEDIUM_PRESENT] == 0) {
            throw new BurnerException("No CD/DVD present. Please insert a new CD/DVD into the selected burner.");
        }
        if (itsDiscInfoValues[BR_DI_USED_BYTES] > 0) {
            throw new BurnerException("CD/DVD already contains data. Please insert a new CD/DVD into the selected burner.");
        }
        // This is always true here, since false returned earlier.
        return aResult;
    }

    /**
     * Set DicomDir Object.
     * 
     * @param theDicomDir
     *            holds the DicomDir Object.
     */
    public void setDicomDir(DicomDir theDicomDir) {
        itsDicomDir = theDicomDir;
    }

    /**
     * Gets the context information from the DicomDir and notify the listeners
     * for updating the progress bar.
     * 
     * @param theProgressMsg
     *            holds progress message to be notified.
     * @param thePercentage
     *            holds percentage to be updated.
     */
    public void updateProgress(String theProgressMsg, int thePercentage) {
        // This is null when setDicomDir was never called or was given null.
        if (itsDicomDir == null) {
            // may be this code will be called from outside
            // of the client side where DicomDir will not
            // be available; so display the data in logger.
            itsLogger.debug(theProgressMsg + " " + thePercentage + "%");
        } else {
            itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, theProgressMsg, thePercentage);
        }
    }

    /**
     * This method verifies whether Cache file exist or not in the given
     * viewer cache folder.
     * 
     * @return whether the cache file exists
     */
    public boolean isCacheFileExist(String theViewerCachePath) {
        // Joined with a backslash, so "C:\cache" becomes "C:\cache\Cache.mcb". A path that already
        // ends in a separator gets a doubled one.
        String aCacheFilePath = theViewerCachePath + "\\" + BR_CACHE_FILE_NAME;
        File aCacheFile = new File(aCacheFilePath);
        return (aCacheFile.exists());
    }

    /*
     * This method returns the CD Burner Path if system has the burner.
     * @param none. @return This method returns burner path if system is
     * available with CD burner
     * otherwise returns null
     */
    public static String getCDBurnerPath() {
        // Returns the root of the first CD drive that the native layer reports as a burner, or
        // null if there is none or every check failed.
        String aDrivePath = null;
        String aBurnerPath = null;
        boolean aDriveBurner = false;
        File[] aDriveRootList = File.listRoots();
        FileSystemView aFileSystemView = FileSystemView.getFileSystemView();
        Burner aBurner = null;
        try {
            for (int anIndex = 0; anIndex < aDriveRootList.length; anIndex++) {
                // Only roots whose description equals "CD Drive" exactly are checked.
                if (aFileSystemView.getSystemTypeDescription(aDriveRootList[anIndex]).equals("CD Drive")) {
                    aDrivePath = aDriveRootList[anIndex].toString();

                    try {
                        // One native Burner is created lazily, only once a CD drive is found, and
                        // is reused for the remaining drives.
                        if (aBurner == null) {
                            aBurner = new Burner();
                        }
                        aDriveBurner = aBurner.isLocationBurner(aDrivePath);
                        if (aDriveBurner) {
                            aBurnerPath = aDrivePath;
                            break;
                        }
                    } catch (Exception anException) {
                        // A failure on one drive is logged, and the scan goes on with the next
                        // root.
                        itsLogger.error("Caught Exception while getting the CD/DVD Burner Path:"
                                                + anException);
                    }
                }
            }
        } catch (Exception anException) {
            itsLogger.error("Caught Exception while getting the CD/DVD Burner Path:"
                                    + anException);
        } finally {
            // Runs on every path, including the break, so the temporary native handle is always
            // freed.
            if (aBurner != null) {
                aBurner.dispose();
            }
        }
        return aBurnerPath;
    }

    /**
     * This method helps in cleaning-up the underlying memory occupied by the
     * JNI code, but in a OO fashion.
     * 
     * @See dispose()
     */
    @Override
    public void finalize() throws Throwable {
        // Only reached when dispose() was never called. It frees the handle late, at finalization.
        if (itsNativePtr != 0) {
            itsLogger.warn("finalize called prior to dispose() being called, design pattern not followed, possible memory leak");
            dispose();
        }
        super.finalize();

    }

    /**
     * This method cleans up the underlying memory occupied by the JNI code.
     * 
     * @See NativeBurner.deleteBurner(long theBurnerHandle)
     */
    public synchronized void dispose() {
        // Zeroing the handle under the lock makes repeat calls no-ops and stops a freed handle
        // from being deleted twice.
        if (itsNativePtr != 0) {
            NativeBurner.deleteBurner(itsNativePtr);
            itsNativePtr = 0;
        }
    }
}
