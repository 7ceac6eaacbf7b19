package com.torvodor.renderer.presentation;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.KeyObjectSelectionDocument;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.util.Version;

import java.awt.Rectangle;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * Key Image Object Selection Document IOD.
 * <br>
 * An instance is either built from scratch to be written as a new KO document,
 * or read from an existing KO document through the native renderer.
 * 
 */
public class KeyImageObjectSelectionDocumentIOD {
	/**
	 * Series description given to every key object created by createAKeyImageObject.
	 */
	public final static String KEY_IMAGE_MERGE_PACS_GENERATED_KEY_OBJECT_SERIES = "@KeyImage@ MergePACS Generated Key Object Series";
	
	/**
	 * Shared by all instances, which is why getSpecificCharsets synchronizes on it.
	 */
	private static final CharsetEncoder itsAsciiEncoder = Charset.forName("US-ASCII").newEncoder();
	
	private String itsPatientID = ""; // Type 2 Patient ID
	private String itsPtIdIssuer = ""; //Type 3 Issuer of patient ID 
	private String itsPatientName = ""; // Type 2 Patient name
	private String itsPatientBirthDate = ""; //Type 2 Patient birth date
	private String itsPatientSex = ""; //Type 2 patient Sex
	private String itsStudyInsUID = "";  //Type 1 StudyInstanceUID
	private String itsStudyDate = ""; //Type 2 Study Date
	private String itsStudyTime = ""; // Type 2 Study time
	private String itsReferringPhysicianName = ""; // Type 2 Referring physician name
	private String itsAccessionNumber = ""; //Type 2 Accession number
	private String itsStudyID = ""; //Type 2 Study ID
	
	private String itsModality = "KO"; // Type 1 Modality -> Typically KO
	private int itsSeriesNumber; //Type 2 Series Number
	private String itsSeriesInstanceUID; //Type 1 Series instance UID
	private String itsSeriesDescription; //Type 3 Series Description
	private String itsKeyImageSeriesDescription;
	private String itsSeriesCreatedDate;  //Te 3 series created date
	private String itsSeriesCreatedTime; //Type 3 Series Created Time
	
	private ArrayList<SopInstanceReference> itsReferencedPerformedProcedureStepSequence = new ArrayList<SopInstanceReference>();
	
	/**
	 * Stays -1 until an instance number is set.
	 */
	private Integer itsInstanceNumber = -1; //Type 1 InstanceNumber
	private String itsContentDate;  //Type 2 Content Date
	private String itsContentTime;  //Type 2 Content Time
	
	private Vector<HierarchicalSOPInstanceReference> itsCurrentRequestedProcedureEvidenceSequence = new Vector<HierarchicalSOPInstanceReference>(); //Type 3
	private Vector<HierarchicalSOPInstanceReference> itsIdenticalDocumentSequence = new Vector<HierarchicalSOPInstanceReference>(); //Type 3
	private String itsValueType="CONTAINER";   //Type 1
	private KeyObjectSelectionDocument itsInstance;
	private KeyObjectSelectionDocument itsLinkedKOInstance;
	private String itsManufacturer;
	private String itsSopInstanceUID;
	private SRDocumentContentModule itsSRDocumentContentModule;	
	private String itsCreatedManufacturer;
	private int itsSequenceID;
	private Rectangle itsROI;
	private boolean isAnnotatedKeyImage;
	private String m_studyDescription;
	
	private String itsLayoutModel;
	
	private static Logger itsLogger = Logger.getLogger(KeyImageObjectSelectionDocumentIOD.class);
	
	/**
	 * Constructor to create the KO IOD which will be written into the server
	 * 
	 */
	public KeyImageObjectSelectionDocumentIOD(String theSOPInstanceUID)
	{
		//Type 1 Modality
		setModality("KO");
		//Series number
		setSeriesNumber(1);
		//Manufacturer
		setManufacturer("TORVODOR-NSC");
		// A null or empty UID means a new SOP Instance UID is generated. A given UID is kept as
		// is.
		if(StringUtils.isNullOrEmpty(theSOPInstanceUID))
		{
			itsSopInstanceUID = MUIDFactoryProxy.getUID();
		}else
		{
			itsSopInstanceUID = theSOPInstanceUID;
		}
		//SR Document Content Module
		SRDocumentContentModule aSrDocumentContentModule = new SRDocumentContentModule(true);
		setSRDocumentContentModule(aSrDocumentContentModule);
	}//end of constructor(s)
	
