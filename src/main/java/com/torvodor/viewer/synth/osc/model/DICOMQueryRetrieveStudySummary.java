/*
 * Holds one study's summary as reported by a query/retrieve provider, filled field by field
 * through setValue with name/value string pairs. Each recognised tag name goes either to an
 * inherited setter of OSCStudySummary or to a local field. The study date, time and summary text
 * are kept as the raw strings received. toString prints the collected values back under the same
 * tag names, one per line.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.viewer.util.StudyLocator;

/**
 * This class holds the data for the summary of a
 * particular study returned by the query/retrieve service
 * provider.
 *
 */
public class DICOMQueryRetrieveStudySummary extends OSCStudySummary {

	/**
	 * Tag names accepted by setValue and used as labels by toString; matching is exact and
	 * case-sensitive.
	 */
	private static final String STUDY_DESCRIPTION = "Study_Description";
	private static final String STUDYINSTANCEUID = "StudyInstanceUID";
	private static final String IN_TORVODOR = "In_Torvodor";
	private static final String PHYSICIAN = "Physician";
	private static final String REFERRING_PHYSICIAN = "Referring_Physician";
	private static final String ACCESSION = "Accession";
	private static final String STUDY_DATE = "Study_Date";
	private static final String STUDY_TIME = "Study_Time";
	private static final String STUDY_SUMMARY = "Study_Summary";
	private static final String PATIENT_NAME = "Patient_Name";
	private static final String PATIENT_ID = "Patient_ID";
	private static final String PTIDISSUER = "IPID";
	private static final String DATE_OF_BIRTH = "Date_Of_Birth";
	private static final String MODALITY = "Modality";

    public static final String STUDY_START = "Study_Start";
    public static final String STUDY_END = "Study_End";

    /**
     * Date and time as received from the provider, with no parsing or reformatting.
     */
    private String itsFormattedStudyDate;
    private String itsFormattedStudyTime;
    /**
     * Set from the In_Torvodor tag; false until that tag is given.
     */
    private boolean itsIsInTorvodor;
    private String itsStudySummary;

    /* (non-Javadoc)
     * @see com.torvodor.viewer.synth.osc.model.OSCStudySummary#getStudyLocator()
     */
    public StudyLocator getStudyLocator()  throws Exception {
        return null;
    }

    /**
     * Assigns a value of a particular tag in this study summary.
     * @param theTagName the name of the tag
     * @param theTagValue the value to be assigned
     */
    public void setValue(String theTagName, String theTagValue)  throws Exception {
    	// A null tag name throws NullPointerException here, before any branch is tried.
    	if (theTagName.equals(STUDY_DESCRIPTION)) {
    		setStudyDescription(theTagValue);
    	} else if (theTagName.equals(STUDYINSTANCEUID)) {
    		setStudyInstanceUID(theTagValue);
    	} else if (theTagName.equals(IN_TORVODOR)) {
    		// Boolean.parseBoolean gives true only for "true" in any letter case; null, "yes" or
    		// "1" all give false.
    		itsIsInTorvodor= Boolean.parseBoolean(theTagValue);
    	} else if (theTagName.equals(PHYSICIAN)) {
    		setReadingPhysician(theTagValue);
    	} else if (theTagName.equals(REFERRING_PHYSICIAN)) {
    		setReferPhysician(theTagValue);
    	} else if (theTagName.equals(ACCESSION)) {
    		setAccessionNumber(theTagValue);
    	} else if (theTagName.equals(STUDY_DATE)) {
    		setStudyDate(theTagValue);
    	} else if (theTagName.equals(STUDY_TIME)) {
    		setStudyTime(theTagValue);
    	} else if (theTagName.equals(STUDY_SUMMARY)) {
    		setStudySummary(theTagValue);
    	} else if (theTagName.equals(PATIENT_NAME)) {
    		setPatientName(theTagValue);
    	} else if (theTagName.equals(PATIENT_ID)) {
    		setPatientID(theTagValue);
    	} else if (theTagName.equals(PTIDISSUER)) {
    		setPtIDIssuer(theTagValue);
    	} else if (theTagName.equals(DATE_OF_BIRTH)) {
    		// A null date of birth is skipped, leaving any earlier value in place.
    		if (theTagValue != null) {
    		    try {
    				// Only the year-month-day form is accepted, e.g. "1980-04-23"; other forms
    				// make parseDate throw, and the birth date stays as it was.
    				setPatientBirthDate(parseDate(theTagValue, "yyyy-MM-dd"));
    			} catch (Exception theException) {
    				// not a date do not set the value.
    			}
    		}
    	} else if (theTagName.equals(MODALITY)) {
    		setSeriesModalitiesString(theTagValue);
    	} else {
    		// Any name not listed above, for example "Study_Start", is rejected so the caller
    		// learns of the unknown tag.
    		throw new Exception("Invalid tag name. TagName is "+theTagName);
    	}
    }

    private void setStudySummary(String theTagValue) {
		itsStudySummary= theTagValue;
	}

	private void setStudyDate(String theTagValue) {
		itsFormattedStudyDate= theTagValue;
	}

    /**
     * Returns the study date as it was assigned.
     * @return the study date.
     */
    public String getStudyDate() {
            return itsFormattedStudyDate;
    }

	private void setStudyTime(String theTagValue) {
		itsFormattedStudyTime= theTagValue;
	}

    /**
     * Returns the study time as it was assigned.
     * @return the study time.
     */
    public String getStudyTime() {
            return itsFormattedStudyTime;
    }

    private String getStudySummary() {
		return itsStudySummary;
	}

	/**
     * Returns the study date; the stored value is returned unchanged.
     * @return the study date
     */
    public String getDateInDICOMFormat() {
            // No conversion happens: whatever string setValue stored under Study_Date comes back
            // as is, or null if none was set.
            return getStudyDate();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder aBuffer= new StringBuilder();
        aBuffer.append(STUDY_DESCRIPTION+":"+getStudyDescription()+"\n");
        aBuffer.append(STUDYINSTANCEUID+":"+getStudyInstanceUID()+"\n");
        aBuffer.append(IN_TORVODOR+":"+itsIsInTorvodor+"\n");
        aBuffer.append(PHYSICIAN+":"+getReadingPhysician()+"\n");
        aBuffer.append(REFERRING_PHYSICIAN+":"+getReferPhysician()+"\n");
        aBuffer.append(ACCESSION+":"+getAccessionNumber()+"\n");
        // This line uses the inherited date-and-time value, not the string stored by setValue; the
        // stored study time has no line of its own.
        aBuffer.append(STUDY_DATE+":"+getStudyDateAndTime()+"\n");
        // getStudySummary is private, so this is its only reader in the class.
        aBuffer.append(STUDY_SUMMARY+":"+getStudySummary()+"\n");
        aBuffer.append(PATIENT_NAME+":"+getPatientName()+"\n");
        aBuffer.append(PATIENT_ID+":"+getPatientID()+"\n");
        aBuffer.append(PTIDISSUER+":"+getPtIDIssuer()+"\n");
        aBuffer.append(DATE_OF_BIRTH+":"+getPatientBirthDate()+"\n");
        aBuffer.append(MODALITY+":"+getSeriesModalitiesString()+"\n");
        return aBuffer.toString();
    }
}
