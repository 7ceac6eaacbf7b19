package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Per-user profile data. propOrder fixes the element order and must list every bound field name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "basicUserProperties", propOrder = {
"allReaderLocations",
"eligibleFacilities",
"login",
"matchedReaderLocation",
"readerLocationsExists",
"readingStatus",
"selectedCustomTag",
"userCustomTagsList",
"userId",
"userReaderLocation",
"userReaderLocationHostName",
"userReaderLocationName"
})
public class BasicUserProperties {

// The three list fields have no setters. Callers fill them through the live list that the getter
// returns.
@XmlElement(nillable = true)
protected List<ReaderLocation> allReaderLocations;
@XmlElement(nillable = true)
protected List<Facility> eligibleFacilities;
protected String login;
protected ReaderLocation matchedReaderLocation;
protected Boolean readerLocationsExists;
protected Boolean readingStatus;
protected String selectedCustomTag;
@XmlElement(nillable = true)
protected List<String> userCustomTagsList;
// Being a primitive, an absent userId element reads as 0. The Boolean and Integer fields stay null
// instead.
protected int userId;
protected Integer userReaderLocation;
protected String userReaderLocationHostName;
protected String userReaderLocationName;

/**
 * Gets the value of the allReaderLocations property.
 *
 */
public List<ReaderLocation> getAllReaderLocations() {
	// Created lazily so the getter never returns null. The returned list is the field itself, so
	// changes to it are kept and marshalled.
	if (allReaderLocations == null) {
		allReaderLocations = new ArrayList<ReaderLocation>();
	}
	return allReaderLocations;
}

/**
 * Gets the value of the eligibleFacilities property.
 *
 */
public List<Facility> getEligibleFacilities() {
	if (eligibleFacilities == null) {
		eligibleFacilities = new ArrayList<Facility>();
	}
	return eligibleFacilities;
}

/**
 * Gets the value of the login property.
 *
 */
public String getLogin() {
	return login;
}

/**
 * Sets the value of the login property.
 */
public void setLogin(String value) {
	login = value;
}

/**
 * Gets the value of the matchedReaderLocation property.
 *
 */
public ReaderLocation getMatchedReaderLocation() {
	return matchedReaderLocation;
}

/**
 * Sets the value of the matchedReaderLocation property.
 */
public void setMatchedReaderLocation(ReaderLocation value) {
	matchedReaderLocation = value;
}

/**
 * Gets the value of the readerLocationsExists property.
 *
 */
public Boolean isReaderLocationsExists() {
	// Boxed Boolean: null means the element was absent, which differs from false.
	return readerLocationsExists;
}

/**
 * Sets the value of the readerLocationsExists property.
 */
public void setReaderLocationsExists(Boolean value) {
	readerLocationsExists = value;
}

/**
 * Gets the value of the readingStatus property.
 *
 */
public Boolean isReadingStatus() {
	return readingStatus;
}

/**
 * Sets the value of the readingStatus property.
 */
public void setReadingStatus(Boolean value) {
	readingStatus = value;
}

/**
 * Gets the value of the selectedCustomTag property.
 *
 */
public String getSelectedCustomTag() {
	return selectedCustomTag;
}

/**
 * Sets the value of the selectedCustomTag property.
 */
public void setSelectedCustomTag(String value) {
	selectedCustomTag = value;
}

/**
 * Gets the value of the userCustomTagsList property.
 *
 */
public List<String> getUserCustomTagsList() {
	if (userCustomTagsList == null) {
		userCustomTagsList = new ArrayList<String>();
	}
	return userCustomTagsList;
}

/**
 * Gets the value of the userId property.
 *
 */
public int getUserId() {
	return userId;
}

/**
 * Sets the value of the userId property.
 */
public void setUserId(int value) {
	userId = value;
}

/**
 * Gets the value of the userReaderLocation property.
 *
 */
public Integer getUserReaderLocation() {
	// Null when the element was absent. It is not defaulted to 0.
	return userReaderLocation;
}

/**
 * Sets the value of the userReaderLocation property.
 */
public void setUserReaderLocation(Integer value) {
	userReaderLocation = value;
}

/**
 * Gets the value of the userReaderLocationHostName property.
 *
 */
public String getUserReaderLocationHostName() {
	return userReaderLocationHostName;
}

/**
 * Sets the value of the userReaderLocationHostName property.
 */
public void setUserReaderLocationHostName(String value) {
	userReaderLocationHostName = value;
}

/**
 * Gets the value of the userReaderLocationName property.
 *
 */
public String getUserReaderLocationName() {
	return userReaderLocationName;
}

/**
 * Sets the value of the userReaderLocationName property.
 */
public void setUserReaderLocationName(String value) {
	userReaderLocationName = value;
}

}
