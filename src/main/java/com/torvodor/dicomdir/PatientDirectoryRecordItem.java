package com.torvodor.dicomdir;

import com.torvodor.study.model.Study;

/**
 *  Class to return attributes of a patient within the directory record sequence item
 *
 */
public class PatientDirectoryRecordItem extends DirectoryRecordSequenceItem {

    //Study Object
    private Study itsStudy;

    /**
     * Constructor to initialize the study oject of the patient
     *
     * @param theStudy
     * @throws NullPointerException
     */
    public PatientDirectoryRecordItem(Study theStudy)
    throws NullPointerException
    {
        // The record type is fixed to "PATIENT". The null check can only follow the super call,
        // which must come first.
        super("PATIENT");
        if(theStudy == null)
        {
            throw new NullPointerException("Study object is empty");
        }
        itsStudy = theStudy;

    }

    /**
     * Return the patient's name from the study object
     *
     */
    public String getPatientName()
    {
        // Each getter reads the study on every call, so changes to the study show up here.
        return itsStudy.getPatientName();
    }

    /**
     * Return the patient's ID from the study object
     *
     */
    public String getPatientID()
    {
        return itsStudy.getPatientID();
    }

    /**
     * Return the issuer of the Patient ID for this patient.
     *
     */
    public String getPtIdIssuer()
    {
        return itsStudy.getPtIDIssuer();
    }

    /**
     * Return the patient's birth date from study object
     *
     */
    public String getPatientBirthDate()
    {
        return itsStudy.getPatientBirthDate();
    }

    /**
     * Return the Gender of patient from the study object
     *
     */
    public String getPatientSex()
    {
        return itsStudy.getPatientSex();
    }

}