	/**
	 * constructs the Key image object selection document which has the 
	 * KeyImageObjectSelectionDocumenIOD info
	 * 
	 * @param theDicomInstance
	 * @throws KeyImageParsingException
	 */
	public KeyImageObjectSelectionDocumentIOD(KeyObjectSelectionDocument theDicomInstance)
			throws KeyImageParsingException {
		// The read constructor keeps the source document, so getDICOMInstance is null only for
		// documents built from scratch.
		setDICOMInstance(theDicomInstance);
		//SR Document Content Module
		SRDocumentContentModule aSrDocumentContentModule = new SRDocumentContentModule(false);
		setSRDocumentContentModule(aSrDocumentContentModule);
		// The handle stays locked while the native reader fills this object, and the finally block
		// releases it on every path. A handle of 0 is treated as never locked, so nothing is
		// unlocked then.
		long aDicomObjectHandle = theDicomInstance.getDICOMObject().lockHandle();
		try {
			//Read the KO file the IOD
			if (!TorvodorNativeRenderer.readKeyImageObjectSelectionDocumentIOD(
					this, aDicomObjectHandle)) {
				throw new KeyImageParsingException(
						"Failed to read the key image");
			}

		} catch (Exception theException) {
			// Every failure, including the "Failed to read" one thrown just above, reaches the
			// caller wrapped in a new KeyImageParsingException. The original exception is kept as
			// the cause.
			throw new KeyImageParsingException(theException);
		} finally {
			if (aDicomObjectHandle != 0) {
				theDicomInstance.getDICOMObject().unlockHandle();
				aDicomObjectHandle = 0;

			}
			
		}
	}//end of constructor(s)
	
	/**
	 * creates A key image object with in request proceduce evidence
	 * the reference of the image File and the corresponding PR.
	 * 
	 * @param theStudyUID
	 * @param theSeriesUID
	 * @param theImageSopUID
	 * @param theImageSOPClass
	 * @param theFrameNumber
	 * @param theNewPSDICOMInstance
	 * @param theKeyImageSeriesInstanceUID
	 * @param theKeyImageSOPInstance
	 * @return
	 * @throws DICOMProxyException
	 */
	public static KeyImageObjectSelectionDocumentIOD createAKeyImageObject(
			String theStudyUID, String theSeriesUID, String theImageSopUID,
			String theImageSOPClass, int theFrameNumber,
			DICOMInstance theNewPSDICOMInstance,
			String theKeyImageSeriesInstanceUID, String theKeyImageSOPInstance)
					throws DICOMProxyException {
		// A null or empty theKeyImageSOPInstance makes the constructor generate a new UID.
		KeyImageObjectSelectionDocumentIOD newKeyImage = new KeyImageObjectSelectionDocumentIOD(theKeyImageSOPInstance);
		newKeyImage.setSeriesInstanceUID(theKeyImageSeriesInstanceUID);
		// One Date is used for all four values, so the series created date/time and the content
		// date/time always match.
		Date aNow = new Date();
		newKeyImage.setSeriesCreatedDate(aNow);
		newKeyImage.setSeriesCreatedTime(aNow);
		newKeyImage.setContentDate(aNow);
		newKeyImage.setContentTime(aNow);
		newKeyImage
		.setSeriesDescription(KeyImageObjectSelectionDocumentIOD.KEY_IMAGE_MERGE_PACS_GENERATED_KEY_OBJECT_SERIES);

		//Add Image to the current requested proceduce evidence sequence.
		newKeyImage.addCurrentRequestedProcedureEvidenceSequenceElement(
				theStudyUID, theSeriesUID, theImageSopUID, theImageSOPClass);

		//Get the PR information from the new PS instance
		String aPRSeriesInstanceUID = theNewPSDICOMInstance.getDICOMObject().getString("SeriesInstanceUID");
		// The PR is referenced by its server independent UID. The same UID is used in the evidence
		// sequence and in the content item, so the two references agree.
		String aPRSOPInstanceUID = theNewPSDICOMInstance.getServerIndependentSOPInstanceUID();
		String aPRSopClassUID = theNewPSDICOMInstance.getSOPClassUID();
		//For the PR to be encoded into Current Requested proceduce evidence
		//Sequence
		newKeyImage.addCurrentRequestedProcedureEvidenceSequenceElement(
				theStudyUID, aPRSeriesInstanceUID, aPRSOPInstanceUID,
				aPRSopClassUID);
		//Add PR reference into content sequence.
		newKeyImage.addImageAndPRToContentSequence(theImageSOPClass,
				theImageSopUID, theFrameNumber, aPRSopClassUID,
				aPRSOPInstanceUID);
		return newKeyImage;
	}

