/*
 * Describes an exam to open, identified by a study locator alone, a study instance UID, patient
 * and accession fields, or a retrievable exam. Setting the UID or a retrievable exam rebuilds the
 * exam key from that UID. The locator decides whether the exam counts as local (a file URL) or as
 * a server exam. Optional allowed series UIDs and an external-volume flag travel with it.
 */
package com.zennerel.workflow;

import com.torvodor.models.ExamKey;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.viewer.util.StudyLocator;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for exams to be launched from the worklist
 *
 */
public class LaunchableExam {

    private static final Logger logger = Logger.getLogger(LaunchableExam.class);

    /**
     * Stays null after the locator-only constructor until setStudyInstanceUID or
     * setRetrievableExam runs, so getStudyInstanceUID needs one of those first.
     */
    private ExamKey examKey;
    private StudyLocator studyLocator;
    private RetrievableExam retrievableExam;
    
    // the series UIDs for the images that should be loaded from this study
    private List<String> allowedSeriesUIDs = null;

    private boolean isFromExternalVolume = false;

    /**
     * Used for external file launches
     * @param studyLocator
     */
    public LaunchableExam(StudyLocator studyLocator) {
        this.studyLocator = studyLocator;
    }

    /**
     * Used for external studyInstanceUID launches
     * @param studyInstanceUID
     * @param studyLocator
     */
    public LaunchableExam(String studyInstanceUID, StudyLocator studyLocator) {
        this.studyLocator = studyLocator;
        this.setStudyInstanceUID(studyInstanceUID);
    }

    /**
     * Used for external drill down launches
     */
    public LaunchableExam(String patientID, String patientIDIssuer, String accessionNumber, StudyLocator studyLocator) {
        // The key is built from the accession number, patient ID and issuer. A later
        // setStudyInstanceUID or setRetrievableExam replaces it.
        examKey = new ExamKey(accessionNumber, patientID, patientIDIssuer);
        this.studyLocator = studyLocator;
    }

    public LaunchableExam(RetrievableExam retrievableExam, StudyLocator studyLocator) {
    	this.setRetrievableExam(retrievableExam);
        this.studyLocator = studyLocator;
    }

    public String getStudyInstanceUID() {
        return examKey.getStudyInstanceUID();
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        // A differing UID is only logged. The key is still replaced below with one built from the
        // new UID alone, which drops any patient or accession fields.
        if (examKey != null && examKey.getStudyInstanceUID() != null && !examKey.getStudyInstanceUID().equals(
                studyInstanceUID)) {
            logger.error("StudyInstanceUID for exam has changed from " + examKey.getStudyInstanceUID() + " to "
                    + studyInstanceUID);
        }
        examKey = new ExamKey(studyInstanceUID);
    }

    public RetrievableExam getRetrievableExam() {
        return retrievableExam;
    }

    public void setRetrievableExam(RetrievableExam retrievableExam) {
    	this.retrievableExam = retrievableExam;
    	// Passing null clears the retrievable exam but keeps the current key.
    	if (retrievableExam != null) {
    		if (examKey != null && examKey.getStudyInstanceUID() != null && !examKey.getStudyInstanceUID().equals(
    				retrievableExam.getStudyInstanceUID())) {
    			logger.error("StudyInstanceUID for exam has changed from " + examKey.getStudyInstanceUID() + " to "
    					+ retrievableExam.getStudyInstanceUID());
    		}
    		examKey = new ExamKey(retrievableExam.getStudyInstanceUID());
    	}
    }

    public List<String> getAllowedSeriesUIDs() {
        return allowedSeriesUIDs;
    }

    public void setAllowedSeriesUIDs(List<String> allowedSeriesUIDs) {
        this.allowedSeriesUIDs = allowedSeriesUIDs;
    }
    
    public boolean isFromExternalVolume() {
        return isFromExternalVolume;
    }

    public void setFromExternalVolume(boolean isFromExternalVolume) {
        this.isFromExternalVolume = isFromExternalVolume;
    }

    public StudyLocator getStudyLocator() {
        return studyLocator;
    }
    
    public void setStudyLocator(StudyLocator studyLocator) {
		this.studyLocator = studyLocator;
	}

	public boolean isLocalExam() {
        // isLocalExam and isServerExam are never both true, and both are false when no locator is
        // set.
        return studyLocator != null && studyLocator.isFileURL();
    }

    public boolean isServerExam() {
        return studyLocator != null && !studyLocator.isFileURL();
    }

    public boolean hasStudy() {
        // A local exam counts as having a study whatever the key holds. Otherwise the result
        // depends on examKey, which must be non-null.
        return isLocalExam() || examKey.isStudyType();
    }

    public ExamKey getExamKey() {
        return examKey;
    }    

}
