/*
 * Holds a shorter set of study details than StudySummary as a JAXB-bound bean with field access.
 * JAXB reads and writes the fields directly, using the element names and order given by the
 * annotations, and the plain accessors serve only Java callers. Here lock state and the latest
 * comment are carried as strings rather than as a boolean and a comment object. There are no lists
 * and no cross-field checks.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder follows the XML element names sorted by character code, with uppercase before
 * lowercase. That is why mpiMatch (written as MPIMatch) comes before modality, and pcsMatch
 * (PCSMatch) comes before patientBirthDate. Each field must appear here once, using its Java field
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studySynopsis", propOrder = { "accessionNumber", "dataSource", "diagnosticStatus", "fromExtendedNode", "hasJailedImages", "isJailedImagesFlagAvailable", "latestCommentContent", "latestCommentErrorFlag", "lockedStatus", "lockedUser", "mpiMatch", "modality", "pcsMatch", "patientBirthDate", "patientId", "patientName", "patientSex", "ptIdIssuer", "referPhysician", "registrationStatus", "reportCount", "retrieveAETitles", "studyDateTime", "studyDescription", "studyInstanceUid" })
public class StudySynopsis {

	protected String accessionNumber;
	protected String dataSource;
	protected String diagnosticStatus;
	protected boolean fromExtendedNode;
	protected boolean hasJailedImages;
	// The field name starts with "is", so its accessors become isIsJailedImagesFlagAvailable and
	// setIsJailedImagesFlagAvailable. JAXB uses the field name as the element name.
	protected boolean isJailedImagesFlagAvailable;
	protected String latestCommentContent;
	protected String latestCommentErrorFlag;
	// lockedStatus and lockedUser are free text. Unlike StudySummary's boolean locked, nothing
	// limits the values they may hold.
	protected String lockedStatus;
	protected String lockedUser;
	// The element is written as MPIMatch, while propOrder still refers to the field as mpiMatch.
	// Renaming the field means updating propOrder, but not this element name.
	@XmlElement(name = "MPIMatch")
	protected boolean mpiMatch;
	protected String modality;
	// Written as the element PCSMatch. The same split between field name and element name applies
	// as for mpiMatch.
	@XmlElement(name = "PCSMatch")
	protected boolean pcsMatch;
	protected String patientBirthDate;
	protected String patientId;
	protected String patientName;
	protected String patientSex;
	protected String ptIdIssuer;
	protected String referPhysician;
	// Written as an xs:string value and left out when null.
	@XmlSchemaType(name = "string")
	protected RegistrationStatus registrationStatus;
	// reportCount is nullable, so an unset count is omitted rather than sent as 0.
	protected Integer reportCount;
	protected String retrieveAETitles;
	// Marshalled as xs:dateTime, and omitted when null.
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar studyDateTime;
	protected String studyDescription;
	protected String studyInstanceUid;

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String value) {
		this.accessionNumber = value;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String value) {
		this.dataSource = value;
	}

	public String getDiagnosticStatus() {
		return diagnosticStatus;
	}

	public void setDiagnosticStatus(String value) {
		this.diagnosticStatus = value;
	}

	public boolean isFromExtendedNode() {
		return fromExtendedNode;
	}

	public void setFromExtendedNode(boolean value) {
		this.fromExtendedNode = value;
	}

	public boolean isHasJailedImages() {
		return hasJailedImages;
	}

	public void setHasJailedImages(boolean value) {
		this.hasJailedImages = value;
	}

	public boolean isIsJailedImagesFlagAvailable() {
		return isJailedImagesFlagAvailable;
	}

	public void setIsJailedImagesFlagAvailable(boolean value) {
		this.isJailedImagesFlagAvailable = value;
	}

	public String getLatestCommentContent() {
		return latestCommentContent;
	}

	public void setLatestCommentContent(String value) {
		this.latestCommentContent = value;
	}

	public String getLatestCommentErrorFlag() {
		return latestCommentErrorFlag;
	}

	public void setLatestCommentErrorFlag(String value) {
		this.latestCommentErrorFlag = value;
	}

	public String getLockedStatus() {
		return lockedStatus;
	}

	public void setLockedStatus(String value) {
		this.lockedStatus = value;
	}

	public String getLockedUser() {
		return lockedUser;
	}

	public void setLockedUser(String value) {
		this.lockedUser = value;
	}

	// The accessor names do not match the field name. Because JAXB binds by field, renaming these
	// methods does not change the XML.
	public boolean isMPIMatch() {
		return mpiMatch;
	}

	public void setMPIMatch(boolean value) {
		this.mpiMatch = value;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String value) {
		this.modality = value;
	}

	public boolean isPCSMatch() {
		return pcsMatch;
	}

	public void setPCSMatch(boolean value) {
		this.pcsMatch = value;
	}

	public String getPatientBirthDate() {
		return patientBirthDate;
	}

	public void setPatientBirthDate(String value) {
		this.patientBirthDate = value;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String value) {
		this.patientId = value;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String value) {
		this.patientName = value;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String value) {
		this.patientSex = value;
	}

	public String getPtIdIssuer() {
		return ptIdIssuer;
	}

	public void setPtIdIssuer(String value) {
		this.ptIdIssuer = value;
	}

	public String getReferPhysician() {
		return referPhysician;
	}

	public void setReferPhysician(String value) {
		this.referPhysician = value;
	}

	public RegistrationStatus getRegistrationStatus() {
		return registrationStatus;
	}

	public void setRegistrationStatus(RegistrationStatus value) {
		this.registrationStatus = value;
	}

	public Integer getReportCount() {
		return reportCount;
	}

	public void setReportCount(Integer value) {
		this.reportCount = value;
	}

	public String getRetrieveAETitles() {
		return retrieveAETitles;
	}

	public void setRetrieveAETitles(String value) {
		this.retrieveAETitles = value;
	}

	public XMLGregorianCalendar getStudyDateTime() {
		return studyDateTime;
	}

	public void setStudyDateTime(XMLGregorianCalendar value) {
		this.studyDateTime = value;
	}

	public String getStudyDescription() {
		return studyDescription;
	}

	public void setStudyDescription(String value) {
		this.studyDescription = value;
	}

	public String getStudyInstanceUid() {
		return studyInstanceUid;
	}

	public void setStudyInstanceUid(String value) {
		this.studyInstanceUid = value;
	}
}
