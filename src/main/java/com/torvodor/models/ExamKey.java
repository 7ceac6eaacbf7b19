package com.torvodor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The key of an exam: either its study instance UID (a study-type key), or the patient ID,
 * its issuer and the accession number of an order. Two keys are equal when all four parts are.
 */
public class ExamKey
{
    private String studyInstanceUID;
    private String accessionNumber;
    private String patientID;
    private String ipid;

    public ExamKey(String theStudyInstanceUID)
    {
        studyInstanceUID = theStudyInstanceUID;
    }

    public ExamKey(String theAccessionNumber, String thePatientID, String theIpid)
    {
        this(null, theAccessionNumber, thePatientID, theIpid);
    }

    public ExamKey(String theStudyInstanceUID, String theAccessionNumber, String thePatientID, String theIpid)
    {
        studyInstanceUID = theStudyInstanceUID;
        accessionNumber = theAccessionNumber;
        patientID = thePatientID;
        ipid = theIpid;
    }

    /**
     * @return the study-type keys of the study instance UIDs.
     */
    public static List<ExamKey> getExamKeys(List<String> theStudyInstanceUIDs)
    {
        List<ExamKey> aKeys = new ArrayList<ExamKey>();
        if (theStudyInstanceUIDs != null)
        {
            for (String aStudyInstanceUID : theStudyInstanceUIDs)
            {
                aKeys.add(new ExamKey(aStudyInstanceUID));
            }
        }
        return aKeys;
    }

    /**
     * @return the study instance UIDs of the keys.
     */
    public static List<String> getStudyInstanceUIDs(List<ExamKey> theExamKeys)
    {
        List<String> aStudyInstanceUIDs = new ArrayList<String>();
        if (theExamKeys != null)
        {
            for (ExamKey aKey : theExamKeys)
            {
                aStudyInstanceUIDs.add(aKey.getStudyInstanceUID());
            }
        }
        return aStudyInstanceUIDs;
    }

    /**
     * @return whether the key names the exam by its study instance UID.
     */
    public boolean isStudyType()
    {
        return studyInstanceUID != null;
    }

    public String getStudyInstanceUID()
    {
        return studyInstanceUID;
    }

    public String getAccessionNumber()
    {
        return accessionNumber;
    }

    public String getPatientID()
    {
        return patientID;
    }

    public String getIpid()
    {
        return ipid;
    }

    public boolean equals(Object theOther)
    {
        if (!(theOther instanceof ExamKey))
        {
            return false;
        }
        ExamKey anOther = (ExamKey) theOther;
        return equal(studyInstanceUID, anOther.studyInstanceUID) && equal(accessionNumber, anOther.accessionNumber)
            && equal(patientID, anOther.patientID) && equal(ipid, anOther.ipid);
    }

    public int hashCode()
    {
        int aHash = 0;
        for (String aPart : new String[] {studyInstanceUID, accessionNumber, patientID, ipid})
        {
            aHash = 31 * aHash + (aPart == null ? 0 : aPart.hashCode());
        }
        return aHash;
    }

    /**
     * @return "StudyInstanceUID=..." for a study-type key, else "Accession=... PatientID=... IPID=...".
     */
    public String toString()
    {
        return isStudyType() ? "StudyInstanceUID=" + studyInstanceUID
            : "Accession=" + accessionNumber + " PatientID=" + patientID + " IPID=" + ipid;
    }

    private static boolean equal(String theFirst, String theSecond)
    {
        return theFirst == null ? theSecond == null : theFirst.equals(theSecond);
    }
}