	/**
	 * adds the image and the PR to the content sequence
	 * 
	 * @param theImageSOPClass
	 * @param theServerIndependentSOPInstanceUIDOfImage
	 * @param theFrameNumber
	 * @param thePRSopClassUID
	 * @param thePRSOPInstanceUID
	 */
	private void addImageAndPRToContentSequence(String theImageSOPClass, String theServerIndependentSOPInstanceUIDOfImage, int theFrameNumber, String thePRSopClassUID, String thePRSOPInstanceUID)
	{
		//Content Sequence
		DocumentRelationshipMacroAttributes aRelationshipMacroAttributes = itsSRDocumentContentModule.getDocumentRelationshipMacroAttributes();
		
		// add the Content Sequence item
		ContentSequenceItem aContentSequenceItem = new ContentSequenceItem();
		aContentSequenceItem.setRelationShipType("CONTAINS");
		aContentSequenceItem.setValueType("IMAGE");
		// add reference to the image
		ImageReferencedSOPSequenceItem anImageReferencedSOPSequenceItem = null;
		// Only a frame number above 0 is written. 0 or a negative value references the image
		// without a frame.
		if (theFrameNumber > 0) {
			anImageReferencedSOPSequenceItem = aContentSequenceItem.addImageReferencedSOPSequenceItem(theImageSOPClass,theServerIndependentSOPInstanceUIDOfImage, theFrameNumber);
		} else {
			anImageReferencedSOPSequenceItem = aContentSequenceItem.addImageReferencedSOPSequenceItem(theImageSOPClass,theServerIndependentSOPInstanceUIDOfImage);
		}
		//add reference to the PR
		anImageReferencedSOPSequenceItem.addReferencedSOP(thePRSopClassUID,thePRSOPInstanceUID);
		// The image item carries the PR reference inside it, so the image/PR pairing stays in one
		// content item.
		aRelationshipMacroAttributes.addContentSequenceItem(aContentSequenceItem);
	}
		
	/**
	 * Type 2 Patient Name
	 * 
	 * @return
	 */
	public String getPatientName() {
		return itsPatientName;
	}
	
	/**
	 * Type 2 patient name
	 * 
	 * @param theName
	 */
	public void setPatientName(String theName){
		itsPatientName = theName;
	}
	
	/**
	 * Study Description (optional) type 3
	 * 
	 * @return
	 */
	public String getStudyDescription() {
		return m_studyDescription;
	}

	/**
	 * Study Description (optional) type 3
	 * @param theStudyDescription
	 */
	public void setStudyDescription(String theStudyDescription) {
		m_studyDescription = theStudyDescription;
	}
	
	/**
	 * Patient ID Type 2
	 * 
	 * @return
	 */
	public String getPatientID() {
		return itsPatientID;
	}
	
	/**
	 * Type 2 Patient ID
	 * 
	 * @param thePatientID
	 */
	public void setPatientID(String thePatientID){
		itsPatientID = thePatientID;
	}
	
	/**
	 * issuer of patient ID 
	 * Type 3 Patient ID
	 * 
	 * @return
	 */
	 public String getPtIdIssuer()
	 {
		 return itsPtIdIssuer;
	 }
	
	/**
	 * issuer of patient ID 
	 * Type 3 Patient ID
	 * 
	 * @param thePtIdIssuer
	 */
	public void setPtIdIssuer(String thePtIdIssuer){
		itsPtIdIssuer = thePtIdIssuer;
	}
	
	/**
	 * Type 2 patient birth date
	 * @return
	 */
	public String getPatientBirthDate() {
			return itsPatientBirthDate;
	}
	
	/**
	 * Type 2 Patient Birth Date
	 * 
	 * @param theBirthDate
	 */
	public void setPatientBirthDate(String theBirthDate){
		itsPatientBirthDate = theBirthDate;
	}

	/**
	 * Type 2 Patient Sex
	 * @return
	 */
	public String getPatientSex() {
		return itsPatientSex;
	}

	/**
	 * Type 2 Patient Sex
	 * 
	 * @param theSex
	 */
	public void setPatientSex(String theSex) {
		itsPatientSex = theSex;
	}

