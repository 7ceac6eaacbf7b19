/*
 * Holds one patient's identity and demographics, plus the dashboard's exams grouped as primary,
 * pending, relevant, other and foreign. One constructor derives everything from a loaded primary
 * study and builds the primary exam from it; the other takes plain strings and builds no exams.
 * Display getters format name, birth date, sex and age through shared helpers. dispose tears down
 * the primary exam and empties the groups.
 */
package com.torvodor.viewer.synth.patdashboard.model;

import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.workflow.LoadExamUtils;

import java.util.ArrayList;

public class PDPatient {
	private String m_sPatientId = null;

	private String m_sPtIDIssuer = null;

	private String m_sPatientName = null;

	private String m_sPatientDob = null;

	private String m_sPatientSex = null;

	private String m_sPatientAge = null;

	/** Study date of the primary study, used when computing the patient age */
	private String m_studyDate = null;

	/**
	 * Set by the study-based constructor or by setPrimaryExam; it stays null for the string
	 * constructor until set.
	 */
	private PDExam m_primaryExam = null;

	/**
	 * The four groups start as empty lists and become null only after dispose.
	 */
	private ArrayList<PDExam> m_pendingExams = new ArrayList<PDExam>();

	private ArrayList<PDExam> m_relevantExams = new ArrayList<PDExam>();

	private ArrayList<PDExam> m_otherExams = new ArrayList<PDExam>();

	private ArrayList<PDExam> m_foreignExams = new ArrayList<PDExam>();

	/**
	 * With a null primary study nothing is filled, and demographics, study date and primary exam
	 * all stay null. Otherwise the primary exam is linked back to this patient and given a
	 * one-item study list built from the study, the order and reports, and a status looked up from
	 * the study manager by the study's instance UID.
	 */
	public PDPatient(StudyManager studyManager, Study primaryStudy,PDOrder primaryOrder,ArrayList<PDReport> primaryReports) {
		super();
		if ( primaryStudy != null ) {
			m_sPatientId = primaryStudy.getPatientID();
			m_sPtIDIssuer = primaryStudy.getPtIDIssuer();

			m_sPatientName = primaryStudy.getPatientName();
			m_sPatientDob = primaryStudy.getPatientBirthDate();
			m_sPatientSex = primaryStudy.getPatientSex();
			m_sPatientAge = primaryStudy.getPatientAge();


			m_primaryExam = new PDExam(this);
			ArrayList<StudySynopsis> stuList = new ArrayList<StudySynopsis>();
			stuList.add(LoadExamUtils.makeStudySynopsis(primaryStudy));
			m_primaryExam.setStudies(stuList);
			m_primaryExam.setOrder(primaryOrder);
			m_primaryExam.setReports(primaryReports);
			m_primaryExam.setStatus(studyManager.getStudyStatusString(primaryStudy.getStudyInstanceUID()));
			m_studyDate = primaryStudy.getStudyDate();
		}
	}

	/**
	 * Creates no exams; the primary exam stays null until setPrimaryExam is called.
	 */
	public PDPatient( String patientId, String patientName, String patientDob, String patientSex, String ptIDIssuer, String studyDate, String patientAge ) {
		super();
		m_sPatientId = patientId;
		m_sPtIDIssuer = ptIDIssuer;

		m_sPatientName = patientName;
		m_sPatientDob = patientDob;
		m_sPatientSex = patientSex;
		m_studyDate = studyDate;
		m_sPatientAge = patientAge;
	}


	/**
	 * Unlike the frame title, this adds the ID issuer, shown as an empty field when null, and
	 * returns "" for a null patient. The result reads "[ name | dob | sex | issuer | id ]".
	 */
	public static String getFormattedPatInfo( PDPatient patientInfo ) {
		if (patientInfo == null)
			return "";
		StringBuffer sb = new StringBuffer(128);
		sb.append("[ ");
		sb.append( patientInfo.getPatientNameFormatted(false));
		sb.append(" | ");
		sb.append(patientInfo.getPatientDobFormatted());
		sb.append(" | ");
		sb.append(patientInfo.getPatientSex());
		sb.append(" | ");
		sb.append((patientInfo.getPtIDIssuer()==null?"":patientInfo.getPtIDIssuer()));
		sb.append(" | ");
		sb.append(patientInfo.getPatientId());
		sb.append(" ]");

		return sb.toString();
	}


	/**
	 * @param patientDob the patientDob to set
	 */
	public void setPatientDob(String patientDob) {
		this.m_sPatientDob = patientDob;
	}

	/**
	 * @param patientName the patientName to set
	 */
	public void setPatientName(String patientName) {
		this.m_sPatientName = patientName;
	}

	/**
	 * @param patientSex the patientSex to set
	 */
	public void setPatientSex(String patientSex) {
		this.m_sPatientSex = patientSex;
	}

	/**
	 * @param patientId the patientId to set
	 */
	public void setPatientId(String patientId) {
		this.m_sPatientId = patientId;
	}
	
	/**
	 * @param ptIDIssuer the ptIDIssuer to set
	 */
	public void setPtIDIssuer(String ptIDIssuer) {
		this.m_sPtIDIssuer = ptIDIssuer;
	}

	/**
	 * @return the patientDob
	 */
	public String getPatientDob() {
		return m_sPatientDob;
	}

