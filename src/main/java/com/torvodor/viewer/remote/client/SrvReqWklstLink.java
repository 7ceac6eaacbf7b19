package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Every field is a wrapper type. Null values are left out of the XML, and any of them may be null
 * after unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "srvReqWklstLink", propOrder = { "accType", "accessionNumber", "patientId", "ptIdIssuer", "wkCreateTime", "wkExclude", "wkPermanent", "wkUser", "worklistId" })
public class SrvReqWklstLink {

    protected String accType;
    protected String accessionNumber;
    protected String patientId;
    protected String ptIdIssuer;
    // wkCreateTime is a plain string, not xs:dateTime, so no time format is parsed or validated
    // here.
    protected String wkCreateTime;
    // wkExclude and wkPermanent are Integers, not Booleans. Any number received is kept as is, and
    // null means the element was absent.
    protected Integer wkExclude;
    protected Integer wkPermanent;
    protected String wkUser;
    // As an Integer, a missing worklist id stays null instead of becoming 0.
    protected Integer worklistId;

    /**
     * Gets the value of the accType property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getAccType() {
        return accType;
    }

    /**
     * Sets the value of the accType property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setAccType(String value) {
        this.accType = value;
    }

    /**
     * Gets the value of the accessionNumber property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getAccessionNumber() {
        return accessionNumber;
    }

    /**
     * Sets the value of the accessionNumber property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    /**
     * Gets the value of the patientId property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Sets the value of the patientId property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPatientId(String value) {
        this.patientId = value;
    }

    /**
     * Gets the value of the ptIdIssuer property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    /**
     * Sets the value of the ptIdIssuer property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

    /**
     * Gets the value of the wkCreateTime property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getWkCreateTime() {
        return wkCreateTime;
    }

    /**
     * Sets the value of the wkCreateTime property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setWkCreateTime(String value) {
        this.wkCreateTime = value;
    }

    /**
     * Gets the value of the wkExclude property.
     * 
     * @return possible object is
     *         {@link Integer }
     *         
     */
    public Integer getWkExclude() {
        // This may return null. Assigning it to an int or comparing with == against a number
        // unboxes it and can throw NullPointerException.
        return wkExclude;
    }

    /**
     * Sets the value of the wkExclude property.
     * 
     * @param value allowed object is
     *              {@link Integer }
     *              
     */
    public void setWkExclude(Integer value) {
        this.wkExclude = value;
    }

    /**
     * Gets the value of the wkPermanent property.
     * 
     * @return possible object is
     *         {@link Integer }
     *         
     */
    public Integer getWkPermanent() {
        // This may be null, just like wkExclude.
        return wkPermanent;
    }

    /**
     * Sets the value of the wkPermanent property.
     * 
     * @param value allowed object is
     *              {@link Integer }
     *              
     */
    public void setWkPermanent(Integer value) {
        this.wkPermanent = value;
    }

    /**
     * Gets the value of the wkUser property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getWkUser() {
        return wkUser;
    }

    /**
     * Sets the value of the wkUser property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setWkUser(String value) {
        this.wkUser = value;
    }

    /**
     * Gets the value of the worklistId property.
     * 
     * @return possible object is
     *         {@link Integer }
     *         
     */
    public Integer getWorklistId() {
        // This may be null when no worklist id was sent.
        return worklistId;
    }

    /**
     * Sets the value of the worklistId property.
     * 
     * @param value allowed object is
     *              {@link Integer }
     *              
     */
    public void setWorklistId(Integer value) {
        this.worklistId = value;
    }

}