	/**
	 * Type 1 Study Instance UID
	 * @return
	 */
	public String getStudyInstanceUID() {
		return itsStudyInsUID;
	}
	
	/**
	 * Type 1 Study Instance UID
	 * 
	 * @param theStudyInsUID
	 */
	public void setStudyIntsnceUID(String theStudyInsUID){
		itsStudyInsUID = theStudyInsUID;
	}

	/**
	 * Type 2 Study Date
	 * 
	 * @return
	 */
	public String getStudyDate() {
		return itsStudyDate;
	}

	/**
	 * Type 2 Study Date
	 * 
	 * @param theDate
	 */
	public void setStudyDate(String theDate) {
		itsStudyDate = theDate;
	}

	/**
	 * returns the Study Time Type 2
	 * 
	 * @return
	 */
	public String getStudyTime() {
		return itsStudyTime;
	}

	/**
	 * Type 2 Study Time
	 * 
	 * @param theStudyTime
	 */
	public void setStudyTime(String theStudyTime) {
		itsStudyTime = theStudyTime;
	}

	/**
	 * Type 2 study id
	 * 
	 * @return
	 */
	public String getStudyID() {
		return itsStudyID;
	}

	/**
	 * Type 2  study id
	 * 
	 * @param theStudyID
	 */
	public void setStudyID(String theStudyID) {
		itsStudyID = theStudyID;
	}

	/**
	 * Type 2 Referring phyisican name
	 * 
	 * @return
	 */
	public String getReferringPhysicianName() {
		return itsReferringPhysicianName;
	}
	
	/**
	 * Type 2 Referring physician name
	 * 
	 * @param theReferringPhysicianName
	 */
	public void setReferringPhysicianName(String theReferringPhysicianName){
		itsReferringPhysicianName = theReferringPhysicianName;
	}

	/**
	 * Type 2 accession number
	 *  
	 * @return
	 */
	public String getAccessionNumber() {
		return itsAccessionNumber;
	}

	/**
	 * Type 2 accession number
	 * 
	 * @param theAccessionNumber
	 */
	public void setAccessionNumber(String theAccessionNumber) {
		itsAccessionNumber = theAccessionNumber;
	}

	/**
	 * Type 1 Modality
	 * 
	 * @return
	 */
	public String getModality() {
		return itsModality;
	}

	/**
	 * Type 1  modality
	 * 
	 * @param theModality
	 */
	public void setModality(String theModality) {
		itsModality = theModality;
	}

	/**
	 * Type 2 series number
	 * 
	 * @return
	 */
	public int getSeriesNumber() {
		return itsSeriesNumber;
	}

	/**
	 * Type 2 series number
	 * 
	 * @param theSeriesNumber
	 */
	public void setSeriesNumber(int theSeriesNumber) {
		itsSeriesNumber = theSeriesNumber;
	}

	/**
	 * type 1 series instance UID
	 * @return
	 */
	public String getSeriesInstanceUID() {
			return itsSeriesInstanceUID;
	}
	
	/**
	 * Type 1 Series Instance UID
	 * 
	 * @param theSeriesInsUID
	 */
	public void setSeriesInstanceUID(String theSeriesInsUID){
		itsSeriesInstanceUID = theSeriesInsUID;
	}
	
	/**
	 * Type 3 series description
	 * 
	 * @return
	 */
	public String getSeriesDescription()
	{
		return itsSeriesDescription;
	}

	public void setKeyImageSeriesDescription(String theDescription)
	{
		itsKeyImageSeriesDescription = theDescription;
	}
	
	public String getKeyImageSeriesDescription()
	{
		return itsKeyImageSeriesDescription;
	}
	
	/**
	 * Type 3 series description
	 * 
	 * @param theSeriesDescription
	 */
	public void setSeriesDescription(String theSeriesDescription)
	{
		itsSeriesDescription = theSeriesDescription;
	}
	
	/**
	 * Type 3 series created date
	 * 
	 * @return
	 */
	public String getSeriesCreatedDate() {
			return itsSeriesCreatedDate;
	}
	
	/**
	 * Type 3 series created date
	 * 
	 * @param theCreatedDate
	 */
	public void setSeriesCreatedDate(String theCreatedDate){
		itsSeriesCreatedDate = theCreatedDate;
	}
	
