package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Elements go out as thePluginId then theSessionId. Each propOrder entry must match a field name
 * exactly, or building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getParameters", propOrder = {
    "thePluginId",
    "theSessionId"
})
public class GetParameters {

    // Either String left null is omitted from the request rather than sent as an empty element.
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
