package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for userProfileFacilitySpecialty complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userProfileFacilitySpecialty", propOrder = {"facilityId", "include", "specialtyCode"})
public class UserProfileFacilitySpecialty {

	// As a primitive int, facilityId is 0 when the element is missing. That is indistinguishable
	// from an explicit 0, and it is always marshalled.
	protected int facilityId;
	// As a Boolean, include has three states, and null means it was not sent. isInclude therefore
	// may return null, and unboxing it then throws NullPointerException.
	protected Boolean include;
	protected String specialtyCode;

	/**
	 * Gets the value of the facilityId property.
	 */
	public int getFacilityId() {
		return facilityId;
	}

	/**
	 * Sets the value of the facilityId property.
	 */
	public void setFacilityId(int value) {
		this.facilityId = value;
	}

	/**
	 * Gets the value of the include property.
	 *
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isInclude() {
		return include;
	}

	/**
	 * Sets the value of the include property.
	 *
	 * @param value allowed object is {@link Boolean }
	 */
	public void setInclude(Boolean value) {
		this.include = value;
	}

	/**
	 * Gets the value of the specialtyCode property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getSpecialtyCode() {
		return specialtyCode;
	}

	/**
	 * Sets the value of the specialtyCode property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setSpecialtyCode(String value) {
		this.specialtyCode = value;
	}

}
