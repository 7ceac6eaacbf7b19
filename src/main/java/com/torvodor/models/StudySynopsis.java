/*
 * Holds the summary of one study as a mutable bean and orders summaries by study time. Data comes
 * in either through the 20-argument constructor, which fills most fields, or through the
 * no-argument constructor and the setters; each setter only replaces its field, with no
 * validation. The only method with logic is compareTo, which reads only studyDateTime. Sorting a
 * list of summaries therefore puts the latest study first and all undated ones last, and a stable
 * sort such as Collections.sort keeps the undated ones in their input order.
 */
package com.torvodor.models;

import java.util.Date;

/**
 * The summary of a study that the viewer keeps for each study of a launched exam: the patient,
 * the study and its statuses, comments and matching flags. Studies sort newest first.
 */
public class StudySynopsis implements Comparable<StudySynopsis>
{
    private String studyInstanceUid;
    private String patientName;
    private String dicomPatientName;
    private String patientId;
    private String ptIdIssuer;
    private String patientBirthDate;
    private String patientSex;
    private String patientAge;
    private String accessionNumber;
    /**
     * The only field compareTo reads. It is stored by reference, so changing a Date after the
     * study sits in a sorted collection leaves that collection out of order.
     */
    private Date studyDateTime;
    private String modality;
    private String studyDescription;
    private String referPhysician;
    private String diagnosticStatus;
    private String lockedStatus;
    private String lockedUser;
    /**
     * Two separate flags; setting one never changes the other.
     */
    private boolean isJailedImagesFlagAvailable;
    private boolean hasJailedImages;
    private String latestCommentContent;
    private String latestCommentErrorFlag;
    /**
     * An Integer, unlike Study's int count, so it is null until set, and unboxing a null into an
     * int throws NullPointerException.
     */
    private Integer reportCount;
    private boolean PCSMatch;
    private boolean MPIMatch;
    /**
     * Also an Integer, so it can be null where Study's matching getter returns an int.
     */
    private Integer numStudyViewImages;
    private String studyReportURL;
    private String dataSource;
    private String retrieveAETitles;
    private boolean fromExtendedNode;
    /**
     * Null until set, not UNKNOWN, and a switch on a null enum throws NullPointerException, so
     * callers must handle null first.
     */
    private Study.RegistrationStatus registrationStatus;

    /**
     * Leaves every field at its default, null for objects and false for booleans, so such a
     * summary sorts with the undated ones.
     */
    public StudySynopsis()
    {
    }

    /**
     * Sets 20 of the 29 fields. dicomPatientName, patientAge, MPIMatch, numStudyViewImages,
     * studyReportURL, dataSource, retrieveAETitles, fromExtendedNode and registrationStatus stay
     * null or false until their setters run. Arguments are stored as given, references included.
     */
    public StudySynopsis(String theStudyInstanceUid, String thePatientName, String thePatientId, String thePtIdIssuer,
        String thePatientBirthDate, String thePatientSex, String theAccessionNumber, Date theStudyDateTime,
        String theModality, String theStudyDescription, String theReferPhysician, String theDiagnosticStatus,
        String theLockedStatus, String theLockedUser, boolean theIsJailedImagesFlagAvailable, boolean theHasJailedImages,
        String theLatestCommentContent, String theLatestCommentErrorFlag, Integer theReportCount, boolean thePCSMatch)
    {
        studyInstanceUid = theStudyInstanceUid;
        patientName = thePatientName;
        patientId = thePatientId;
        ptIdIssuer = thePtIdIssuer;
        patientBirthDate = thePatientBirthDate;
        patientSex = thePatientSex;
        accessionNumber = theAccessionNumber;
        // The Date is kept, not copied, so the caller and this summary share it.
        studyDateTime = theStudyDateTime;
        modality = theModality;
        studyDescription = theStudyDescription;
        referPhysician = theReferPhysician;
        diagnosticStatus = theDiagnosticStatus;
        lockedStatus = theLockedStatus;
        lockedUser = theLockedUser;
        isJailedImagesFlagAvailable = theIsJailedImagesFlagAvailable;
        hasJailedImages = theHasJailedImages;
        latestCommentContent = theLatestCommentContent;
        latestCommentErrorFlag = theLatestCommentErrorFlag;
        reportCount = theReportCount;
        // MPIMatch has no constructor argument and needs setMPIMatch.
        PCSMatch = thePCSMatch;
    }

    public String getStudyInstanceUid()
    {
        return studyInstanceUid;
    }

    public void setStudyInstanceUid(String theStudyInstanceUid)
    {
        studyInstanceUid = theStudyInstanceUid;
    }

    public String getPatientName()
    {
        return patientName;
    }

    public void setPatientName(String thePatientName)
    {
        patientName = thePatientName;
    }

    public String getDicomPatientName()
    {
        return dicomPatientName;
    }

    public void setDicomPatientName(String theDicomPatientName)
    {
        dicomPatientName = theDicomPatientName;
    }

    public String getPatientId()
    {
        return patientId;
    }

    public void setPatientId(String thePatientId)
    {
        patientId = thePatientId;
    }

    public String getPtIdIssuer()
    {
        return ptIdIssuer;
    }

    public void setPtIdIssuer(String thePtIdIssuer)
    {
        ptIdIssuer = thePtIdIssuer;
    }

    public String getPatientBirthDate()
    {
        // Kept as the string given; nothing here parses or checks it, unlike studyDateTime, which
        // is a Date.
        return patientBirthDate;
    }

    public void setPatientBirthDate(String thePatientBirthDate)
    {
        patientBirthDate = thePatientBirthDate;
    }

    public String getPatientSex()
    {
        return patientSex;
    }

