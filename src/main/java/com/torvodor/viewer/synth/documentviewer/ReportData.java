/*
 * Mutable holder for one report: the names and IDs of the radiologist, transcriptionist and
 * attending doctor, a status string, a date-time and a list of report strings. Every setter stores
 * exactly what it is given. Every field starts as null until it is set.
 */
package com.torvodor.viewer.synth.documentviewer;

import java.util.Date;
import java.util.List;

public class ReportData {
	
	/**
	 * Initialised to null explicitly; itsStatus, itsDateTime and itsReports are null by default as
	 * well.
	 */
	private String itsRadiologistName = null;
	private String itsTranscriptionistName = null;
	private String itsAttendingDoctorName = null;
	private String itsAttendingDoctorId = null;
	private String itsRadiologistId = null;
	private String itsTranscriptionistId = null;
	private String itsStatus;
	private Date itsDateTime;
	/**
	 * Held by reference: setReports keeps the caller's list and getReports hands back that same
	 * list, so changes made on either side are shared.
	 */
	private List<String> itsReports;
	
	public String getRadiologistName() {
		return itsRadiologistName;
	}
	public void setRadiologistName(String theRadiologistName) {
		itsRadiologistName = theRadiologistName;
	}	
	
	public String getAttendingDoctorName() {
		return itsAttendingDoctorName;
	}
	public void setAttendingDoctorName(String theAttendingDoctorName) {
		itsAttendingDoctorName = theAttendingDoctorName;
	}
	public String getAttendingDoctorId() {
		return itsAttendingDoctorId;
	}
	public void setAttendingDoctorId(String theAttendingDoctorId) {
		itsAttendingDoctorId = theAttendingDoctorId;
	}	
	public List<String> getReports() {
		return itsReports;
	}
	public void setReports(List<String> theReports) {
		itsReports = theReports;
	}
	
	public String getTranscriptionistName() {
		return itsTranscriptionistName;
	}
	public void setTranscriptionistName(String theTranscriptionistName) {
		itsTranscriptionistName = theTranscriptionistName;
	}
	public String getRadiologistId() {
		return itsRadiologistId;
	}
	public void setRadiologistId(String theRadiologistId) {
		itsRadiologistId = theRadiologistId;
	}
	public String getTranscriptionistId() {
		return itsTranscriptionistId;
	}
	public void setTranscriptionistId(String theTranscriptionistId) {
		itsTranscriptionistId = theTranscriptionistId;
	}
	public String getStatus() {
		return itsStatus;
	}
	public void setStatus(String theStatus) {
		itsStatus = theStatus;
	}
	public Date getDateTime() {
		return itsDateTime;
	}
	public void setDateTime(Date theDateTime) {
		itsDateTime = theDateTime;
	}
	
	


}
