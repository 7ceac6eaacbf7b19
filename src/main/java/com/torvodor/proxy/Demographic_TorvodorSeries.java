/*
 * Holds one series record as public fields with paired getters and setters, and records which
 * fields changed. Each setter stores the value, calls the inherited setModified(true) and raises
 * the field's fModified_ flag; the long and int fields also accept boxed values, which are unboxed
 * first. The key TorvodorSeriesUID is handled apart: its setter also saves the value held before
 * the first change, so the old key and the new key both stay available after an edit.
 */
package com.torvodor.proxy;

import com.torvodor.interfaces.PersistentTorvodorObject;

public class Demographic_TorvodorSeries extends PersistentTorvodorObject {
	
	
	/**
	 * Direct writes to these public fields bypass the setters and leave every modification flag
	 * untouched.
	 */
	public long    StationID;                        
	public long    TorvodorStudyID;                    
	public String  SeriesInstanceUID;                
	public String  SeriesNumber;                     
	/**
	 * ID is an int while StationID and TorvodorStudyID are long. Setting it from a long requires an
	 * explicit cast, which keeps only the low 32 bits.
	 */
	public int     ID;                               
	public String  SeriesDate;                       
	public String  SeriesTime;                       
	public String  Modality;                         
	public String  Manufacturer;                     
	public String  InstitutionName;                  
	public String  StationName;                      
	public String  OperatorName;                     
	public String  SeriesDescription;                
	public String  PatientPosition;                  
	public String  PositionReference;                
	public String  FrameOfRefUID;                    
	public String  StoringAETitle;                   
	public String  StudyInstanceUID;                 
	public String  TorvodorSeriesUID;
	

	/**
	 * These per-field change flags are set only by the matching setter and never cleared here. As
	 * transient fields, they are skipped if the object is serialized and come back false.
	 */
	transient boolean fModified_StationID_ = false;
	transient boolean fModified_TorvodorStudyID_ = false;
	transient boolean fModified_SeriesInstanceUID_ = false;
	transient boolean fModified_SeriesNumber_ = false;
	transient boolean fModified_ID_ = false;
	transient boolean fModified_SeriesDate_ = false;
	transient boolean fModified_SeriesTime_ = false;
	transient boolean fModified_Modality_ = false;
	transient boolean fModified_Manufacturer_ = false;
	transient boolean fModified_InstitutionName_ = false;
	transient boolean fModified_StationName_ = false;
	transient boolean fModified_OperatorName_ = false;
	transient boolean fModified_SeriesDescription_ = false;
	transient boolean fModified_PatientPosition_ = false;
	transient boolean fModified_PositionReference_ = false;
	transient boolean fModified_FrameOfRefUID_ = false;
	transient boolean fModified_StoringAETitle_ = false;
	transient boolean fModified_StudyInstanceUID_ = false;
	transient boolean fModified_TorvodorSeriesUID_ = false;
	// The key the row had before the setter first changed it; getSetStatement finds the row by it.
	transient String fOriginal_TorvodorSeriesUID_ = null;



	public long getStationID() {
		return StationID;
	}

	public void setStationID(long value) {
		// Any setter call counts as a change, even one that stores the value already held:
		// setStationID(7) with StationID already 7 still raises fModified_StationID_.
		this.StationID = value;
		this.setModified(true); this.fModified_StationID_ = true;
	}

	/**
	 * A null Long makes longValue() throw NullPointerException before the assignment, so
	 * StationID, the object-wide mark and fModified_StationID_ all keep their old values.
	 */
	public void setStationID(Long value) {
		this.StationID = value.longValue();
		this.setModified(true); this.fModified_StationID_ = true;
	}

	public long getTorvodorStudyID() {
		return TorvodorStudyID;
	}

	public void setTorvodorStudyID(long value) {
		this.TorvodorStudyID = value;
		this.setModified(true); this.fModified_TorvodorStudyID_ = true;
	}

	/**
	 * Same null rule: unboxing fails first, so TorvodorStudyID and both marks keep their old values.
	 */
	public void setTorvodorStudyID(Long value) {
		this.TorvodorStudyID = value.longValue();
		this.setModified(true); this.fModified_TorvodorStudyID_ = true;
	}

	public String getSeriesInstanceUID() {
		return SeriesInstanceUID;
	}

	/**
	 * Nothing here checks that SeriesInstanceUID, StudyInstanceUID and TorvodorStudyID agree with
	 * one another. Each is set and flagged on its own.
	 */
	public void setSeriesInstanceUID(String value) {
		this.SeriesInstanceUID = value;
		this.setModified(true); this.fModified_SeriesInstanceUID_ = true;
	}

