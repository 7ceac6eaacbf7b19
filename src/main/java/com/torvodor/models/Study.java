/*
 * Holds one study from the worklist server's results as a read-only object: every field has a
 * getter and none has a setter. Most getters return their field as stored, and arrays and the Date
 * are returned by reference. Only two methods derive a value. getKeyIdentifier picks the study
 * instance UID or, when that is null or empty, builds a key from the patient ID, issuer and
 * accession number. The last method negates extendedStudy.
 */
package com.torvodor.models;

import java.util.Date;

/**
 * A study as the worklist server lists it, with its patient, its statuses in the workflow
 * dimensions, its series and tags. A study found on an extended node (another archive) is
 * not on the Merge PACS itself.
 */
public class Study
{
    /**
     * Whether registration information is available for the images of the study.
     */
    public enum RegistrationStatus
    {
        /**
         * Study itself holds no field of this type; StudySynopsis stores one, which stays null
         * until set rather than UNKNOWN.
         */
        UNKNOWN, AVAILABLE, NOT_AVAILABLE
    }

    private String studyinstanceuid;
    private String accessionnumber;
    private String accessionType;
    private String patientid;
    private String ptIdIssuer;
    private String patientDicomName;
    private String patientDisplayName;
    private String patientbirthdate;
    private String patientsex;
    private String patientage;
    private String studydate;
    private String studytime;
    private String studydescription;
    private String studysummary;
    private String modalitiesInStudy;
    private String stationname;
    private String dicomInstitutionName;
    private String facility;
    /**
     * An int, so a study with no facility ID reads 0, while the facility name reads null.
     */
    private int facilityId;
    private String readingphysician;
    private String referphysician;
    private String specialty;
    private String amicasstate;
    private int errorseverity;
    private Date modifieddate;
    private int numstudyimages;
    private int nstudyviewimages;
    private int nstudyviewseries;
    private int reportCount;
    private String studyreporturl;
    /**
     * Kept apart from voiceClips; nothing here derives one from the other, so the count need not
     * equal the array length, and the array may be null.
     */
    private int voiceClipCount;
    private VoiceClip[] voiceClips;
    /**
     * The getters return these arrays themselves, so a caller that writes into one changes this
     * study.
     */
    private Series[] series;
    private StudyStatus[] statuses;
    private CustomTag customTag;
    private TeachingTag teachingTag;
    private String dataSourceName;
    private String retrieveAETitles;
    /**
     * False by default, so a study with no flag set makes the last method return true.
     */
    private boolean extendedStudy;
    private boolean PCSPrior;
    private boolean MPIPrior;

    public String getStudyinstanceuid()
    {
        return studyinstanceuid;
    }

    public String getAccessionnumber()
    {
        return accessionnumber;
    }

    public String getAccessionType()
    {
        return accessionType;
    }

    public String getPatientid()
    {
        return patientid;
    }

    public String getPtIdIssuer()
    {
        return ptIdIssuer;
    }

    public String getPatientDicomName()
    {
        return patientDicomName;
    }

    public String getPatientDisplayName()
    {
        return patientDisplayName;
    }

    public String getPatientbirthdate()
    {
        return patientbirthdate;
    }

    public String getPatientsex()
    {
        return patientsex;
    }

    public String getPatientage()
    {
        return patientage;
    }

    public String getStudydate()
    {
        return studydate;
    }

    public String getStudytime()
    {
        return studytime;
    }

    public String getStudydescription()
    {
        return studydescription;
    }

    public String getStudysummary()
    {
        return studysummary;
    }

    public String getModalitiesInStudy()
    {
        return modalitiesInStudy;
    }

    public String getStationname()
    {
        return stationname;
    }

    public String getDicomInstitutionName()
    {
        return dicomInstitutionName;
    }

    public String getFacility()
    {
        return facility;
    }

    public int getFacilityId()
    {
        return facilityId;
    }

    public String getReadingphysician()
    {
        return readingphysician;
    }

    public String getReferphysician()
    {
        return referphysician;
    }

    public String getSpecialty()
    {
        return specialty;
    }

    public String getAmicasstate()
    {
        return amicasstate;
    }

    public int getErrorseverity()
    {
        return errorseverity;
    }

    public Date getModifieddate()
    {
        return modifieddate;
    }

    public int getNumstudyimages()
    {
        return numstudyimages;
    }

    public int getNstudyviewimages()
    {
        return nstudyviewimages;
    }

    public int getNstudyviewseries()
    {
        return nstudyviewseries;
    }

    public int getReportCount()
    {
        return reportCount;
    }

    public String getStudyreporturl()
    {
        return studyreporturl;
    }

    public int getVoiceClipCount()
    {
        return voiceClipCount;
    }

    public VoiceClip[] getVoiceClips()
    {
        return voiceClips;
    }

    public Series[] getSeries()
    {
        return series;
    }

    /**
     * Each entry covers one dimension. This class neither sorts nor indexes them, so finding
     * dimension 0 means scanning the array.
     */
    public StudyStatus[] getStatuses()
    {
        return statuses;
    }

    public CustomTag getCustomTag()
    {
        return customTag;
    }

    public TeachingTag getTeachingTag()
    {
        return teachingTag;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public String getRetrieveAETitles()
    {
        return retrieveAETitles;
    }

    public boolean isExtendedStudy()
    {
        return extendedStudy;
    }

    public boolean isPCSPrior()
    {
        return PCSPrior;
    }

    public boolean isMPIPrior()
    {
        return MPIPrior;
    }

    /**
     * @return the key that tells the study apart in query results: its study instance UID, or for an exam without one
     *         its patient ID, issuer and accession joined by backslashes (a missing part empty), as a worklist entry keys it.
     */
    public String getKeyIdentifier()
    {
        // A UID that is empty, as well as one that is null, falls back to the composite key,
        // whereas ExamKey.isStudyType counts any non-null UID, empty included, as study-type.
        if (studyinstanceuid == null || studyinstanceuid.isEmpty())
        {
            // Each null part becomes empty, and both backslash separators always stay: patient ID
            // P1, no issuer and accession A9 give P1\\A9 (two backslash characters), and three
            // null parts give just the two backslashes.
            return (patientid == null ? "" : patientid) + "\\" + (ptIdIssuer == null ? "" : ptIdIssuer) + "\\" + (accessionnumber == null ? "" : accessionnumber);
        }
        // A non-empty UID is returned alone and the other three parts are ignored, so two studies
        // with the same UID get the same key whatever their accession numbers.
        return studyinstanceuid;
    }

    /**
     * @return whether the study is on the Merge PACS, not only on an extended node.
     */
    public boolean isOnMergePACS()
    {
        // Derived only from extendedStudy, never from dataSourceName or retrieveAETitles.
        return !extendedStudy;
    }
}
