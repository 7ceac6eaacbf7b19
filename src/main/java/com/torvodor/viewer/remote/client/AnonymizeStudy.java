package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for anonymizeStudy complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="anonymizeStudy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="studyInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="teachingWorklistID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="user" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "anonymizeStudy", propOrder = {
    "studyInstanceUid",
    "teachingWorklistID",
    "user"
})
public class AnonymizeStudy {

    // With field access, these field names are the XML element names, and propOrder fixes their
    // order on the wire. Renaming a field means updating propOrder too. All three are optional
    // (minOccurs 0): a null value omits the element, and an absent element unmarshals to null.
    protected String studyInstanceUid;
    protected String teachingWorklistID;
    protected String user;

    /**
     * Gets the value of the studyInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyInstanceUid() {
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
        // No check is made, so null or empty values are stored as given.
        this.studyInstanceUid = value;
    }

    /**
     * Gets the value of the teachingWorklistID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTeachingWorklistID() {
        return teachingWorklistID;
    }

    /**
     * Sets the value of the teachingWorklistID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTeachingWorklistID(String value) {
        this.teachingWorklistID = value;
    }

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser(String value) {
        this.user = value;
    }

}
