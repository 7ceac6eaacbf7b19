package com.torvodor.study.loader;

import com.torvodor.study.model.DICOMInstance;

/**
 * This exception indicates an error during loading of a {@link DICOMInstance}.
 */
public class DICOMInstanceLoadingException extends Exception {
    /**
     * The DICOM object which caused this exception.
     */
    private final DICOMInstance itsDICOMInstance;

    /**
     * The status of the object at the time of this exception.
     */
    private final byte itsStatus;

    /**
     * Creates a new instance for the given object, with the given status and given error message.
     * 
     * @param theDICOMInstance The object which caused this exception.
     * @param theCause The throwable which is the reason for this exception.
     * @param theStatus The status of the object at the time of this exception.
     * @param theMessage The message describing the error.
     */
    public DICOMInstanceLoadingException(DICOMInstance theDICOMInstance, Throwable theCause, byte theStatus, String theMessage) {
        // The status is kept apart from the message, so handlers can read the object's state
        // without parsing text.
        super(theMessage, theCause);
        itsDICOMInstance = theDICOMInstance;
        itsStatus = theStatus;
    }

    /**
     * Creates a new instance for the given object, with the given status.
     * 
     * @param theDICOMInstance The object which caused this exception.
     * @param theCause The throwable which is the reason for this exception.
     * @param theStatus The status of the object at the time of this exception.
     */
    public DICOMInstanceLoadingException(DICOMInstance theDICOMInstance, Throwable theCause, byte theStatus) {
        // With no message given, Throwable uses cause.toString() as the message, or null when the
        // cause is null.
        super(theCause);
        itsDICOMInstance = theDICOMInstance;
        itsStatus = theStatus;
    }

    /**
     * Returns the {@code DICOMInstance} object which caused this exception.
     * 
     * @return The {@code DICOMInstance} object which caused this exception.
     */
    public final DICOMInstance getDICOMInstance() {
        return itsDICOMInstance;
    }

    /**
     * Returns the loading status of the object at the time of this exception.
     * 
     * @return The loading status of the object at the time of this exception.
     */
    public final byte getStatus() {
        return itsStatus;
    }

}
