package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for studyInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="studyInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="studyInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ptIdIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="n_patientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientDob" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientSex" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="referPhysician" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientAge" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="accession" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="modality" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="stationName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="torvodorStudyUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="torvodorState" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="archiveState1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="archiveLocation1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numSeries" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nViewSeries" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numImages" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nViewImages" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="modifiedDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="losslessStatus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="institution" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="pcsMatch" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studyInfo", propOrder = {
    "studyInstanceUid",
    "patientId",
    "ptIdIssuer",
    "patientName",
    "nPatientName",
    "patientDob",
    "patientSex",
    "id",
    "referPhysician",
    "patientAge",
    "accession",
    "studyDescription",
    "modality",
    "stationName",
    "studyDate",
    "studyTime",
    "torvodorStudyUid",
    "torvodorState",
    "archiveState1",
    "archiveLocation1",
    "numSeries",
    "nViewSeries",
    "numImages",
    "nViewImages",
    "modifiedDate",
    "losslessStatus",
    "institution",
    "pcsMatch"
})
public class StudyInfo {

    // With FIELD access, JAXB reads and writes these fields directly and never calls the getters
    // or setters. Logic added to an accessor is therefore bypassed during marshalling. Every field
    // name must match an entry in propOrder, or creating the JAXB context fails. The elements are
    // written in propOrder order, not in the order the fields are declared. All String fields map
    // to optional elements: a null field is left out of the output, and an absent element leaves
    // the field null.
    protected String studyInstanceUid;
    protected String patientId;
    protected String ptIdIssuer;
    protected String patientName;
    // The Java name is nPatientName, but the element is n_patientName. propOrder refers to the
    // Java name. Without this annotation the element would be bound as nPatientName, and the value
    // the server sends under n_patientName would no longer reach this field.
    @XmlElement(name = "n_patientName")
    protected String nPatientName;
    // Kept as the raw text the server sends; nothing here parses or checks it as a date.
    protected String patientDob;
    protected String patientSex;
    protected String id;
    protected String referPhysician;
    // Held as text. Any arithmetic needs parsing by the caller.
    protected String patientAge;
    protected String accession;
    protected String studyDescription;
    protected String modality;
    protected String stationName;
    // studyDate and studyTime are separate strings. Combining or comparing them is left to the
    // caller.
    protected String studyDate;
    protected String studyTime;
    protected String torvodorStudyUid;
    // This is a plain String, not the StudyState enum, so any text is accepted. Passing an unknown
    // value to StudyState.fromValue throws IllegalArgumentException, and passing null throws
    // NullPointerException.
    protected String torvodorState;
    // Free text, with no check against any enum.
    protected String archiveState1;
    protected String archiveLocation1;
    // The four counts are strings. Integer.parseInt throws NumberFormatException on null or
    // non-numeric text. For example, "12" parses to 12, while a missing element leaves null, which
    // cannot be parsed.
    protected String numSeries;
    protected String nViewSeries;
    protected String numImages;
    protected String nViewImages;
    // Stored as text, unparsed, like the other date fields.
    protected String modifiedDate;
    protected String losslessStatus;
    protected String institution;
    // This is the only field without minOccurs="0", and it is a primitive. It is always
    // marshalled, and an absent element leaves it false, so "not sent" cannot be told apart from
    // false.
    protected boolean pcsMatch;

