package com.torvodor.study.util;

/**
 * An exception which indicates that the requested data was available only from the DICOM object
 * instance and that instance was not available.
 *
 */
public class DICOMObjectInstanceNotAvailableException extends RuntimeException
{
    /**
     * Serialization version of this class.
     */
    private static final long serialVersionUID = -2953254377825686190L;

    /**
     * Constructor requiring no arguments. Passes a default exception message to the
     * parent {@link RuntimeException java.lang.RuntimeException}
     *
     * @see java.lang.RuntimeException
     */
    public DICOMObjectInstanceNotAvailableException()
    {
        // The exception is unchecked, so callers need not declare it. The default message points
        // readers to the wait method it names.
        super("The requested data is available only from the" +
                " DICOM object instance but the DICOM object instance is not yet available" +
                " (see StudyManager.waitForDemoFileLoadingCompleted())");
    }

    /**
     * Constructor passes given argument message to the parent
     * {@link RuntimeException java.lang.RuntimeException}
     * @param theMessage the message for thrown exception.
     *
     * @see java.lang.RuntimeException
     */
    public DICOMObjectInstanceNotAvailableException(String theMessage)
    {
        super(theMessage);
    }

    /**
     * Constructor which records a root cause of this exception. Passes a default exception
     * message to the
     * parent {@link RuntimeException java.lang.RuntimeException}
     * @param theCause the <code>Throwable</code> that caused this exception
     *
     * @see java.lang.RuntimeException
     */
    public DICOMObjectInstanceNotAvailableException(Throwable theCause)
    {
        // The fixed default message is used instead of the cause's text, which
        // RuntimeException(Throwable) would otherwise take. The cause is still reachable through
        // getCause.
        super("The requested data is available only from the" +
                " DICOM object instance but the DICOM object instance is not yet available" +
                " (see StudyManager.waitForDemoFileLoadingCompleted())", theCause);
    }

    /**
     * Constructor which records a root cause of this exception and passes the given message
     * to the parent {@link RuntimeException java.lang.RuntimeException}
     * @param theMessage the message for thrown exception.
     * @param theCause the <code>Throwable</code> that caused this exception
     *
     * @see java.lang.RuntimeException
     */
    public DICOMObjectInstanceNotAvailableException(String theMessage, Throwable theCause)
    {
        super(theMessage, theCause);
    }
}
