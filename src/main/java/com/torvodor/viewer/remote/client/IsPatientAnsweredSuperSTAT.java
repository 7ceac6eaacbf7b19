package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for isPatientAnsweredSuperSTAT complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="isPatientAnsweredSuperSTAT">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="thePatientId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="thePtIdIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="theAccessionNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="theStudyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "isPatientAnsweredSuperSTAT", propOrder = {
    "thePatientId",
    "thePtIdIssuer",
    "theAccessionNumber",
    "theStudyInstanceUID"
})
public class IsPatientAnsweredSuperSTAT {

    // All four elements are optional strings, and a null field is left out of the request. With
    // FIELD access the field names are the element names, sent in the propOrder sequence
    // thePatientId, thePtIdIssuer, theAccessionNumber, theStudyInstanceUID. Renaming a field
    // without updating propOrder makes JAXB context creation fail.
    protected String thePatientId;
    protected String thePtIdIssuer;
    protected String theAccessionNumber;
    // No format checks are made on these values; each is sent exactly as set.
    protected String theStudyInstanceUID;

    /**
     * Gets the value of the thePatientId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getThePatientId() {
        return thePatientId;
    }

    /**
     * Sets the value of the thePatientId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setThePatientId(String value) {
        this.thePatientId = value;
    }

    /**
     * Gets the value of the thePtIdIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getThePtIdIssuer() {
        return thePtIdIssuer;
    }

    /**
     * Sets the value of the thePtIdIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setThePtIdIssuer(String value) {
        this.thePtIdIssuer = value;
    }

    /**
     * Gets the value of the theAccessionNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheAccessionNumber() {
        return theAccessionNumber;
    }

    /**
     * Sets the value of the theAccessionNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheAccessionNumber(String value) {
        this.theAccessionNumber = value;
    }

    /**
     * Gets the value of the theStudyInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheStudyInstanceUID() {
        return theStudyInstanceUID;
    }

    /**
     * Sets the value of the theStudyInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheStudyInstanceUID(String value) {
        this.theStudyInstanceUID = value;
    }

}
