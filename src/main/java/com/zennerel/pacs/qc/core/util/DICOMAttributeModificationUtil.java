/*
 * Builds the list of DICOM attribute edits that make a DICOM data object match a Study model. For
 * each of up to ten patient and study attributes, it reads the current value from the proxy by
 * keyword and takes the target value from the matching Study getter. getAttributeModification then
 * decides whether to emit an edit. The issuer of patient ID is left out when the server at the
 * given URL reports that tag as non-editable. A proxy read failure is logged and rethrown, so
 * callers get either the full list or an exception.
 */
package com.zennerel.pacs.qc.core.util;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DICOMAttributeModificationUtil
{
	private static final Logger itsLogger = Logger.getLogger(DICOMAttributeModificationUtil.class);
	
	/**
	 * Attribute keywords passed to theDDO.getString; each pairs with the group/element numbers
	 * used at its call below.
	 */
	private static final String PATIENT_NAME 						= "PatientName";
	private static final String PATIENT_ID 							= "PatientID";
	private static final String PATIENT_BIRTH_DATE 					= "PatientBirthDate";
	private static final String PATIENT_SEX 						= "PatientSex";
	private static final String PATIENT_AGE 						= "PatientAge";
	
	private static final String ACCESSION_NUMBER 					= "AccessionNumber";
	
	private static final String STUDY_DESCRIPTION 					= "StudyDescription";
	
	private static final String REFERRING_PHYSICIAN_NAME 			= "ReferringPhysicianName";
	
	private static final String ISSUER_OF_PATIENT_ID				= "IssuerOfPatientID";

	private static final String STUDY_ID							= "StudyID";
	
	public static ArrayList<DICOMAttributeModification> updateDICOMAttributesFromStudy( 
			Study theStudy, DICOMDataObjectProxy theDDO, String theServerUrl) throws DICOMProxyException
	{
		// Stays false when no server URL is given, so the issuer of patient ID is then always
		// compared.
		boolean isNonIpidMode = false;
		if(!StringUtils.isNullOrEmpty(theServerUrl))
		{
			// Tags in this list are combined (group << 16) | element integers, so 0x100021 means
			// group 0x0010, element 0x0021.
			List<Integer> aServerDependentNonEditableTags = WebServiceClientCache.getInstance()
					.getQCOperationClient(theServerUrl).getServerDependentNonEditableTags();
			//issuer of patient ID (0010,0021) not editable on this server
			if(aServerDependentNonEditableTags != null && aServerDependentNonEditableTags.contains(0x100021))
			{
				isNonIpidMode = true;
			}
		}
		
		// Only attributes that differ from the study, or are null in the study, get an entry, so
		// an object that already matches yields an empty list.
		ArrayList<DICOMAttributeModification> aDICOMAttributeModificationsList = new ArrayList<DICOMAttributeModification>();
		DICOMAttributeModification aModification = null;
		try 
		{
			
			aModification = getAttributeModification(0x0010, 0x0010, theDDO.getString(PATIENT_NAME), 
					theStudy.getPatientName());
			if (aModification != null)
			{
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			aModification = getAttributeModification(0x0010, 0x0020, theDDO.getString(PATIENT_ID), 
					theStudy.getPatientID());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			aModification = getAttributeModification(0x0010, 0x0030, theDDO.getString(PATIENT_BIRTH_DATE), 
					theStudy.getPatientBirthDate());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			aModification = getAttributeModification(0x0010, 0x0040, theDDO.getString(PATIENT_SEX), 
					theStudy.getPatientSex());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			aModification = getAttributeModification(0x0010, 0x1010, theDDO.getString(PATIENT_AGE), 
					theStudy.getPatientAge());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			aModification = getAttributeModification(0x0008, 0x0050, theDDO.getString(ACCESSION_NUMBER), 
					theStudy.getAccessionNumber());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			aModification = getAttributeModification(0x0008, 0x1030, theDDO.getString(STUDY_DESCRIPTION), 
					theStudy.getStudyDescription());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			aModification = getAttributeModification(0x0008, 0x0090, theDDO.getString(REFERRING_PHYSICIAN_NAME), 
					theStudy.getReferPhysician());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
			
			// In non-IPID mode this tag produces no entry at all, even when the DDO and study
			// values differ.
			if(!isNonIpidMode)
			{
				aModification = getAttributeModification(0x0010, 0x0021, theDDO.getString(ISSUER_OF_PATIENT_ID), 
						theStudy.getPtIDIssuer());
				if (aModification != null)
				{			
					aDICOMAttributeModificationsList.add(aModification);
				}
			}
			
			aModification = getAttributeModification(0x0020, 0x0010, theDDO.getString(STUDY_ID), 
					theStudy.getStudyID());
			if (aModification != null)
			{			
				aDICOMAttributeModificationsList.add(aModification);
			}
		} 		
		catch (DICOMProxyException theDICOMProxyException) 
		{
			// Rethrown after logging; any modifications gathered before the failure are discarded
			// with the local list.
			itsLogger.error("Failed to get information form DICOM data object ", theDICOMProxyException);
			throw theDICOMProxyException;
		}		
		return aDICOMAttributeModificationsList;
	}

	/**
	 * Decides a single attribute edit. A non-null study value that differs from the DDO value,
	 * including a null DDO value, yields a modification carrying the study value. An equal value
	 * yields null, which means no change. A null study value always yields a removal entry
	 * carrying the DDO value, even when that value is itself null. Example: study "CT" against DDO
	 * "CT HEAD" gives a replace with "CT".
	 */
	private static DICOMAttributeModification getAttributeModification(int theGroup, int theElement , 
			String theValueFromDDO, String theValueFromStudy)
	{
		DICOMAttributeModification aDicomAttributeModification = null;
		if (theValueFromStudy != null)
		{
			if(!theValueFromStudy.equals(theValueFromDDO))
			{				
				//replace with the study value
				aDicomAttributeModification = new DICOMAttributeModification(theGroup, theElement, 
						1, theValueFromStudy);				
			}
		}
		else
		{
			//remove the attribute
			aDicomAttributeModification = new DICOMAttributeModification(theGroup, theElement, 
					0, theValueFromDDO);
		}		
		return aDicomAttributeModification;
	}

}
