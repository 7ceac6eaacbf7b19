/*
 * Pairs a field name with a visibility flag and resolves that name, ignoring case, to an integer
 * DICOM attribute tag through a fixed lookup table.
 */
package com.torvodor.preferences.model;

import com.torvodor.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ToolBarDescItem {
	
	private String fieldTag;
	/**
	 * Written out as the true or false after the colon in a desc entry such as PatientName:true.
	 */
	private Boolean visible;
	
	/**
	 * Keys are upper-case names, and some aliases share one value: PATIENTMRN and PATIENTID both
	 * give 0x100020. The static block fills it once and nothing changes it afterwards.
	 */
	private static final Map<String, Integer> DICOM_ATTRIBUTES_MAP = new HashMap<String, Integer>(); 
	
	static {
		DICOM_ATTRIBUTES_MAP.put("PATIENTNAME", 0x100010);		
		DICOM_ATTRIBUTES_MAP.put("PATIENTBIRTHDATE", 0x100030);
		DICOM_ATTRIBUTES_MAP.put("PATIENTMRN", 0x100020);
		DICOM_ATTRIBUTES_MAP.put("PATIENTID", 0x100020);
		DICOM_ATTRIBUTES_MAP.put("PATIENTAGE", 0x101010);
		DICOM_ATTRIBUTES_MAP.put("PATIENTSEX", 0x100040);
		DICOM_ATTRIBUTES_MAP.put("IPID", 0x100021);
		DICOM_ATTRIBUTES_MAP.put("ISSUEROFPATIENTID", 0x100021);
		DICOM_ATTRIBUTES_MAP.put("ACCESSIONNUMBER", 0x080050);
		DICOM_ATTRIBUTES_MAP.put("STATIONNAME", 0x081010);
		DICOM_ATTRIBUTES_MAP.put("INSTITUTION", 0x080080);
		DICOM_ATTRIBUTES_MAP.put("INSTITUTIONNAME", 0x080080);
		DICOM_ATTRIBUTES_MAP.put("MODALITY", 0x080060);
		DICOM_ATTRIBUTES_MAP.put("SERIESDESCRIPTION", 0x08103e);
		DICOM_ATTRIBUTES_MAP.put("SERIESNUMBER", 0x200011);
		DICOM_ATTRIBUTES_MAP.put("STUDYDATE", 0x080020);
		DICOM_ATTRIBUTES_MAP.put("STUDYTIME", 0x080030);
		DICOM_ATTRIBUTES_MAP.put("SERIESDATE", 0x080021);
		DICOM_ATTRIBUTES_MAP.put("SERIESTIME", 0x080031);
		DICOM_ATTRIBUTES_MAP.put("STUDYDESCRIPTION", 0x081030);
	}
	
	public ToolBarDescItem(String fieldTag, Boolean visible) {
		super();
		this.fieldTag = fieldTag;
		this.visible = visible;
	}

	public String getFieldTag() {
		return fieldTag;
	}

	public void setFieldTag(String fieldTag) {
		this.fieldTag = fieldTag;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * Upper-cases the field tag before the lookup, so "PatientName" finds PATIENTNAME and returns
	 * 0x100010; a null, empty or unknown name returns -1 instead of null.
	 */
	public Integer getTag() {
		if (!StringUtils.isNullOrEmpty(fieldTag)) {
			Integer dicomTag = DICOM_ATTRIBUTES_MAP.get(fieldTag.toUpperCase());
			if (dicomTag != null)
				return dicomTag;
		}
		return -1;
	}
}
