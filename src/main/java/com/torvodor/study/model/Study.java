/*
 * Holds one study's patient and archive attributes together with its image and non-image series,
 * and turns them into a flat XML attribute form and back. Values arrive either from SAX
 * attributes, dispatched by name through a static table of small handler objects that write fields
 * directly, or from a DICOM data object through the public setters. toXML writes the same fields
 * back out as one self-closing element followed by each series' own elements. Series are kept
 * twice per kind, in an ordered list and a UID-keyed index, and addSeries and removeSeries also
 * maintain a modality set per kind. The study holds reference-counted DICOM object, cluster and
 * series instances and releases them in dispose; most accessors synchronize on the study itself.
 */
package com.torvodor.study.model;

import com.torvodor.dicomproxy.DICOMClusterProxy;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Represents Study data
 **/
public class Study extends ReferenceCounted implements Serializable {
	
	/**
	 * A study built this way has no owner, so fireStudyEventNotification does nothing until
	 * setOwner supplies one.
	 */
	public Study() {
		this((StudyInfo)null);
	}

	/**
	 * setAttributes is final, so calling it here runs no subclass override on a partly built
	 * object; attributes whose names have no registered handler are ignored.
	 */
	public Study(Attributes theAttributes) {
		this((StudyInfo)null);
		setAttributes(theAttributes);
	}
	
	/**
	 * The owner is the StudyInfo to which fireStudyEventNotification forwards study events; null
	 * is accepted and simply turns forwarding off.
	 */
	public Study(StudyInfo theOwner) {
		itsOwner = theOwner;
	}
	
	public synchronized StudyInfo getOwner() {
		return itsOwner;
	}
	
	/**
	 * Only classes in this package can call this, and it notifies neither the old nor the new
	 * owner of the change.
	 */
	synchronized void setOwner(StudyInfo theOwner) {
		itsOwner = theOwner;
	}
	
	public final synchronized void setAttributes(Attributes theAttributes) {
		// Each attribute is looked up by its local name, falling back to the qualified name when
		// the local name is empty, as SAX reports it when namespace processing is off; either way
		// a plain PatientID attribute reaches the same handler.
		for (int anIndex = 0 ; anIndex < theAttributes.getLength() ; ++anIndex) {
			String aName = theAttributes.getLocalName(anIndex).length() == 0 ?
				theAttributes.getQName(anIndex) : theAttributes.getLocalName(anIndex);
			// The lookup is an exact, case-sensitive HashMap match, and unknown names are skipped
			// silently. Handlers bypass the setters, so those that mirror a normalized field
			// update both the raw and normalized values themselves.
			ValueHandler aHandler = itsValueHandlers.get(aName);
			if (aHandler != null) {
				String aValue = theAttributes.getValue(anIndex);
				aHandler.handleValue(this, aValue);
			}
		}
	}

	public final synchronized String getAccessionNumber() {
		return itsAccessionNumber;
	}

	public final synchronized void setAccessionNumber(String theAccessionNumber) {
		itsAccessionNumber = theAccessionNumber;
	}

	/**
	 * Access time is an int count of seconds; setAttributes(DICOMDataObjectProxy) stores the
	 * current epoch seconds here.
	 */
	public final synchronized int getAccessTime() {
		return itsAccessTime;
	}

	public final synchronized void setAccessTime(int theAccessTime) {
		itsAccessTime = theAccessTime;
	}

	public final synchronized int getTorvodorMachineID() {
		return itsTorvodorMachineID;
	}

	public final synchronized void setTorvodorMachineID(int theTorvodorMachineID) {
		itsTorvodorMachineID = theTorvodorMachineID;
	}

	public final synchronized String getTorvodorState() {
		return itsTorvodorState;
	}

	public final synchronized void setTorvodorState(String theTorvodorState) {
		itsTorvodorState = theTorvodorState;
	}

	public final synchronized int getTorvodorStudyID() {
		return itsTorvodorStudyID;
	}

	public final synchronized void setTorvodorStudyID(int theTorvodorStudyID) {
		itsTorvodorStudyID = theTorvodorStudyID;
	}

	public final synchronized String getTorvodorStudyUID() {
		return itsTorvodorStudyUID;
	}

	public final synchronized void setTorvodorStudyUID(String theTorvodorStudyUID) {
		itsTorvodorStudyUID = theTorvodorStudyUID;
	}

	public final synchronized String getTorvodorValidation() {
		return itsTorvodorValidation;
	}

	public final synchronized void setTorvodorValidation(String theTorvodorValidation) {
		itsTorvodorValidation = theTorvodorValidation;
	}
	
	public final synchronized String getArchiveLocation1() {
		return itsArchiveLocation1;
	}
	
	public final synchronized void setArchiveLocation1(String theArchiveLocation1) {
		itsArchiveLocation1 = theArchiveLocation1;
	}
	
	public final synchronized String getArchiveLocation2() {
		return itsArchiveLocation2;
	}
	
	public final synchronized void setArchiveLocation2(String theArchiveLocation2) {
		itsArchiveLocation2 = theArchiveLocation2;
	}
	
	public final synchronized String getArchiveState1() {
		return itsArchiveState1;
	}
	
	public final synchronized void setArchiveState1(String theArchiveState1) {
		itsArchiveState1 = theArchiveState1;
	}
	
	public final synchronized String getArchiveState2() {
		return itsArchiveState2;
	}

	public final synchronized void setArchiveState2(String theArchiveState2) {
		itsArchiveState2 = theArchiveState2;
	}

	public final synchronized int getArchRestoredFlag() {
		return itsArchRestoredFlag;
	}

	public final synchronized void setArchRestoredFlag(int theArchRestoredFlag) {
		itsArchRestoredFlag = theArchRestoredFlag;
	}

	public final synchronized int getCompressedImgFlg() {
		return itsCompressedImgFlg;
	}

	public final synchronized void setCompressedImgFlg(int theCompressedImgFlg) {
		itsCompressedImgFlg = theCompressedImgFlg;
	}

	public final synchronized int getErrorSeverity() {
		return itsErrorSeverity;
	}

	public final synchronized void setErrorSeverity(int theErrorSeverity) {
		itsErrorSeverity = theErrorSeverity;
	}

	public final synchronized int getID() {
		return itsID;
	}

	public final synchronized void setID(int theId) {
		itsID = theId;
	}

	public final synchronized String getImageTypes() {
		return itsImageTypes;
	}

	public final synchronized void setImageTypes(String theImageTypes) {
		itsImageTypes = theImageTypes;
	}

	public final synchronized String getInstitution() {
		return itsInstitution;
	}

	public final synchronized void setInstitution(String theInstitution) {
		itsInstitution = theInstitution;
	}
	
	public final synchronized String getKeyImages() {
		return itsKeyImages;
	}
	
	public final synchronized void setKeyImages(String theKeyImages) {
		itsKeyImages = theKeyImages;
	}

	public final synchronized String getLosslessStatus() {
		return itsLosslessStatus;
	}

	public final synchronized void setLosslessStatus(String theLosslessStatus) {
		itsLosslessStatus = theLosslessStatus;
	}

	public final synchronized int getMigratedImgFlag() {
		return itsMigratedImgFlag;
	}

	public final synchronized void setMigratedImgFlag(int theMigratedImgFlag) {
		itsMigratedImgFlag = theMigratedImgFlag;
	}

	/**
	 * Logs at debug level on every call. This single field comes from an XML handler or a DICOM
	 * read, while getSeriesModalities reflects the modalities of the series actually added.
	 */
	public final synchronized String getModality() {
		itsLogger.debug("Study.getModality(): better to use getSeriesModalities()");
		return itsModality;
	}

	public final synchronized void setModality(String theModality) {
		itsModality = theModality;
	}
	
	public final synchronized void setFacility(String theFacility) {
		itsFacility = theFacility;
	}
	
	public final synchronized String getFacility() {
		return itsFacility;
	}
	
	/**
	 * A facility id of -1 means unset: setAttributes(DICOMDataObjectProxy) stores -1, and toXML
	 * leaves FacilityID out for negative values when eliding.
	 */
	public final synchronized int getFacilityId() {
		return itsFacilityId;
	}
	
	public final synchronized void setFacilityId(int theFacilityId) {
		itsFacilityId = theFacilityId;
	}
	
	public final synchronized void setSpecialty(String theSpecialty) {
		itsSpecialty = theSpecialty;
	}
	
	public final synchronized String getSpecialty() {
		return itsSpecialty;
	}
	
