/*
 * Carries the study fields of a logged event as plain strings. Each setter stores its argument as
 * given, with no check for null, empty or format. The class has no getters, so a caller can't read
 * back what it set.
 */
package com.torvodor.event;

/**
 * The study an Event is about, sent to the event servlet within the serialized Event.
 */
public class TorvodorEventData
{
    /**
     * Every field starts null, and a setter that is never called leaves its field null.
     */
    private String accessionNumber;
    private String modality;
    private String patientID;
    private String patientName;
    private String ptIDIssuer;
    private String referPhysician;
    private String seriesInstanceUID;
    private String studyDate;
    private String studyDescription;
    private String studyInstanceUID;
    private String studyTime;

    public void setAccessionNumber(String theAccessionNumber)
    {
        // Passing null clears a value set before.
        accessionNumber = theAccessionNumber;
    }

    public void setModality(String theModality)
    {
        modality = theModality;
    }

    public void setPatientID(String thePatientID)
    {
        patientID = thePatientID;
    }

    public void setPatientName(String thePatientName)
    {
        patientName = thePatientName;
    }

    public void setPtIDIssuer(String thePtIDIssuer)
    {
        ptIDIssuer = thePtIDIssuer;
    }

    public void setReferPhysician(String theReferPhysician)
    {
        referPhysician = theReferPhysician;
    }

    public void setSeriesInstanceUID(String theSeriesInstanceUID)
    {
        seriesInstanceUID = theSeriesInstanceUID;
    }

    /** @param theStudyDate the DICOM DA of the study. */
    public void setStudyDate(String theStudyDate)
    {
        // Stored unparsed, so a value that is not in the DA form passes through unchanged.
        studyDate = theStudyDate;
    }

    public void setStudyDescription(String theStudyDescription)
    {
        studyDescription = theStudyDescription;
    }

    public void setStudyInstanceUID(String theStudyInstanceUID)
    {
        studyInstanceUID = theStudyInstanceUID;
    }

    /** @param theStudyTime the DICOM TM of the study. */
    public void setStudyTime(String theStudyTime)
    {
        studyTime = theStudyTime;
    }
}
