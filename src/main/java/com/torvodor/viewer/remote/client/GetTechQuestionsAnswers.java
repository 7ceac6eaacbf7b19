package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements are written in this propOrder sequence; reordering the field declarations does not
 * change it, only editing propOrder does.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTechQuestionsAnswers", propOrder = {
    "thePatientId",
    "thePtIdIssuer",
    "theAccession"
})
public class GetTechQuestionsAnswers {

    // Each field becomes an element of the same name; a null value is left out rather than sent
    // empty.
    protected String thePatientId;
    protected String thePtIdIssuer;
    // Every bound field must appear in propOrder; JAXB rejects the class if a field is missing
    // from the list.
    protected String theAccession;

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
     * Gets the value of the theAccession property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheAccession() {
        return theAccession;
    }

    /**
     * Sets the value of the theAccession property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheAccession(String value) {
        this.theAccession = value;
    }

}
