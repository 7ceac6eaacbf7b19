package com.torvodor.dicomproxy;

/**
 * Thrown when a DICOM data object can't be read, written or queried: an unknown
 * attribute keyword, a released object, or a malformed or unreadable file.
 */
public class DICOMProxyException extends Exception {
    private static final long serialVersionUID = 1L;

    public DICOMProxyException(String theMessage) {
        super(theMessage);
    }

    public DICOMProxyException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }
}
