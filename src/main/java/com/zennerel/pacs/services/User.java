package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder lists every field alphabetically and fixes the element order on the wire. A new field
 * must be added here too, or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "user", propOrder = {
    "credentialAccess",
    "currentShiftEndDateTime",
    "currentShiftStartDateTime",
    "description",
    "difficultyPerHour",
    "id",
    "ldapDN",
    "login",
    "name",
    "practice",
    "readerDetail",
    "readerLocation",
    "readingStatus",
    "regionAccess",
    "reserveCapacity",
    "status",
    "targetExamsPerHour",
    "targetRVUsPerHour",
    "userCustomTag"
})
public class User {

    // Every field is a reference or boxed type, so each may be null, meaning the element was
    // absent. Null values are left out when marshalling.
    protected String credentialAccess;
    // Both shift times use xs:dateTime. Nothing here checks that the start comes before the end or
    // that both are set.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar currentShiftEndDateTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar currentShiftStartDateTime;
    protected String description;
    // difficultyPerHour and targetRVUsPerHour are boxed doubles with no range check, so NaN or
    // negative values pass through unchanged.
    protected Double difficultyPerHour;
    // Boxed: unboxing id into an int throws NullPointerException when it is null.
    protected Integer id;
    // ldapDN and login are plain strings with no format check in this class.
    protected String ldapDN;
    protected String login;
    protected Name name;
    protected Practice practice;
    protected ReaderDetail readerDetail;
    protected ReaderLocation readerLocation;
    // readingStatus is a Boolean, so isReadingStatus can return null rather than false.
    protected Boolean readingStatus;
    protected String regionAccess;
    // reserveCapacity and targetExamsPerHour are boxed too, so check for null before arithmetic.
    protected Integer reserveCapacity;
    // Written as an xs:string carrying the UserStatus XML value.
    @XmlSchemaType(name = "string")
    protected UserStatus status;
    protected Integer targetExamsPerHour;
    protected Double targetRVUsPerHour;
    protected String userCustomTag;

    /**
     * Gets the value of the credentialAccess property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCredentialAccess() {
        return credentialAccess;
    }

    /**
     * Sets the value of the credentialAccess property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCredentialAccess(String value) {
        this.credentialAccess = value;
    }

    /**
     * Gets the value of the currentShiftEndDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCurrentShiftEndDateTime() {
        // Returns the stored calendar itself, so changing it changes this User.
        return currentShiftEndDateTime;
    }

    /**
     * Sets the value of the currentShiftEndDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCurrentShiftEndDateTime(XMLGregorianCalendar value) {
        // Keeps the caller's calendar object itself. XMLGregorianCalendar is mutable, so later
        // changes to it alter this User.
        this.currentShiftEndDateTime = value;
    }

    /**
     * Gets the value of the currentShiftStartDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCurrentShiftStartDateTime() {
        return currentShiftStartDateTime;
    }

    /**
     * Sets the value of the currentShiftStartDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCurrentShiftStartDateTime(XMLGregorianCalendar value) {
        // Same sharing as the end time: the given calendar is stored, not copied.
        this.currentShiftStartDateTime = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the difficultyPerHour property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getDifficultyPerHour() {
        return difficultyPerHour;
    }

    /**
     * Sets the value of the difficultyPerHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setDifficultyPerHour(Double value) {
        this.difficultyPerHour = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the ldapDN property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLdapDN() {
        return ldapDN;
    }

    /**
     * Sets the value of the ldapDN property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLdapDN(String value) {
        this.ldapDN = value;
    }

    /**
     * Gets the value of the login property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLogin() {
        return login;
    }

    /**
     * Sets the value of the login property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLogin(String value) {
        this.login = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link Name }
     *     
     */
    public Name getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link Name }
     *     
     */
    public void setName(Name value) {
        // All setters store the given reference with no copy and no validation, and null clears
        // the property.
        this.name = value;
    }

    /**
     * Gets the value of the practice property.
     * 
     * @return
     *     possible object is
     *     {@link Practice }
     *     
     */
    public Practice getPractice() {
        return practice;
    }

    /**
     * Sets the value of the practice property.
     * 
     * @param value
     *     allowed object is
     *     {@link Practice }
     *     
     */
    public void setPractice(Practice value) {
        this.practice = value;
    }

    /**
     * Gets the value of the readerDetail property.
     * 
     * @return
     *     possible object is
     *     {@link ReaderDetail }
     *     
     */
    public ReaderDetail getReaderDetail() {
        return readerDetail;
    }

    /**
     * Sets the value of the readerDetail property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReaderDetail }
     *     
     */
    public void setReaderDetail(ReaderDetail value) {
        this.readerDetail = value;
    }

    /**
     * Gets the value of the readerLocation property.
     * 
     * @return
     *     possible object is
     *     {@link ReaderLocation }
     *     
     */
    public ReaderLocation getReaderLocation() {
        return readerLocation;
    }

    /**
     * Sets the value of the readerLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReaderLocation }
     *     
     */
    public void setReaderLocation(ReaderLocation value) {
        this.readerLocation = value;
    }

    /**
     * Gets the value of the readingStatus property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isReadingStatus() {
        return readingStatus;
    }

    /**
     * Sets the value of the readingStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setReadingStatus(Boolean value) {
        this.readingStatus = value;
    }

    /**
     * Gets the value of the regionAccess property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRegionAccess() {
        return regionAccess;
    }

    /**
     * Sets the value of the regionAccess property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRegionAccess(String value) {
        this.regionAccess = value;
    }

    /**
     * Gets the value of the reserveCapacity property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getReserveCapacity() {
        return reserveCapacity;
    }

    /**
     * Sets the value of the reserveCapacity property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setReserveCapacity(Integer value) {
        this.reserveCapacity = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link UserStatus }
     *     
     */
    public UserStatus getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserStatus }
     *     
     */
    public void setStatus(UserStatus value) {
        this.status = value;
    }

    /**
     * Gets the value of the targetExamsPerHour property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTargetExamsPerHour() {
        return targetExamsPerHour;
    }

    /**
     * Sets the value of the targetExamsPerHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTargetExamsPerHour(Integer value) {
        this.targetExamsPerHour = value;
    }

    /**
     * Gets the value of the targetRVUsPerHour property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getTargetRVUsPerHour() {
        return targetRVUsPerHour;
    }

    /**
     * Sets the value of the targetRVUsPerHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setTargetRVUsPerHour(Double value) {
        this.targetRVUsPerHour = value;
    }

    /**
     * Gets the value of the userCustomTag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserCustomTag() {
        return userCustomTag;
    }

    /**
     * Sets the value of the userCustomTag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserCustomTag(String value) {
        this.userCustomTag = value;
    }

}
