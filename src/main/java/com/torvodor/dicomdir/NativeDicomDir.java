package com.torvodor.dicomdir;

import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.NativeLibraryLoader;

import org.apache.log4j.Logger;

/**
 * The native C++ DICOMDIR block - the bridge between Java objects and the native C++ implementation.
 */
public class NativeDicomDir {

    /**
     * Static initialization first tries to start the DICOM proxy library, then loads the native
     * DICOMDIR library.
     */
    private static Logger itsLogger = Logger.getLogger(NativeDicomDir.class);

    static {
        String aJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();

        // A null viewer jar path or a proxy exception is only logged, so the class still loads and
        // the native library load below still runs.
        if (aJarPath != null) {
            try {
                DICOMLibProxy.initializeDICOMLib(aJarPath);
            } catch (DICOMProxyException anException) {
                itsLogger.error(anException.getMessage(), anException);
            }
        } else {
            itsLogger.info("NativeDicomDir static initializer: unable to perform DICOMLibProxy.initializeDICOMLib(String) due to null viewer jar path");
        }

        // The native methods declared below are bound to this library when they are first called.
        NativeLibraryLoader.loadLibrary("AMDicomDirLib");
    }

    /**
     * Return true if the drive located at the device location is an optical drive.
     * @param theRequest
     * @return
     */
    public static native boolean isLocationOpticalDrive(DicomDirRequest theRequest);

    /**
     * Create the DICOMDir.
     * @param theRequest
     * @param theResult
     * @return
     */
    public static native boolean createDicomDir(DicomDirRequest theRequest, DicomDirResult theResult);

    /**
     * Get a list of files which should be copied.
     * @param theRequest
     * @return
     */
    public static native boolean getReferencedFiles(DicomDirRequest theRequest, DicomDirResult theResult, String theLocation);
}
