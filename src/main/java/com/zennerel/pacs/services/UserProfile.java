package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for userProfile complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userProfile", propOrder = {"addresses", "allRegionSelected", "availability", "coveringProviders",
		"credentialFacilities", "credentialToAllFacilities", "currentShiftEndDateTime", "currentShiftStartDateTime", "customTagName", "degree",
		"description", "difficultyPerHour", "dislikedPractices", "dislikedProviders", "emails", "facilitySpecialties", "firstName", "groups",
		"lastName", "licensedRegions", "login", "middleName", "modalities", "phoneNumbers", "practice", "preferredPractices",
		"preferredProviders", "prefix", "providerCodes", "providerDisplayInList", "providerType", "readerLocationId", "readerLocationName",
		"readingStatus", "reserveCapacity", "specialties", "status", "suffix", "targetExamsPerHour", "targetRVUsPerHour", "userId"})
public class UserProfile {

	// Field access means JAXB reads and writes these fields directly, not through the getters.
	// Every mapped field must be listed in propOrder, and propOrder may name nothing else; a
	// mismatch makes JAXB context creation fail. Element names come from the field names, so
	// renaming a field changes the XML. required = true only marks the element as mandatory in the
	// schema, and the setter still accepts null.
	@XmlElement(required = true)
	protected UserProfile.Addresses addresses;
	// A primitive field is always marshalled, so an unset one goes out as false or 0. On
	// unmarshal, a missing element also reads as false or 0, so it cannot be told apart from an
	// explicit false or 0. The wrapper-typed fields further down stay null instead.
	protected boolean allRegionSelected;
	// nillable = true makes a null item inside the list go out as an element marked xsi:nil rather
	// than being dropped. The field itself stays null until a getter or the unmarshaller fills it.
	@XmlElement(nillable = true)
	protected List<UserProfileAvailability> availability;
	@XmlElement(nillable = true)
	protected List<Integer> coveringProviders;
	@XmlElement(nillable = true)
	protected List<Facility> credentialFacilities;
	// Nothing in this class ties this flag to credentialFacilities. Both are stored and sent
	// independently, so a true flag with a non-empty list, or the reverse, passes through
	// unchanged.
	protected boolean credentialToAllFacilities;
	// Shift times are plain text. Nothing here parses them, checks their format, or checks that
	// the start comes before the end.
	protected String currentShiftEndDateTime;
	protected String currentShiftStartDateTime;
	protected String customTagName;
	protected String degree;
	protected String description;
	// The Double and Integer fields use null for a value that was not sent. Unboxing one without a
	// null check throws NullPointerException.
	protected Double difficultyPerHour;
	@XmlElement(nillable = true)
	protected List<Integer> dislikedPractices;
	@XmlElement(nillable = true)
	protected List<ProviderData> dislikedProviders;
	// Like addresses and phoneNumbers, this is a wrapper object, not a list. It can be null, and
	// no getter creates it on demand.
	@XmlElement(required = true)
	protected UserProfile.Emails emails;
	@XmlElement(nillable = true)
	protected List<UserProfileFacilitySpecialty> facilitySpecialties;
	protected String firstName;
	@XmlElement(nillable = true)
	protected List<Integer> groups;
	protected String lastName;
	@XmlElement(nillable = true)
	protected List<String> licensedRegions;
	protected String login;
	protected String middleName;
	@XmlElement(nillable = true)
	protected List<Integer> modalities;
	@XmlElement(required = true)
	protected UserProfile.PhoneNumbers phoneNumbers;
	protected Integer practice;
	@XmlElement(nillable = true)
	protected List<Integer> preferredPractices;
	@XmlElement(nillable = true)
	protected List<ProviderData> preferredProviders;
	protected String prefix;
	@XmlElement(nillable = true)
	protected List<String> providerCodes;
	protected Integer providerDisplayInList;
	protected Integer providerType;
	protected Integer readerLocationId;
	protected String readerLocationName;
	// As a Boolean this has three states: true, false, and null when absent.
	protected Boolean readingStatus;
	protected Integer reserveCapacity;
	@XmlElement(nillable = true)
	protected List<UserProfileSpecialty> specialties;
	// Because status is an int, an unset status is sent as 0 rather than left out.
	protected int status;
	protected String suffix;
	protected Integer targetExamsPerHour;
	protected Double targetRVUsPerHour;
	// userId defaults to 0 until set or unmarshalled. Code that treats 0 as "no user" relies on
	// that default.
	protected int userId;

