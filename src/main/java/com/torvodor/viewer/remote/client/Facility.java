/*
 * Holds one facility record as a JAXB bean: with field access the binding reads and writes the
 * seven protected fields directly, in the propOrder sequence, so the getters and setters serve
 * only Java callers. Each field is a wrapper type, so any element missing from the XML leaves its
 * field null.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * A Facility
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "facility", propOrder = { "facilityId", "name", "normalizedName",
		"region", "defaultFacility", "displayInList", "parentId" })
public class Facility {


	protected Integer facilityId;
	protected String name;
	protected String normalizedName;
	protected String region;
	protected Boolean defaultFacility;
	protected Boolean displayInList;
	protected Integer parentId;

	public Integer getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(Integer facilityId) {
		this.facilityId = facilityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	// Returns the Boolean wrapper itself, which is null when the flag was never set, so unboxing
	// it straight into a condition would throw a NullPointerException.
	public Boolean isDefaultFacility() {
		return defaultFacility;
	}

	public void setDefaultFacility(Boolean defaultFacility) {
		this.defaultFacility = defaultFacility;
	}

	// Same null rule as isDefaultFacility: test for null before treating this as true or false.
	public Boolean isDisplayInList() {
		return displayInList;
	}

	public void setDisplayInList(Boolean displayInList) {
		this.displayInList = displayInList;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

}