	/**
	 * Joins the image-series modalities with commas in the set's insertion order, which a
	 * CopyOnWriteArraySet keeps. For the set CT, OT, MR with CT as first imaging modality the
	 * result is CT,MR. With OT first it is CT,OT,MR. No modalities give an empty string.
	 */
	public final synchronized String getSeriesModalitiesString() {
		// NOTE: Exclude OT modality unless the first imaging modality of the study is OT.
		StringBuilder aStringBuffer = new StringBuilder(10);
		// skipOT also becomes true when the first imaging modality is null, since only an exact OT
		// match keeps it false.
		boolean skipOT = false;
		if( !"OT".equals( StudyUtils.getFirstImagingModality( this ) ))
			skipOT = true;
		boolean firstTime = true;
		for (String aModality : itsSeriesModalities) {
			if( skipOT && "OT".equals( aModality ))
				continue;
			// firstTime puts a comma before every kept entry except the first, so a skipped OT
			// entry never leaves a doubled or leading comma.
			if (!firstTime)
				aStringBuffer.append(",");
			firstTime = false;
			aStringBuffer.append(aModality);
		}

		return aStringBuffer.toString();
	}

	/**
	 * Get the set of all modalities represented in
	 * the study. This set is dynamically updated
	 * as Series are added to the Study.
	 */
	public final synchronized CopyOnWriteArraySet<String> getSeriesModalities() {
		return itsSeriesModalities;
	}
	
	/**
	 * Not synchronized; it relies on isModalityPresent iterating the copy-on-write set, whose
	 * iterator works on a snapshot.
	 */
	public boolean isUSModalityPresent(){
		return isModalityPresent("US");
	}
	
	/**
	 * Compares exactly and case-sensitively against image-series modalities only; non-image
	 * modalities are not checked. theModality must be non-null whenever the set has an entry,
	 * because equals is called on it.
	 */
	public boolean isModalityPresent(String theModality){
		for (String aModality : itsSeriesModalities) {
			if(theModality.equals(aModality))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the set of all modalities found for series with no images.
	 */
	public final synchronized CopyOnWriteArraySet<String> getNonImageSeriesModalities() {
		return itsNonImageSeriesModalities;
	}

	public final synchronized Date getModifiedDate() {
		return itsModifiedDate;
	}

	public final synchronized void setModifiedDate(Date theModifiedDate) {
		itsModifiedDate = theModifiedDate;
	}
	
	/**
	 * The N_ getters return the normalized forms computed by NameFormatUtilities whenever the
	 * matching raw value is set by its setter or XML handler; they have no setters of their own.
	 */
	public final synchronized String getN_PatientID() {
		return itsN_PatientID;
	}
	public final synchronized String getN_PatientName() {
		return itsN_PatientName;
	}
	public final synchronized String getN_ReadingPhysician() {
		return itsN_ReadingPhysician;
	}
	public final synchronized String getN_ReferPhysician() {
		return itsN_ReferPhysician;
	}
	/**
	 * The counts are stored values. They change only through their setters, the XML handlers,
	 * setAttributes(DICOMDataObjectProxy), which zeroes them, or updateInstanceCounters, which
	 * recomputes them from the series.
	 */
	public final synchronized int getNumStudyImages() {
		return itsNumStudyImages;
	}

	public final synchronized void setNumStudyImages(int theNumStudyImages) {
		itsNumStudyImages = theNumStudyImages;
	}

	public final synchronized int getNStudyViewImages() {
		return itsNStudyViewImages;
	}

	public final synchronized void setNStudyViewImages(int theNStudyViewImages) {
		itsNStudyViewImages = theNStudyViewImages;
	}

	public final synchronized int getNumStudySeries() {
		return itsNumStudySeries;
	}

	public final synchronized void setNumStudySeries(int theNumStudySeries) {
		itsNumStudySeries = theNumStudySeries;
	}

	public final synchronized int getNStudyViewSeries() {
		return itsNStudyViewSeries;
	}

	public final synchronized void setNStudyViewSeries(int theNStudyViewSeries) {
		itsNStudyViewSeries = theNStudyViewSeries;
	}

	public final synchronized int getOrigStationID() {
		return itsOrigStationID;
	}

	public final synchronized void setOrigStationID(int theOrigStationID) {
		itsOrigStationID = theOrigStationID;
	}

	public final synchronized String getPatientAge() {
		return itsPatientAge;
	}

	public final synchronized void setPatientAge(String thePatientAge) {
		itsPatientAge = thePatientAge;
	}

	public final synchronized String getPatientBirthDate() {
		return itsPatientBirthDate;
	}

	public final synchronized void setPatientBirthDate(String thePatientBirthDate) {
		itsPatientBirthDate = thePatientBirthDate;
	}

	public final synchronized String getPatientID() {
		return itsPatientID;
	}

	public final synchronized void setPatientID(String thePatientID) {
		itsPatientID = thePatientID;
		// The normalized copy is refreshed together with the raw value, so this setter never
		// leaves the two out of step.
		itsN_PatientID = NameFormatUtilities.normalizeExceptNullAndEmpty(thePatientID);
	}

	public final synchronized String getPtIDIssuer() {
		return itsPtIDIssuer;
	}

	public final synchronized void setPtIDIssuer(String thePtIDIssuer) {
		itsPtIDIssuer = thePtIDIssuer;
	}

	public final synchronized String getPatientName() {
		return itsPatientName;
	}

	public final synchronized void setPatientName(String thePatientName) {
		itsPatientName = thePatientName;
		itsN_PatientName = NameFormatUtilities.normalizeExceptNullAndEmpty(thePatientName);
	}

	public final synchronized String getPatientSex() {
		return itsPatientSex;
	}

	public final synchronized void setPatientSex(String thePatientSex) {
		itsPatientSex = thePatientSex;
	}

	public final synchronized String getPatientWeight() {
		return itsPatientWeight;
	}

	public final synchronized void setPatientWeight(String thePatientWeight) {
		itsPatientWeight = thePatientWeight;
	}

	/**
	 * Lazily fills an empty size from the DICOM object's PatientSize. When there is no DICOM
	 * object, or it returns null, the field becomes an empty string, which still counts as empty,
	 * so the lookup is retried on every call. An exception is logged and leaves the field as it
	 * was, possibly null.
	 */
	public final synchronized String getPatientSize() {
		if (StringUtils.isNullOrEmpty(itsPatientSize)) {
			try {
				if (itsDICOMObject != null) {
					itsPatientSize = itsDICOMObject.getString("PatientSize");
					if(itsPatientSize == null)
						itsPatientSize = "";
				}
				// This covers the case with no DICOM object, so a missing size comes back as an
				// empty string rather than null.
				if(itsPatientSize == null)
					itsPatientSize = "";
			} catch (Exception e) {
				itsLogger.warn("Failed to get PatientSize", e);
			}
		}
		return itsPatientSize;
	}

	public final synchronized void setPatientSize(String thePatientSize) {
		itsPatientSize = thePatientSize;
	}

	public final synchronized String getReadingPhysician() {
		return itsReadingPhysician;
	}

	public final synchronized void setReadingPhysician(String theReadingPhysician) {
		itsReadingPhysician = theReadingPhysician;
		itsN_ReadingPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(theReadingPhysician);
	}

	public final synchronized int getReconstImgFlg() {
		return itsReconstImgFlg;
	}

	public final synchronized void setReconstImgFlg(int theReconstImgFlg) {
		itsReconstImgFlg = theReconstImgFlg;
	}

	public final synchronized String getReferPhysician() {
		return itsReferPhysician;
	}

	public final synchronized void setReferPhysician(String theReferPhysician) {
		itsReferPhysician = theReferPhysician;
		itsN_ReferPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(theReferPhysician);
	}

	public final synchronized int getRISValidated() {
		return itsRISValidated;
	}

	public final synchronized void setRISValidated(int theValidated) {
		itsRISValidated = theValidated;
	}

	public final synchronized int getStationID() {
		return itsStationID;
	}

	public final synchronized void setStationID(int theStationID) {
		itsStationID = theStationID;
	}

	public final synchronized String getStationName() {
		return itsStationName;
	}

	public final synchronized void setStationName(String theStationName) {
		itsStationName = theStationName;
	}

	public final synchronized String getStoringAETitle() {
		return itsStoringAETitle;
	}

	public final synchronized void setStoringAETitle(String theStoringAETitle) {
		itsStoringAETitle = theStoringAETitle;
	}

	public final synchronized String getStudyDate() {
		return itsStudyDate;
	}

	public final synchronized void setStudyDate(String theStudyDate) {
		itsStudyDate = theStudyDate;
	}

	public final synchronized String getStudyDescription() {
		return itsStudyDescription;
	}

	public final synchronized void setStudyDescription(String theStudyDescription) {
		itsStudyDescription = theStudyDescription;
	}

	public final synchronized String getStudyID() {
		return itsStudyID;
	}

	public final synchronized void setStudyID(String theStudyID) {
		itsStudyID = theStudyID;
	}

	public final synchronized String getStudyInstanceUID() {
		return itsStudyInstanceUID;
	}

	public final synchronized void setStudyInstanceUID(String theStudyInstanceUID) {
		itsStudyInstanceUID = theStudyInstanceUID;
	}

	public final synchronized String getStudyLogStatus() {
		return itsStudyLogStatus;
	}

	public final synchronized void setStudyLogStatus(String theStudyLogStatus) {
		itsStudyLogStatus = theStudyLogStatus;
	}

	public final synchronized String getStudyReportURL() {
		return itsStudyReportURL;
	}

	public final synchronized void setStudyReportURL(String theStudyReportURL) {
		itsStudyReportURL = theStudyReportURL;
	}
	
	/**
	 * The count starts at -1, which setStudyReportCount also uses in place of null; toXML writes
	 * it unless eliding and it is null or 0.
	 */
	public Integer getStudyReportCount() {
		return itsStudyReportCount;
	}

	/**
	 * A null count is stored as -1, so after this setter the field is never null.
	 */
	public void setStudyReportCount(Integer theStudyReportCount) {
		if(theStudyReportCount == null)
			itsStudyReportCount = -1;
		else
			itsStudyReportCount = theStudyReportCount;
	}
	
	public final synchronized String getStudySummary() {
		return itsStudySummary;
	}

	public final synchronized void setStudySummary(String theStudySummary) {
		itsStudySummary = theStudySummary;
	}

	public final synchronized String getStudyTime() {
		return itsStudyTime;
	}

	public final synchronized void setStudyTime(String theStudyTime) {
		itsStudyTime = theStudyTime;
	}

	public final synchronized int getTelemedImageFlag() {
		return itsTelemedImageFlag;
	}

	public final synchronized void setTelemedImageFlag(int theTelemedImageFlag) {
		itsTelemedImageFlag = theTelemedImageFlag;
	}
	
	public synchronized String getPregnancyStatus() {
		return itsPregnancyStatus;
	}

	public synchronized void setPregnancyStatus(String thePregnancyStatus) {
		itsPregnancyStatus = thePregnancyStatus;
	}

	public String getVirtualLocation() {
		return itsVirtualLocation;
	}

	public void setVirtualLocation(String itsVirtualLocation) {
		this.itsVirtualLocation = itsVirtualLocation;
	}

	/**
	 * One handler per XML attribute name, registered in the static table. handleValue writes the
	 * raw string, or its parsed int, straight into the given study's fields;
	 * setAttributes(Attributes) calls it while holding that study's lock.
	 */
	public abstract static class ValueHandler {
		public abstract void handleValue(Study theStudy, String theValue);
	}
	
	private static class StudyInstanceUIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudyInstanceUID = theValue;
		}
	}
	