	/**
	 * Type 3 series created date
	 * @param theCreatedDate
	 */
	public void setSeriesCreatedDate(Date theCreatedDate)
	{
		itsSeriesCreatedDate = DICOMDateFormat.format(theCreatedDate);
	}
	
	/**
	 * Type 3 series created time
	 * 
	 * @return
	 */
	public String getSeriesCreatedTime() {
			return itsSeriesCreatedTime;
	}
	
	/**
	 * 
	 * @param theTime
	 */
	public void setSeriesCreatedTime(String theTime) {
		itsSeriesCreatedTime = theTime;
	}
	
	/**
	 * Type 3 Series Created Time
	 * @param theDate
	 */
	public void setSeriesCreatedTime(Date theDate) {
		// SimpleDateFormat gives "S" the millisecond count, padded with zeros to six digits.
		// 10:15:30 and 123 ms therefore formats as "101530.000123". A new formatter per call
		// avoids sharing SimpleDateFormat state between threads.
		SimpleDateFormat format = new SimpleDateFormat("HHmmss.SSSSSS");
		itsSeriesCreatedTime = format.format(theDate);
	}
	
	/**
	 * 
	 * @param sopClassUID
	 * @param sopInstanceUID
	 */
	public boolean addReferencedPerformedProcedureStepSequence(String sopClassUID, String sopInstanceUID) {
		// ArrayList.add always returns true. Duplicates are not checked.
		return itsReferencedPerformedProcedureStepSequence.add(new SopInstanceReference(sopClassUID,sopInstanceUID));
}
	
	/**
	 * returns the ReferencedPerformed Procedure Step Sequence
	 *  
	 * @return 
	 */
	public ArrayList<SopInstanceReference> getReferencedPerformedProcedureStepSequence(){
		// Unlike the evidence getters, this returns the list itself, so callers can change it.
		return itsReferencedPerformedProcedureStepSequence;
	}
	
	/**
	 * Type 1 Instance number
	 * @return
	 */
	public int getInstanceNumber() {
		return itsInstanceNumber;
	}
	
	/**
	 * Type 1 instance number
	 * @param instanceNumber
	 */
	public void setInstanceNumber(Integer instanceNumber) {
		itsInstanceNumber = instanceNumber;
	}

	public void setInstanceNumber(int instanceNumber) {
		itsInstanceNumber = instanceNumber;
	}

	/**
	 * Type 2 Content Date
	 * 
	 * @return
	 */
	public String getContentDate() {
		return itsContentDate;
	}
	
	/**
	 * Type 2 content date
	 * @param contentDate
	 */
	public void setContentDate(Date contentDate) {
		itsContentDate = DICOMDateFormat.format(contentDate);
	}
	
	/**
	 * type 2 contend date
	 * 
	 * @param contentDate
	 */
	public void setContentDate(String contentDate) {
		itsContentDate = contentDate;
	}
	
	/**
	 * gets the typed content date time
	 * 
	 * @return
	 */
	public Date getContentDateTime()
	{
		// Without a content date the result is null, even when a content time is set. The time is
		// appended only if present, so a date alone is still parsed.
		if(!StringUtils.isNullOrEmpty(itsContentDate))
		{
			StringBuilder aBuilder = new StringBuilder(itsContentDate);
			if(!StringUtils.isNullOrEmpty(itsContentTime))
			{
				aBuilder.append(itsContentTime);
			}
			try
			{
				Date aReturnDate = DICOMDateTimeFormat.parse(aBuilder.toString());
				return aReturnDate;
			}catch(Exception theException)
			{
				// A parse failure is logged and null is returned, never thrown.
				itsLogger.error("Error while parsing the DICOM date time " + aBuilder.toString(), theException);
			}
		}
		return null;
	}
	
	/**
	 * Type 2 Content Time
	 * 
	 * @return
	 */
	public String getContentTime() {
		return itsContentTime;
	}
	
	/**
	 * Type 2 Content Time
	 * 
	 * @param contentTime
	 */
	public void setContentTime(Date contentTime) {
		// Same pattern as the series created time. 123 ms becomes ".000123" after the seconds.
		SimpleDateFormat format = new SimpleDateFormat("HHmmss.SSSSSS");
		itsContentTime = format.format(contentTime);
	}
	/**
	 * Type 2 Content time
	 * 
	 * @param contentTime
	 */
	public void setContentTime(String contentTime) {
		itsContentTime = contentTime;
	}

	/**
	 * Get software version number iD
	 */
	public String getCurrentSoftwareVersion()
	{
		return Version.LABEL;  
	}
	
