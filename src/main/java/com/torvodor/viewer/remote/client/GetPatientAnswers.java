package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The four identifiers are written in propOrder order, so reordering the list changes the request
 * XML. Every entry must also match a field name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPatientAnswers", propOrder = {
    "thePatientId",
    "thePtIdIssuer",
    "theAccession",
    "theStudyInstanceUid"
})
public class GetPatientAnswers {

    // Any field left null produces no element, so only the identifiers that were set appear in the
    // request.
    protected String thePatientId;
    protected String thePtIdIssuer;
    protected String theAccession;
    // Spelled theStudyInstanceUid here, unlike theStudyInstanceUID in GetLosslessStatus. Under
    // field access the field name is the element name, so this casing must stay as is.
    protected String theStudyInstanceUid;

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

    /**
     * Gets the value of the theStudyInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheStudyInstanceUid() {
        return theStudyInstanceUid;
    }

    /**
     * Sets the value of the theStudyInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheStudyInstanceUid(String value) {
        this.theStudyInstanceUid = value;
    }

}