	public String getSeriesNumber() {
		return SeriesNumber;
	}

	public void setSeriesNumber(String value) {
		this.SeriesNumber = value;
		this.setModified(true); this.fModified_SeriesNumber_ = true;
	}

	public int getID() {
		return ID;
	}

	public void setID(int value) {
		// This takes a full int, so the narrowing described at the field happens in the caller's
		// cast, not here; a long of 4294967297 arrives as 1.
		this.ID = value;
		this.setModified(true); this.fModified_ID_ = true;
	}

	public void setID(Integer value) {
		this.ID = value.intValue();
		this.setModified(true); this.fModified_ID_ = true;
	}

	public String getSeriesDate() {
		return SeriesDate;
	}

	public void setSeriesDate(String value) {
		this.SeriesDate = value;
		this.setModified(true); this.fModified_SeriesDate_ = true;
	}

	public String getSeriesTime() {
		return SeriesTime;
	}

	public void setSeriesTime(String value) {
		this.SeriesTime = value;
		this.setModified(true); this.fModified_SeriesTime_ = true;
	}

	public String getModality() {
		return Modality;
	}

	public void setModality(String value) {
		this.Modality = value;
		this.setModified(true); this.fModified_Modality_ = true;
	}

	public String getManufacturer() {
		return Manufacturer;
	}

	public void setManufacturer(String value) {
		this.Manufacturer = value;
		this.setModified(true); this.fModified_Manufacturer_ = true;
	}

	public String getInstitutionName() {
		return InstitutionName;
	}

	public void setInstitutionName(String value) {
		this.InstitutionName = value;
		this.setModified(true); this.fModified_InstitutionName_ = true;
	}

	public String getStationName() {
		return StationName;
	}

	public void setStationName(String value) {
		this.StationName = value;
		this.setModified(true); this.fModified_StationName_ = true;
	}

	public String getOperatorName() {
		return OperatorName;
	}

	public void setOperatorName(String value) {
		this.OperatorName = value;
		this.setModified(true); this.fModified_OperatorName_ = true;
	}

	public String getSeriesDescription() {
		return SeriesDescription;
	}

	public void setSeriesDescription(String value) {
		this.SeriesDescription = value;
		this.setModified(true); this.fModified_SeriesDescription_ = true;
	}

	public String getPatientPosition() {
		return PatientPosition;
	}

	public void setPatientPosition(String value) {
		this.PatientPosition = value;
		this.setModified(true); this.fModified_PatientPosition_ = true;
	}

	public String getPositionReference() {
		return PositionReference;
	}

	public void setPositionReference(String value) {
		this.PositionReference = value;
		this.setModified(true); this.fModified_PositionReference_ = true;
	}

	public String getFrameOfRefUID() {
		return FrameOfRefUID;
	}

	public void setFrameOfRefUID(String value) {
		this.FrameOfRefUID = value;
		this.setModified(true); this.fModified_FrameOfRefUID_ = true;
	}

	public String getStoringAETitle() {
		return StoringAETitle;
	}

	public void setStoringAETitle(String value) {
		this.StoringAETitle = value;
		this.setModified(true); this.fModified_StoringAETitle_ = true;
	}

	public String getStudyInstanceUID() {
		return StudyInstanceUID;
	}

	public void setStudyInstanceUID(String value) {
		this.StudyInstanceUID = value;
		this.setModified(true); this.fModified_StudyInstanceUID_ = true;
	}

	public String getTorvodorSeriesUID() {
		return TorvodorSeriesUID;
	}

	public void setTorvodorSeriesUID(String value) {
		// The old key is saved only while no original is held. Loaded with "A", setting "B" then
		// "C" leaves the original at "A". If the key was null at the first change, null is saved
		// and the next call captures again: going from null to "B" keeps the original null, then
		// going from "B" to "C" stores "B".
		if (this.fOriginal_TorvodorSeriesUID_ == null) this.fOriginal_TorvodorSeriesUID_ = this.TorvodorSeriesUID;
		// The original is captured before the overwrite; swapping these two lines would save the
		// new value as the original.
		this.TorvodorSeriesUID = value;
		this.setModified(true); this.fModified_TorvodorSeriesUID_ = true;
	}




	/**
	 * This throws AbstractMethodError whenever it is called, so it clears neither
	 * fOriginal_TorvodorSeriesUID_ nor any fModified_ flag. Nothing in this class resets the saved
	 * original key once it is held.
	 */
	@Override
	protected void setClean() {
		throw new AbstractMethodError();
	}

}
