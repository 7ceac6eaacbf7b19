package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for deleteSeriesRegistration complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="deleteSeriesRegistration">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="theBaseStudyInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="theBaseSeriesInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="theOverlayStudyInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="theOverlaySeriesInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteSeriesRegistration", propOrder = {
    "theBaseStudyInstanceUid",
    "theBaseSeriesInstanceUid",
    "theOverlayStudyInstanceUid",
    "theOverlaySeriesInstanceUid"
})
public class DeleteSeriesRegistration {

    // Field access binds these four fields directly, so the getters and setters are not used by
    // JAXB. propOrder fixes the element order as base study, base series, overlay study, overlay
    // series. It must name every bound field, or building the JAXBContext fails. Each element is
    // optional (minOccurs 0): a null field is left out when marshalled and reads back as null when
    // absent.
    protected String theBaseStudyInstanceUid;
    protected String theBaseSeriesInstanceUid;
    // The overlay fields are set independently of the base fields; nothing here requires any of
    // the four to be present together.
    protected String theOverlayStudyInstanceUid;
    protected String theOverlaySeriesInstanceUid;

    /**
     * Gets the value of the theBaseStudyInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheBaseStudyInstanceUid() {
        return theBaseStudyInstanceUid;
    }

    /**
     * Sets the value of the theBaseStudyInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheBaseStudyInstanceUid(String value) {
        this.theBaseStudyInstanceUid = value;
    }

    /**
     * Gets the value of the theBaseSeriesInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheBaseSeriesInstanceUid() {
        return theBaseSeriesInstanceUid;
    }

    /**
     * Sets the value of the theBaseSeriesInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheBaseSeriesInstanceUid(String value) {
        this.theBaseSeriesInstanceUid = value;
    }

    /**
     * Gets the value of the theOverlayStudyInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheOverlayStudyInstanceUid() {
        return theOverlayStudyInstanceUid;
    }

    /**
     * Sets the value of the theOverlayStudyInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheOverlayStudyInstanceUid(String value) {
        this.theOverlayStudyInstanceUid = value;
    }

    /**
     * Gets the value of the theOverlaySeriesInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheOverlaySeriesInstanceUid() {
        return theOverlaySeriesInstanceUid;
    }

    /**
     * Sets the value of the theOverlaySeriesInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheOverlaySeriesInstanceUid(String value) {
        this.theOverlaySeriesInstanceUid = value;
    }

}
