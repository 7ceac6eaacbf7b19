/*
 * Mirrors a service-layer specialty record as a serializable model object and converts it both
 * ways: the second constructor copies fields in from the service type, and create() builds a fresh
 * service object from this one's fields. Only the update time needs real conversion, since it is a
 * Date here and an XML Gregorian calendar on the service side. A null time stays null in either
 * direction.
 */
package com.zennerel.pacs.model;

import com.torvodor.util.MPSerializer;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;

@MPSerializer.FieldsDefaultNull
public class Specialty {
	private String specialtyCode;
	private String displayName;
	private Date updatedTime;
	private String updatedUser;
	private Boolean displayInList;
	
	/**
	 * Leaves every field null.
	 */
	public Specialty() { }
	public Specialty(com.zennerel.pacs.services.Specialty specialty) {
		this.specialtyCode = specialty.getSpecialtyCode();
		this.displayName = specialty.getDisplayName();
		// The time converts through toGregorianCalendar().getTime(), so without this check a
		// record with no update time would throw NullPointerException.
		if(specialty.getUpdatedTime()!=null)
			this.updatedTime = specialty.getUpdatedTime().toGregorianCalendar().getTime();
		this.updatedUser = specialty.getUpdatedUser();
		this.displayInList = specialty.isDisplayInList();
	}
	
	public String getSpecialtyCode() {
		return specialtyCode;
	}
	public void setSpecialtyCode(String specialtyCode) {
		this.specialtyCode = specialtyCode;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public Date getUpdatedTime() {
		return updatedTime;
	}
	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}
	public String getUpdatedUser() {
		return updatedUser;
	}
	public void setUpdatedUser(String updatedUser) {
		this.updatedUser = updatedUser;
	}
	public Boolean getDisplayInList() {
		return displayInList;
	}
	public void setDisplayInList(boolean displayInList) {
		this.displayInList = displayInList;
	}

	public com.zennerel.pacs.services.Specialty create() {
		com.zennerel.pacs.services.Specialty specialty = new com.zennerel.pacs.services.Specialty();
		specialty.setSpecialtyCode(this.specialtyCode);
		specialty.setDisplayName(this.displayName);
		// The calendar takes the default time zone but is set to the stored instant. If the
		// factory or the conversion throws, the service object is returned without an update time.
		if(this.updatedTime != null) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(this.updatedTime);
			try {
				specialty.setUpdatedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
			} catch (Exception e) {}
		}
		specialty.setUpdatedUser(this.updatedUser);
		specialty.setDisplayInList(this.displayInList);
		return specialty;
	}
}