	/**
	 * Gets the value of the addresses property.
	 *
	 * @return possible object is {@link UserProfile.Addresses }
	 */
	public UserProfile.Addresses getAddresses() {
		// Returns the held wrapper, which may be null. Unlike the list getters, this does not
		// create one.
		return addresses;
	}

	/**
	 * Sets the value of the addresses property.
	 *
	 * @param value allowed object is {@link UserProfile.Addresses }
	 */
	public void setAddresses(UserProfile.Addresses value) {
		this.addresses = value;
	}

	/**
	 * Gets the value of the allRegionSelected property.
	 */
	public boolean isAllRegionSelected() {
		return allRegionSelected;
	}

	/**
	 * Sets the value of the allRegionSelected property.
	 */
	public void setAllRegionSelected(boolean value) {
		this.allRegionSelected = value;
	}

	/**
	 * Gets the value of the availability property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the availability property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getAvailability().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link UserProfileAvailability }
	 */
	public List<UserProfileAvailability> getAvailability() {
		// The lazy creation means this getter never returns null. The caller receives the
		// profile's own list, so edits made through it change this profile. Calling it on a
		// profile whose list was absent leaves an empty list behind. An empty list marshals to no
		// elements, so "absent" and "empty" look the same in the XML.
		if (availability == null) {
			availability = new ArrayList<UserProfileAvailability>();
		}
		return this.availability;
	}

	/**
	 * Gets the value of the coveringProviders property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the coveringProviders property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getCoveringProviders().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Integer }
	 */
	public List<Integer> getCoveringProviders() {
		// Same lazy creation as getAvailability. Integers are stored as given, with order and
		// duplicates kept and no range check.
		if (coveringProviders == null) {
			coveringProviders = new ArrayList<Integer>();
		}
		return this.coveringProviders;
	}

	/**
	 * Gets the value of the credentialFacilities property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the credentialFacilities property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getCredentialFacilities().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Facility }
	 */
	public List<Facility> getCredentialFacilities() {
		// Same lazy creation as getAvailability. Facility items are shared references, not copies.
		if (credentialFacilities == null) {
			credentialFacilities = new ArrayList<Facility>();
		}
		return this.credentialFacilities;
	}

	/**
	 * Gets the value of the credentialToAllFacilities property.
	 */
	public boolean isCredentialToAllFacilities() {
		return credentialToAllFacilities;
	}

	/**
	 * Sets the value of the credentialToAllFacilities property.
	 */
	public void setCredentialToAllFacilities(boolean value) {
		this.credentialToAllFacilities = value;
	}

	/**
	 * Gets the value of the currentShiftEndDateTime property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getCurrentShiftEndDateTime() {
		return currentShiftEndDateTime;
	}

	/**
	 * Sets the value of the currentShiftEndDateTime property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setCurrentShiftEndDateTime(String value) {
		this.currentShiftEndDateTime = value;
	}

	/**
	 * Gets the value of the currentShiftStartDateTime property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getCurrentShiftStartDateTime() {
		return currentShiftStartDateTime;
	}

	/**
	 * Sets the value of the currentShiftStartDateTime property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setCurrentShiftStartDateTime(String value) {
		this.currentShiftStartDateTime = value;
	}

	/**
	 * Gets the value of the customTagName property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getCustomTagName() {
		return customTagName;
	}

	/**
	 * Sets the value of the customTagName property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setCustomTagName(String value) {
		this.customTagName = value;
	}

	/**
	 * Gets the value of the degree property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getDegree() {
		return degree;
	}

	/**
	 * Sets the value of the degree property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setDegree(String value) {
		this.degree = value;
	}

	/**
	 * Gets the value of the description property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the difficultyPerHour property.
	 *
	 * @return possible object is {@link Double }
	 */
	public Double getDifficultyPerHour() {
		return difficultyPerHour;
	}

