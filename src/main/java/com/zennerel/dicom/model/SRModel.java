/*
 * Extends the shared non-image attributes with the people, procedure and texts of a structured
 * report. DicomSRUtils.getSRModelFromDcmFile fills it: the collected texts become itsReports, and
 * the first verifying observer's name becomes itsRadiologistName. ReportStatus is also the status
 * type of NonImageModel, and the order of its constants sets the display priority there.
 */
package com.zennerel.dicom.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A basic text structured report: its texts, status and the people who took part. */
public class SRModel extends NonImageModel {
    private String itsAttendingDoctorId;
    private String itsAttendingDoctorName;
    private String itsRadiologistId;
    /**
     * Filled from the name in the first verifying observer item, when the file has one.
     */
    private String itsRadiologistName;
    private String itsTechnologistId;
    private String itsTechnologistName;
    /**
     * Holds one entry per collected text or "name: value" line, in content tree order; it stays
     * null until a setReports overload runs.
     */
    private List<String> itsReports;
    /**
     * DicomSRUtils reads this from the file's tag 0x00081060.
     */
    private String itsReadingPhysician;
    private String itsProcMeaning;
    private String itsProcedureCode;
    private String itsInstitution;
    /**
     * Kept as the file's raw string, so nothing here checks that it is a number;
     * DicomSRUtils.isValidInteger can test it.
     */
    private String itsInstanceNumber;
    private Date itsSeriesDate;

    public String getAttendingDoctorId() {
        return itsAttendingDoctorId;
    }

    public void setAttendingDoctorId(String theAttendingDoctorId) {
        itsAttendingDoctorId = theAttendingDoctorId;
    }

    public String getAttendingDoctorName() {
        return itsAttendingDoctorName;
    }

    public void setAttendingDoctorName(String theAttendingDoctorName) {
        itsAttendingDoctorName = theAttendingDoctorName;
    }

    public String getRadiologistId() {
        return itsRadiologistId;
    }

    public void setRadiologistId(String theRadiologistId) {
        itsRadiologistId = theRadiologistId;
    }

    public String getRadiologistName() {
        return itsRadiologistName;
    }

    public void setRadiologistName(String theRadiologistName) {
        itsRadiologistName = theRadiologistName;
    }

    public String getTechnologistId() {
        return itsTechnologistId;
    }

    public void setTechnologistId(String theTechnologistId) {
        itsTechnologistId = theTechnologistId;
    }

    public String getTechnologistName() {
        return itsTechnologistName;
    }

    public void setTechnologistName(String theTechnologistName) {
        itsTechnologistName = theTechnologistName;
    }

    public List<String> getReports() {
        return itsReports;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getReports.
     */
    public void setReports(List<String> theReports) {
        itsReports = theReports;
    }

    public String getReadingPhysician() {
        return itsReadingPhysician;
    }

    public void setReadingPhysician(String theReadingPhysician) {
        itsReadingPhysician = theReadingPhysician;
    }

    public String getProcMeaning() {
        return itsProcMeaning;
    }

    public void setProcMeaning(String theProcMeaning) {
        itsProcMeaning = theProcMeaning;
    }

    public String getProcedureCode() {
        return itsProcedureCode;
    }

    public void setProcedureCode(String theProcedureCode) {
        itsProcedureCode = theProcedureCode;
    }

    public String getInstitution() {
        return itsInstitution;
    }

    public void setInstitution(String theInstitution) {
        itsInstitution = theInstitution;
    }

    public String getInstanceNumber() {
        return itsInstanceNumber;
    }

    public void setInstanceNumber(String theInstanceNumber) {
        itsInstanceNumber = theInstanceNumber;
    }

    public Date getSeriesDate() {
        return itsSeriesDate;
    }

    public void setSeriesDate(Date theSeriesDate) {
        itsSeriesDate = theSeriesDate;
    }
    /** Replaces the report texts with theReport. */
    public void setReports(String theReport) {
        // Builds a fresh one-element list, so a list passed earlier to the other overload is left
        // untouched; a null argument gives a list holding null.
        itsReports = new ArrayList<String>();
        itsReports.add(theReport);
    }

    /** Completion of a report; getValue gives the name shown to the user. */
    public enum ReportStatus {
        /**
         * Ordinal order matters because NonImageModel.getDisplayOrderPriority relies on it, and
         * DicomSRUtils matches these constant names case-insensitively against status codes.
         */
        PARTIAL("Partial"), COMPLETE("Complete"), ADDENDUM("Addendum"), RELEASED("Released");

        /**
         * The text that getDisplayNamefromStatusCode returns for the matching constant.
         */
        private final String itsValue;

        ReportStatus(String theValue) {
            itsValue = theValue;
        }

        public String getValue() {
            return itsValue;
        }
    }
}
