package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateUserPropertiesResponse", propOrder = {
    "_return"
})
public class UpdateUserPropertiesResponse {

    // Named _return because return is a Java keyword, and XmlElement maps it back. Null when the
    // reply lacks that element.
    @XmlElement(name = "return")
    protected BasicUserProperties _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link BasicUserProperties }
     *     
     */
    public BasicUserProperties getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link BasicUserProperties }
     *     
     */
    public void setReturn(BasicUserProperties value) {
        this._return = value;
    }

}