	/**
	 * Sets the value of the difficultyPerHour property.
	 *
	 * @param value allowed object is {@link Double }
	 */
	public void setDifficultyPerHour(Double value) {
		this.difficultyPerHour = value;
	}

	/**
	 * Gets the value of the dislikedPractices property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the dislikedPractices property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getDislikedPractices().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Integer }
	 */
	public List<Integer> getDislikedPractices() {
		// Same lazy creation as getAvailability. Nothing here stops the same value from also
		// appearing in preferredPractices.
		if (dislikedPractices == null) {
			dislikedPractices = new ArrayList<Integer>();
		}
		return this.dislikedPractices;
	}

	/**
	 * Gets the value of the dislikedProviders property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the dislikedProviders property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getDislikedProviders().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ProviderData }
	 */
	public List<ProviderData> getDislikedProviders() {
		// Same lazy creation as getAvailability. Nothing here stops a provider from also appearing
		// in preferredProviders.
		if (dislikedProviders == null) {
			dislikedProviders = new ArrayList<ProviderData>();
		}
		return this.dislikedProviders;
	}

	/**
	 * Gets the value of the emails property.
	 *
	 * @return possible object is {@link UserProfile.Emails }
	 */
	public UserProfile.Emails getEmails() {
		return emails;
	}

	/**
	 * Sets the value of the emails property.
	 *
	 * @param value allowed object is {@link UserProfile.Emails }
	 */
	public void setEmails(UserProfile.Emails value) {
		this.emails = value;
	}

	/**
	 * Gets the value of the facilitySpecialties property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the facilitySpecialties property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getFacilitySpecialties().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link UserProfileFacilitySpecialty }
	 */
	public List<UserProfileFacilitySpecialty> getFacilitySpecialties() {
		// Same lazy creation as getAvailability. Entries are not merged by facility or specialty,
		// so repeated pairs stay as separate items.
		if (facilitySpecialties == null) {
			facilitySpecialties = new ArrayList<UserProfileFacilitySpecialty>();
		}
		return this.facilitySpecialties;
	}

	/**
	 * Gets the value of the firstName property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Sets the value of the firstName property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setFirstName(String value) {
		this.firstName = value;
	}

	/**
	 * Gets the value of the groups property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the groups property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGroups().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Integer }
	 */
	public List<Integer> getGroups() {
		// Same lazy creation as getAvailability. Integers are stored as given, with order and
		// duplicates kept.
		if (groups == null) {
			groups = new ArrayList<Integer>();
		}
		return this.groups;
	}

	/**
	 * Gets the value of the lastName property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * Sets the value of the lastName property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setLastName(String value) {
		this.lastName = value;
	}

	/**
	 * Gets the value of the licensedRegions property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the licensedRegions property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getLicensedRegions().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 */
	public List<String> getLicensedRegions() {
		if (licensedRegions == null) {
			licensedRegions = new ArrayList<String>();
		}
		return this.licensedRegions;
	}

	/**
	 * Gets the value of the login property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Sets the value of the login property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setLogin(String value) {
		this.login = value;
	}

	/**
	 * Gets the value of the middleName property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getMiddleName() {
		return middleName;
	}

	/**
	 * Sets the value of the middleName property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setMiddleName(String value) {
		this.middleName = value;
	}

	/**
	 * Gets the value of the modalities property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the modalities property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getModalities().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Integer }
	 */
	public List<Integer> getModalities() {
		// Same lazy creation as getAvailability. Integers are stored as given, with order and
		// duplicates kept.
		if (modalities == null) {
			modalities = new ArrayList<Integer>();
		}
		return this.modalities;
	}

