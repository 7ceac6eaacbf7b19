/*
 * Holds one patient record as public fields, each with a getter and a setter, and tracks which
 * fields have changed. Every setter stores the value, calls the inherited setModified(true), then
 * raises that field's own fModified_ flag, so an object-wide mark and a per-field mark both record
 * the change. Writes made straight to the public fields skip both marks. The int and long fields
 * also take boxed overloads, which unbox before storing.
 */
package com.torvodor.proxy;

import com.torvodor.interfaces.PersistentTorvodorObject;

import java.sql.Timestamp;

public class Demographic_TorvodorPatient extends PersistentTorvodorObject {

	
	/**
	 * These fields are public, so code that assigns them directly changes the value without
	 * calling setModified or raising the matching fModified_ flag; only the setters record a
	 * change.
	 */
	public int     ID;                               
	public String  NormPatientID;                    
	public long    StationID;                        
	public String  NormPatientName;                  
	public Timestamp CreationDate;                     
	public Timestamp ModifiedDate;                    
	public Timestamp AccessDate;                      
	public String  PatientFileRoot;                  
	public String  ErrorStatus;                      
	public String  LockStatus;                       
	public String  ExternalRef;                      
	public String  ExternalURL;                      
	public String  InstitutionName;                  
	public long    TorvodorMachineID;                  
	public String  DisplayName;                      
	public long    ClusterID; 
	                      

	/**
	 * There is one flag per field, set by that field's setter and never cleared by any code here.
	 * A setter call marks the field even when the new value equals the old one, e.g.
	 * setStationID(5) on a StationID already 5. As transient fields, they are left out if the
	 * object is serialized and come back false when it is read.
	 */
	transient boolean fModified_ID_ = false;
	transient boolean fModified_NormPatientID_ = false;
	transient boolean fModified_StationID_ = false;
	transient boolean fModified_NormPatientName_ = false;
	transient boolean fModified_CreationDate_ = false;
	transient boolean fModified_ModifiedDate_ = false;
	transient boolean fModified_AccessDate_ = false;
	transient boolean fModified_PatientFileRoot_ = false;
	transient boolean fModified_ErrorStatus_ = false;
	transient boolean fModified_LockStatus_ = false;
	transient boolean fModified_ExternalRef_ = false;
	transient boolean fModified_ExternalURL_ = false;
	transient boolean fModified_InstitutionName_ = false;
	transient boolean fModified_TorvodorMachineID_ = false;
	transient boolean fModified_DisplayName_ = false;
	transient boolean fModified_ClusterID_ = false;



	public int getID() {
		return ID;
	}

	/**
	 * The value is stored first and marked after, so if setModified throws, ID has already changed
	 * while fModified_ID_ is still false.
	 */
	public void setID(int value) {
		this.ID = value;
		this.setModified(true); this.fModified_ID_ = true;
	}

	/**
	 * Unboxing runs before any assignment, so a null Integer throws NullPointerException and
	 * leaves ID, the object-wide mark and fModified_ID_ unchanged.
	 */
	public void setID(Integer value) {
		this.ID = value.intValue();
		this.setModified(true); this.fModified_ID_ = true;
	}

	public String getNormPatientID() {
		return NormPatientID;
	}

	public void setNormPatientID(String value) {
		this.NormPatientID = value;
		this.setModified(true); this.fModified_NormPatientID_ = true;
	}

	public long getStationID() {
		return StationID;
	}

	public void setStationID(long value) {
		this.StationID = value;
		this.setModified(true); this.fModified_StationID_ = true;
	}

	public void setStationID(Long value) {
		this.StationID = value.longValue();
		this.setModified(true); this.fModified_StationID_ = true;
	}

	public String getNormPatientName() {
		return NormPatientName;
	}

	public void setNormPatientName(String value) {
		this.NormPatientName = value;
		this.setModified(true); this.fModified_NormPatientName_ = true;
	}

	public Timestamp getCreationDate() {
		return CreationDate;
	}

	/**
	 * The Timestamp reference is stored as given, not copied, so later changes made through the
	 * caller's object alter CreationDate without setting any flag.
	 */
	public void setCreationDate(Timestamp value) {
		this.CreationDate = value;
		this.setModified(true); this.fModified_CreationDate_ = true;
	}

	public Timestamp getModifiedDate() {
		return ModifiedDate;
	}

	public void setModifiedDate(Timestamp value) {
		this.ModifiedDate = value;
		this.setModified(true); this.fModified_ModifiedDate_ = true;
	}

	public Timestamp getAccessDate() {
		return AccessDate;
	}

	public void setAccessDate(Timestamp value) {
		this.AccessDate = value;
		this.setModified(true); this.fModified_AccessDate_ = true;
	}

	public String getPatientFileRoot() {
		return PatientFileRoot;
	}

	public void setPatientFileRoot(String value) {
		this.PatientFileRoot = value;
		this.setModified(true); this.fModified_PatientFileRoot_ = true;
	}

	public String getErrorStatus() {
		return ErrorStatus;
	}

	public void setErrorStatus(String value) {
		this.ErrorStatus = value;
		this.setModified(true); this.fModified_ErrorStatus_ = true;
	}

	public String getLockStatus() {
		return LockStatus;
	}

	public void setLockStatus(String value) {
		this.LockStatus = value;
		this.setModified(true); this.fModified_LockStatus_ = true;
	}

	public String getExternalRef() {
		return ExternalRef;
	}

	public void setExternalRef(String value) {
		this.ExternalRef = value;
		this.setModified(true); this.fModified_ExternalRef_ = true;
	}

	public String getExternalURL() {
		return ExternalURL;
	}

	public void setExternalURL(String value) {
		this.ExternalURL = value;
		this.setModified(true); this.fModified_ExternalURL_ = true;
	}

	public String getInstitutionName() {
		return InstitutionName;
	}

	public void setInstitutionName(String value) {
		this.InstitutionName = value;
		this.setModified(true); this.fModified_InstitutionName_ = true;
	}

	public long getTorvodorMachineID() {
		return TorvodorMachineID;
	}

	public void setTorvodorMachineID(long value) {
		this.TorvodorMachineID = value;
		this.setModified(true); this.fModified_TorvodorMachineID_ = true;
	}

	public void setTorvodorMachineID(Long value) {
		this.TorvodorMachineID = value.longValue();
		this.setModified(true); this.fModified_TorvodorMachineID_ = true;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	public void setDisplayName(String value) {
		this.DisplayName = value;
		this.setModified(true); this.fModified_DisplayName_ = true;
	}

	public long getClusterID() {
		return ClusterID;
	}

	public void setClusterID(long value) {
		this.ClusterID = value;
		this.setModified(true); this.fModified_ClusterID_ = true;
	}

	public void setClusterID(Long value) {
		this.ClusterID = value.longValue();
		this.setModified(true); this.fModified_ClusterID_ = true;
	}




	/**
	 * Overrides the inherited hook by throwing AbstractMethodError at once, so calling it never
	 * resets the marks; nothing in this class sets any fModified_ flag back to false.
	 */
	@Override
	protected void setClean() {
		throw new AbstractMethodError();
	}

}