	/**
	 * Currently used model name
	 * 	 
	 * @return
	 */
	public String getCurrentManufacturerModelName()
	{
		// The model name is the version label with "V6_" in front.
		return "V6_" + Version.LABEL;
	}
	/**
	 * Type 3
	 * 
	 * @return
	 */
	public String getManufacturer() {
		return itsManufacturer;
	}

	/**
	 * Type 3
	 * 
	 * @param theManufacturer
	 */
	public void setManufacturer(String theManufacturer) {
		itsManufacturer = theManufacturer;
	}
	
	public void setCreatedKOManufacturer(String theManufacturer)
	{
		itsCreatedManufacturer = theManufacturer;
	}
	
	public void setCreatedKOSoftwareVersion(String theSoftwareVersion)
	{
		
	}
	
	public void setCreatedKOManufacturerModelName(String theModelName)
	{
	}

	/**
	 * 
	 * @return
	 */
	public String getValueType() {
		return itsValueType;
	}

	/**
	 * 
	 * @param valueType
	 */
	public void setValueType(String valueType) {
		itsValueType = valueType;
	}

	/**
	 * adds a reference to the Current Requested Procedure Evidence Sequence,
	 * grouped by study
	 * @param theStudyInstanceUID
	 * @param theSeriesInstanceUID
	 * @param theSopInstanceUID
	 * @param theSOPClassUID
	 */
	public void addCurrentRequestedProcedureEvidenceSequenceElement(String theStudyInstanceUID, String theSeriesInstanceUID, String theSopInstanceUID, String theSOPClassUID) {
		// If any of the four UIDs is null or empty, nothing is added and no error is reported.
		if(!StringUtils.isNullOrEmpty(theStudyInstanceUID) && !StringUtils.isNullOrEmpty(theSeriesInstanceUID) && !StringUtils.isNullOrEmpty(theSOPClassUID) && !StringUtils.isNullOrEmpty(theSopInstanceUID))
		{
			//Check if the reference sequence exists for the same study
			HierarchicalSOPInstanceReference aReference = null;
			for(HierarchicalSOPInstanceReference aHierarchicalSOPInstanceReference : itsCurrentRequestedProcedureEvidenceSequence)
			{
				String aStudyInstanceUID = aHierarchicalSOPInstanceReference.getStudyInstanceUID();
				// Study UIDs are matched ignoring case. Each study gets one entry, and the first
				// match is reused.
				if(theStudyInstanceUID.equalsIgnoreCase(aStudyInstanceUID))
				{
					aReference = aHierarchicalSOPInstanceReference;
					break;
				}
			}
			//No hierarchical referenced created for the study, create and add to current requested proceduce evidence sequence
			if(aReference == null)
			{
				aReference = new HierarchicalSOPInstanceReference(theStudyInstanceUID);
				// New studies are appended, so entries keep the order in which their studies were
				// first seen.
				itsCurrentRequestedProcedureEvidenceSequence.add(aReference);
			}
			//Now add series sequence reference
			aReference.addHierarchicalSeriesReference(theSeriesInstanceUID,theSOPClassUID,theSopInstanceUID);
			
		}//end of valid parameters check
	}
	
	/**
	 * gets the Current Requested Procedure Evidence Sequence
	 * as an unmodifiable list.
	 * @return
	 */
	public List<HierarchicalSOPInstanceReference> getCurrentRequestedProcedureEvidenceSequence() {
			// The view is read-only but backed by the live Vector, so later additions show up in
			// it.
			return Collections.unmodifiableList(itsCurrentRequestedProcedureEvidenceSequence);
	}
		