	/**
	 * Gets the value of the phoneNumbers property.
	 *
	 * @return possible object is {@link UserProfile.PhoneNumbers }
	 */
	public UserProfile.PhoneNumbers getPhoneNumbers() {
		return phoneNumbers;
	}

	/**
	 * Sets the value of the phoneNumbers property.
	 *
	 * @param value allowed object is {@link UserProfile.PhoneNumbers }
	 */
	public void setPhoneNumbers(UserProfile.PhoneNumbers value) {
		this.phoneNumbers = value;
	}

	/**
	 * Gets the value of the practice property.
	 *
	 * @return possible object is {@link Integer }
	 */
	public Integer getPractice() {
		return practice;
	}

	/**
	 * Sets the value of the practice property.
	 *
	 * @param value allowed object is {@link Integer }
	 */
	public void setPractice(Integer value) {
		this.practice = value;
	}

	/**
	 * Gets the value of the preferredPractices property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the preferredPractices property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getPreferredPractices().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Integer }
	 */
	public List<Integer> getPreferredPractices() {
		// Same lazy creation as getAvailability. Nothing here checks that a value is absent from
		// dislikedPractices.
		if (preferredPractices == null) {
			preferredPractices = new ArrayList<Integer>();
		}
		return this.preferredPractices;
	}

	/**
	 * Gets the value of the preferredProviders property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the preferredProviders property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getPreferredProviders().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ProviderData }
	 */
	public List<ProviderData> getPreferredProviders() {
		// Same lazy creation as getAvailability. Nothing here checks that a provider is absent
		// from dislikedProviders.
		if (preferredProviders == null) {
			preferredProviders = new ArrayList<ProviderData>();
		}
		return this.preferredProviders;
	}

	/**
	 * Gets the value of the prefix property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the value of the prefix property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setPrefix(String value) {
		this.prefix = value;
	}

	/**
	 * Gets the value of the providerCodes property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the providerCodes property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getProviderCodes().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 */
	public List<String> getProviderCodes() {
		// Same lazy creation as getAvailability. Codes are stored as given, with no trimming and
		// no duplicate removal.
		if (providerCodes == null) {
			providerCodes = new ArrayList<String>();
		}
		return this.providerCodes;
	}

	/**
	 * Gets the value of the providerDisplayInList property.
	 *
	 * @return possible object is {@link Integer }
	 */
	public Integer getProviderDisplayInList() {
		return providerDisplayInList;
	}

	/**
	 * Sets the value of the providerDisplayInList property.
	 *
	 * @param value allowed object is {@link Integer }
	 */
	public void setProviderDisplayInList(Integer value) {
		this.providerDisplayInList = value;
	}

	/**
	 * Gets the value of the providerType property.
	 *
	 * @return possible object is {@link Integer }
	 */
	public Integer getProviderType() {
		return providerType;
	}

	/**
	 * Sets the value of the providerType property.
	 *
	 * @param value allowed object is {@link Integer }
	 */
	public void setProviderType(Integer value) {
		this.providerType = value;
	}

	/**
	 * Gets the value of the readerLocationId property.
	 *
	 * @return possible object is {@link Integer }
	 */
	public Integer getReaderLocationId() {
		return readerLocationId;
	}

	/**
	 * Sets the value of the readerLocationId property.
	 *
	 * @param value allowed object is {@link Integer }
	 */
	public void setReaderLocationId(Integer value) {
		this.readerLocationId = value;
	}

	/**
	 * Gets the value of the readerLocationName property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getReaderLocationName() {
		return readerLocationName;
	}

	/**
	 * Sets the value of the readerLocationName property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setReaderLocationName(String value) {
		this.readerLocationName = value;
	}

	/**
	 * Gets the value of the readingStatus property.
	 *
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isReadingStatus() {
		// This returns the wrapper Boolean, so if (isReadingStatus()) throws NullPointerException
		// when the value is null. The JavaBeans naming rule accepts an "is" prefix only for
		// primitive boolean, so tools that follow it may not see this as a getter. JAXB is
		// unaffected because it binds the field.
		return readingStatus;
	}

	/**
	 * Sets the value of the readingStatus property.
	 *
	 * @param value allowed object is {@link Boolean }
	 */
	public void setReadingStatus(Boolean value) {
		this.readingStatus = value;
	}

