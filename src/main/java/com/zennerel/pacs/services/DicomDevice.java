package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dicomDevice complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="dicomDevice">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="aeTitlePrefix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="allowCustomTagQR" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="allowOptionalTagQR" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="allowSOPClassExclusion" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="allowSpecialTagQR" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="localAeTitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="maximumAssociations" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="networkAddress" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="port" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="remoteAETitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="responseCharSet" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="stationName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dicomDevice", propOrder = {
    "aeTitlePrefix",
    "allowCustomTagQR",
    "allowOptionalTagQR",
    "allowSOPClassExclusion",
    "allowSpecialTagQR",
    "id",
    "localAeTitle",
    "maximumAssociations",
    "name",
    "networkAddress",
    "port",
    "remoteAETitle",
    "responseCharSet",
    "stationName"
})
public class DicomDevice {

    // With field access and a fixed propOrder, elements are written in the propOrder sequence
    // whatever the field order. Every field must stay listed in propOrder or JAXB rejects the
    // class. String fields are optional and are omitted when null.
    protected String aeTitlePrefix;
    // The allow...QR settings are strings, not booleans, so whatever text is set is passed on
    // without checking here.
    protected String allowCustomTagQR;
    protected String allowOptionalTagQR;
    // Required int in the schema. A device where this was never set sends 0.
    protected int allowSOPClassExclusion;
    protected String allowSpecialTagQR;
    // Required id. If it was never set, the device is sent with id 0.
    protected int id;
    protected String localAeTitle;
    // Required int, 0 when unset. No range is enforced here, so zero or negative values reach the
    // service unchanged.
    protected int maximumAssociations;
    protected String name;
    protected String networkAddress;
    // The port is a string, not a number. Nothing here parses it or checks its range, and
    // non-numeric text is sent as is.
    protected String port;
    // Keeps its capitals in the element name, unlike localAeTitle. Element names follow field
    // names exactly, so renaming either field changes the wire format.
    protected String remoteAETitle;
    // A character set name held as plain text. It is not checked against known charsets here.
    protected String responseCharSet;
    protected String stationName;

    /**
     * Gets the value of the aeTitlePrefix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAeTitlePrefix() {
        return aeTitlePrefix;
    }

    /**
     * Sets the value of the aeTitlePrefix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAeTitlePrefix(String value) {
        this.aeTitlePrefix = value;
    }

    /**
     * Gets the value of the allowCustomTagQR property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllowCustomTagQR() {
        return allowCustomTagQR;
    }

    /**
     * Sets the value of the allowCustomTagQR property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllowCustomTagQR(String value) {
        this.allowCustomTagQR = value;
    }

    /**
     * Gets the value of the allowOptionalTagQR property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllowOptionalTagQR() {
        return allowOptionalTagQR;
    }

    /**
     * Sets the value of the allowOptionalTagQR property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllowOptionalTagQR(String value) {
        this.allowOptionalTagQR = value;
    }

    /**
     * Gets the value of the allowSOPClassExclusion property.
     * 
     */
    public int getAllowSOPClassExclusion() {
        // Returns 0 both when the element carried 0 and when the value was never set.
        return allowSOPClassExclusion;
    }

    /**
     * Sets the value of the allowSOPClassExclusion property.
     * 
     */
    public void setAllowSOPClassExclusion(int value) {
        this.allowSOPClassExclusion = value;
    }

    /**
     * Gets the value of the allowSpecialTagQR property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllowSpecialTagQR() {
        return allowSpecialTagQR;
    }

    /**
     * Sets the value of the allowSpecialTagQR property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllowSpecialTagQR(String value) {
        this.allowSpecialTagQR = value;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public int getId() {
        // Cannot be null. A missing id reads as 0, and 0 is also a legal value.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(int value) {
        this.id = value;
    }

    /**
     * Gets the value of the localAeTitle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocalAeTitle() {
        return localAeTitle;
    }

    /**
     * Sets the value of the localAeTitle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocalAeTitle(String value) {
        this.localAeTitle = value;
    }

    /**
     * Gets the value of the maximumAssociations property.
     * 
     */
    public int getMaximumAssociations() {
        // Primitive, so a value of 0 is indistinguishable from "not configured".
        return maximumAssociations;
    }

    /**
     * Sets the value of the maximumAssociations property.
     * 
     */
    public void setMaximumAssociations(int value) {
        this.maximumAssociations = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the networkAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNetworkAddress() {
        return networkAddress;
    }

    /**
     * Sets the value of the networkAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNetworkAddress(String value) {
        this.networkAddress = value;
    }

    /**
     * Gets the value of the port property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPort() {
        // Returns the raw text. Callers that need a number must parse it and handle failure
        // themselves.
        return port;
    }

    /**
     * Sets the value of the port property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPort(String value) {
        this.port = value;
    }

    /**
     * Gets the value of the remoteAETitle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRemoteAETitle() {
        return remoteAETitle;
    }

    /**
     * Sets the value of the remoteAETitle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRemoteAETitle(String value) {
        this.remoteAETitle = value;
    }

    /**
     * Gets the value of the responseCharSet property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseCharSet() {
        return responseCharSet;
    }

    /**
     * Sets the value of the responseCharSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseCharSet(String value) {
        this.responseCharSet = value;
    }

    /**
     * Gets the value of the stationName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStationName() {
        return stationName;
    }

    /**
     * Sets the value of the stationName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStationName(String value) {
        this.stationName = value;
    }

}
