package com.torvodor.viewer.synth.ui.radstream;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.ui.UIUtilities;

/**
 * Table data class. This is the class used to 
 * store all the data that the Manual Table Data is managing.
 */
public class ManualValidationTableData {
	
	/**
	 * Plain holder for one row of the manual validation table. Setters store values as given, null
	 * included, with no checks.
	 */
	private String itsPatientID;
	private String itsPtIdIssuer;
	private String itsAccessionNumber;
	private String itsPatientDOB;
	private String itsPatientSex;
	private String itsPatientName;
	private String itsDescription;
	private String itsStationName;
	private String itsSchedDateTime;
	private String itsReqProcId;
	
	/**
	 * Get the AccessionNumber
	 * @return String the accession number
	 */
	public String getAccessionNumber() {
		return itsAccessionNumber;
	}
	/**
	 * set the AccessionNumber
	 * @param accessionNumber given String the accession number
	 */
	public void setAccessionNumber(String accessionNumber) {
		this.itsAccessionNumber = accessionNumber;
	}
	/**
	 * get the PatientID
	 * @return the Patient ID
	 */
	public String getPatientID() {
		return itsPatientID;
	}
	/**
	 * set the PatientID
	 * @param patientID given String ID of patient
	 */
	public void setPatientID(String patientID) {
		this.itsPatientID = patientID;
	}
	/**
	 * get the PtIdIssuer
	 * @return the Patient Issuer
	 */
	public String getPtIdIssuer() {
		return itsPtIdIssuer;
	}
	/**
	 * set the PtIdIssuer
	 * @param thePtIdIssuer set the Patient Issuer
	 */
	public void setPtIdIssuer(String thePtIdIssuer) {
		this.itsPtIdIssuer = thePtIdIssuer;
	}
	/**
	 * get the Patient Birthdate
	 * @return String the Birthdate
	 */
	public String getPatientBirthdate() {
		// Reads the same field that setPatientDOB writes.
		return itsPatientDOB;
	}
	/**
	 * set the Patient Birth date 
	 * @param patientDOB give string the Birthdate 
	 */
	public void setPatientDOB(String patientDOB) {
		this.itsPatientDOB = patientDOB;
	}
	/**
	 * get the Patient Sex 
	 * @return String the Patient Sex
	 */
	public String getPatientSex() {
		return itsPatientSex;
	}
	/**
	 * set the Sex of the patient 
	 * @param patientSex given String the patient sex
	 */
	public void setPatientSex(String patientSex) {
		this.itsPatientSex = patientSex;
	}

	/**
	 * Get the Procedure Description
	 * @return String the procedure description
	 */
	public String getDescription() {
		return itsDescription;
	}
	/**
	 * Set the Procedure Description
	 * @param theSchedProcDesc given String the scheduled procedure description
	 */
	public void setDescription(String theSchedProcDesc) {
		this.itsDescription = theSchedProcDesc;
	}
	/**
	 * get the Patient Name 
	 * @return string Patient Name
	 */
	public String getPatientName() {
		return itsPatientName;
	}
	/**
	 * Set the PatientName
	 * @param patientName given String patient name
	 */
	public void setPatientName(String patientName) {
		this.itsPatientName = patientName;
	}
	/**
	 * Set the station name
	 * @param stationAETitle given String  station name(like dcmrcv2)
	 */
	public void setStationName(String stationAETitle) {
		this.itsStationName = stationAETitle;
	}
	/**
	 * get the Station Name
	 * @return String station name
	 */
	public String getStationName() {
		return itsStationName;
	}
	/**
	 * set the Date and Time
	 * @param scheduledDateTime given String  scheduled date/time
	 */
	public void setSchedDateTime(String scheduledDateTime) {
		this.itsSchedDateTime = scheduledDateTime;
	}
	/** 
	 * get the scheduled date time 
	 * @return String get the scheduled date/time
	 */
	public String getSchedDateTime() {
		return itsSchedDateTime;
	}
	/**
	 * Set the reqProcId.
	 * @param reqprocid, This is the value that is going to be set to the reqProcId.
	 */
	public void seReqProcId(String reqprocid) {
		itsReqProcId = reqprocid;
	}
	/**
	 * Get the reqProcId.
	 * @return String reqProcId.
	 */
	public String getReqProcId() {
		return itsReqProcId;
	}
	/**
	 * Get the Patient DOB and then Sex In the row of the table we want to display the information in the following
	 * format: DOBDate/Sex
	 * @return gender and birthdate of patient
	 */
	public String getPatientDOBAndSex() {
		String PatientDOBSex= UIUtilities.formatOrderDateForDisplay(itsPatientDOB) + "/" + (StringUtils.isNullOrEmpty(itsPatientSex)?"":itsPatientSex);
		
		return PatientDOBSex;
	}

}
