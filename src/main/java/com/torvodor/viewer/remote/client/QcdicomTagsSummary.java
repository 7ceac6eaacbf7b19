package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for qcdicomTagsSummary complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="qcdicomTagsSummary">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="accessionNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="additionalPatientHistory" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="frameOFReferenceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="instutionalName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="manufacturer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="modality" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="newPatientCreation" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="newStudyCreation" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="operatorName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="origPatientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="origPatientIDIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="origPatientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientAge" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientDOB" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientIDIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientIdentifyTagsModified" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="patientInfoModified" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="patientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientPosition" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientSex" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientSize" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientWeight" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientWithOnlyOrder" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="positionReference" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="pregStatus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="readingPhysician" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="referringPhys" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SOPInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="seriesDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="seriesDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="seriesInfoModified" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="seriesInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="seriesNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="seriesTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="stationName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyInfoModified" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="studyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="updateOrderAndReport" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcdicomTagsSummary", propOrder = {
    "accessionNumber",
    "additionalPatientHistory",
    "frameOFReferenceUID",
    "id",
    "instutionalName",
    "manufacturer",
    "modality",
    "newPatientCreation",
    "newStudyCreation",
    "operatorName",
    "origPatientID",
    "origPatientIDIssuer",
    "origPatientName",
    "patientAge",
    "patientDOB",
    "patientID",
    "patientIDIssuer",
    "patientIdentifyTagsModified",
    "patientInfoModified",
    "patientName",
    "patientPosition",
    "patientSex",
    "patientSize",
    "patientWeight",
    "patientWithOnlyOrder",
    "positionReference",
    "pregStatus",
    "readingPhysician",
    "referringPhys",
    "sopInstanceUID",
    "seriesDate",
    "seriesDescription",
    "seriesInfoModified",
    "seriesInstanceUID",
    "seriesNumber",
    "seriesTime",
    "stationName",
    "studyDate",
    "studyDescription",
    "studyID",
    "studyInfoModified",
    "studyInstanceUID",
    "studyTime",
    "updateOrderAndReport"
})
public class QcdicomTagsSummary {

    // Access is by field, so each field name is the XML element name, and propOrder must list
    // every field in the schema's sequence order. Adding, removing or renaming a field without
    // updating propOrder in step makes the JAXB context fail to build.
    protected String accessionNumber;
    protected String additionalPatientHistory;
    // The capital "OF" is part of the element name as the schema spells it. Changing the field
    // name alone would stop this value from being read or written.
    protected String frameOFReferenceUID;
    // Kept as a plain string; nothing in this class constrains its format or checks it for
    // uniqueness.
    protected String id;
    // The field name is the element name exactly as the schema spells it. Renaming the field alone
    // breaks binding with the service, even if the accessors are renamed to match.
    protected String instutionalName;
    protected String manufacturer;
    protected String modality;
    // The boolean elements have no minOccurs="0", so they are always written. A message that
    // leaves one out reads back as false, the primitive default, so "absent" and "false" cannot be
    // told apart.
    protected boolean newPatientCreation;
    protected boolean newStudyCreation;
    protected String operatorName;
    // The orig* fields are separate elements from patientID, patientIDIssuer and patientName.
    // Nothing in this class copies values between the two sets; the sender fills each one.
    protected String origPatientID;
    protected String origPatientIDIssuer;
    protected String origPatientName;
    // Age, birth date, size and weight are all strings. No unit, range or format is checked here,
    // so callers must parse them and handle empty or malformed text.
    protected String patientAge;
    protected String patientDOB;
    protected String patientID;
    protected String patientIDIssuer;
    // Required in the schema like the other boolean flags; it is always marshalled and defaults to
    // false when unset.
    protected boolean patientIdentifyTagsModified;
    protected boolean patientInfoModified;
    protected String patientName;
    protected String patientPosition;
    protected String patientSex;
    protected String patientSize;
    protected String patientWeight;
    // Also a required boolean. It is independent of the *Modified flags, and this class enforces
    // no combination among them.
    protected boolean patientWithOnlyOrder;
    protected String positionReference;
    // A free string with no allowed-value check in this class.
    protected String pregStatus;
    protected String readingPhysician;
    protected String referringPhys;
    // The element name "SOPInstanceUID" differs from the field name, so this annotation supplies
    // it. propOrder still refers to the field, "sopInstanceUID", not to the element name.
    @XmlElement(name = "SOPInstanceUID")
    protected String sopInstanceUID;
    // Series and study dates and times are kept as uninterpreted strings. Sorting or comparing
    // them as text only works if every sender uses the same format.
    protected String seriesDate;
    protected String seriesDescription;
    protected boolean seriesInfoModified;
    protected String seriesInstanceUID;
    // The number is a string here, so "10" sorts before "9" unless the caller parses it.
    protected String seriesNumber;
    protected String seriesTime;
    protected String stationName;
    protected String studyDate;
    protected String studyDescription;
    protected String studyID;
    protected boolean studyInfoModified;
    // Same element name as in QcStudyState. The two types are independent, and nothing here keeps
    // their values in agreement.
    protected String studyInstanceUID;
    protected String studyTime;
    // Last entry in propOrder; a new element appended to the schema sequence goes after this field
    // and at the end of propOrder.
    protected boolean updateOrderAndReport;

