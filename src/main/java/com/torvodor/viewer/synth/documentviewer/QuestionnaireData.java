/*
 * Holds one question and its answer for a patient and study instance UID. Plain getters and
 * setters store and return values unchanged, with no checks.
 */
package com.torvodor.viewer.synth.documentviewer;

public class QuestionnaireData {
	
	private String itsPatientID;
	private String itsStudyInstanceUID;
	/**
	 * The question and answer IDs are boxed Integers, so they stay null until they are set.
	 */
	private Integer itsQuestionID;
	private Integer itsAnswerID;  
	private String itsQuestionText;
	private String itsAnswerText;
	
	public Integer getAnswerID() {
		return itsAnswerID;
	}
	public void setAnswerID(Integer integer) {
		itsAnswerID = integer;
	}
	
	public String getAnswerText() {
		return itsAnswerText;
	}
	public void setAnswerText(String theAnswerText) {
		itsAnswerText = theAnswerText;
	}	
	public String getPatientID() {
		return itsPatientID;
	}
	public void setPatientID(String thePatientID) {
		itsPatientID = thePatientID;
	}
	public Integer getQuestionID() {
		return itsQuestionID;
	}
	public void setQuestionID(Integer integer) {
		itsQuestionID = integer;
	}
	public String getQuestionText() {
		return itsQuestionText;
	}
	public void setQuestionText(String theQuestionText) {
		itsQuestionText = theQuestionText;
	}
	public String getStudyInstanceUID() {
		return itsStudyInstanceUID;
	}
	public void setStudyInstanceUID(String theStudyInstanceUID) {
		itsStudyInstanceUID = theStudyInstanceUID;
	}

}