    /**
     * Gets the value of the studyInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyInstanceUid() {
        // Returns the stored reference. String is immutable, so sharing it is harmless.
        return studyInstanceUid;
    }

    /**
     * Sets the value of the studyInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyInstanceUid(String value) {
        // No validation is done. Setting null removes the element from the next marshalled output.
        this.studyInstanceUid = value;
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
     * Gets the value of the nPatientName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNPatientName() {
        // The accessor pair is getNPatientName and setNPatientName. JAXB does not use them for the
        // n_patientName mapping, because access is by field.
        return nPatientName;
    }

    /**
     * Sets the value of the nPatientName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNPatientName(String value) {
        this.nPatientName = value;
    }

    /**
     * Gets the value of the patientDob property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientDob() {
        return patientDob;
    }

    /**
     * Sets the value of the patientDob property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientDob(String value) {
        this.patientDob = value;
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
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the referPhysician property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReferPhysician() {
        return referPhysician;
    }

    /**
     * Sets the value of the referPhysician property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReferPhysician(String value) {
        this.referPhysician = value;
    }

    /**
     * Gets the value of the patientAge property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientAge() {
        return patientAge;
    }

    /**
     * Sets the value of the patientAge property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientAge(String value) {
        this.patientAge = value;
    }

    /**
     * Gets the value of the accession property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccession() {
        return accession;
    }

    /**
     * Sets the value of the accession property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccession(String value) {
        this.accession = value;
    }

    /**
     * Gets the value of the studyDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyDescription() {
        return studyDescription;
    }

    /**
     * Sets the value of the studyDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyDescription(String value) {
        this.studyDescription = value;
    }

    /**
     * Gets the value of the modality property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getModality() {
        return modality;
    }

    /**
     * Sets the value of the modality property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModality(String value) {
        this.modality = value;
    }

    /**
     * Gets the value of the stationName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStationName() {
        return stationName;
    }

    /**
     * Sets the value of the stationName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStationName(String value) {
        this.stationName = value;
    }

    /**
     * Gets the value of the studyDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyDate() {
        return studyDate;
    }

    /**
     * Sets the value of the studyDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyDate(String value) {
        this.studyDate = value;
    }

    /**
     * Gets the value of the studyTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyTime() {
        return studyTime;
    }

    /**
     * Sets the value of the studyTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyTime(String value) {
        this.studyTime = value;
    }

    /**
     * Gets the value of the torvodorStudyUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTorvodorStudyUid() {
        return torvodorStudyUid;
    }

    /**
     * Sets the value of the torvodorStudyUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTorvodorStudyUid(String value) {
        this.torvodorStudyUid = value;
    }

    /**
     * Gets the value of the torvodorState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTorvodorState() {
        return torvodorState;
    }

    /**
     * Sets the value of the torvodorState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTorvodorState(String value) {
        this.torvodorState = value;
    }

    /**
     * Gets the value of the archiveState1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveState1() {
        return archiveState1;
    }

    /**
     * Sets the value of the archiveState1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveState1(String value) {
        this.archiveState1 = value;
    }

    /**
     * Gets the value of the archiveLocation1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveLocation1() {
        return archiveLocation1;
    }

    /**
     * Sets the value of the archiveLocation1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveLocation1(String value) {
        this.archiveLocation1 = value;
    }

    /**
     * Gets the value of the numSeries property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumSeries() {
        return numSeries;
    }

    /**
     * Sets the value of the numSeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumSeries(String value) {
        this.numSeries = value;
    }

    /**
     * Gets the value of the nViewSeries property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNViewSeries() {
        // The accessor name follows the field nViewSeries. The element name comes from the field,
        // not from this getter.
        return nViewSeries;
    }

    /**
     * Sets the value of the nViewSeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNViewSeries(String value) {
        this.nViewSeries = value;
    }

    /**
     * Gets the value of the numImages property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumImages() {
        return numImages;
    }

    /**
     * Sets the value of the numImages property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumImages(String value) {
        this.numImages = value;
    }

    /**
     * Gets the value of the nViewImages property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNViewImages() {
        return nViewImages;
    }

    /**
     * Sets the value of the nViewImages property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNViewImages(String value) {
        this.nViewImages = value;
    }

    /**
     * Gets the value of the modifiedDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Sets the value of the modifiedDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModifiedDate(String value) {
        this.modifiedDate = value;
    }

    /**
     * Gets the value of the losslessStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLosslessStatus() {
        return losslessStatus;
    }

    /**
     * Sets the value of the losslessStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLosslessStatus(String value) {
        this.losslessStatus = value;
    }

    /**
     * Gets the value of the institution property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInstitution() {
        return institution;
    }

    /**
     * Sets the value of the institution property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInstitution(String value) {
        this.institution = value;
    }

    /**
     * Gets the value of the pcsMatch property.
     * 
     */
    public boolean isPcsMatch() {
        // A boolean getter uses the "is" prefix. The element name still comes from the field
        // pcsMatch.
        return pcsMatch;
    }

    /**
     * Sets the value of the pcsMatch property.
     * 
     */
    public void setPcsMatch(boolean value) {
        this.pcsMatch = value;
    }

}
