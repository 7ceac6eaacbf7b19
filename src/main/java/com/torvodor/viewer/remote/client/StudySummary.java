/*
 * Holds one study's details as a JAXB-bound bean. Because access is by field, JAXB reads and
 * writes the protected fields directly, in the element order fixed by propOrder, so the getters
 * and setters serve only Java callers. Scalar values use plain get/set pairs with no checks,
 * conversion or cross-field rules. The three list properties have no setters: each getter creates
 * an empty ArrayList on first use and returns that same live list, which callers fill in place.
 * Primitive fields start as 0 or false, and every other field starts as null.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * JAXB requires every mapped field to appear in propOrder exactly once, and fails when it builds
 * the context if a name is missing or unknown. A new field therefore needs its name added here.
 * The list also sets the element order in the XML, so id is written first, then studyInstanceUid,
 * and so on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studySummary", propOrder = { "id", "studyInstanceUid", "studyDateTime", "modifiedDate", "studyDescription", "modality", "stationName", "numStudyImages", "numStudySeries", "numStudyViewImages",
		"numStudyViewSeries", "studySummary", "patientName", "dicomPatientName", "normalizedPatientName", "patientId", "normalizedPatientId", "ptIdIssuer", "normalizedPtidIssuer", "accessionNumber",
		"referPhysician", "patientBirthDate", "patientSex", "patientWeight", "patientAge", "storingAeTitle", "institutionName", "studySeries", "studyStatuses", "commentAvailable", "latestComment",
		"v55AnnotationsAvailable", "v55AnnotationsXml", "keyImageSet", "voiceClipFlagAvailable", "voiceClipAvailable", "jailedImagesFlagAvailable", "jailedImagesAvailable", "reportCount", "locked",
		"alreadyLockedByCurrentUser", "pcsMatch", "mpiMatch", "accType", "voiceClipCount", "readingPhysician", "modalityInStudy", "errorSeverity", "modalityInReport", "torvodorState", "dataSource",
		"retrieveAETitles", "fromExtendedNode", "studyReportURL", "registrationStatus" })
public class StudySummary {

	// As a primitive int, id is always marshalled, with 0 when never set. An input with no id
	// element also reads back as 0, so 0 cannot be told apart from a missing value.
	protected int id;
	protected String studyInstanceUid;
	// Marshalled as an xs:dateTime value. When the field is null the element is left out rather
	// than written empty.
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar studyDateTime;
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar modifiedDate;
	protected String studyDescription;
	protected String modality;
	protected String stationName;
	// The four counts are Integer, not int, so null (element left out) stays distinct from 0. For
	// example, numStudyImages null writes nothing, while 0 writes an element with the value 0.
	protected Integer numStudyImages;
	protected Integer numStudySeries;
	protected Integer numStudyViewImages;
	protected Integer numStudyViewSeries;
	// This String element shares its name with the complex type studySummary. That is no clash,
	// because one names an element and the other a type.
	protected String studySummary;
	// patientName, dicomPatientName and normalizedPatientName are separate fields with no link in
	// this class. Setting one leaves the others unchanged, and the same holds for the patientId
	// and ptIdIssuer pairs below.
	protected String patientName;
	protected String dicomPatientName;
	protected String normalizedPatientName;
	protected String patientId;
	protected String normalizedPatientId;
	protected String ptIdIssuer;
	protected String normalizedPtidIssuer;
	protected String accessionNumber;
	protected String referPhysician;
	// Birth date, weight and age are kept as text. Nothing here parses or checks their format, so
	// any string a caller sets is passed through as is.
	protected String patientBirthDate;
	protected String patientSex;
	protected String patientWeight;
	protected String patientAge;
	protected String storingAeTitle;
	protected String institutionName;
	// With nillable set, a null entry inside the list is written as an element marked xsi:nil
	// rather than dropped. There is no setter, so the list is filled through getStudySeries.
	@XmlElement(nillable = true)
	protected List<SeriesSummary> studySeries;
	@XmlElement(nillable = true)
	protected List<StudyStatus> studyStatuses;
	// Each boolean defaults to false and is always written, so an unset flag and an explicit false
	// look the same in the XML.
	protected boolean commentAvailable;
	protected SharedComment latestComment;
	protected boolean v55AnnotationsAvailable;
	protected String v55AnnotationsXml;
	protected RemoteKeyImageSet keyImageSet;
	// Each Flag/Available pair is stored as two independent booleans. The class does not tie one
	// to the other, so any combination can be set and sent.
	protected boolean voiceClipFlagAvailable;
	protected boolean voiceClipAvailable;
	protected boolean jailedImagesFlagAvailable;
	protected boolean jailedImagesAvailable;
	// reportCount is a nullable Integer, so it can be left out. voiceClipCount below is a
	// primitive int that is always written, with 0 when unset.
	protected Integer reportCount;
	// locked and alreadyLockedByCurrentUser are set separately. Nothing here keeps them consistent
	// with each other.
	protected boolean locked;
	protected boolean alreadyLockedByCurrentUser;
	protected boolean pcsMatch;
	protected boolean mpiMatch;
	protected String accType;
	protected int voiceClipCount;
	protected String readingPhysician;
	// Like studySeries, null entries are written as nil elements, and the list has no setter, so
	// callers change it through getModalityInStudy.
	@XmlElement(nillable = true)
	protected List<String> modalityInStudy;
	protected String errorSeverity;
	protected String modalityInReport;
	protected String torvodorState;
	protected String dataSource;
	protected String retrieveAETitles;
	protected boolean fromExtendedNode;
	protected String studyReportURL;
	// Marshalled as an xs:string value. A null status leaves the element out.
	@XmlSchemaType(name = "string")
	protected RegistrationStatus registrationStatus;

	public int getId() {
		return id;
	}

	public void setId(int value) {
		this.id = value;
	}

	public String getStudyInstanceUid() {
		return studyInstanceUid;
	}

	public void setStudyInstanceUid(String value) {
		this.studyInstanceUid = value;
	}

	public XMLGregorianCalendar getStudyDateTime() {
		return studyDateTime;
	}

	public void setStudyDateTime(XMLGregorianCalendar value) {
		this.studyDateTime = value;
	}

	public XMLGregorianCalendar getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(XMLGregorianCalendar value) {
		this.modifiedDate = value;
	}

	public String getStudyDescription() {
		return studyDescription;
	}

	public void setStudyDescription(String value) {
		this.studyDescription = value;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String value) {
		this.modality = value;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String value) {
		this.stationName = value;
	}

	public Integer getNumStudyImages() {
		return numStudyImages;
	}

	public void setNumStudyImages(Integer value) {
		this.numStudyImages = value;
	}

	public Integer getNumStudySeries() {
		return numStudySeries;
	}

	public void setNumStudySeries(Integer value) {
		this.numStudySeries = value;
	}

	public Integer getNumStudyViewImages() {
		return numStudyViewImages;
	}

	public void setNumStudyViewImages(Integer value) {
		this.numStudyViewImages = value;
	}

	public Integer getNumStudyViewSeries() {
		return numStudyViewSeries;
	}

	public void setNumStudyViewSeries(Integer value) {
		this.numStudyViewSeries = value;
	}

	public String getStudySummary() {
		return studySummary;
	}

	public void setStudySummary(String value) {
		this.studySummary = value;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String value) {
		this.patientName = value;
	}

	public String getDicomPatientName() {
		return dicomPatientName;
	}

	public void setDicomPatientName(String value) {
		this.dicomPatientName = value;
	}

	public String getNormalizedPatientName() {
		return normalizedPatientName;
	}

	public void setNormalizedPatientName(String value) {
		this.normalizedPatientName = value;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String value) {
		this.patientId = value;
	}

	public String getNormalizedPatientId() {
		return normalizedPatientId;
	}

	public void setNormalizedPatientId(String value) {
		this.normalizedPatientId = value;
	}

	public String getPtIdIssuer() {
		return ptIdIssuer;
	}

	public void setPtIdIssuer(String value) {
		this.ptIdIssuer = value;
	}

	public String getNormalizedPtidIssuer() {
		return normalizedPtidIssuer;
	}

	public void setNormalizedPtidIssuer(String value) {
		this.normalizedPtidIssuer = value;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String value) {
		this.accessionNumber = value;
	}

	public String getReferPhysician() {
		return referPhysician;
	}

	public void setReferPhysician(String value) {
		this.referPhysician = value;
	}

	public String getPatientBirthDate() {
		return patientBirthDate;
	}

	public void setPatientBirthDate(String value) {
		this.patientBirthDate = value;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String value) {
		this.patientSex = value;
	}

	public String getPatientWeight() {
		return patientWeight;
	}

	public void setPatientWeight(String value) {
		this.patientWeight = value;
	}

	public String getPatientAge() {
		return patientAge;
	}

	public void setPatientAge(String value) {
		this.patientAge = value;
	}

	public String getStoringAeTitle() {
		return storingAeTitle;
	}

	public void setStoringAeTitle(String value) {
		this.storingAeTitle = value;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public void setInstitutionName(String value) {
		this.institutionName = value;
	}

	// Never returns null. On the first call with a null field it stores a new empty ArrayList, and
	// every later call returns that same list, so changes a caller makes through it become part of
	// this object's state.
	public List<SeriesSummary> getStudySeries() {
		if (studySeries == null) {
			studySeries = new ArrayList<SeriesSummary>();
		}
		return this.studySeries;
	}

	// Works the same way as getStudySeries: the list is created lazily, is never null, and is
	// shared, so callers add StudyStatus entries to the returned list directly.
	public List<StudyStatus> getStudyStatuses() {
		if (studyStatuses == null) {
			studyStatuses = new ArrayList<StudyStatus>();
		}
		return this.studyStatuses;
	}

	public boolean isCommentAvailable() {
		return commentAvailable;
	}

	public void setCommentAvailable(boolean value) {
		this.commentAvailable = value;
	}

	public SharedComment getLatestComment() {
		return latestComment;
	}

	public void setLatestComment(SharedComment value) {
		this.latestComment = value;
	}

	public boolean isV55AnnotationsAvailable() {
		return v55AnnotationsAvailable;
	}

	public void setV55AnnotationsAvailable(boolean value) {
		this.v55AnnotationsAvailable = value;
	}

	public String getV55AnnotationsXml() {
		return v55AnnotationsXml;
	}

	public void setV55AnnotationsXml(String value) {
		this.v55AnnotationsXml = value;
	}

	public RemoteKeyImageSet getKeyImageSet() {
		return keyImageSet;
	}

	public void setKeyImageSet(RemoteKeyImageSet value) {
		this.keyImageSet = value;
	}

	public boolean isVoiceClipFlagAvailable() {
		return voiceClipFlagAvailable;
	}

	public void setVoiceClipFlagAvailable(boolean value) {
		this.voiceClipFlagAvailable = value;
	}

	public boolean isVoiceClipAvailable() {
		return voiceClipAvailable;
	}

	public void setVoiceClipAvailable(boolean value) {
		this.voiceClipAvailable = value;
	}

	public boolean isJailedImagesFlagAvailable() {
		return jailedImagesFlagAvailable;
	}

	public void setJailedImagesFlagAvailable(boolean value) {
		this.jailedImagesFlagAvailable = value;
	}

	public boolean isJailedImagesAvailable() {
		return jailedImagesAvailable;
	}

	public void setJailedImagesAvailable(boolean value) {
		this.jailedImagesAvailable = value;
	}

	public Integer getReportCount() {
		return reportCount;
	}

	public void setReportCount(Integer value) {
		this.reportCount = value;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean value) {
		this.locked = value;
	}

	public boolean isAlreadyLockedByCurrentUser() {
		return alreadyLockedByCurrentUser;
	}

	public void setAlreadyLockedByCurrentUser(boolean value) {
		this.alreadyLockedByCurrentUser = value;
	}

	public boolean isPcsMatch() {
		return pcsMatch;
	}

	public void setPcsMatch(boolean value) {
		this.pcsMatch = value;
	}

	public boolean isMpiMatch() {
		return mpiMatch;
	}

	public void setMpiMatch(boolean value) {
		this.mpiMatch = value;
	}

	public String getAccType() {
		return accType;
	}

	public void setAccType(String value) {
		this.accType = value;
	}

	public int getVoiceClipCount() {
		return voiceClipCount;
	}

	public void setVoiceClipCount(int value) {
		this.voiceClipCount = value;
	}

	public String getReadingPhysician() {
		return readingPhysician;
	}

	public void setReadingPhysician(String value) {
		this.readingPhysician = value;
	}

	// Lazily creates, stores and returns the live list of modality strings. An unset list and an
	// empty one both produce no modalityInStudy elements.
	public List<String> getModalityInStudy() {
		if (modalityInStudy == null) {
			modalityInStudy = new ArrayList<String>();
		}
		return this.modalityInStudy;
	}

	public String getErrorSeverity() {
		return errorSeverity;
	}

	public void setErrorSeverity(String value) {
		this.errorSeverity = value;
	}

	public String getModalityInReport() {
		return modalityInReport;
	}

	public void setModalityInReport(String value) {
		this.modalityInReport = value;
	}

	public String getTorvodorState() {
		return torvodorState;
	}

	public void setTorvodorState(String value) {
		this.torvodorState = value;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String value) {
		this.dataSource = value;
	}

	public String getRetrieveAETitles() {
		return retrieveAETitles;
	}

	public void setRetrieveAETitles(String value) {
		this.retrieveAETitles = value;
	}

	public boolean isFromExtendedNode() {
		return fromExtendedNode;
	}

	public void setFromExtendedNode(boolean value) {
		this.fromExtendedNode = value;
	}

	public String getStudyReportURL() {
		return studyReportURL;
	}

	public void setStudyReportURL(String value) {
		this.studyReportURL = value;
	}

	public RegistrationStatus getRegistrationStatus() {
		return registrationStatus;
	}

	public void setRegistrationStatus(RegistrationStatus value) {
		this.registrationStatus = value;
	}
}
