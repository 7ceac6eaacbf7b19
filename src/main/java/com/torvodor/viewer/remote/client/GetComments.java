package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order on the wire. Every field must be listed here, and reordering
 * the list changes the XML that is sent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getComments", propOrder = {
    "thePatientId",
    "thePtIdIssuer",
    "theAccessionNumber",
    "theStudyInstanceUID",
    "isGroupIdNeeded"
})
public class GetComments {

    // Each String identifier is optional on the wire. A null value omits its element rather than
    // sending an empty one.
    protected String thePatientId;
    protected String thePtIdIssuer;
    protected String theAccessionNumber;
    protected String theStudyInstanceUID;
    // A primitive boolean, so it is always serialized and defaults to false, unlike the String
    // fields above.
    protected boolean isGroupIdNeeded;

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

    /**
     * Gets the value of the isGroupIdNeeded property.
     * 
     */
    public boolean isIsGroupIdNeeded() {
        // The doubled "Is" in the getter name comes from the field name already starting with
        // "is". Callers depend on this exact name.
        return isGroupIdNeeded;
    }

    /**
     * Sets the value of the isGroupIdNeeded property.
     * 
     */
    public void setIsGroupIdNeeded(boolean value) {
        this.isGroupIdNeeded = value;
    }

}
