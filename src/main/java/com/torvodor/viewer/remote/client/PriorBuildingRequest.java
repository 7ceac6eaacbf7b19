package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for priorBuildingRequest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="priorBuildingRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="extendedSearchResultIncluded" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="notificationClientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientDOB" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientSex" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="primaryStudyIncluded" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="primaryStudyRemote" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="priority" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="ptIdIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="qualifiedStudiesForAutoCacheIncluded" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="searchAlienExam" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="studyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="subscriptionID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="unverifiedTreatedAsUnread" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="voiceClipInformationIncluded" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "priorBuildingRequest", propOrder = {"extendedSearchResultIncluded", "notificationClientID", "patientDOB", "patientId", "patientName", "patientSex", "primaryStudyIncluded", "primaryStudyRemote", "priority", "ptIdIssuer", "qualifiedStudiesForAutoCacheIncluded", "searchAlienExam", "studyInstanceUID", "subscriptionID", "unverifiedTreatedAsUnread", "voiceClipInformationIncluded"})
public class PriorBuildingRequest {

    // The primitive boolean and int fields are always written and default to false or 0 when never
    // set. The schema above matches this by giving them no minOccurs="0". The String fields are
    // optional and left out when null.
    protected boolean extendedSearchResultIncluded;
    // The notificationClientID and subscriptionID values are passed through as given. Nothing here
    // checks that they are present, and when null both are left out of the request.
    protected String notificationClientID;
    // The element name is patientDOB, unlike patientDob in PatientInfo. Values are plain strings
    // with no date format checked.
    protected String patientDOB;
    protected String patientId;
    protected String patientName;
    protected String patientSex;
    // primaryStudyIncluded and primaryStudyRemote are independent flags. Nothing here stops
    // primaryStudyRemote from being set while primaryStudyIncluded is false.
    protected boolean primaryStudyIncluded;
    protected boolean primaryStudyRemote;
    // A priority that is never set goes out as 0. No range is checked, so negative values are
    // written as given.
    protected int priority;
    // The ptIdIssuer value is sent beside patientId as a separate element. Either one may be null
    // and is then omitted independently of the other.
    protected String ptIdIssuer;
    protected boolean qualifiedStudiesForAutoCacheIncluded;
    // These flags default to false, so a request built without calling their setters asks for none
    // of these options.
    protected boolean searchAlienExam;
    // This may be null and is then omitted, as minOccurs="0" in the schema allows.
    protected String studyInstanceUID;
    protected String subscriptionID;
    protected boolean unverifiedTreatedAsUnread;
    protected boolean voiceClipInformationIncluded;

    /**
     * Gets the value of the extendedSearchResultIncluded property.
     * 
     */
    public boolean isExtendedSearchResultIncluded() {
        return extendedSearchResultIncluded;
    }

    /**
     * Sets the value of the extendedSearchResultIncluded property.
     * 
     */
    public void setExtendedSearchResultIncluded(boolean value) {
        this.extendedSearchResultIncluded = value;
    }

    /**
     * Gets the value of the notificationClientID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNotificationClientID() {
        return notificationClientID;
    }

    /**
     * Sets the value of the notificationClientID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNotificationClientID(String value) {
        this.notificationClientID = value;
    }

    /**
     * Gets the value of the patientDOB property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientDOB() {
        return patientDOB;
    }

    /**
     * Sets the value of the patientDOB property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientDOB(String value) {
        this.patientDOB = value;
    }

    /**
     * Gets the value of the patientId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Sets the value of the patientId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientId(String value) {
        this.patientId = value;
    }

    /**
     * Gets the value of the patientName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientName() {
        return patientName;
    }

    /**
     * Sets the value of the patientName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientName(String value) {
        this.patientName = value;
    }

    /**
     * Gets the value of the patientSex property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientSex() {
        return patientSex;
    }

    /**
     * Sets the value of the patientSex property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientSex(String value) {
        this.patientSex = value;
    }

    /**
     * Gets the value of the primaryStudyIncluded property.
     * 
     */
    public boolean isPrimaryStudyIncluded() {
        return primaryStudyIncluded;
    }

    /**
     * Sets the value of the primaryStudyIncluded property.
     * 
     */
    public void setPrimaryStudyIncluded(boolean value) {
        this.primaryStudyIncluded = value;
    }

    /**
     * Gets the value of the primaryStudyRemote property.
     * 
     */
    public boolean isPrimaryStudyRemote() {
        return primaryStudyRemote;
    }

    /**
     * Sets the value of the primaryStudyRemote property.
     * 
     */
    public void setPrimaryStudyRemote(boolean value) {
        this.primaryStudyRemote = value;
    }

    /**
     * Gets the value of the priority property.
     * 
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     * 
     */
    public void setPriority(int value) {
        this.priority = value;
    }

    /**
     * Gets the value of the ptIdIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    /**
     * Sets the value of the ptIdIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

    /**
     * Gets the value of the qualifiedStudiesForAutoCacheIncluded property.
     * 
     */
    public boolean isQualifiedStudiesForAutoCacheIncluded() {
        return qualifiedStudiesForAutoCacheIncluded;
    }

    /**
     * Sets the value of the qualifiedStudiesForAutoCacheIncluded property.
     * 
     */
    public void setQualifiedStudiesForAutoCacheIncluded(boolean value) {
        this.qualifiedStudiesForAutoCacheIncluded = value;
    }

    /**
     * Gets the value of the searchAlienExam property.
     * 
     */
    public boolean isSearchAlienExam() {
        return searchAlienExam;
    }

    /**
     * Sets the value of the searchAlienExam property.
     * 
     */
    public void setSearchAlienExam(boolean value) {
        this.searchAlienExam = value;
    }

    /**
     * Gets the value of the studyInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    /**
     * Sets the value of the studyInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyInstanceUID(String value) {
        this.studyInstanceUID = value;
    }

    /**
     * Gets the value of the subscriptionID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSubscriptionID() {
        return subscriptionID;
    }

    /**
     * Sets the value of the subscriptionID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSubscriptionID(String value) {
        this.subscriptionID = value;
    }

    /**
     * Gets the value of the unverifiedTreatedAsUnread property.
     * 
     */
    public boolean isUnverifiedTreatedAsUnread() {
        return unverifiedTreatedAsUnread;
    }

    /**
     * Sets the value of the unverifiedTreatedAsUnread property.
     * 
     */
    public void setUnverifiedTreatedAsUnread(boolean value) {
        this.unverifiedTreatedAsUnread = value;
    }

    /**
     * Gets the value of the voiceClipInformationIncluded property.
     * 
     */
    public boolean isVoiceClipInformationIncluded() {
        return voiceClipInformationIncluded;
    }

    /**
     * Sets the value of the voiceClipInformationIncluded property.
     * 
     */
    public void setVoiceClipInformationIncluded(boolean value) {
        this.voiceClipInformationIncluded = value;
    }

}
