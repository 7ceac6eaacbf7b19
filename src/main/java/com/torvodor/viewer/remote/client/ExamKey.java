package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for examKey complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="examKey">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="accessionNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ipid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "examKey", propOrder = {
    "accessionNumber",
    "ipid",
    "patientID",
    "studyInstanceUID"
})
public class ExamKey {

    // These field names are the wire names, so their casing matters: patientID and
    // studyInstanceUID here. If one were renamed to patientId, an incoming patientID element would
    // no longer bind. JAXB skips unknown elements by default, so the field would silently stay
    // null.
    protected String accessionNumber;
    // ipid is passed through as received; no format is applied to it.
    protected String ipid;
    protected String patientID;
    protected String studyInstanceUID;

    /**
     * Gets the value of the accessionNumber property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAccessionNumber() {
        // Any of the four may be null; nothing here requires a minimum set of keys.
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
        this.accessionNumber = value;
    }

    /**
     * Gets the value of the ipid property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIpid() {
        return ipid;
    }

    /**
     * Sets the value of the ipid property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIpid(String value) {
        this.ipid = value;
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
        this.patientID = value;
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
        // Stores the value unchecked; null omits the element when marshalled.
        this.studyInstanceUID = value;
    }

}