    /**
     * Gets the value of the accessionNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccessionNumber() {
        return accessionNumber;
    }

    /**
     * Sets the value of the accessionNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccessionNumber(String value) {
        // A null value omits the element on output, while an empty string writes an empty element.
        // A receiver can see the difference between the two.
        this.accessionNumber = value;
    }

    /**
     * Gets the value of the additionalPatientHistory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAdditionalPatientHistory() {
        return additionalPatientHistory;
    }

    /**
     * Sets the value of the additionalPatientHistory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAdditionalPatientHistory(String value) {
        this.additionalPatientHistory = value;
    }

    /**
     * Gets the value of the frameOFReferenceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFrameOFReferenceUID() {
        // The accessor keeps the same "OF" capitalisation as the field. With field access, only
        // the field name matters for binding.
        return frameOFReferenceUID;
    }

    /**
     * Sets the value of the frameOFReferenceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFrameOFReferenceUID(String value) {
        this.frameOFReferenceUID = value;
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
     * Gets the value of the instutionalName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInstutionalName() {
        // Accessor names follow the schema spelling of the element. Callers must use these names
        // as they are.
        return instutionalName;
    }

    /**
     * Sets the value of the instutionalName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInstutionalName(String value) {
        this.instutionalName = value;
    }

    /**
     * Gets the value of the manufacturer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Sets the value of the manufacturer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setManufacturer(String value) {
        this.manufacturer = value;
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
     * Gets the value of the newPatientCreation property.
     * 
     */
    public boolean isNewPatientCreation() {
        // Boolean accessors use the is- prefix. With field access, binding reads the field
        // directly, so accessor names have no effect on the XML.
        return newPatientCreation;
    }

    /**
     * Sets the value of the newPatientCreation property.
     * 
     */
    public void setNewPatientCreation(boolean value) {
        // Setting false still writes the element, with the value false. There is no way to leave a
        // boolean element out.
        this.newPatientCreation = value;
    }

    /**
     * Gets the value of the newStudyCreation property.
     * 
     */
    public boolean isNewStudyCreation() {
        return newStudyCreation;
    }

    /**
     * Sets the value of the newStudyCreation property.
     * 
     */
    public void setNewStudyCreation(boolean value) {
        this.newStudyCreation = value;
    }

    /**
     * Gets the value of the operatorName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOperatorName() {
        return operatorName;
    }

    /**
     * Sets the value of the operatorName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOperatorName(String value) {
        this.operatorName = value;
    }

    /**
     * Gets the value of the origPatientID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrigPatientID() {
        return origPatientID;
    }

    /**
     * Sets the value of the origPatientID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrigPatientID(String value) {
        // Setting a value here does not change patientID; each field is marshalled on its own.
        this.origPatientID = value;
    }

    /**
     * Gets the value of the origPatientIDIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrigPatientIDIssuer() {
        return origPatientIDIssuer;
    }

    /**
     * Sets the value of the origPatientIDIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrigPatientIDIssuer(String value) {
        this.origPatientIDIssuer = value;
    }

    /**
     * Gets the value of the origPatientName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrigPatientName() {
        return origPatientName;
    }

    /**
     * Sets the value of the origPatientName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrigPatientName(String value) {
        this.origPatientName = value;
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
     * Gets the value of the patientID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientID() {
        return patientID;
    }

    /**
     * Sets the value of the patientID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientID(String value) {
        // Null leaves patientID out of the message entirely. The schema allows this for every
        // string element in this type.
        this.patientID = value;
    }

    /**
     * Gets the value of the patientIDIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientIDIssuer() {
        return patientIDIssuer;
    }

    /**
     * Sets the value of the patientIDIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientIDIssuer(String value) {
        this.patientIDIssuer = value;
    }

    /**
     * Gets the value of the patientIdentifyTagsModified property.
     * 
     */
    public boolean isPatientIdentifyTagsModified() {
        return patientIdentifyTagsModified;
    }

    /**
     * Sets the value of the patientIdentifyTagsModified property.
     * 
     */
    public void setPatientIdentifyTagsModified(boolean value) {
        // Only stores the flag. Nothing in this class sets it when the patient fields change, so
        // callers must keep it consistent themselves.
        this.patientIdentifyTagsModified = value;
    }

    /**
     * Gets the value of the patientInfoModified property.
     * 
     */
    public boolean isPatientInfoModified() {
        return patientInfoModified;
    }