	/**
	 * adds a reference to the identical documents sequence, grouped by study
	 * Type 3
	 * @param theStudyInstanceUID
	 * @param theSeriesInstanceUID
	 * @param theSopInstanceUID
	 * @param theSOPClassUID
	 */
	public void addIdenticalDocumentsSequence(String theStudyInstanceUID, String theSeriesInstanceUID, String theSopInstanceUID, String theSOPClassUID)
	{
		// Same rules as the evidence sequence: all four UIDs must be non-empty, and entries are
		// grouped per study ignoring case.
		if(!StringUtils.isNullOrEmpty(theStudyInstanceUID) && !StringUtils.isNullOrEmpty(theSeriesInstanceUID) && !StringUtils.isNullOrEmpty(theSOPClassUID) && !StringUtils.isNullOrEmpty(theSopInstanceUID))
		{
			//Check if the reference sequence exists for the same study
			HierarchicalSOPInstanceReference aReference = null;
			for(HierarchicalSOPInstanceReference aHierarchicalSOPInstanceReference : itsIdenticalDocumentSequence)
			{
				String aStudyInstanceUID = aHierarchicalSOPInstanceReference.getStudyInstanceUID();
				if(theStudyInstanceUID.equalsIgnoreCase(aStudyInstanceUID))
				{
					aReference = aHierarchicalSOPInstanceReference;
					break;
				}
			}
			//No hierarchical referenced created for the study, create and add to identical documents sequence
			if(aReference == null)
			{
				aReference = new HierarchicalSOPInstanceReference(theStudyInstanceUID);
				itsIdenticalDocumentSequence.add(aReference);
			}
			//Now add series sequence reference
			aReference.addHierarchicalSeriesReference(theSeriesInstanceUID,theSOPClassUID,theSopInstanceUID);
			
		}//end of valid parameters check
	}

	/**
	 * checks to see if the document has identical documents sequence
	 * @return
	 */
	public boolean hasIdenticalDocumentsSequence()
	{
		return (itsIdenticalDocumentSequence != null && !itsIdenticalDocumentSequence.isEmpty());
	}
	
	/**
	 * returns the identical document sequence
	 * @return
	 */
	public List<HierarchicalSOPInstanceReference> getIdenticalDocumentsSequence()
	{
		// Read-only view over the live sequence.
		return Collections.unmodifiableList(itsIdenticalDocumentSequence);
	}

	/**
	 * SOP Instance UID, generated through mUID when none was given
	 * @return
	 */
	public String getSOPInstanceUID() {
		return itsSopInstanceUID;
	}

	/**
	 * 
	 * @return
	 */
	public SRDocumentContentModule getSRDocumentContentModule() {
		return itsSRDocumentContentModule;
	}

	/**
	 * 
	 * @param sRDocumentContentModule
	 */
	public void setSRDocumentContentModule(
			SRDocumentContentModule sRDocumentContentModule) {
		itsSRDocumentContentModule = sRDocumentContentModule;
	}
	
	/**
	 * 
	 * @param theDescription
	 */
	public void addKeyImageDescription(String theDescription)
	{
		// If the module was set to null, the description is dropped without notice. Both
		// constructors always set a module.
		if(itsSRDocumentContentModule != null)
		{
			DocumentRelationshipMacroAttributes aDocumentRelationshipMacroAttributes = itsSRDocumentContentModule.getDocumentRelationshipMacroAttributes(); 
			ContentSequenceItem aContentSequenceItem = new ContentSequenceItem();
			aContentSequenceItem.setValueType("TEXT");
			aContentSequenceItem.setRelationShipType("CONTAINS");
			aContentSequenceItem.setTextValueElement(theDescription);
			aDocumentRelationshipMacroAttributes.addContentSequenceItem(aContentSequenceItem);
		}
	}
	
	/**
	 * gets the DICOM Instance
	 * @return
	 */
	public KeyObjectSelectionDocument getDICOMInstance()
	{
		return itsInstance;
	}
	
	/**
	 * sets the DICOM instance
	 * @param theInstance
	 */
	private void setDICOMInstance(KeyObjectSelectionDocument theInstance)
	{
		itsInstance = theInstance;		
	}
	
	/**
	 * checks if the KO document was created by mergepacs
	 * @return
	 */
	public boolean isCreatedByMergePacs()
	{
			// Uses the manufacturer recorded through setCreatedKOManufacturer, not
			// itsManufacturer. An instance built by the first constructor returns false until that
			// setter is called. The comparison ignores case.
			return "TORVODOR-NSC".equalsIgnoreCase(itsCreatedManufacturer);
	}

	/**
	 * returns the sequence id
	 * @return
	 */
	public int getSequenceID() {
		return itsSequenceID;
	}

	/**
	 * Sets the sequence ID
	 * @param theSequenceID
	 */
	public void setSequenceID(int theSequenceID) {
		itsSequenceID = theSequenceID;
	}
	
	/**
	 * sets the sequence id
	 * @param sequenceID
	 */
	public void setSequenceID(String sequenceID)
	{
		try
		{
			// Null or non-numeric input is logged, and the previous sequence id is kept.
			itsSequenceID = Integer.parseInt(sequenceID);	
		}catch(Exception theException)
		{
			itsLogger.error("Exception while seting the sequence id ", theException);
		}
	}
	