	/**
	 * Gets the value of the reserveCapacity property.
	 *
	 * @return possible object is {@link Integer }
	 */
	public Integer getReserveCapacity() {
		return reserveCapacity;
	}

	/**
	 * Sets the value of the reserveCapacity property.
	 *
	 * @param value allowed object is {@link Integer }
	 */
	public void setReserveCapacity(Integer value) {
		this.reserveCapacity = value;
	}

	/**
	 * Gets the value of the specialties property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the specialties property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getSpecialties().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link UserProfileSpecialty }
	 */
	public List<UserProfileSpecialty> getSpecialties() {
		// Same lazy creation as getAvailability. Items are stored in the order added.
		if (specialties == null) {
			specialties = new ArrayList<UserProfileSpecialty>();
		}
		return this.specialties;
	}

	/**
	 * Gets the value of the status property.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the value of the status property.
	 */
	public void setStatus(int value) {
		this.status = value;
	}

	/**
	 * Gets the value of the suffix property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * Sets the value of the suffix property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setSuffix(String value) {
		this.suffix = value;
	}

	/**
	 * Gets the value of the targetExamsPerHour property.
	 *
	 * @return possible object is {@link Integer }
	 */
	public Integer getTargetExamsPerHour() {
		return targetExamsPerHour;
	}

	/**
	 * Sets the value of the targetExamsPerHour property.
	 *
	 * @param value allowed object is {@link Integer }
	 */
	public void setTargetExamsPerHour(Integer value) {
		this.targetExamsPerHour = value;
	}

	/**
	 * Gets the value of the targetRVUsPerHour property.
	 *
	 * @return possible object is {@link Double }
	 */
	public Double getTargetRVUsPerHour() {
		return targetRVUsPerHour;
	}

	/**
	 * Sets the value of the targetRVUsPerHour property.
	 *
	 * @param value allowed object is {@link Double }
	 */
	public void setTargetRVUsPerHour(Double value) {
		this.targetRVUsPerHour = value;
	}

	/**
	 * Gets the value of the userId property.
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * Sets the value of the userId property.
	 */
	public void setUserId(int value) {
		this.userId = value;
	}


	/**
	 * <p>
	 * Java class for anonymous complex type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"entry"})
	public static class Addresses {

		// Addresses, Emails and PhoneNumbers each wrap a list of key/value entries, the shape JAXB
		// uses to write a java.util.Map. Nothing keeps the keys unique: duplicate keys stay as
		// separate entries in arrival order. Code that builds a map from them must decide which
		// entry wins.
		protected List<UserProfile.Addresses.Entry> entry;

		/**
		 * Gets the value of the entry property.
		 * <p>
		 * <p>
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the entry property.
		 * <p>
		 * <p>
		 * For example, to add a new item, do as follows:
		 *
		 * <pre>
		 *    getEntry().add(newItem);
		 * </pre>
		 * <p>
		 * <p>
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link UserProfile.Addresses.Entry }
		 */
		public List<UserProfile.Addresses.Entry> getEntry() {
			// Creates the list on first access, so this never returns null. An empty list marshals
			// to an addresses element with no entries.
			if (entry == null) {
				entry = new ArrayList<UserProfile.Addresses.Entry>();
			}
			return this.entry;
		}


		/**
		 * <p>
		 * Java class for anonymous complex type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"key", "value"})
		public static class Entry {

			// The key is free text. Nothing here limits which keys are allowed or rejects null.
			protected String key;
			// The address object is held by reference, and edits to it show up in this entry.
			protected UserProfileAddress value;

			/**
			 * Gets the value of the key property.
			 *
			 * @return possible object is {@link String }
			 */
			public String getKey() {
				return key;
			}

