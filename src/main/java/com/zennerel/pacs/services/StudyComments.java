package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for studyComments complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="studyComments"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="additionalPatientHistory" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="studyinstanceuid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studyComments", propOrder = {
    "additionalPatientHistory",
    "studyinstanceuid"
})
public class StudyComments {

    // Optional string. Null when the element is absent, and omitted from output when null.
    protected String additionalPatientHistory;
    // Under FIELD access the element name comes from this field name, all lower case. Renaming the
    // field changes the XML element and also requires the matching propOrder entry to change.
    protected String studyinstanceuid;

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
        // Stored without any length or content check. Passing null removes the element from the
        // marshalled XML.
        this.additionalPatientHistory = value;
    }

    /**
     * Gets the value of the studyinstanceuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyinstanceuid() {
        return studyinstanceuid;
    }

    /**
     * Sets the value of the studyinstanceuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyinstanceuid(String value) {
        // The value is kept as a plain string; no UID format is checked here.
        this.studyinstanceuid = value;
    }

}
