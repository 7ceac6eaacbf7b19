/*
 * Holds summary details of one study that can be retrieved: its instance UID, data source, date
 * and time, accession number, patient name, ID and ID issuer, retrieve AE titles and an
 * availability status. Three constructors fill different subsets of these fields. The first omits
 * the availability status, which stays 0. The second omits the data source and retrieve AE titles,
 * which stay null. The third copies every field from an OSCStudySummary. Only
 * setAvailabilityStatus checks the status range, so values passed to the constructors are stored
 * unchecked.
 */
package com.torvodor.study.model;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

import java.util.Date;

public class RetrievableExam {

    private String studyInstanceUID;
    private String dataSourceName;
    private Date studyDateAndTime;
    private String accessionNumber;
    private String patientName;
    private String patientID;
    private String ptIDIssuer;
    /**
     * Kept as one String exactly as supplied; nothing here splits or checks it.
     */
    private String retrieveAETitles;
    /**
     * Primitive, so it is 0 rather than null whenever no constructor or setter assigns it.
     */
    private int availabilityStatus;


    /**
     * Constructor.
     * N.B. Some of the values could be null.
     */
    public RetrievableExam (String theMainSUID,
                            String theDataSourceName,
                            Date theStudyDateAndTime,
                            String theAccessionNumber,
                            String thePatientName,
                            String thePtID,
                            String thePtIDIssuer,
                            String theRetrieveAEs) {

        studyInstanceUID = theMainSUID;
        dataSourceName = theDataSourceName;
        studyDateAndTime = theStudyDateAndTime;
        accessionNumber = theAccessionNumber;
        patientName = thePatientName;
        patientID = thePtID;
        ptIDIssuer = thePtIDIssuer;
        // availabilityStatus is not assigned here and keeps its default of 0.
        retrieveAETitles = theRetrieveAEs;

    }


    /**
     * Constructor adding the availability status.
     * N.B. Some of the values could be null.
     */
    public RetrievableExam (
                            String theMainSUID,
                            Date theStudyDateAndTime,
                            String theAccessionNumber,
                            String thePatientName,
                            String thePtID,
                            String thePtIDIssuer,
                            int theAvailabilityStatus) {

        studyInstanceUID = theMainSUID;
        studyDateAndTime = theStudyDateAndTime;
        accessionNumber = theAccessionNumber;
        patientName = thePatientName;
        patientID = thePtID;
        ptIDIssuer = thePtIDIssuer;
        // Stored without the -5 to 101 range check that setAvailabilityStatus applies;
        // dataSourceName and retrieveAETitles remain null.
        availabilityStatus = theAvailabilityStatus;

    }


    public RetrievableExam(OSCStudySummary theStudySummary) {

        // A null summary is tolerated: the object is built with every reference field null and a
        // status of 0, rather than throwing.
        if (theStudySummary != null) {

            studyInstanceUID = theStudySummary.getStudyInstanceUID();
            dataSourceName = theStudySummary.getDataSourceName();
            studyDateAndTime = theStudySummary.getStudyDateAndTime();
            accessionNumber = theStudySummary.getAccessionNumber();
            patientName = theStudySummary.getPatientName();
            patientID = theStudySummary.getPatientID();
            ptIDIssuer = theStudySummary.getPtIDIssuer();
            retrieveAETitles = theStudySummary.getRetrieveAETitles();
            availabilityStatus = theStudySummary.getAvailabilityStatus();

        }

    }


    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }


    public void setStudyInstanceUID(String theStudyInstanceUID) {
        studyInstanceUID = theStudyInstanceUID;
    }


    public String getDataSourceName() {
        return dataSourceName;
    }


    public void setDataSourceName(String theDataSourceName) {
        this.dataSourceName = theDataSourceName;
    }


    public Date getStudyDateAndTime() {
        return studyDateAndTime;
    }


    public void setStudyDateAndTime(Date theStudyDateAndTime) {
        this.studyDateAndTime = theStudyDateAndTime;
    }


    public String getAccessionNumber() {
        return accessionNumber;
    }


    public void setAccessionNumber(String theAccessionNumber) {
        this.accessionNumber = theAccessionNumber;
    }


    public String getPatientName() {
        return patientName;
    }


    public void setPatientName(String thePatientName) {
        this.patientName = thePatientName;
    }


    public String getPatientID() {
        return patientID;
    }


    public void setPatientID(String thePatientID) {
        this.patientID = thePatientID;
    }


    public String getPtIDIssuer() {
        return ptIDIssuer;
    }


    public void setPtIDIssuer(String thePtIDIssuer) {
        this.ptIDIssuer = thePtIDIssuer;
    }


    public String getRetrieveAETitles() {
        return retrieveAETitles;
    }


    public void setRetrieveAETitles(String theRetrieveAETitles) {
        this.retrieveAETitles = theRetrieveAETitles;
    }


    /**
     * Returns the primitive boxed as an Integer, so the result is never null.
     */
    public Integer getAvailabilityStatus() {
        return availabilityStatus;
    }


    public void setAvailabilityStatus(int theAvailabilityStatus) {
        // The bounds are inclusive: -5 and 101 are stored, while 102 throws
        // IllegalArgumentException and leaves the previous status in place.
        if ((theAvailabilityStatus >= -5
                && theAvailabilityStatus <= 101))
            this.availabilityStatus = theAvailabilityStatus;
        else
            throw new IllegalArgumentException("Argument availabilityStatus must be between -5 and 101 inclusive.");
    }

    
}