	/**
	 * @return the patientDob formatted
	 */
	public String getPatientDobFormatted() {
		// A null birth date becomes "" here instead of being passed to the date formatter.
		if ( m_sPatientDob == null )
			return "";
		return UIUtilities.formatDate(m_sPatientDob);
	}

	/**
	 * @return the patientAge
	 */
	public String getPatientAge() {
		// The helper receives the primary study date, the stored age and the birth date and
		// decides the age from them; the stored age is not returned directly.
		return ClientDisplayUtils.getPatientAge(m_studyDate, m_sPatientAge, m_sPatientDob);
	}

	/**
	 * @return the patientId
	 */
	public String getPatientId() {
		return m_sPatientId;
	}
	
	/**
	 * @return the ptIDIssuer
	 */
	public String getPtIDIssuer() {
		return m_sPtIDIssuer;
	}

	/**
	 * @return the patientName
	 */
	public String getPatientName() {
		return m_sPatientName;
	}

	/**
	 * @return the patientNameFormatted
	 */
	public String getPatientNameFormatted() {
		return ClientDisplayUtils.formatDICOMPersonName( m_sPatientName);
	}

	/**
	 * @return the patientNameFormatted
	 */
	public String getPatientNameFormatted(boolean isUKFormat) {
		// The flag is passed straight to the name formatter; the title and patient-info strings
		// both pass false.
		return ClientDisplayUtils.formatDICOMPersonName( m_sPatientName, isUKFormat);
	}

	/**
	 * @return the patientSex
	 */
	public String getPatientSex() {
		// The raw sex value is stored and formatted on every read; the setter keeps the
		// unformatted value.
		return ClientDisplayUtils.getFormattedSex(this.m_sPatientSex);
	}

	/**
	 * @param primaryExam the primaryExam to set
	 */
	public void setPrimaryExam(PDExam primaryExam) {
		this.m_primaryExam = primaryExam;
	}

	/**
	 * @return the primaryExam
	 */
	public PDExam getPrimaryExam() {
		return m_primaryExam;
	}

	/**
	 * @param pendingExams the pendingExams to set
	 */
	public void setPendingExams(ArrayList<PDExam> pendingExams) {
		// The group setters keep the caller's list object itself, so a later dispose clears that
		// list too.
		this.m_pendingExams = pendingExams;
	}

	/**
	 * @return the pendingExams
	 */
	public ArrayList<PDExam> getPendingExams() {
		return m_pendingExams;
	}

	/**
	 * @param relevantExams the relevantExams to set
	 */
	public void setRelevantExams(ArrayList<PDExam> relevantExams) {
		this.m_relevantExams = relevantExams;
	}

	/**
	 * @return the relevantExams
	 */
	public ArrayList<PDExam> getRelevantExams() {
		return m_relevantExams;
	}

	/**
	 * @param otherExams the otherExams to set
	 */
	public void setOtherExams(ArrayList<PDExam> otherExams) {
		this.m_otherExams = otherExams;
	}

	/**
	 * @return the otherExams
	 */
	public ArrayList<PDExam> getOtherExams() {
		return m_otherExams;
	}

	/**
	 * @param foreignExams the foreignExams to set
	 */
	public void setForeignExams(ArrayList<PDExam> foreignExams) {
		this.m_foreignExams = foreignExams;
	}

	/**
	 * @return the foreignExams
	 */
	public ArrayList<PDExam> getForeignExams() {
		return m_foreignExams;
	}

	/**
	 * Builds a demo patient with a new primary exam that has no studies, and fills the groups from
	 * createSampleExams: entry 1 is pending, 2 and 3 are relevant, 4 and 5 are other, and 6 is
	 * foreign.
	 */
	public static PDPatient getSamplePatientInfo() {
		PDPatient patientInfo = new PDPatient ( "12345678", "Smith, John M", "20070707", "M", "Smith's IPID", "", "23" );
		ArrayList<PDExam> exams = PDExam.createSampleExams();
		PDExam primaryExam=new PDExam( patientInfo );
		patientInfo.setPrimaryExam(primaryExam);
		ArrayList<PDExam> pendingExams=new ArrayList<PDExam>();
		pendingExams.add(exams.get(1));
		patientInfo.setPendingExams(pendingExams);
		ArrayList<PDExam> relevantExams=new ArrayList<PDExam>();
		relevantExams.add(exams.get(2));
		relevantExams.add(exams.get(3));
		patientInfo.setRelevantExams(relevantExams);
		ArrayList<PDExam> otherExams=new ArrayList<PDExam>();
		otherExams.add(exams.get(4));
		otherExams.add(exams.get(5));
		patientInfo.setOtherExams(otherExams);
		ArrayList<PDExam> foreignExams=new ArrayList<PDExam>();
		foreignExams.add(exams.get(6));
		patientInfo.setForeignExams(foreignExams);
		return patientInfo;
	}
	
	/**
	 * Disposes the primary exam first, which empties its study list, then clears and drops the
	 * four groups. The grouped exams themselves are not disposed, and the group getters return
	 * null afterwards.
	 */
	public void dispose(){
		m_primaryExam.dispose();
		m_pendingExams.clear();
		m_relevantExams.clear();
		m_otherExams.clear();
		m_foreignExams.clear();
		
		m_pendingExams = null;
		m_relevantExams = null;
		m_otherExams = null;
		m_foreignExams = null;
	}

}
