package com.torvodor.dicomproxy;

/**
 * Start-up of the DICOM library. The data layer is plain Java here, so initialisation only
 * records that it happened; it keeps no native heaps, so the heap calls report none.
 */
public final class DICOMLibProxy {
    private static volatile boolean itsInitialized;

    private DICOMLibProxy() {
    }

    /** theJarPath is the viewer's installation folder. */
    public static void initializeDICOMLib(String theJarPath) throws DICOMProxyException {
        itsInitialized = true;
    }

    public static void initializeDICOMLib() throws DICOMProxyException {
        itsInitialized = true;
    }

    public static boolean isInitialized() {
        return itsInitialized;
    }

    /** Sizes of the native heaps, none here. */
    public static String calculateHeapSizes() {
        return "0";
    }

    public static String getNativeHeaphandles() {
        return "";
    }

    /** There is no native heap to validate, so it is always valid. */
    public static boolean validateAllHeaps(boolean theThrowException) {
        return true;
    }

    /** There is no CRT heap to switch; returns false (not enabled). */
    public static boolean setLowFragmentationHeapForCRTHeap(boolean theEnable) {
        return false;
    }
}
