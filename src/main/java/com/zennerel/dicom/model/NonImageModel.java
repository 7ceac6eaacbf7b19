/*
 * Plain holder of the patient, study, series and instance attributes that every non-image object
 * shares. DicomModelUtils.read fills most fields from a file and DicomModelUtils.write copies the
 * plain ones back, while subclasses add their own fields. No method checks or synchronizes
 * anything, so any field can be null until it is set.
 */
package com.zennerel.dicom.model;

import java.util.Date;

/** A non-image DICOM object of a study (report, document, voice clip): the patient, study and instance attributes shared by all of them. */
public class NonImageModel {
    private String itsAccessionNumber;
    /**
     * Neither filled by DicomModelUtils.read nor written by DicomModelUtils.write; callers must
     * set it themselves.
     */
    private String itsBaseStudyModalities;
    /**
     * Only the day counts: read parses it with yyyyMMdd, and write formats it the same way.
     */
    private Date itsContentDate;
    /**
     * Only the time of day counts, since it is parsed and formatted with HHmmss, so its day part
     * is not the content day.
     */
    private Date itsContentTime;
    /**
     * read joins the content date and time into this one Date, or uses the study date and time
     * when the file has no content date.
     */
    private Date itsDateTime;
    private String itsModality;
    private String itsPatientID;
    private String itsPtIDIssuer;
    private String itsPatientName;
    private String itsPatientSex;
    /**
     * Parsed with yyyyMMdd; a missing or unparseable value leaves it null.
     */
    private Date itsPatientDOB;
    private String itsSOPClassUID;
    private String itsSOPInstanceUID;
    private String itsStudyInstanceUID;
    /**
     * Also the source of itsDateTime when the file has no content date.
     */
    private Date itsStudyDate;
    private Date itsStudyTime;
    private String itsStudyID;
    private String itsStudyDescription;
    private String itsReferringPhysician;
    private String itsSeriesInstanceUID;
    /**
     * read sets it from the code meaning of the concept name; DicomDOCUtils replaces it with the
     * document title when that title is non-empty.
     */
    private String itsDocumentTitle;
    /**
     * read only ever sets COMPLETE or PARTIAL; getDisplayOrderPriority is derived from it.
     */
    private SRModel.ReportStatus itsStatus;
    /**
     * Written only through setStatusCode; nothing ties it to itsStatus.
     */
    private String itsStatusCode;

    public String getAccessionNumber() {
        return itsAccessionNumber;
    }

    public void setAccessionNumber(String theAccessionNumber) {
        itsAccessionNumber = theAccessionNumber;
    }

    public String getBaseStudyModalities() {
        return itsBaseStudyModalities;
    }

    public void setBaseStudyModalities(String theBaseStudyModalities) {
        itsBaseStudyModalities = theBaseStudyModalities;
    }

    public Date getContentDate() {
        return itsContentDate;
    }

    public void setContentDate(Date theContentDate) {
        itsContentDate = theContentDate;
    }

    public Date getContentTime() {
        return itsContentTime;
    }

    public void setContentTime(Date theContentTime) {
        itsContentTime = theContentTime;
    }

    public Date getDateTime() {
        return itsDateTime;
    }

    public void setDateTime(Date theDateTime) {
        itsDateTime = theDateTime;
    }

    /** Order of objects of the same date and time: by status, none first. */
    public int getDisplayOrderPriority() {
        // Shifts the enum ordinal up by one so a missing status sorts first: null gives 0, PARTIAL
        // 1, COMPLETE 2, ADDENDUM 3, RELEASED 4. Reordering the ReportStatus constants changes
        // this order.
        return itsStatus == null ? 0 : itsStatus.ordinal() + 1;
    }

    public String getModality() {
        return itsModality;
    }

    public void setModality(String theModality) {
        itsModality = theModality;
    }

    public String getPatientID() {
        return itsPatientID;
    }

    public void setPatientID(String thePatientID) {
        itsPatientID = thePatientID;
    }

    public String getPtIDIssuer() {
        return itsPtIDIssuer;
    }

    public void setPtIDIssuer(String thePtIDIssuer) {
        itsPtIDIssuer = thePtIDIssuer;
    }

    public String getPatientName() {
        return itsPatientName;
    }

    public void setPatientName(String thePatientName) {
        itsPatientName = thePatientName;
    }

    public String getPatientSex() {
        return itsPatientSex;
    }

    public void setPatientSex(String thePatientSex) {
        itsPatientSex = thePatientSex;
    }

    public Date getPatientDOB() {
        return itsPatientDOB;
    }

    public void setPatientDOB(Date thePatientDOB) {
        itsPatientDOB = thePatientDOB;
    }

    public String getSOPClassUID() {
        return itsSOPClassUID;
    }

    public void setSOPClassUID(String theSOPClassUID) {
        itsSOPClassUID = theSOPClassUID;
    }

    public String getSOPInstanceUID() {
        return itsSOPInstanceUID;
    }

    public void setSOPInstanceUID(String theSOPInstanceUID) {
        itsSOPInstanceUID = theSOPInstanceUID;
    }

    public String getStudyInstanceUID() {
        return itsStudyInstanceUID;
    }

    public void setStudyInstanceUID(String theStudyInstanceUID) {
        itsStudyInstanceUID = theStudyInstanceUID;
    }

    public Date getStudyDate() {
        return itsStudyDate;
    }

    public void setStudyDate(Date theStudyDate) {
        itsStudyDate = theStudyDate;
    }

    public Date getStudyTime() {
        return itsStudyTime;
    }

    public void setStudyTime(Date theStudyTime) {
        itsStudyTime = theStudyTime;
    }

    public String getStudyID() {
        return itsStudyID;
    }

    public void setStudyID(String theStudyID) {
        itsStudyID = theStudyID;
    }

    public String getStudyDescription() {
        return itsStudyDescription;
    }

    public void setStudyDescription(String theStudyDescription) {
        itsStudyDescription = theStudyDescription;
    }

    public String getReferringPhysician() {
        return itsReferringPhysician;
    }

    public void setReferringPhysician(String theReferringPhysician) {
        itsReferringPhysician = theReferringPhysician;
    }

    public String getSeriesInstanceUID() {
        return itsSeriesInstanceUID;
    }

    public void setSeriesInstanceUID(String theSeriesInstanceUID) {
        itsSeriesInstanceUID = theSeriesInstanceUID;
    }

    public String getDocumentTitle() {
        return itsDocumentTitle;
    }

    public void setDocumentTitle(String theDocumentTitle) {
        itsDocumentTitle = theDocumentTitle;
    }

    public SRModel.ReportStatus getStatus() {
        return itsStatus;
    }

    public void setStatus(SRModel.ReportStatus theStatus) {
        itsStatus = theStatus;
    }

    public String getStatusCode() {
        return itsStatusCode;
    }

    public void setStatusCode(String theStatusCode) {
        itsStatusCode = theStatusCode;
    }
}