	/**
	 * returns the ROI
	 * @return
	 */
	public Rectangle getROI() {
		return itsROI;
	}
	
	/**
	 * returns the ROI String
	 * @return
	 */
	public String getROIString()
	{
		if(itsROI != null)
		{
			//x,y,width,height
			return itsROI.x + "," + itsROI.y + "," + itsROI.width + "," + itsROI.height;
		}
			// No ROI gives an empty string, never null.
			return "";
	}

	/**
	 * sets the ROI
	 * @param theROI
	 */
	public void setROI(Rectangle theROI) {
		itsROI = theROI;
	}
	
	/**
	 * sets the ROI Which is a comma separated string
	 * @param theROI
	 */
	public void setROIString(String theROI) {
		try
		{
			if(theROI != null)
			{
				String []aSplit = theROI.split(",");
				// Needs at least four parts. Extra parts are ignored. Fewer parts, or a part that
				// is not an integer, leave the previous ROI unchanged.
				if(aSplit.length > 3)
				{
					//x,y,width,height====> 0,1,2,3
					itsROI = new Rectangle(Integer.parseInt(aSplit[0]),Integer.parseInt(aSplit[1]),Integer.parseInt(aSplit[2]),Integer.parseInt(aSplit[3]));;
				}
			}
		}catch(Exception theException)
		{
			itsLogger.error("Exception while setting the ROI",theException);
		}
	}
	
	/**
	 * checks if the annotated Key image
	 * @return
	 */
	public boolean isAnnotatedKeyImage()
	{
			return isAnnotatedKeyImage;
	}
	
	/**
	 * Sets the annotated key image flag
	 * 
	 * @param isAnnotatedKeyImage
	 */
	public void setAnnotatedKeyImage(boolean isAnnotatedKeyImage)
	{
			this.isAnnotatedKeyImage = isAnnotatedKeyImage;
	}
	/**
	 * Checked exception, so callers of the reading constructor must handle a failed read.
	 */
	public static class KeyImageParsingException extends Exception {

		private static final long serialVersionUID = 1578965840962804526L;

		public KeyImageParsingException(String theMessage) {
			super(theMessage);
		}

		public KeyImageParsingException(Exception theException) {
			super(theException);
		}
	}
	
	/**
	 * returns the linked KO instance
	 * @return
	 */
	public KeyObjectSelectionDocument getLinkedKOInstance()
	{
			return itsLinkedKOInstance;
	}
	
	/**
	 * sets the linked KO instance
	 * @param linkedKOInstance
	 */
	public void setLinkedKOInstance(KeyObjectSelectionDocument linkedKOInstance)
	{
			this.itsLinkedKOInstance = linkedKOInstance;
	}
	
	/**
	 * returns the layout model
	 * @return
	 */
	public String getLayoutModel()
	{
			return itsLayoutModel;
	}
	
	/**
	 * sets the layout model
	 * @param layoutModel
	 */
	public void setLayoutModel(String layoutModel)
	{
			itsLayoutModel = layoutModel;
	}
	
	/**
	 * Get a list of specific charsets
	 * @return
	 */
	public List<String> getSpecificCharsets()
	{
		// CharsetEncoder keeps internal state and is not safe for concurrent use, so the shared
		// static encoder is locked for the whole check.
		synchronized(itsAsciiEncoder)
		{
			//if any attribute can't be encoded as ASCII, the charset has to be added
			String []anAttrsToCheck = new String [] { itsPatientName, itsReferringPhysicianName, itsSeriesDescription, itsPtIdIssuer, itsPatientID, itsAccessionNumber, itsStudyID, itsCreatedManufacturer, itsManufacturer };
			for (String anAttr : anAttrsToCheck) 
			{
				if (StringUtils.isNullOrEmpty(anAttr))
					continue;
				// The first value that does not fit US-ASCII decides the result: the list becomes
				// just "ISO_IR 100". An empty list means every checked value is plain ASCII. Null
				// and empty values are skipped.
				if (!itsAsciiEncoder.canEncode (anAttr)) 
				{
					// use iso_ir_100					
					return new ArrayList<String> (Arrays.asList (new String [] { "ISO_IR 100"}));
				}
			}
			//nothing found that needs to change the charset
			return new ArrayList<String> ();
		}
	}
}
