package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, arg0 is the element name on the wire, and a null value leaves the element
 * out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateUserProfile", propOrder = {
    "arg0"
})
public class UpdateUserProfile {

    protected UserProfile arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link UserProfile }
     *     
     */
    public UserProfile getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserProfile }
     *     
     */
    public void setArg0(UserProfile value) {
        this.arg0 = value;
    }

}