    public void setPatientSex(String thePatientSex)
    {
        patientSex = thePatientSex;
    }

    public String getPatientAge()
    {
        return patientAge;
    }

    public void setPatientAge(String thePatientAge)
    {
        patientAge = thePatientAge;
    }

    public String getAccessionNumber()
    {
        return accessionNumber;
    }

    public void setAccessionNumber(String theAccessionNumber)
    {
        accessionNumber = theAccessionNumber;
    }

    public Date getStudyDateTime()
    {
        return studyDateTime;
    }

    /**
     * Replacing the time of a summary already in a sorted collection doesn't reorder that
     * collection.
     */
    public void setStudyDateTime(Date theStudyDateTime)
    {
        studyDateTime = theStudyDateTime;
    }

    public String getModality()
    {
        return modality;
    }

    public void setModality(String theModality)
    {
        modality = theModality;
    }

    public String getStudyDescription()
    {
        return studyDescription;
    }

    public void setStudyDescription(String theStudyDescription)
    {
        studyDescription = theStudyDescription;
    }

    public String getReferPhysician()
    {
        return referPhysician;
    }

    public void setReferPhysician(String theReferPhysician)
    {
        referPhysician = theReferPhysician;
    }

    public String getDiagnosticStatus()
    {
        return diagnosticStatus;
    }

    public void setDiagnosticStatus(String theDiagnosticStatus)
    {
        diagnosticStatus = theDiagnosticStatus;
    }

    public String getLockedStatus()
    {
        return lockedStatus;
    }

    public void setLockedStatus(String theLockedStatus)
    {
        lockedStatus = theLockedStatus;
    }

    public String getLockedUser()
    {
        return lockedUser;
    }

    public void setLockedUser(String theLockedUser)
    {
        lockedUser = theLockedUser;
    }

    public boolean getIsJailedImagesFlagAvailable()
    {
        return isJailedImagesFlagAvailable;
    }

    public void setIsJailedImagesFlagAvailable(boolean theIsJailedImagesFlagAvailable)
    {
        isJailedImagesFlagAvailable = theIsJailedImagesFlagAvailable;
    }

    public boolean getHasJailedImages()
    {
        return hasJailedImages;
    }

    public void setHasJailedImages(boolean theHasJailedImages)
    {
        hasJailedImages = theHasJailedImages;
    }

    public String getLatestCommentContent()
    {
        return latestCommentContent;
    }

    public void setLatestCommentContent(String theLatestCommentContent)
    {
        latestCommentContent = theLatestCommentContent;
    }

    public String getLatestCommentErrorFlag()
    {
        return latestCommentErrorFlag;
    }

    public void setLatestCommentErrorFlag(String theLatestCommentErrorFlag)
    {
        latestCommentErrorFlag = theLatestCommentErrorFlag;
    }

    /**
     * May return null even after the constructor ran, if null was passed to it.
     */
    public Integer getReportCount()
    {
        return reportCount;
    }

    public void setReportCount(Integer theReportCount)
    {
        reportCount = theReportCount;
    }

    public boolean isPCSMatch()
    {
        return PCSMatch;
    }

    public void setPCSMatch(boolean thePCSMatch)
    {
        PCSMatch = thePCSMatch;
    }

    public boolean isMPIMatch()
    {
        return MPIMatch;
    }

    public void setMPIMatch(boolean theMPIMatch)
    {
        MPIMatch = theMPIMatch;
    }

    public Integer getNumStudyViewImages()
    {
        return numStudyViewImages;
    }

    public void setNumStudyViewImages(Integer theNumStudyViewImages)
    {
        numStudyViewImages = theNumStudyViewImages;
    }

    public String getStudyReportURL()
    {
        return studyReportURL;
    }

    public void setStudyReportURL(String theStudyReportURL)
    {
        studyReportURL = theStudyReportURL;
    }

    public String getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(String theDataSource)
    {
        dataSource = theDataSource;
    }

    public String getRetrieveAETitles()
    {
        return retrieveAETitles;
    }

    public void setRetrieveAETitles(String theRetrieveAETitles)
    {
        retrieveAETitles = theRetrieveAETitles;
    }

    public boolean isFromExtendedNode()
    {
        // Set only by its setter; the constructor leaves it false.
        return fromExtendedNode;
    }

    public void setFromExtendedNode(boolean theFromExtendedNode)
    {
        fromExtendedNode = theFromExtendedNode;
    }

    public Study.RegistrationStatus getRegistrationStatus()
    {
        return registrationStatus;
    }

    public void setRegistrationStatus(Study.RegistrationStatus theRegistrationStatus)
    {
        registrationStatus = theRegistrationStatus;
    }

    /**
     * Orders studies by their study date and time, newest first; a study without one
     * sorts after every dated study.
     */
    public int compareTo(StudySynopsis theOther)
    {
        // Undated studies are handled before any Date call, which would otherwise throw
        // NullPointerException; a null theOther still throws when its field is read.
        if (studyDateTime == null || theOther.studyDateTime == null)
        {
            // Two undated studies tie.
            if (studyDateTime == null && theOther.studyDateTime == null)
            {
                // A result of 0 means equal times, not the same study, and this class doesn't
                // override equals. A TreeSet or TreeMap keyed by these summaries keeps only one of
                // several that have equal or missing times.
                return 0;
            }
            // Here exactly one study is undated. If this one is undated the result is 1, so it
            // sorts after the other; if the other is undated the result is -1, so this one sorts
            // first.
            return studyDateTime == null ? 1 : -1;
        }
        // The operands are swapped to sort newest first. If this study's time is later than the
        // other's, theOther's Date compares below it, the result is negative, and this study comes
        // first.
        return theOther.studyDateTime.compareTo(studyDateTime);
    }
}
