package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for closePluginSession complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="closePluginSession">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="thePluginId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="theSessionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "closePluginSession", propOrder = {
    "thePluginId",
    "theSessionId"
})
public class ClosePluginSession {

    // Field names double as element names, written in propOrder order. Both elements are optional,
    // so null leaves an element out and a missing element reads back as null.
    protected String thePluginId;
    protected String theSessionId;

    /**
     * Gets the value of the thePluginId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getThePluginId() {
        return thePluginId;
    }

    /**
     * Sets the value of the thePluginId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setThePluginId(String value) {
        // No check is made; null and empty strings are stored as given.
        this.thePluginId = value;
    }

    /**
     * Gets the value of the theSessionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheSessionId() {
        return theSessionId;
    }

    /**
     * Sets the value of the theSessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheSessionId(String value) {
        this.theSessionId = value;
    }

}