    /**
     * Sets the value of the patientInfoModified property.
     * 
     */
    public void setPatientInfoModified(boolean value) {
        // Like the other *Modified setters, this records a flag only and does not compare old and
        // new values.
        this.patientInfoModified = value;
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
     * Gets the value of the patientPosition property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientPosition() {
        return patientPosition;
    }

    /**
     * Sets the value of the patientPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientPosition(String value) {
        this.patientPosition = value;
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
     * Gets the value of the patientSize property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientSize() {
        return patientSize;
    }

    /**
     * Sets the value of the patientSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientSize(String value) {
        this.patientSize = value;
    }

    /**
     * Gets the value of the patientWeight property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientWeight() {
        return patientWeight;
    }

    /**
     * Sets the value of the patientWeight property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientWeight(String value) {
        this.patientWeight = value;
    }

    /**
     * Gets the value of the patientWithOnlyOrder property.
     * 
     */
    public boolean isPatientWithOnlyOrder() {
        return patientWithOnlyOrder;
    }

    /**
     * Sets the value of the patientWithOnlyOrder property.
     * 
     */
    public void setPatientWithOnlyOrder(boolean value) {
        // Stored as given; nothing here checks it against newPatientCreation or newStudyCreation.
        this.patientWithOnlyOrder = value;
    }

    /**
     * Gets the value of the positionReference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPositionReference() {
        return positionReference;
    }

    /**
     * Sets the value of the positionReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPositionReference(String value) {
        this.positionReference = value;
    }

    /**
     * Gets the value of the pregStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPregStatus() {
        return pregStatus;
    }

    /**
     * Sets the value of the pregStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPregStatus(String value) {
        this.pregStatus = value;
    }

    /**
     * Gets the value of the readingPhysician property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReadingPhysician() {
        return readingPhysician;
    }

    /**
     * Sets the value of the readingPhysician property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReadingPhysician(String value) {
        this.readingPhysician = value;
    }

    /**
     * Gets the value of the referringPhys property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReferringPhys() {
        return referringPhys;
    }

    /**
     * Sets the value of the referringPhys property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReferringPhys(String value) {
        this.referringPhys = value;
    }

    /**
     * Gets the value of the sopInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSOPInstanceUID() {
        // The accessor uses the uppercase "SOP" spelling while the field is sopInstanceUID. Only
        // the field and its @XmlElement name matter to binding.
        return sopInstanceUID;
    }

    /**
     * Sets the value of the sopInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSOPInstanceUID(String value) {
        // Null omits the SOPInstanceUID element on output.
        this.sopInstanceUID = value;
    }

    /**
     * Gets the value of the seriesDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeriesDate() {
        return seriesDate;
    }

    /**
     * Sets the value of the seriesDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeriesDate(String value) {
        this.seriesDate = value;
    }

    /**
     * Gets the value of the seriesDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeriesDescription() {
        return seriesDescription;
    }

    /**
     * Sets the value of the seriesDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeriesDescription(String value) {
        this.seriesDescription = value;
    }

    /**
     * Gets the value of the seriesInfoModified property.
     * 
     */
    public boolean isSeriesInfoModified() {
        return seriesInfoModified;
    }

    /**
     * Sets the value of the seriesInfoModified property.
     * 
     */
    public void setSeriesInfoModified(boolean value) {
        // Only stores the flag; series fields can change without it being set, and it can be set
        // without any change.
        this.seriesInfoModified = value;
    }

    /**
     * Gets the value of the seriesInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    /**
     * Sets the value of the seriesInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeriesInstanceUID(String value) {
        this.seriesInstanceUID = value;
    }

    /**
     * Gets the value of the seriesNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeriesNumber() {
        return seriesNumber;
    }

    /**
     * Sets the value of the seriesNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeriesNumber(String value) {
        this.seriesNumber = value;
    }

    /**
     * Gets the value of the seriesTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeriesTime() {
        return seriesTime;
    }

    /**
     * Sets the value of the seriesTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeriesTime(String value) {
        this.seriesTime = value;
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
     * Gets the value of the studyID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyID() {
        return studyID;
    }

    /**
     * Sets the value of the studyID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyID(String value) {
        this.studyID = value;
    }

    /**
     * Gets the value of the studyInfoModified property.
     * 
     */
    public boolean isStudyInfoModified() {
        return studyInfoModified;
    }

    /**
     * Sets the value of the studyInfoModified property.
     * 
     */
    public void setStudyInfoModified(boolean value) {
        // Same rule as the other *Modified setters: the flag is independent of the field values.
        this.studyInfoModified = value;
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
     * Gets the value of the updateOrderAndReport property.
     * 
     */
    public boolean isUpdateOrderAndReport() {
        return updateOrderAndReport;
    }

    /**
     * Sets the value of the updateOrderAndReport property.
     * 
     */
    public void setUpdateOrderAndReport(boolean value) {
        // Always marshalled; leaving it unset sends false.
        this.updateOrderAndReport = value;
    }

}
