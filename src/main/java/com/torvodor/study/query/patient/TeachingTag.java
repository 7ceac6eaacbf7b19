/*
 * Serializable bean with eleven optional string attributes. Each getter returns an empty string in
 * place of null, while the setters store values as given, so null can still be serialized.
 */
package com.torvodor.study.query.patient;

import java.io.Serializable;

public class TeachingTag implements Serializable {
	/**
	 * Keeping this id fixed lets objects serialized earlier still be read back, provided the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -7844451860480183633L;
	private String secondaryDescription;
	private String use;
	private String value;
	private String notableStructure;
	private String other;
	private String valueUnits;
	private String bodyPart;
	private String accreditation;
	private String qualityRank;
	private String syndrome;
	private String useDate;

	/**
	 * Leaves every field null; the getters then all return empty strings.
	 */
	public TeachingTag() {
	}

	/**
	 * @return Returns the secondaryDescription.
	 */
	public String getSecondaryDescription() {
		// Mapping null to "" lets callers concatenate or compare the value without null checks.
		// The field itself still holds null.
		return (secondaryDescription == null) ? "" : secondaryDescription;
	}

	/**
	 * @return Returns the use.
	 */
	public String getUse() {
		return (use == null) ? "" : use;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return (value == null) ? "" : value;
	}

	/**
	 * @return Returns the notableStructure.
	 */
	public String getNotableStructure() {
		return (notableStructure == null) ? "" : notableStructure;
	}

	/**
	 * @return Returns the other.
	 */
	public String getOther() {
		return (other == null) ? "" : other;
	}

	/**
	 * @return Returns the valueUnits.
	 */
	public String getValueUnits() {
		return (valueUnits == null) ? "" : valueUnits;
	}

	/**
	 * @return Returns the bodyPart.
	 */
	public String getBodyPart() {
		return (bodyPart == null) ? "" : bodyPart;
	}
	
	public String getQualityRank() {
		return (qualityRank == null) ? "" : qualityRank;
	}
	
	public String getAccreditation() {
		return (accreditation == null) ? "" : accreditation;
	}
	
	public String getSyndrome() {
		return (syndrome == null) ? "" : syndrome;
	}
	
	
	public String getUseDate() {
		return (useDate == null) ? "" : useDate;
	}

	/**
	 * Each setter accepts null, which its getter reports as "", so a cleared value and an empty
	 * one look the same to callers.
	 */
	public void setSecondaryDescription(String secondaryDescription) {
		this.secondaryDescription = secondaryDescription;
	}

	public void setUse(String use) {
		this.use = use;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setNotableStructure(String notableStructure) {
		this.notableStructure = notableStructure;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public void setValueUnits(String valueUnits) {
		this.valueUnits = valueUnits;
	}

	public void setBodyPart(String bodyPart) {
		this.bodyPart = bodyPart;
	}

	public void setAccreditation(String accreditation) {
		this.accreditation = accreditation;
	}

	public void setQualityRank(String qualityRank) {
		this.qualityRank = qualityRank;
	}

	public void setSyndrome(String syndrome) {
		this.syndrome = syndrome;
	}

	public void setUseDate(String useDate) {
		this.useDate = useDate;
	}
}