			/**
			 * Sets the value of the key property.
			 *
			 * @param value allowed object is {@link String }
			 */
			public void setKey(String value) {
				this.key = value;
			}

			/**
			 * Gets the value of the value property.
			 *
			 * @return possible object is {@link UserProfileAddress }
			 */
			public UserProfileAddress getValue() {
				return value;
			}

			/**
			 * Sets the value of the value property.
			 *
			 * @param value allowed object is {@link UserProfileAddress }
			 */
			public void setValue(UserProfileAddress value) {
				this.value = value;
			}

		}

	}


	/**
	 * <p>
	 * Java class for anonymous complex type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"entry"})
	public static class Emails {

		// Same entry-list shape as Addresses, but each value here is a plain String.
		protected List<UserProfile.Emails.Entry> entry;

		/**
		 * Gets the value of the entry property.
		 * <p>
		 * <p>
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the entry property.
		 * <p>
		 * <p>
		 * For example, to add a new item, do as follows:
		 *
		 * <pre>
		 *    getEntry().add(newItem);
		 * </pre>
		 * <p>
		 * <p>
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link UserProfile.Emails.Entry }
		 */
		public List<UserProfile.Emails.Entry> getEntry() {
			// Creates the list on first access, so this never returns null. Adding to the returned
			// list adds to this profile.
			if (entry == null) {
				entry = new ArrayList<UserProfile.Emails.Entry>();
			}
			return this.entry;
		}


		/**
		 * <p>
		 * Java class for anonymous complex type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"key", "value"})
		public static class Entry {

			protected String key;
			// The e-mail text is stored exactly as given, with no format check.
			protected String value;

			/**
			 * Gets the value of the key property.
			 *
			 * @return possible object is {@link String }
			 */
			public String getKey() {
				return key;
			}

			/**
			 * Sets the value of the key property.
			 *
			 * @param value allowed object is {@link String }
			 */
			public void setKey(String value) {
				this.key = value;
			}

			/**
			 * Gets the value of the value property.
			 *
			 * @return possible object is {@link String }
			 */
			public String getValue() {
				return value;
			}

			/**
			 * Sets the value of the value property.
			 *
			 * @param value allowed object is {@link String }
			 */
			public void setValue(String value) {
				this.value = value;
			}

		}

	}


	/**
	 * <p>
	 * Java class for anonymous complex type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"entry"})
	public static class PhoneNumbers {

		// Same entry-list shape as Emails, with String keys and String values.
		protected List<UserProfile.PhoneNumbers.Entry> entry;

		/**
		 * Gets the value of the entry property.
		 * <p>
		 * <p>
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the entry property.
		 * <p>
		 * <p>
		 * For example, to add a new item, do as follows:
		 *
		 * <pre>
		 *    getEntry().add(newItem);
		 * </pre>
		 * <p>
		 * <p>
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link UserProfile.PhoneNumbers.Entry }
		 */
		public List<UserProfile.PhoneNumbers.Entry> getEntry() {
			// Creates the list on first access, so this never returns null. Adding to the returned
			// list adds to this profile.
			if (entry == null) {
				entry = new ArrayList<UserProfile.PhoneNumbers.Entry>();
			}
			return this.entry;
		}


		/**
		 * <p>
		 * Java class for anonymous complex type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"key", "value"})
		public static class Entry {

			protected String key;
			// The number is kept as text, with no normalisation or format check.
			protected String value;

			/**
			 * Gets the value of the key property.
			 *
			 * @return possible object is {@link String }
			 */
			public String getKey() {
				return key;
			}

			/**
			 * Sets the value of the key property.
			 *
			 * @param value allowed object is {@link String }
			 */
			public void setKey(String value) {
				this.key = value;
			}

			/**
			 * Gets the value of the value property.
			 *
			 * @return possible object is {@link String }
			 */
			public String getValue() {
				return value;
			}

			/**
			 * Sets the value of the value property.
			 *
			 * @param value allowed object is {@link String }
			 */
			public void setValue(String value) {
				this.value = value;
			}

		}

	}

}
