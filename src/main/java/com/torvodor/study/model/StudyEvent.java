package com.torvodor.study.model;

import java.util.EventObject;

/**
 * Object to report on updates to the model after events from the TRD.
 * There are several types of events (see StudyEventType).
 * <li>NO_OP means no update i.e. "null" event.
 * <li>IMAGE_FRAME_UPDATED means that one frame of an image has been updated.
 * <li>DICOM_OBJECT_UPDATED means that a DICOM SR/SC/SEG/REG etc was received
 * <li>TRD_COMPLETED means that the TRD is finished fetching and compressing this study.
 * <li>NON_DICOM_OBJECT_UPDATED means a non-DICOM was received
 */
public class StudyEvent extends EventObject {

    /* Constructor.
     * ************
     */


    /**
     * Constructor, when ImageFrame updated.
     */
    public StudyEvent(Object theSource, int theType, DICOMInstance theDICOMInstance, ImageFrame theImageFrame) {
        super(theSource);

        // The type is not checked against StudyEventType, so any int is stored.
        itsType = theType;
        itsDICOMInstance = theDICOMInstance;
        itsImageFrame = theImageFrame;
    }


    /**
     * Constructor, when DICOM Object such as DICOM SR, SC etc., received.
     */
    public StudyEvent(Object theSource, int theType, DICOMInstance theDICOMInstance) {
        super(theSource);

        itsType = theType;
        itsDICOMInstance = theDICOMInstance;
        itsImageFrame = null;
    }


    /**
     * Constructor, just the type of the event is specified.
     */
    public StudyEvent(Object theSource, int theType) {
        super(theSource);

        itsType = theType;
        itsDICOMInstance = null;
        itsImageFrame = null;
    }


    /**
     * Constructor, just the source is specified.
     * All the defaults for the other arguments are assumed.
     */
    public StudyEvent(Object theSource) {
        super(theSource);

        itsType = StudyEventType.NO_OP;
        itsDICOMInstance = null;
        itsImageFrame = null;
    }


    /* Public methods
     * **************
     */


    public DICOMInstance getDICOMInstance() {
        // Null unless one of the constructors taking an instance was used.
        return itsDICOMInstance;
    }

    public ImageFrame getImageFrame() {
        // Set only by the four-argument constructor; null otherwise.
        return itsImageFrame;
    }


    public int getType() {
        return itsType;
    }


    /* Constructors
     * ************
     */


    /**
     * Constructor without a caller-supplied source; the class stands in as source and all the defaults are assumed.
     */
    public StudyEvent() {
        super(StudyEvent.class);

        itsType = StudyEventType.NO_OP;
        itsDICOMInstance = null;
        itsImageFrame = null;
    }


    /* Private fields
     * ***************
     */


    /**
     * Indicate type of event or update.
     */
    private final int itsType;


    /**
     * The object just compressed by the TRD.
     * N.B. transient so that we don't try to persist it.
     */
    private final transient DICOMInstance itsDICOMInstance;

    /**
     * The single ImageFrame instance just compressed by the TRD.
     * N.B. transient so that we don't try to persist it.
     */
    private final transient ImageFrame itsImageFrame;


    /**
     * After deserialization the instance and frame come back null, as does EventObject's transient
     * source. Only the type survives.
     */
    private static final long serialVersionUID = 7655559563309846816L;


}
