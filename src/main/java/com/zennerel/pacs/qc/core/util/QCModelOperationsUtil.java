/*
 * Applies quality-control edits to the in-memory Study, Series and Image model and reads current
 * tag values back from it. Edits arrive in one of two forms. The first is a map keyed by combined
 * group/element tag integers, whose small keys carry "true" flags that select the patient, study
 * and series updates. The second is a list of DICOMAttributeModification objects, whose
 * series-level tags are copied onto a Series. The structural operations copy, move or delete
 * images and series, and each takes the source series or study from the first element of its input
 * list. getCurrentTagValue is the read side: it tries the series before the study for the same
 * tag.
 */
package com.zennerel.pacs.qc.core.util;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.pacs.services.StudyComments;
import com.zennerel.rulesengine.conditions.ConditionTargetUtils;
import com.zennerel.rulesengine.valuetypes.StringValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QCModelOperationsUtil
{
    private static Logger itsLogger = Logger.getLogger(QCModelOperationsUtil.class);
    
    /**
     * Removes each listed series from the study by its series instance UID and returns the same
     * study object; an empty list returns it unchanged.
     */
    public static Study deleteSeries(Study theQCStudy, List<Series> theQCSeriesListToRemove)
    {
        Series aSeries = null;
        for (int i=0; i<theQCSeriesListToRemove.size(); i++) 
        {
            aSeries = theQCSeriesListToRemove.get(i);
            
            theQCStudy.removeSeries(aSeries.getSeriesInstanceUID());
        }
        return theQCStudy;
    }
    
    /**
     * Overwrites all thirteen series attributes from the map; a tag absent from the map passes
     * null to that setter instead of keeping the old value.
     */
    public static void applyModificationsToSeries(Series theNewSeries, Map<Integer, String> theAttributeModificationSet)
    {
        //SERIES_INSTANCE_UID(0x20000E)
        theNewSeries.setSeriesInstanceUID(theAttributeModificationSet.get(0x20000E)); 
        //SERIES_DATE(0x80021)
        theNewSeries.setSeriesDate(theAttributeModificationSet.get(0x80021));
        //SERIES_TIME(0x80031)
        theNewSeries.setSeriesTime(theAttributeModificationSet.get(0x80031));
        //MODALITY(0x80060)
        theNewSeries.setModality(theAttributeModificationSet.get(0x80060));
        //MANUFACTURER(0x80070)
        theNewSeries.setManufacturer(theAttributeModificationSet.get(0x80070));
        //SERIES_NUMBER(0x200011)
        theNewSeries.setSeriesNumber(theAttributeModificationSet.get(0x200011));
        //SERIES_DESCRIPTION(0x8103E)
        theNewSeries.setSeriesDescription(theAttributeModificationSet.get(0x8103E));
        //INSTITUTION_NAME(0x80080)
        theNewSeries.setInstitutionName(theAttributeModificationSet.get(0x80080)); 
        //STATION_NAME(0x81010)
        theNewSeries.setStationName(theAttributeModificationSet.get(0x81010)); 
        //FRAME_OF_REF_UID(0x200052)
        theNewSeries.setFrameOfRefUID(theAttributeModificationSet.get(0x200052));
        //POSITION_REFERENCE(0x201040)
        theNewSeries.setPositionReference(theAttributeModificationSet.get(0x201040));
        //PATIENT_POSITION(0x185100)
        theNewSeries.setPatientPosition(theAttributeModificationSet.get(0x185100)); 
        //OPERATOR_NAME(0x81070)
        theNewSeries.setOperatorName(theAttributeModificationSet.get(0x81070)); 
    }
    
    /**
     * Runs the series, study and patient steps in that order; each flag is compared with "true"
     * ignoring case. For a Series argument the study is its owner. For any other argument the
     * series step casts theObject to Series, so the series flag may be set only when a Series is
     * passed. An object that is neither type leaves aStudy null for the later steps.
     */
    public static void applyModifications(Object theObject, 
            Map<Integer, String> theAttributeModificationSet)
    {
        //keys 2, 1 and 0 flag series, study and patient level modifications
        String aModified = theAttributeModificationSet.get(2);
        Series aSeries = null;
        Study aStudy = null;
        if (theObject instanceof Series) {
        	aSeries = (Series) theObject;
        	aStudy = aSeries.getOwner();
        } else if (theObject instanceof Study) {
        	aStudy = (Study) theObject;
        }
        
        if ((aModified != null) &&
                aModified.equalsIgnoreCase("true")) 
        {
            applyModificationsToSeries((Series)theObject, theAttributeModificationSet);
        }
        
        aModified = theAttributeModificationSet.get(1);
        if ((aModified != null) &&
                aModified.equalsIgnoreCase("true")) 
        {
            applyModificationsToStudy(aStudy, theAttributeModificationSet);
        }
        
        aModified = theAttributeModificationSet.get(0);
        if ((aModified != null) &&
                aModified.equalsIgnoreCase("true")) 
        {
            applyModificationsToPatient(aStudy, theAttributeModificationSet);
        }
    }
    
    /**
     * Writes the name, issuer and ID values to both the owner's patient object and the study, then
     * copies them into the patient's ConsolidatedPatientInfo. Patient age is not set here;
     * applyModificationsToStudy sets it. The raw map name is used for both the display name and
     * the normalized name.
     */
    public static void applyModificationsToPatient(Study theStudy, 
            Map<Integer, String> theAttributeModificationSet)
    {
        //PATIENT_NAME(0x100010)
        theStudy.getOwner().getPatient(true).setDisplayName(theAttributeModificationSet.get(0x100010));
        theStudy.getOwner().getPatient(true).setNormPatientName(theAttributeModificationSet.get(0x100010));
        //PATIENT_ID_ISSUER(0x100021)
        theStudy.getOwner().getPatient(true).setPtIDIssuer(theAttributeModificationSet.get(0x100021));
        theStudy.setPtIDIssuer(theAttributeModificationSet.get(0x100021));
        //PATIENT_NAME(0x100010)
        theStudy.setPatientName(theAttributeModificationSet.get(0x100010));
        //PATIENT_BIRTH_DATE(0x100030)
        theStudy.setPatientBirthDate(theAttributeModificationSet.get(0x100030));
        //PATIENT_SEX(0x100040)
        theStudy.setPatientSex(theAttributeModificationSet.get(0x100040));
        //PATIENT_ID(0x100020)
        theStudy.setPatientID(theAttributeModificationSet.get(0x100020));

        ConsolidatedPatientInfo aConsolidatedPatientInfo = theStudy.getOwner().getPatient(true).getConsolidatedPatientInfo();
        // Created only when missing, so a patient that already has consolidated info keeps the
        // same instance and only gets its fields overwritten.
        if(aConsolidatedPatientInfo == null)
        {
        	aConsolidatedPatientInfo = new ConsolidatedPatientInfo();
        	theStudy.getOwner().getPatient(true).setConsolidatedPatientInfo(aConsolidatedPatientInfo);
        }
        applyModificationsConsolidatedPatientInfo(theStudy.getOwner().getPatient(true).getConsolidatedPatientInfo(),
        		theAttributeModificationSet);        
    }

    /**
     * Copies the patient subset of the map into the consolidated info; an absent key passes null
     * to the matching setter.
     */
    private static void applyModificationsConsolidatedPatientInfo(
    		ConsolidatedPatientInfo theConsolidatedPatientInfo,
            Map<Integer, String> theAttributeModificationSet)
    {
    	//PATIENT_NAME(0x100010)
    	theConsolidatedPatientInfo.setDisplayName(theAttributeModificationSet.get(0x100010));
    	theConsolidatedPatientInfo.setPatientName(theAttributeModificationSet.get(0x100010));
    	//PATIENT_ID_ISSUER(0x100021)
    	theConsolidatedPatientInfo.setPtidIssuer(theAttributeModificationSet.get(0x100021));		
    	//PATIENT_ID(0x100020)
    	theConsolidatedPatientInfo.setPatientID(theAttributeModificationSet.get(0x100020));
    	//PATIENT_BIRTH_DATE(0x100030)
    	theConsolidatedPatientInfo.setDateOfBirth(theAttributeModificationSet.get(0x100030));
    	//PATIENT_SEX(0x100040)
    	theConsolidatedPatientInfo.setSex(theAttributeModificationSet.get(0x100040));
    	//PATIENT_ID(0x100020)
    	theConsolidatedPatientInfo.setPatientID(theAttributeModificationSet.get(0x100020));
    }
    
	/**
	 * Sets the study-level attributes, including the patient age, size, weight and pregnancy
	 * status stored on Study. The institution name is pushed to every series only when it is
	 * non-empty and the study has series. The study's own institution is set unconditionally, so
	 * an absent key passes null to it while the series keep their old value.
	 */
	public static void applyModificationsToStudy(Study theStudy, 
            Map<Integer, String> theAttributeModificationSet)
    {
        //ACCESSION_NUMBER(0x80050)
        theStudy.setAccessionNumber(theAttributeModificationSet.get(0x80050));
        //STUDY_DATE(0x80020)
        theStudy.setStudyDate(theAttributeModificationSet.get(0x80020));
        //STUDY_TIME(0x80030)
        theStudy.setStudyTime(theAttributeModificationSet.get(0x80030));
        //STUDY_DESCRIPTION(0x81030)
        theStudy.setStudyDescription(theAttributeModificationSet.get(0x81030));
        //PATIENT_AGE(0x101010)
        theStudy.setPatientAge(theAttributeModificationSet.get(0x101010));
        //REFER_PHYSICIAN(0x80090)
        theStudy.setReferPhysician(theAttributeModificationSet.get(0x80090));
        //STUDY_ID(0x200010)
        theStudy.setStudyID(theAttributeModificationSet.get(0x200010));
        //READING_PHYSICIAN(0x81060)
        theStudy.setReadingPhysician(theAttributeModificationSet.get(0x81060));
        //PATIENT_SIZE(0x101020)
        theStudy.setPatientSize(theAttributeModificationSet.get(0x101020));
        //STATION_NAME(0x81010)
        theStudy.setStationName(theAttributeModificationSet.get(0x81010)); 
      //INSTITUTION_NAME(0x80080), also applied to every series of the study
        if(!StringUtils.isNullOrEmpty(theAttributeModificationSet.get(0x80080)) && theStudy.getSeriesCount() > 0)
        {
        	List<Series> seriesList = theStudy.getSeriesList();
        	for(Series series : seriesList)
        	{
                  series.setInstitutionName(theAttributeModificationSet.get(0x80080));
        	}
        }
       
      theStudy.setInstitution(theAttributeModificationSet.get(0x80080)); 
        //PATIENT_WEIGHT(0x101030)   
        theStudy.setPatientWeight(theAttributeModificationSet.get(0x101030));  
        //PREGNANCY_STATUS(0x1021C0)   
        theStudy.setPregnancyStatus(theAttributeModificationSet.get(0x1021C0));
    }
	
	/**
	 * Copies the given images into one series of theQCStudy. That series is built from the first
	 * image's owner, then the series-level modifications are applied to it. The returned list has
	 * one slot per input image, in input order. A slot holds a clone for the first occurrence of
	 * an image that has a non-empty mapping in theSOPUIdsMap, or null for a repeated image or an
	 * unmapped one. Example: inputs [A, B, A] with only A mapped give [A', null, null]. An empty
	 * input list throws on get(0).
	 */
	public static List<Image> copyImages(Study theQCStudy, List<Image> theQCImageListToCopy, 
    		List<DICOMAttributeModification> theAttributeModificationList, Map<String, String> theSOPUIdsMap)
	{
		List<Image> aCopiedImageList = new ArrayList<Image>(theQCImageListToCopy.size());		
		Series aNewQCSeries = new Series(theQCStudy);
		Series aFromSeries =  theQCImageListToCopy.get(0).getOwner();
		
		StudyUtils.setSeriesAttributes(aNewQCSeries, aFromSeries);
		//apply the dicom modification to the new series
		applyDicomAttributeModification(aNewQCSeries, theAttributeModificationList);
		// The check follows the modifications because they may change the series instance UID; an
		// existing series receives the same modifications again so both paths end with identical
		// attributes.
		if(theQCStudy.contains(aNewQCSeries.getSeriesInstanceUID()))
		{
			//reuse the series already in the study to avoid duplication of images
			aNewQCSeries.freeInstance();
			aNewQCSeries = theQCStudy.getSeries(aNewQCSeries.getSeriesInstanceUID());
			applyDicomAttributeModification(aNewQCSeries, theAttributeModificationList);
		}
		else
		{
			theQCStudy.addSeries(aNewQCSeries);
		}
		
		Image aNewImage = null;
		// Records images already cloned, using Image's equals and hashCode, so a duplicate input
		// gets a null slot instead of a second copy.
		HashSet<Image> anImageSet = new HashSet<Image>();
		
		for(Image anImage : theQCImageListToCopy)
		{
			if(!anImageSet.contains(anImage))
			{
				anImageSet.add(anImage);
				//get a new sop instance UID mapping
				String aNewSOPUID = theSOPUIdsMap.get(anImage.getSOPInstanceUID()); 
				if(!StringUtils.isNullOrEmpty(aNewSOPUID))
				{
					//clone the image
					aNewImage = getClonedImage(anImage, aNewQCSeries, aNewSOPUID);					
					aNewQCSeries.addDICOMInstance(aNewImage);
					aCopiedImageList.add(aNewImage);				
				}
				else// to preserve the index of the image. 
				{
					aCopiedImageList.add(null);
				}
			}
			else
			{
				aCopiedImageList.add(null);
			}
		}	
		return aCopiedImageList;
	}
	
	/**
	 * Builds a new Image of the same SOP class from the source's DICOM object, device name, object
	 * file and MIME type. Both the original and the current SOP instance UID are set to the
	 * destination UID. The clone is not attached here; copyImages adds it to the series.
	 */
	private static Image getClonedImage(Image theImage, Series theSeries, String theDestinationSOPInstanceUID)
	{
		Image aNewImage = new Image(theImage.getSOPClassUID(), null);			
		aNewImage.setAttributes(theImage.getDICOMObject());
		aNewImage.setDICOMObject(theImage.getDICOMObject());
		
		//attributes related to the new copied image
		aNewImage.setOrigSOPInstanceUID(theDestinationSOPInstanceUID);
		aNewImage.setSOPInstanceUID(theDestinationSOPInstanceUID);

		//set the device as same as original image
		aNewImage.setDeviceName(theImage.getDeviceName());

		//set the object file and mime type as those of the original image
		aNewImage.setObjectFile(theImage.getObjectFile());
		aNewImage.setMIMEType(theImage.getMIMEType());

		return aNewImage;
	}

	/**
	 * Packs each modification's group and element into one integer, so group 0x0008, element
	 * 0x0060 becomes 0x80060. The value is applied only when the tag is one of the thirteen series
	 * tags below; study tags are ignored as well. Later entries for the same tag override earlier
	 * ones.
	 */
	public static void applyDicomAttributeModification(Series theQCSeries, List<DICOMAttributeModification> theAttributeModificationList)
	{		
		for(DICOMAttributeModification aModification: theAttributeModificationList)
		{
			int aTag = (aModification.getGroup() << 16) | aModification.getElement();
			String aNewValue = aModification.getNewValue();
			//patient level tags are not applied to the series
			switch(aTag)
			{
			case 0x80021:  // series date
				theQCSeries.setSeriesDate(aNewValue);
				break;			
			case 0x80031:  // series time
				theQCSeries.setSeriesTime(aNewValue);
				break;			
			case 0x80060:  // modality
				theQCSeries.setModality(aNewValue);
				break;			
			case 0x80070:  // manufacturer
				theQCSeries.setManufacturer(aNewValue);
				break;			
			case 0x80080:  // institution name
				theQCSeries.setInstitutionName(aNewValue);
				break;			
			case 0x81010:  // station name
				theQCSeries.setStationName(aNewValue);
				break;			
			case 0x8103e:  // series description
				theQCSeries.setSeriesDescription(aNewValue);
				break;			
			case 0x81070:  // operator's name
				theQCSeries.setOperatorName(aNewValue);
				break;			
			case 0x185100:  // patient position
				theQCSeries.setPatientPosition(aNewValue);
				break;			
			case 0x20000e:  // series instance UID
				theQCSeries.setSeriesInstanceUID(aNewValue);
				break;
			case 0x200011:  // series number
				theQCSeries.setSeriesNumber(aNewValue);
				break;			
			case 0x200052:  // frame of reference UID
				theQCSeries.setFrameOfRefUID(aNewValue);
				break;			
			case 0x201040:  // position reference
				theQCSeries.setPositionReference(aNewValue);
				break;			
			default:
				break;
			}
		}		
	}
	
	
	/**
	 * Moves the selected images into theNewSeries and assumes they all share the first image's
	 * owner series. The destination joins the source study only when it is unowned, or owned by a
	 * study with the same instance UID, and is not already present. A series owned by another
	 * study is used as it is.
	 */
	public static void moveImages(List<Image> theSelectedObjects, Series theNewSeries)
	{				
		Series aFromQCSeries = theSelectedObjects.get(0).getOwner();
		Study aParentQCStudy = aFromQCSeries.getOwner();	

		//add the destination series to the source study if it has no owner or belongs to that study,
		//and the study does not contain it yet
		if(theNewSeries.getOwner() == null || theNewSeries.getOwner().getStudyInstanceUID().equals(aParentQCStudy.getStudyInstanceUID()))
		{
			if(!aParentQCStudy.contains(theNewSeries.getSeriesInstanceUID()))
			{
				aParentQCStudy.addSeries(theNewSeries);
			}
		}
		
		for(Image aQCImage: theSelectedObjects)
		{
			// Each image is removed from the first image's series by server-independent SOP UID
			// before being added to the destination.
			aFromQCSeries.removeImage(aQCImage.getServerIndependentSOPInstanceUID());
			theNewSeries.addDICOMInstance(aQCImage);
		}		
	}
	
	
	/**
	 * Moves each series to the destination study only when that study's instance UID differs from
	 * the source's; a null destination or the same study does nothing. The source study comes from
	 * the first series, so all series must share it. Each series is added to the destination
	 * before it is removed from the source.
	 */
	public static void moveSeries(List<Series> theSelectedObjects, Study theDestinationStudy)
	{
		Series aToBeMovedSeries = null;
		Study aParentQCStudy = theSelectedObjects.get(0).getOwner();	
		//move only if the destination study is not the source study
		if(theDestinationStudy != null && !theDestinationStudy.getStudyInstanceUID().equals(aParentQCStudy.getStudyInstanceUID()))
		{	
			for(int aIndex = 0; aIndex < theSelectedObjects.size(); aIndex++)
			{
				aToBeMovedSeries = theSelectedObjects.get(aIndex);
				aToBeMovedSeries.grabInstance();
				theDestinationStudy.addSeries(aToBeMovedSeries);
				//remove the series from the parent study
				aParentQCStudy.removeSeries(aToBeMovedSeries.getSeriesInstanceUID());
			}
		}		
	}

	/**
	 * Removes each instance from the first instance's owner series by server-independent SOP UID;
	 * an empty list throws on get(0).
	 */
	public static void deleteImages(List<DICOMInstance> theImageList)
	{
		DICOMInstance aImage = theImageList.get(0);
		Series aSeries = aImage.getOwner();
		for(int aIndex = 0; aIndex < theImageList.size(); aIndex++)
		{
			aImage = theImageList.get(aIndex);			
			aSeries.removeImage(aImage.getServerIndependentSOPInstanceUID());
		}		
	}
	   /**
	    *    Checks whether the modification set changes the patient identity of the study.
	    *	  Input param:
	    * 	       theStudy: the study whose patient information is compared
       *           theModificationSet: a attribute modification set from QC clientside
	    *    Return: true -> patient name, issuer of patient ID or patient ID is set and differs;
	    *	  		 false -> other cases
	    */	
  	public static boolean arePatientIdentityTagsModified(Study theStudy, Map<Integer, String> theModificationSet)
	{   	  		
  		// An empty or absent map value counts as unchanged, so clearing one of these fields never
  		// reports a modification.
  		String aModifiedPatientName = theModificationSet.get(0x100010);
  		String aModifiedPtIDIssuer = theModificationSet.get(0x100021);
  		String aModifiedPatientID = theModificationSet.get(0x100020);
  		
  		String anOriginalPatientName = theStudy.getPatientName();
  		String anOriginalPtIDIssuer = theStudy.getPtIDIssuer();
  		String anOriginalNormPatientID = theStudy.getPatientID();
  		
  		// Checks stop at the first differing field. Example: name "A" against "A", then ID "2"
  		// against "1", returns true through the last branch.
  		boolean arePatientIdentifyTagsModified = false;
  		//check for patient name
  		if ((!StringUtils.isNullOrEmpty(aModifiedPatientName)) && (!aModifiedPatientName.equals(anOriginalPatientName)))
  		{
  			arePatientIdentifyTagsModified = true;
  		}
  		else 
  		{
  			//check for IssuerID	
  			if ((!StringUtils.isNullOrEmpty(aModifiedPtIDIssuer))  && (!aModifiedPtIDIssuer.equals(anOriginalPtIDIssuer)))  			
  			{
  				arePatientIdentifyTagsModified = true;
  			}
  			else 
  			{
  				//check for PatientID
  				if ((!StringUtils.isNullOrEmpty(aModifiedPatientID))  && (!aModifiedPatientID.equals(anOriginalNormPatientID)))
	  			{   
	  				arePatientIdentifyTagsModified = true;
	  			}
  			}
  			
  		}  
		
		return arePatientIdentifyTagsModified;
	}
	
	/*
	 * Retrieve the study/series tag value
	 */
	public static String getCurrentTagValue(String theGroup, String theElement, String theValue, Series series, Study study)
	{
		// Group and element are joined as hex text, so "0008" + "0060" parses to 0x80060. A parse
		// failure logs a warning and returns theValue unchanged. Lookup order is study comments,
		// then series, then study, and a tag known to none of them returns theValue.
		int tag;
		try  
		{
			tag = Integer.parseInt(theGroup+theElement, 16);
		} 
		catch(Exception e)
		{
			itsLogger.warn("could not get the dicom tag from group: "+theGroup+" and element: "+theElement);
			return theValue;
		}
		
        //additional patient history (0010,21B0)
        if(tag == 0x1021B0 && study != null && PreferenceManager.getInstance().isOnline())
        {
               // Used only when online and the comments exist; otherwise this tag matches no case
               // in either switch, and theValue is returned.
               StudyComments aStudyComments = AddStudyComments.getStudyComments(study.getStudyInstanceUID());
               
               if(aStudyComments!=null)
               {
                     return aStudyComments.getAdditionalPatientHistory();               
               }      
        }
        if(series != null)
		{
			switch(tag)
			{
			case 0x80021:  // series date
				return series.getSeriesDate();
			case 0x80031:  // series time
				return series.getSeriesTime();
			case 0x80060:  // modality
				return series.getModality();
			case 0x80070:  // manufacturer
				return series.getManufacturer();
			case 0x80080:  // institution name
				return series.getInstitutionName();
			case 0x81010:  // station name
				return series.getStationName();
			case 0x8103E:  // series description
				return series.getSeriesDescription();
			case 0x81070:  // operator's name
				return series.getOperatorName();
			case 0x185100:  // patient position
				return series.getPatientPosition();
			case 0x20000E:  // series instance UID
				return series.getSeriesInstanceUID();
			case 0x200011:  // series number
				return series.getSeriesNumber();
			case 0x200052:  // frame of reference UID
				return series.getFrameOfRefUID();
			case 0x201040:  // position reference
				return series.getPositionReference();
			default:
				break;
			}
		}
		// Reached when series is null or has no case for the tag, so institution and station name
		// come from the study only when no series is given.
		if(study != null)
		{
			switch(tag)
			{			
			case 0x80020:  // study date
				return study.getStudyDate();
			case 0x80030:  // study time
				return study.getStudyTime();
			case 0x80050:  // accession number
				return study.getAccessionNumber();
			case 0x80080:  // institution name
				return study.getInstitution();
			case 0x80090:  // referring physician
				return study.getReferPhysician();
			case 0x81010:  // station name
				return study.getStationName();
			case 0x81030:  // study description
				return study.getStudyDescription();
			case 0x81060:  // reading physician
				return study.getReadingPhysician();
			case 0x100010:  // patient name
				return study.getPatientName();
			case 0x100020:  // patient ID
				return study.getPatientID();
			case 0x100021:  // issuer of patient ID
				return study.getPtIDIssuer();
			case 0x100030:  // patient birth date
				return study.getPatientBirthDate();
			case 0x100040:  // patient sex
				return study.getPatientSex();
			case 0x101010:  // patient age
				return study.getPatientAge();
			case 0x101020:  // patient size
				return study.getPatientSize();
			case 0x101030:  // patient weight
				return study.getPatientWeight();
			case 0x1021C0:  // pregnancy status
				return study.getPregnancyStatus();
			case 0x20000D:  // study instance UID
				return study.getStudyInstanceUID();
			case 0x200010:  // study ID
				return study.getStudyID();
			default:
				break;
			}
		}
		return theValue;
	}
	

    /**
     * Delegates to ConditionTargetUtils with StringValue as the value type; any exception it
     * throws propagates.
     */
    public static void appendStringBasedValues(List<String> theStrings, int theMultIndex, List<TargetValue> theResultList) throws Exception
	{
		ConditionTargetUtils.appendStringBasedValues(StringValue.class, theStrings, theMultIndex, theResultList);
	}
	
	/**
	 * Passes the raw group and element strings to ConditionTargetUtils for the PDE tag check.
	 */
	public static boolean isPDETag(String theGroup, String theElement)
	{
		return ConditionTargetUtils.isPDETag(theGroup, theElement);
	}
}
