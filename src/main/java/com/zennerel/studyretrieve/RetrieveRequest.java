/*
 * Gathers, through setters, the study and patient identifiers, priority, reason and archive titles
 * of one retrieve request. Only the reason can be read back; the other fields have no getters
 * here.
 */
package com.zennerel.studyretrieve;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server to retrieve a study (or the studies of a patient) from the archives that hold it.
 */
public class RetrieveRequest {

    private String studyUid;

    private String patientID;

    private String patientName;

    private String ptIDIssuer;

    private String accessionNumber;

    /**
     * Defaults to false until setHighPriority is called.
     */
    private boolean highPriority;

    /**
     * Null until setRetrieveReason is called; RetrieveReason has only Manual.
     */
    private RetrieveReason retrieveReason;

    public RetrieveRequest() {
    }

    public void setStudyUid(final String theStudyUid) {
        studyUid = theStudyUid;
    }

    public void setPatientID(final String thePatientID) {
        patientID = thePatientID;
    }

    public void setPatientName(final String thePatientName) {
        patientName = thePatientName;
    }

    public void setPtIDIssuer(final String thePtIDIssuer) {
        ptIDIssuer = thePtIDIssuer;
    }

    public void setAccessionNumber(final String theAccessionNumber) {
        accessionNumber = theAccessionNumber;
    }

    public void setHighPriority(final boolean theHighPriority) {
        highPriority = theHighPriority;
    }

    public RetrieveReason getRetrieveReason() {
        return retrieveReason;
    }

    public void setRetrieveReason(final RetrieveReason theRetrieveReason) {
        retrieveReason = theRetrieveReason;
    }

    /**
     * Starts empty, so addAeTitle works straight after construction; each call appends in call
     * order, repeats and nulls included.
     */
    private List<String> aeTitles = new ArrayList<String>();

    /** Adds an archive to retrieve from. */
    public void addAeTitle(final String theAeTitle) {
        aeTitles.add(theAeTitle);
    }
}