	/**
	 * Numeric handlers convert with StringUtils.stringToInt, and the study stores whatever int
	 * that returns.
	 */
	private static class TorvodorStudyIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsTorvodorStudyID = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class StationIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStationID = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class TorvodorStateValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsTorvodorState = theValue;
		}
	}

	private static class ArchiveState1ValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsArchiveState1 = theValue;
		}
	}

	private static class ArchiveState2ValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsArchiveState2 = theValue;
		}
	}
	private static class ArchiveLocation1ValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsArchiveLocation1 = theValue;
		}
	}

	private static class ArchiveLocation2ValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsArchiveLocation2 = theValue;
		}
	}

	private static class ModalityValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsModality = theValue;
		}
	}
	
	private static class TorvodorMachineIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsTorvodorMachineID = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class RISValidatedValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsRISValidated = StringUtils.stringToInt(theValue);
		}
	}

	private static class StudySummaryValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudySummary = theValue;
		}
	}

	private static class ModifiedDateValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			// The server-timezone parse is used only when a server SQL date format is configured;
			// otherwise the value is parsed as a plain timestamp string.
			if(UIUtilities.getServerSQLDateFormat() !=null)
				theStudy.itsModifiedDate = UIUtilities.getDatefromStringUsingServerTimezone(theValue);
			else
				theStudy.itsModifiedDate = StringUtils.timestampStringToDate(theValue);
		}
	}
	private static class StudyReportURLValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudyReportURL = theValue;
		}
	}
	
	private static class StudyReportCountValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			// This stores the boxed int from stringToInt, so the field is non-null after it runs,
			// just as after setStudyReportCount.
			theStudy.itsStudyReportCount = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class IDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsID = StringUtils.stringToInt(theValue);
		}
	}

	private static class StudyDateValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudyDate = theValue;
		}
	}
	
	private static class StudyTimeValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudyTime = theValue;
		}
	}
	
	private static class StudyIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudyID = theValue;
		}
	}

	private static class StationNameValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStationName = theValue;
		}
	}

	private static class StudyDescriptionValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudyDescription = theValue;
		}
	}

	private static class AccessionNumberValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsAccessionNumber = theValue;
		}
	}

	private static class ReferPhysicianValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			// Sets both the raw and the normalized referring physician, matching what
			// setReferPhysician does.
			theStudy.itsReferPhysician = theValue;
			theStudy.itsN_ReferPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(theValue);
		}
	}

	private static class ReadingPhysicianValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsReadingPhysician = theValue;
			theStudy.itsN_ReadingPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(theValue);
		}
	}

	private static class PatientNameValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPatientName = theValue;
			theStudy.itsN_PatientName = NameFormatUtilities.normalizeExceptNullAndEmpty(theValue);
		}
	}

	private static class PatientBirthDateValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPatientBirthDate = theValue;
		}
	}

	private static class PatientSexValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPatientSex = theValue;
		}
	}

	private static class PatientAgeValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPatientAge = theValue;
		}
	}

	private static class PatientWeightValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPatientWeight = theValue;
		}
	}
	
	private static class PatientSizeValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPatientSize = theValue;
		}
	}

	private static class StoringAETitleValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStoringAETitle = theValue;
		}
	}

	private static class AccessTimeValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsAccessTime = StringUtils.stringToInt(theValue);
		}
	}

	private static class NumStudySeriesValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsNumStudySeries = StringUtils.stringToInt(theValue);
		}
	}

	private static class NStudyViewSeriesValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsNStudyViewSeries = StringUtils.stringToInt(theValue);
		}
	}

	private static class NumStudyImagesValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsNumStudyImages = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class NStudyViewImagesValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsNStudyViewImages = StringUtils.stringToInt(theValue);
		}
	}

	private static class PatientIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPatientID = theValue;
			theStudy.itsN_PatientID = NameFormatUtilities.normalizeExceptNullAndEmpty(theValue);
		}
	}

	private static class PtIDIssuerValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsPtIDIssuer = theValue;
		}
	}
	
	private static class KeyImagesValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsKeyImages = theValue;
		}
	}
	
	private static class ImageTypesValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsImageTypes = theValue;
		}
	}
	
	private static class TorvodorStudyUIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsTorvodorStudyUID = theValue;
		}
	}

	private static class OrigStationIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsOrigStationID = StringUtils.stringToInt(theValue);
		}
	}

	private static class CompressedImgFlgValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsCompressedImgFlg = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class ReconstImgFlgValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsReconstImgFlg = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class TelemedImageFlagValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsTelemedImageFlag = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class ArchRestoredFlagValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsArchRestoredFlag = StringUtils.stringToInt(theValue);
		}
	}

	private static class MigratedImgFlagValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsMigratedImgFlag = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class StudyLogStatusValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsStudyLogStatus = theValue;
		}
	}
	
	private static class ErrorSeverityValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsErrorSeverity = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class TorvodorValidationValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsTorvodorValidation = theValue;
		}
	}

	private static class InstitutionValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsInstitution = theValue;
		}
	}
	
	private static class FacilityValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsFacility = theValue;
		}
	}
	
	private static class FacilityIDValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsFacilityId = StringUtils.stringToInt(theValue);
		}
	}
	
	private static class ReadingPoolValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			// The XML key ReadingPool lands in the specialty field, which toXML writes back under
			// the name Specialty.
			theStudy.itsSpecialty = theValue;
		}
	}
	
	private static class LosslessStatusValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsLosslessStatus = theValue;
		}
	}
	
	private static class PregnancyStatusValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			// Registered under the key PregStatus, which is also the name toXML writes for this
			// field.
			theStudy.itsPregnancyStatus = theValue;
		}
	}

	private static class VirtualLocationValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			theStudy.itsVirtualLocation = theValue;
		}
	}

	private static class StudyWithOnlyLossyCopyValueHandler extends ValueHandler {
		@Override
		public void handleValue(Study theStudy, String theValue) {
			// Only the exact string Y sets the flag; any other value, including a lowercase y or
			// an empty string, clears it.
			theStudy.hasInstanceWithOnlyLossyCopy = "Y".equals(theValue);
		}
	}

	/**
	 * Checks both indexes, so the result is true for image and non-image series alike.
	 */
	public synchronized boolean contains(String theSeriesInstanceUID) {
		return itsSeriesIndex.containsKey(theSeriesInstanceUID) || itsNonImageSeriesIndex.containsKey(theSeriesInstanceUID);
	}

	/**
	 * The series goes into the image or non-image list, index and modality set according to
	 * isImageContainingType; null or empty modalities are not recorded. No duplicate check is made
	 * here, which is why merge looks the UID up first.
	 */
	public synchronized void addSeries(Series theSeries) {
		if (theSeries.isImageContainingType()) {
			itsSeries.add(theSeries);
			itsSeriesIndex.put(theSeries.getSeriesInstanceUID(), theSeries);

			// Add the modality (if present) to the itsSeriesModalities set
			String aModality = theSeries.getModality();
			if (aModality != null && aModality.length() > 0) {
				itsSeriesModalities.add(aModality);
			}
		} else {
			itsNonImageSeries.add(theSeries);
			itsNonImageSeriesIndex.put(theSeries.getSeriesInstanceUID(), theSeries);
			// Add the modality (if present) to the itsNonImageSeriesModalities set
			String aModality = theSeries.getModality();
			if (aModality != null && aModality.length() > 0) {	
				itsNonImageSeriesModalities.add(aModality);
			}
		}

		// These run for both kinds after insertion: the series takes this study's UID, null
		// included, and this study becomes its owner.
		theSeries.setStudyInstanceUID(itsStudyInstanceUID);
		theSeries.setOwner(this);
	}

	/**
	 * Merges series in another Study into this one.
	 * This Study object will retain ownership of all
	 * duplicate Series and Series in which there is
	 * no duplicate in this Study.
	 */
	public synchronized void merge(Study theStudy) {
		// A null UID on the incoming study, or any mismatch, throws before any series is moved.
		if (theStudy.itsStudyInstanceUID != null &&
				theStudy.itsStudyInstanceUID.equals(itsStudyInstanceUID)) {

			// Add all image series in the theStudy to this Study. When adding prevent dupes
			Iterator<Series> aSeriesList = theStudy.itsSeries.iterator();
			while (aSeriesList.hasNext()) {
				Series aSeries = aSeriesList.next();
				// Removing through the iterator takes each series out of the other study's list
				// before it is added here or merged, so that list never still holds a series now
				// owned by this study.
				aSeriesList.remove(); //removing aSeries from theStudy.itsSeries;
				Series anExistingSeries = getSeries(aSeries.getSeriesInstanceUID());
				if (anExistingSeries == null) {
					addSeries(aSeries); //Here we add aSeries to this.itsSeries
				} else {
					// A duplicate UID merges the incoming series into the existing one, which
					// keeps ownership, and the incoming instance's reference is then released.
					anExistingSeries.merge(aSeries);
					aSeries.freeInstance();
				}
			}

			// Now add all the non-image series in the theStudy to this Study. When adding preventing dupes
			aSeriesList = theStudy.itsNonImageSeries.iterator();
			while (aSeriesList.hasNext()) {
				Series aSeries = aSeriesList.next();
				aSeriesList.remove();
				// getSeries searches both indexes, so a non-image series whose UID matches an
				// image series here is merged into that image series.
				Series anExistingSeries = getSeries(aSeries.getSeriesInstanceUID());
				if (anExistingSeries == null) {
					addSeries(aSeries);
				} else {
					anExistingSeries.merge(aSeries);
					aSeries.freeInstance();
				}
			}
		} else {
			// Thrown as an unchecked RuntimeException; neither study has been changed at this
			// point.
			throw new RuntimeException("StudyInstanceUIDs do not match - cannot transfer Series between Studies");
		}
	}

	/**
	 * Sums image and non-image series; the null checks make an empty study return 0.
	 */
	public synchronized int getDICOMSeriesCount() {
		int count = 0;
		if (itsSeries != null)
			count = itsSeries.size();
		if (itsNonImageSeries != null)
			count += itsNonImageSeries.size();
		return count;
	}

	public synchronized int getSeriesCount() {
		return itsSeries == null ? 0 : itsSeries.size();
	}

	public synchronized int getNonImageSeriesCount() {
		return itsNonImageSeries.size();
	}

	/**
	 * Recomputes the four stored counters from the series. For image series holding 10, 20 and 5
	 * images and one non-image series holding 2, NumStudySeries is 4, NStudyViewSeries 3,
	 * NumStudyImages 37 and NStudyViewImages 35.
	 */
	public synchronized void updateInstanceCounters() {
		itsNumStudySeries = getSeriesCount() + getNonImageSeriesCount();
		itsNStudyViewSeries = getSeriesCount();
		int aDICOMInstanceCount = 0;
		int aNonImageInstanceCount = 0;
		for (int anIndex = 0 ; anIndex < getSeriesCount() ; ++anIndex) {
			aDICOMInstanceCount += getSeries(anIndex).getImageCount();
		}
		for (int anIndex = 0 ; anIndex < getNonImageSeriesCount() ; ++anIndex) {
			aNonImageInstanceCount += getNonImageSeries(anIndex).getImageCount();
		}
		itsNumStudyImages = aDICOMInstanceCount + aNonImageInstanceCount;
		itsNStudyViewImages = aDICOMInstanceCount;
	}

	/**
	 * Indexes the image list only; a negative or out-of-range index throws
	 * IndexOutOfBoundsException with the current count in the message.
	 */
	public synchronized Series getSeries(int theSeriesIndex) {
		if (theSeriesIndex >= 0 && itsSeries != null && theSeriesIndex < itsSeries.size()) {
			return itsSeries.get(theSeriesIndex);
		}
		throw new IndexOutOfBoundsException("theSeriesIndex (" + theSeriesIndex + " < 0 or >= series count (" + (itsSeries == null ? 0 : itsSeries.size()));
	}

	public synchronized Series getNonImageSeries(int theSeriesIndex) {
		if (theSeriesIndex >= 0 && theSeriesIndex < itsNonImageSeries.size()) {
			return itsNonImageSeries.get(theSeriesIndex);
		}
		throw new IndexOutOfBoundsException("theSeriesIndex (" + theSeriesIndex + " < 0 or >= series count (" + itsNonImageSeries.size());
	}

	/**
	 * The image index is searched first, then the non-image index; null comes back when neither
	 * holds the UID.
	 */
	public synchronized Series getSeries(String theSeriesInstanceUID) {
		Series aSeries = itsSeriesIndex.get(theSeriesInstanceUID);
		if (aSeries == null)
			aSeries = itsNonImageSeriesIndex.get(theSeriesInstanceUID);
		return aSeries;
	}

	/**
	 * Image series come first, then non-image, each in its list's current order; the initial
	 * capacity matches the combined count.
	 */
	public synchronized List<Series> getDICOMSeriesList() {
		ArrayList<Series> aList = new ArrayList<Series>(getDICOMSeriesCount());
		if (itsSeries != null)
			aList.addAll(itsSeries);
		if (itsNonImageSeries != null)
			aList.addAll(itsNonImageSeries);
		return aList;
	}

	public synchronized SortableArrayList<Series> getSeriesList() {
		return itsSeries == null ? new SortableArrayList<Series>(0) : (SortableArrayList<Series>)itsSeries.clone();
	}

	public synchronized SortableArrayList<Series> getNonImageSeriesList() {
		return (SortableArrayList<Series>)itsNonImageSeries.clone();
	}

	/**
	 * Fills the study from a DICOM data object. Each tag is read in its own try, so one failing
	 * read sets just that field to null, or a flag to 0, and the remaining fields still load.
	 */
	public void setAttributes(DICOMDataObjectProxy theDDO) {
		String aValue = null;
		// A one-element array that each private UINT16 read fills in place.
		int[] anIntValue = new int[1];

		try {
			aValue = theDDO.getString("StudyInstanceUID");
			setStudyInstanceUID(aValue);
		} catch (DICOMProxyException anException) {
			// Only the UID, modality and study ID failures print a stack trace; the other reads
			// fall back without output.
			anException.printStackTrace();
			setStudyInstanceUID(null);
		}
		
		try {
			aValue = theDDO.getString("Modality");
			setModality(aValue);
		} catch (DICOMProxyException anException) {
			anException.printStackTrace();
			setModality(null);
		}

		try {
			aValue = theDDO.getString("StudyDate");
			setStudyDate(aValue);
		} catch (DICOMProxyException anException) {
			setStudyDate(null);
		}

		try {
			aValue = theDDO.getString("StudyTime");
			setStudyTime(aValue);
		} catch (DICOMProxyException anException) {
			setStudyTime(null);
		}

		try {
			aValue = theDDO.getString("StudyID");
			setStudyID(aValue);
		} catch (DICOMProxyException anException) {
			anException.printStackTrace();
			setStudyID(null);
		}

		try {
			aValue = theDDO.getString("StationName");
			setStationName(aValue);
		} catch (DICOMProxyException anException) {
			setStationName(null);
		}

		try {
			aValue = theDDO.getString("StudyDescription");
			setStudyDescription(aValue);
		} catch (DICOMProxyException anException) {
			setStudyDescription(null);
		}

		try {
			aValue = theDDO.getString("AccessionNumber");
			setAccessionNumber(aValue);
		} catch (DICOMProxyException anException) {
			setAccessionNumber(null);
		}

		try {
			aValue = theDDO.getString("ReferringPhysicianName");
			// A missing referring physician is stored as an empty string, while a failed read
			// stores null.
			setReferPhysician(aValue == null ? "" : aValue);
		} catch (DICOMProxyException anException) {
			setReferPhysician(null);
		}

		try {
			aValue = theDDO.getString("PhysicianReadingStudy");
			setReadingPhysician(aValue);
		} catch (DICOMProxyException anException) {
			setReadingPhysician(null);
		}

		try {
			aValue = theDDO.getString("PatientName");
			setPatientName(aValue);
		} catch (DICOMProxyException anException) {
			setPatientName(null);
		}

		try {
			aValue = theDDO.getString("PatientID");
			setPatientID(aValue);
		} catch (DICOMProxyException anException) {
			setPatientID(null);
		}

		try {
			aValue = theDDO.getString("IssuerOfPatientID");
			setPtIDIssuer(aValue);
		} catch (DICOMProxyException anException) {
			setPtIDIssuer(null);
		}

		try {
			aValue = theDDO.getString("PatientBirthDate");
			setPatientBirthDate(aValue);
		} catch (DICOMProxyException anException) {
			setPatientBirthDate(null);
		}

		try {
			aValue = theDDO.getString("PatientSex");
			setPatientSex(aValue);
		} catch (DICOMProxyException anException) {
			setPatientSex(null);
		}

		try {
			aValue = theDDO.getString("PatientAge");
			setPatientAge(aValue);
		} catch (DICOMProxyException anException) {
			setPatientAge(null);
		}

		try {
			aValue = theDDO.getString("PatientWeight");
			setPatientWeight(aValue);
		} catch (DICOMProxyException anException) {
			setPatientWeight(null);
		}
		
		try {
			aValue = theDDO.getString("PatientSize");
			setPatientSize(aValue);
		} catch (DICOMProxyException anException) {
			setPatientSize(null);
		}

		try {
			theDDO.getPrivateUINT16("TORVODOR0", "CompressedImageFlag", anIntValue);
			setCompressedImgFlg(anIntValue[0]);
		} catch (DICOMProxyException anException) {
			setCompressedImgFlg(0);
		}

		try {
			// Reset before each read, so a read that leaves the array untouched stores 0 instead
			// of the previous flag's value; the first read relies on the new array starting at 0.
			anIntValue[0] = 0;
			theDDO.getPrivateUINT16("TORVODOR0", "ReconstImageFlag", anIntValue);
			setReconstImgFlg(anIntValue[0]);
		} catch (DICOMProxyException anException) {
			setReconstImgFlg(0);
		}
		
		try {
			anIntValue[0] = 0;
			theDDO.getPrivateUINT16("TORVODOR0", "TelemedImageFlag", anIntValue);
			setTelemedImageFlag(anIntValue[0]);
		} catch (DICOMProxyException anException) {
			setTelemedImageFlag(0);
		}
		
		try {
			anIntValue[0] = 0;
			theDDO.getPrivateUINT16("TORVODOR0", "ArchRestoredFlag", anIntValue);
			setArchRestoredFlag(anIntValue[0]);
		} catch (DICOMProxyException anException) {
			setArchRestoredFlag(0);
		}

		try {
			anIntValue[0] = 0;
			theDDO.getPrivateUINT16("TORVODOR0", "MigratedImageFlag", anIntValue);
			setMigratedImgFlag(anIntValue[0]);
		} catch (DICOMProxyException anException) {
			setMigratedImgFlag(0);
		}
		
		try {
			aValue = theDDO.getString("InstitutionName");
			setInstitution(aValue);
			// Facility mirrors the institution name, and the id is -1 on both paths, which toXML
			// leaves out when eliding.
			setFacility(aValue); //"Facility" has the same value as "Institution"
			setFacilityId(-1); // place holder
		} catch (DICOMProxyException anException) {
			setInstitution(null);
			setFacility(null);
			setFacilityId(-1);
		}
		
		// Fields with no DICOM source are reset to defaults: ids, states and counts are cleared,
		// the modified date is set to now, and the report count is set to 0, which toXML leaves
		// out when eliding.
		setTorvodorStudyID(0);
		setStationID(0);
		setTorvodorState(null);
		setArchiveState1(null);
		setArchiveState2(null);
		setArchiveLocation1(null);
		setArchiveLocation2(null);
		setTorvodorMachineID(0);
		setRISValidated(0);
		setStudySummary(null);
		setModifiedDate(new java.util.Date());
		setStudyReportURL(null);
		setStudyReportCount(0);
		setID(0);
		setStoringAETitle(null);
		// Epoch milliseconds divided down to seconds, then narrowed to int.
		setAccessTime((int)(System.currentTimeMillis() / 1000L));
		setNumStudySeries(0);
		setNStudyViewSeries(0);
		setNumStudyImages(0);
		setNStudyViewImages(0);
		setKeyImages(null);
		setImageTypes(null);
		setTorvodorStudyUID(null);
		setOrigStationID(0);
		setStudyLogStatus(null);
		setErrorSeverity(0);
		setTorvodorValidation(null);
		setLosslessStatus(null);
	}

	/**
	 * Passes no non-image comparator, so the instances inside non-image series keep their order.
	 */
	public synchronized void sort(Comparator<Series> theSeriesComparator, Comparator<Image> theImageComparator) {
		sort(theSeriesComparator, theImageComparator, null);
	}

	public synchronized void sort(Comparator<Series> theSeriesComparator, Comparator<Image> theImageComparator, Comparator<DICOMInstance> theNonImageComparator) {
		if (theSeriesComparator != null) {
			// One series comparator orders both lists independently, so image series are never
			// interleaved with non-image ones.
			itsSeries.sort(theSeriesComparator);
			itsNonImageSeries.sort(theSeriesComparator);
		}
		if (theImageComparator != null) {
			Iterator<Series> aSeriesList = itsSeries.iterator();
			while (aSeriesList.hasNext()) {
				// The image comparator is applied only within image series.
				aSeriesList.next().sort(theImageComparator);
			}
		}
		if (theNonImageComparator != null) {
			Iterator<Series> aSeriesList = itsNonImageSeries.iterator();
			while (aSeriesList.hasNext()) {
				aSeriesList.next().sortNonImageInstances(theNonImageComparator);
			}
		}
	}

	public final synchronized DICOMDataObjectProxy getDICOMObject() {
		return itsDICOMObject;
	}

	/**
	 * Null and an equal object are ignored, so passing null never clears the held object. The new
	 * object's reference is taken before the old one is released.
	 */
	public final synchronized void setDICOMObject(DICOMDataObjectProxy theObject) {
		if (!Objects.equals(theObject, itsDICOMObject) && theObject != null) {
			theObject.grabInstance();
			if (itsDICOMObject != null)
				itsDICOMObject.freeInstance();
			itsDICOMObject = theObject;
		}
	}

	/**
	 * The owner is read under the lock but notified outside it, so the owner's handling runs
	 * without this study's monitor held.
	 */
	protected void fireStudyEventNotification(StudyEvent theEvent) {
		StudyInfo anOwner;
		synchronized (this) {
			anOwner = itsOwner;
		}
		if (anOwner != null) {
			anOwner.fireStudyEventNotification(theEvent);
		}
	}

	/**
	 * Elides attributes that are null or empty by default.
	 */
	public StringBuffer toXML(StringBuffer theBuffer, boolean theIncludeSeriesFlag) {
		return toXML(theBuffer, theIncludeSeriesFlag, true);
	}
	
	/**
	 * Appends one Study element built from the current fields, optionally followed by the series,
	 * and returns the buffer it wrote to, which is a new one when null is passed.
	 */
	public synchronized StringBuffer toXML(StringBuffer theBuffer, boolean theIncludeSeriesFlag, boolean theElideNullAttributes) {
		// A null buffer is replaced by one sized from the image series: two series of 10 and 5
		// images give 11 + 6 = 17 elements and a capacity of 2048 + 17 * 800 = 15648. Non-image
		// series are left out of the estimate.
		if (theBuffer == null) {
			int anElementCount = 0;
			if (theIncludeSeriesFlag) {
				Iterator<Series> aSeriesList = itsSeries.iterator();
				while (aSeriesList.hasNext()) {
					anElementCount += aSeriesList.next().getImageCount() + 1;
				}
			}
			
			// Preallocate roughly 800 characters per series and image element
			theBuffer = new StringBuffer(2048 + anElementCount * 800);
		}
				
		theBuffer.append("<Study");
		// String attributes are written only when eliding is off or the value is non-empty, while
		// int attributes are always written.
		if (!theElideNullAttributes || (itsStudyInstanceUID != null && itsStudyInstanceUID.length() != 0)) {
			theBuffer.append(" StudyInstanceUID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyInstanceUID));
			theBuffer.append("\"");
		}
		theBuffer.append(" TorvodorStudyID=\"");
		theBuffer.append(itsTorvodorStudyID);
		theBuffer.append("\"");
		theBuffer.append(" StationID=\"");
		theBuffer.append(itsStationID);
		theBuffer.append("\"");
		if (!theElideNullAttributes || (itsTorvodorState != null && itsTorvodorState.length() != 0)) {
			theBuffer.append(" TorvodorState=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsTorvodorState));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsArchiveState1 != null && itsArchiveState1.length() != 0)) {
			theBuffer.append(" ArchiveState1=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsArchiveState1));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsArchiveState2 != null && itsArchiveState2.length() != 0)) {
			theBuffer.append(" ArchiveState2=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsArchiveState2));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsArchiveLocation1 != null && itsArchiveLocation1.length() != 0)) {
			theBuffer.append(" ArchiveLocation1=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsArchiveLocation1));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsArchiveLocation2 != null && itsArchiveLocation2.length() != 0)) {
			theBuffer.append(" ArchiveLocation2=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsArchiveLocation2));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsModality != null && itsModality.length() != 0)) {
			theBuffer.append(" Modality=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsModality));
			theBuffer.append("\"");
		}
		theBuffer.append(" TorvodorMachineID=\"");
		theBuffer.append(itsTorvodorMachineID);
		theBuffer.append("\"");
		theBuffer.append(" RISValidated=\"");
		theBuffer.append(itsRISValidated);
		theBuffer.append("\"");
		if (!theElideNullAttributes || (itsStudySummary != null && itsStudySummary.length() != 0)) {
			theBuffer.append(" StudySummary=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudySummary));
			theBuffer.append("\"");
		}
		theBuffer.append(" ModifiedDate=\"");
		// ModifiedDate is always written, and is empty when the date formats to null.
		String aFormattedDate =  StringUtils.dateToTimestampString(itsModifiedDate);
		theBuffer.append(aFormattedDate == null ? "" : XMLUtils.escapeXMLChars(aFormattedDate));
		theBuffer.append("\"");
		if (!theElideNullAttributes || (itsStudyReportURL != null && itsStudyReportURL.length() != 0)) {
			theBuffer.append(" StudyReportURL=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyReportURL));
			theBuffer.append("\"");
		}
		// The report count is left out when eliding and it is null or 0, so the default -1 is
		// still written.
		if (!theElideNullAttributes || (itsStudyReportCount != null && itsStudyReportCount != 0)) {
			theBuffer.append(" StudyReportCount=\"");
			theBuffer.append(itsStudyReportCount);
			theBuffer.append("\"");
		}
		theBuffer.append(" ID=\"");
		theBuffer.append(itsID);
		theBuffer.append("\"");
		if (!theElideNullAttributes || (itsStudyDate != null && itsStudyDate.length() != 0)) {
			theBuffer.append(" StudyDate=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyDate));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsStudyTime != null && itsStudyTime.length() != 0)) {
			theBuffer.append(" StudyTime=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyTime));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsStudyID != null && itsStudyID.length() != 0)) {
			theBuffer.append(" StudyID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyID));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsStationName != null && itsStationName.length() != 0)) {
			theBuffer.append(" StationName=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStationName));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsStudyDescription != null && itsStudyDescription.length() != 0)) {
			theBuffer.append(" StudyDescription=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyDescription));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsAccessionNumber != null && itsAccessionNumber.length() != 0)) {
			theBuffer.append(" AccessionNumber=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsAccessionNumber));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsReferPhysician != null && itsReferPhysician.length() != 0)) {
			theBuffer.append(" ReferPhysician=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsReferPhysician));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsReadingPhysician != null && itsReadingPhysician.length() != 0)) {
			theBuffer.append(" ReadingPhysician=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsReadingPhysician));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPatientName != null && itsPatientName.length() != 0)) {
			theBuffer.append(" PatientName=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientName));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPatientBirthDate != null && itsPatientBirthDate.length() != 0)) {
			theBuffer.append(" PatientBirthDate=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientBirthDate));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPatientSex!= null && itsPatientSex.length() != 0)) {
			theBuffer.append(" PatientSex=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientSex));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPatientAge != null && itsPatientAge.length() != 0)) {
			theBuffer.append(" PatientAge=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientAge));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPatientWeight != null && itsPatientWeight.length() != 0)) {
			theBuffer.append(" PatientWeight=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientWeight));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPatientSize != null && itsPatientSize.length() != 0)) {
			theBuffer.append(" PatientSize=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientSize));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsStoringAETitle != null && itsStoringAETitle.length() != 0)) {
			theBuffer.append(" StoringAETitle=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStoringAETitle));
			theBuffer.append("\"");
		}
		theBuffer.append(" AccessTime=\"");
		theBuffer.append(itsAccessTime);
		theBuffer.append("\"");
		theBuffer.append(" NumStudySeries=\"");
		theBuffer.append(itsNumStudySeries);
		theBuffer.append("\"");
		theBuffer.append(" NStudyViewSeries=\"");
		theBuffer.append(itsNStudyViewSeries);
		theBuffer.append("\"");
		theBuffer.append(" NumStudyImages=\"");
		theBuffer.append(itsNumStudyImages);
		theBuffer.append("\"");
		theBuffer.append(" NStudyViewImages=\"");
		theBuffer.append(itsNStudyViewImages);
		theBuffer.append("\"");
		if (!theElideNullAttributes || (itsPatientID != null && itsPatientID.length() != 0)) {
			theBuffer.append(" PatientID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientID));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPtIDIssuer != null && itsPtIDIssuer.length() != 0)) {
			theBuffer.append(" PtIDIssuer=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPtIDIssuer));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsKeyImages != null && itsKeyImages.length() != 0)) {
			theBuffer.append(" KeyImages=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsKeyImages));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsImageTypes != null && itsImageTypes.length() != 0)) {
			theBuffer.append(" ImageTypes=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsImageTypes));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsTorvodorStudyUID != null && itsTorvodorStudyUID.length() != 0)) {
			theBuffer.append(" TorvodorStudyUID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsTorvodorStudyUID));
			theBuffer.append("\"");
		}
		theBuffer.append(" OrigStationID=\"");
		theBuffer.append(itsOrigStationID);
		theBuffer.append("\"");
		theBuffer.append(" CompressedImgFlg=\"");
		theBuffer.append(itsCompressedImgFlg);
		theBuffer.append("\"");
		theBuffer.append(" ReconstImgFlg=\"");
		theBuffer.append(itsReconstImgFlg);
		theBuffer.append("\"");
		theBuffer.append(" TelemedImageFlag=\"");
		theBuffer.append(itsTelemedImageFlag);
		theBuffer.append("\"");
		theBuffer.append(" ArchRestoredFlag=\"");
		theBuffer.append(itsArchRestoredFlag);
		theBuffer.append("\"");
		theBuffer.append(" MigratedImgFlag=\"");
		theBuffer.append(itsMigratedImgFlag);
		theBuffer.append("\"");
		if (!theElideNullAttributes || (itsStudyLogStatus != null && itsStudyLogStatus.length() != 0)) {
			theBuffer.append(" StudyLogStatus=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyLogStatus));
			theBuffer.append("\"");
		}
		theBuffer.append(" ErrorSeverity=\"");
		theBuffer.append(itsErrorSeverity);
		theBuffer.append("\"");
		if (!theElideNullAttributes || (itsTorvodorValidation != null && itsTorvodorValidation.length() != 0)) {
			theBuffer.append(" TorvodorValidation=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsTorvodorValidation));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsInstitution != null && itsInstitution.length() != 0)) {
			theBuffer.append(" Institution=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsInstitution));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsFacility != null && itsFacility.length() != 0)) {
			theBuffer.append(" Facility=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsFacility));
			theBuffer.append("\"");
		}
		// FacilityID is dropped when eliding and the id is negative, which covers the -1 set by
		// setAttributes(DICOMDataObjectProxy).
		if (!theElideNullAttributes || itsFacilityId >= 0) {
			theBuffer.append(" FacilityID=\"");
			theBuffer.append(itsFacilityId);
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsSpecialty != null && itsSpecialty.length() != 0)) {
			theBuffer.append(" Specialty=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsSpecialty));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsLosslessStatus != null && itsLosslessStatus.length() != 0)) {
			theBuffer.append(" LosslessStatus=\"");
			theBuffer.append( itsLosslessStatus == null ? "" : XMLUtils.escapeXMLChars(itsLosslessStatus) );
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsPregnancyStatus != null && itsPregnancyStatus.length() != 0)) {
			theBuffer.append(" PregStatus=\"");
			theBuffer.append( XMLUtils.escapeXMLChars(itsPregnancyStatus) );
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsVirtualLocation != null && itsVirtualLocation.length() != 0)) {
			theBuffer.append(" VirtualLocation=\"");
			theBuffer.append( XMLUtils.escapeXMLChars(itsVirtualLocation) );
			theBuffer.append("\"");
		}
		// Written only when true, whatever the elide flag is; the HasInstanceWithOnlyLossyCopy
		// handler reads it back through the value Y.
		if (hasInstanceWithOnlyLossyCopy) {
			theBuffer.append(" HasInstanceWithOnlyLossyCopy=\"Y\"");
		}

		// close the Study element as self-closing
		theBuffer.append("/>\n");

		// Series elements follow the self-closing Study element as siblings rather than children,
		// image series first, then non-image.
		if (theIncludeSeriesFlag) {
			// Add image series elements (if present)
			Iterator<Series> aSeriesList = itsSeries.iterator();
			while (aSeriesList.hasNext()) {
				aSeriesList.next().toXML(theBuffer, true, theElideNullAttributes);
			}

			// Add non-imaging series
			aSeriesList = itsNonImageSeries.iterator();
			while (aSeriesList.hasNext()) {
				aSeriesList.next().toXML(theBuffer, true,theElideNullAttributes);
			}
		}

		return theBuffer;
	}

	/**
	 * Releases the DICOM object, the cluster and all series held by this Study.
	 */
	public synchronized void dispose() {
		// With tracing on, a dispose call that did not come through the reference-count path is
		// logged, and disposal still continues.
		if (ReferenceCounted.itsReferenceCountTracing) {
			try {
				checkDisposeCallChainOK();
			} catch (RuntimeException anException){
				itsLogger.warn("Detected that dispose() called from outside of ReferenceCounted mechanism. Likely an error to call dispose() directly", anException);
			}
		}
		
		// Each field is nulled after release, so a second dispose does not release the DICOM
		// object or cluster again.
		if (itsDICOMObject != null) {
			itsDICOMObject.freeInstance();
			itsDICOMObject = null;
		}
		
		if (itsDICOMCluster != null) {
			itsDICOMCluster.freeInstance();
			itsDICOMCluster = null;
		}
		
		// Dispose of all image series
		Iterator<Series> aSeriesList = itsSeries.iterator();
		// Each series is released once per dispose, but the lists keep their entries.
		while (aSeriesList.hasNext()) {
			aSeriesList.next().freeInstance();
		}
		
		// Dispose of all non-image series
		aSeriesList = itsNonImageSeries.iterator();
		while (aSeriesList.hasNext()) {
			aSeriesList.next().freeInstance();
		}
	}

	@Override
	public synchronized String toString() {
		StringBuffer aBuffer = new StringBuffer(512);
		
		aBuffer.append("Study=");
		aBuffer.append(super.toString());
		aBuffer.append("\n[Patient Name   = ");
		aBuffer.append(getPatientName());
		aBuffer.append("\nPtIDIssuer      = ");
		aBuffer.append(getPtIDIssuer());
		aBuffer.append("\nPatient ID      = ");
		aBuffer.append(getPatientID());
		aBuffer.append("\nAccession No    = ");
		aBuffer.append(getAccessionNumber());
		aBuffer.append("\nStudy Data      = ");
		aBuffer.append(getStudyDate());
		aBuffer.append("\n]");
		
		return aBuffer.toString();
	}
	
	/**
	 * Retrieves the cluster object for this Study, creating it on
	 * first use if clusters are enabled. If creation fails, clusters
	 * are disabled for this Study.
	 *
	 * @return the Cluster object or null if not available.
	 */	
	public synchronized DICOMClusterProxy getCluster() {
		// Creation is attempted only while clusters are enabled. A failure turns them off for this
		// study, so later calls return null without retrying.
		if (itsUseCluster && itsDICOMCluster == null) {
			try {
				itsDICOMCluster = new DICOMClusterProxy();
			} catch (Exception ex) {
				itsUseCluster = false;
				itsLogger.warn("Failed to create cluster object.", ex);
			}
		}
		
		return itsDICOMCluster;
	}

	/**
	 * Sums the image counts over image series only.
	 */
	public synchronized int getImageCount(){
		int aCount = 0;
		for( Series aSeries : itsSeries )
			aCount += aSeries.getImageCount();
		return aCount; 
	}
	
	/**
	 * Sums each image series' non-image instance count; the non-image series list is not visited.
	 */
	public synchronized int getNonImageCount(){
		int aCount = 0;
		for( Series aSeries : itsSeries )
			aCount += aSeries.getNonImageInstanceCount();
		return aCount;
	}
	
	/**
	 * Removes a series of either kind by UID, then drops its modality from that kind's set unless
	 * another remaining series of the same kind shares it. With image series A and B in CT and C
	 * in MR, removing C drops MR, while removing A keeps CT. An unknown UID does nothing.
	 */
	public synchronized void removeSeries(String theSeriesInstanceUID) {
		boolean isModalityPresent = false;
		Series aSeriesToRemove = getSeries(theSeriesInstanceUID);
		if(aSeriesToRemove != null){
			Series aRemove= itsSeriesIndex.remove(theSeriesInstanceUID);
			Iterator<Series> anIterator = itsSeries.iterator();
			CopyOnWriteArraySet<String> aModalities = itsSeriesModalities;
			// A null from the image index means the series is non-image, so the non-image index,
			// list and modality set are used instead.
			if(aRemove == null){
				itsNonImageSeriesIndex.remove(theSeriesInstanceUID);
				anIterator = itsNonImageSeries.iterator();
				aModalities = itsNonImageSeriesModalities;
			}
			while (anIterator.hasNext()) {
				Series aSeries = anIterator.next();
				if (aSeries.getSeriesInstanceUID().equals(theSeriesInstanceUID)) {
					anIterator.remove();
					// keep scanning: later series may share the modality
					continue;
				}else{
					// Objects.equals lets two null modalities count as the same modality.
					if (!isModalityPresent && Objects.equals(aSeriesToRemove.getModality(), aSeries.getModality()))
						isModalityPresent = true;
				}
			}
			if (!isModalityPresent)
				aModalities.remove(aSeriesToRemove.getModality());
			// The study's reference to the removed series is released only after it is out of both
			// its list and its index.
			aSeriesToRemove.freeInstance();
		}
	}
	
	/**
	 * Static and shared by every study. It is filled once in the static block and only read
	 * afterwards.
	 */
	private static HashMap<String, ValueHandler> itsValueHandlers = new HashMap<String, ValueHandler>(53);
	
	private String itsStudyInstanceUID;
	private int itsTorvodorStudyID;
	private int itsStationID;
	private String itsTorvodorState;
	private String itsArchiveState1;
	private String itsArchiveState2;
	private String itsArchiveLocation1;
	private String itsArchiveLocation2;
	private String itsModality;
	private int itsTorvodorMachineID;
	private int itsRISValidated;
	private String itsStudySummary;
	private java.util.Date itsModifiedDate;
	private String itsStudyReportURL;
	/**
	 * -1 marks an unknown count; setStudyReportCount maps null to the same value.
	 */
	public Integer itsStudyReportCount = -1;
	private int itsID;
	private String itsStudyDate;
	private String itsStudyTime;
	private String itsStudyID;
	private String itsStationName;
	private String itsStudyDescription;
	private String itsAccessionNumber;
	private String itsReferPhysician;
	/**
	 * Each N_ field holds the normalized form of the raw field declared just before it.
	 */
	private String itsN_ReferPhysician;
	private String itsReadingPhysician;
	private String itsN_ReadingPhysician;
	private String itsPatientName;
	private String itsN_PatientName;
	private String itsPatientBirthDate;
	private String itsPatientSex;
	private String itsPatientAge;
	private String itsPatientWeight;
	private String itsStoringAETitle;
	/**
	 * Seconds since the epoch, stored as an int.
	 */
	private int itsAccessTime;
	private int itsNumStudySeries;
	private int itsNStudyViewSeries;
	private int itsNumStudyImages;
	private int itsNStudyViewImages;
	private String itsPatientID;
	private String itsN_PatientID;
	private String itsPtIDIssuer;
	private String itsKeyImages;
	private String itsImageTypes;
	private String itsTorvodorStudyUID;
	private int itsOrigStationID;
	private int itsCompressedImgFlg;
	private int itsReconstImgFlg;
	private int itsTelemedImageFlag;
	private int itsArchRestoredFlag;
	private int itsMigratedImgFlag;
	private String itsStudyLogStatus;
	private int itsErrorSeverity;
	private String itsTorvodorValidation;
	private String itsInstitution;
	private String itsSpecialty;
	private String itsLosslessStatus;
	private String itsPatientSize;
	private String itsPregnancyStatus;
	private String itsVirtualLocation;
	/**
	 * Set true only by an XML value of Y or by setInstanceWithOnlyLossyCopy.
	 */
	private boolean hasInstanceWithOnlyLossyCopy;

	// FACILITY
	private String itsFacility;
	/**
	 * -1 means that no facility id is known.
	 */
	private int itsFacilityId;

	// Containing study information
	private StudyInfo itsOwner;

	/**
	 * DICOM view of the study content; not serialized.
	 */
	private transient DICOMDataObjectProxy itsDICOMObject;

	/**
	 * Cluster instance, created lazily by getCluster() and released in dispose().
	 */
	private transient DICOMClusterProxy itsDICOMCluster;

	/**
	 * Whether the cluster is used; read from the "normalizeStudyData" preference.
	 */
	private transient boolean itsUseCluster = PreferenceManager.getInstance().getPreferenceAsBoolean("normalizeStudyData", false);
	/**
	 * List of image Series
	 */
	private final SortableArrayList<Series> itsSeries = new SortableArrayList<Series>();
	/**
	 * Keyed by series instance UID; addSeries and removeSeries update it together with itsSeries.
	 */
	private final HashMap<String,Series> itsSeriesIndex = new HashMap<String,Series>();

	/**
	 * Set of modalities covered by image Series
	 */
	private final CopyOnWriteArraySet<String> itsSeriesModalities = new CopyOnWriteArraySet<String>();


	/**
	 * List of non-image Series
	 */
	private final SortableArrayList<Series> itsNonImageSeries = new SortableArrayList<Series>();
	/**
	 * The non-image counterpart of itsSeriesIndex; contains and getSeries consult it after the
	 * image index.
	 */
	private final HashMap<String,Series> itsNonImageSeriesIndex = new HashMap<String,Series>();

	/**
	 * Set of modalities covered by non-image Series
	 */
	private final CopyOnWriteArraySet<String> itsNonImageSeriesModalities = new CopyOnWriteArraySet<String>();

	/**
	 * Assigned at the end of the static block, after the handler table is built.
	 */
	private static final Logger itsLogger;
	
	static {
		// Keys are the XML attribute names that setAttributes(Attributes) looks up, matched
		// case-sensitively. Most match the names toXML writes, so a written study can be read
		// back.
		itsValueHandlers.put("StudyInstanceUID", new StudyInstanceUIDValueHandler());
		itsValueHandlers.put("TorvodorStudyID", new TorvodorStudyIDValueHandler());
		itsValueHandlers.put("StationID", new StationIDValueHandler());
		itsValueHandlers.put("TorvodorState", new TorvodorStateValueHandler());
		itsValueHandlers.put("ArchiveState1", new ArchiveState1ValueHandler());
		itsValueHandlers.put("ArchiveState2", new ArchiveState2ValueHandler());
		itsValueHandlers.put("ArchiveLocation1", new ArchiveLocation1ValueHandler());
		itsValueHandlers.put("ArchiveLocation2", new ArchiveLocation2ValueHandler());
		itsValueHandlers.put("Modality", new ModalityValueHandler());
		itsValueHandlers.put("TorvodorMachineID", new TorvodorMachineIDValueHandler());
		itsValueHandlers.put("RISValidated", new RISValidatedValueHandler());
		itsValueHandlers.put("StudySummary", new StudySummaryValueHandler());
		itsValueHandlers.put("ModifiedDate", new ModifiedDateValueHandler());
		itsValueHandlers.put("StudyReportURL", new StudyReportURLValueHandler());
		itsValueHandlers.put("StudyReportCount", new StudyReportCountValueHandler());
		itsValueHandlers.put("ID", new IDValueHandler());
		itsValueHandlers.put("StudyDate", new StudyDateValueHandler());
		itsValueHandlers.put("StudyTime", new StudyTimeValueHandler());
		itsValueHandlers.put("StudyID", new StudyIDValueHandler());
		itsValueHandlers.put("StationName", new StationNameValueHandler());
		itsValueHandlers.put("StudyDescription", new StudyDescriptionValueHandler());
		itsValueHandlers.put("AccessionNumber", new AccessionNumberValueHandler());
		itsValueHandlers.put("ReferPhysician", new ReferPhysicianValueHandler());
		itsValueHandlers.put("ReadingPhysician", new ReadingPhysicianValueHandler());
		itsValueHandlers.put("PatientName", new PatientNameValueHandler());
		itsValueHandlers.put("PatientBirthDate", new PatientBirthDateValueHandler());
		itsValueHandlers.put("PatientSex", new PatientSexValueHandler());
		itsValueHandlers.put("PatientAge", new PatientAgeValueHandler());
		itsValueHandlers.put("PatientWeight", new PatientWeightValueHandler());
		itsValueHandlers.put("PatientSize", new PatientSizeValueHandler());
		itsValueHandlers.put("StoringAETitle", new StoringAETitleValueHandler());
		itsValueHandlers.put("AccessTime", new AccessTimeValueHandler());
		itsValueHandlers.put("NumStudySeries", new NumStudySeriesValueHandler());
		itsValueHandlers.put("NStudyViewSeries", new NStudyViewSeriesValueHandler());
		itsValueHandlers.put("NumStudyImages", new NumStudyImagesValueHandler());
		itsValueHandlers.put("NStudyViewImages", new NStudyViewImagesValueHandler());
		itsValueHandlers.put("PatientID", new PatientIDValueHandler());
		itsValueHandlers.put("PtIDIssuer", new PtIDIssuerValueHandler());
		itsValueHandlers.put("KeyImages", new KeyImagesValueHandler());
		itsValueHandlers.put("ImageTypes", new ImageTypesValueHandler());
		itsValueHandlers.put("TorvodorStudyUID", new TorvodorStudyUIDValueHandler());
		itsValueHandlers.put("OrigStationID", new OrigStationIDValueHandler());
		itsValueHandlers.put("CompressedImgFlg", new CompressedImgFlgValueHandler());
		itsValueHandlers.put("ReconstImgFlg", new ReconstImgFlgValueHandler());
		itsValueHandlers.put("TelemedImageFlag", new TelemedImageFlagValueHandler());
		itsValueHandlers.put("ArchRestoredFlag", new ArchRestoredFlagValueHandler());
		itsValueHandlers.put("MigratedImgFlag", new MigratedImgFlagValueHandler());
		itsValueHandlers.put("StudyLogStatus", new StudyLogStatusValueHandler());
		itsValueHandlers.put("ErrorSeverity", new ErrorSeverityValueHandler());
		itsValueHandlers.put("TorvodorValidation", new TorvodorValidationValueHandler());
		itsValueHandlers.put("Institution", new InstitutionValueHandler());
		itsValueHandlers.put("Facility", new FacilityValueHandler());
		itsValueHandlers.put("FacilityID", new FacilityIDValueHandler());
		itsValueHandlers.put("ReadingPool", new ReadingPoolValueHandler());
		itsValueHandlers.put("LosslessStatus", new LosslessStatusValueHandler());
		itsValueHandlers.put("PregStatus", new PregnancyStatusValueHandler());
		itsValueHandlers.put("VirtualLocation", new VirtualLocationValueHandler());
		itsValueHandlers.put("HasInstanceWithOnlyLossyCopy", new StudyWithOnlyLossyCopyValueHandler());
		itsLogger = Logger.getLogger(Study.class);
	}
	
	/**
	 * True when either list holds at least one series.
	 */
	public boolean hasSeries() {
		return getSeriesCount() > 0 || getNonImageSeriesCount() > 0;
	}

	private static final long serialVersionUID = -3115074024344699896L;

	public boolean hasInstanceWithOnlyLossyCopy() {
		return hasInstanceWithOnlyLossyCopy;
	}

	/**
	 * Sets the flag that toXML writes as HasInstanceWithOnlyLossyCopy.
	 */
	public void setInstanceWithOnlyLossyCopy(boolean hasInstanceWithOnlyLossyCopy) {
		this.hasInstanceWithOnlyLossyCopy = hasInstanceWithOnlyLossyCopy;
	}

	/**
	 * Get study identifier - the StudyInstanceUID, or if that is empty a synthetic
	 * key built from the patient ID, the patient ID issuer and the accession number.
	 */
	public String getKeyIdentifier() {
		// Without a StudyInstanceUID, the key joins patient ID, issuer and accession number, with
		// a backslash after each of the first two and null parts left blank. Patient ID P1, no
		// issuer and accession A9 give P1, two backslashes, then A9; all three null give just two
		// backslashes.
		if( StringUtils.isNullOrEmpty( itsStudyInstanceUID )){
			StringBuilder sb = ( itsPatientID == null ) ? new StringBuilder() : new StringBuilder( itsPatientID );
			sb.append('\\');
			if( itsPtIDIssuer != null )
				sb.append( itsPtIDIssuer );
			sb.append('\\');
			if( itsAccessionNumber != null )
				sb.append( itsAccessionNumber );
			return sb.toString();
		}
		return itsStudyInstanceUID;
	}
}
