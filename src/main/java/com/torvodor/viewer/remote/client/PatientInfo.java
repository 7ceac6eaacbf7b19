package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binding is by field, so each field name is also its XML element name. The propOrder list must
 * name every bound field, or JAXB rejects the class when the context is built. Renaming a field
 * therefore means changing propOrder too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientInfo", propOrder = {"consolidationRequired", "creationDate", "id", "origPatientId", "origPatientName", "origPtIdIssuer", "patientDob", "patientId", "patientName", "patientSex", "ptIdIssuer", "studiesUsedForConsolidation"})
public class PatientInfo {

    // This is a boxed Boolean so it can be null. Null means the element was absent on input, and a
    // null field is left out of the output instead of being written as false.
    protected Boolean consolidationRequired;
    // The date is carried as a plain string. No format is parsed or checked here, so any text
    // passes through unchanged.
    protected String creationDate;
    protected String id;
    // The orig fields are separate elements from patientId, patientName and ptIdIssuer. Setting
    // one group never changes the other.
    protected String origPatientId;
    protected String origPatientName;
    protected String origPtIdIssuer;
    // The element name is patientDob, while PriorBuildingRequest uses patientDOB. Copy between the
    // two through the accessors, since the element names differ in case.
    protected String patientDob;
    protected String patientId;
    protected String patientName;
    protected String patientSex;
    protected String ptIdIssuer;
    // Because of nillable, a null entry in the list is written as an element marked xsi:nil rather
    // than dropped. Readers of the list must allow null items.
    @XmlElement(nillable = true)
    protected List<String> studiesUsedForConsolidation;

    /**
     * Gets the value of the consolidationRequired property.
     * 
     */
    public Boolean isConsolidationRequired() {
        // This returns null when the element was absent. Unboxing the result straight into a
        // boolean throws NullPointerException.
        return consolidationRequired;
    }

    /**
     * Sets the value of the consolidationRequired property.
     * 
     */
    public void setConsolidationRequired(Boolean value) {
        this.consolidationRequired = value;
    }

    /**
     * Gets the value of the creationDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreationDate(String value) {
        this.creationDate = value;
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
     * Gets the value of the origPatientId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrigPatientId() {
        return origPatientId;
    }

    /**
     * Sets the value of the origPatientId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrigPatientId(String value) {
        this.origPatientId = value;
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
     * Gets the value of the origPtIdIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrigPtIdIssuer() {
        return origPtIdIssuer;
    }

    /**
     * Sets the value of the origPtIdIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrigPtIdIssuer(String value) {
        this.origPtIdIssuer = value;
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
     * Gets the value of the studiesUsedForConsolidation property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the studiesUsedForConsolidation property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStudiesUsedForConsolidation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getStudiesUsedForConsolidation() {
        // The list is created on first access, so this getter never returns null. With no setter,
        // callers fill the returned list directly. After reading a message without these elements,
        // the field stays null until this call.
        if (studiesUsedForConsolidation == null) {
            studiesUsedForConsolidation = new ArrayList<String>();
        }
        return this.studiesUsedForConsolidation;
    }

}
