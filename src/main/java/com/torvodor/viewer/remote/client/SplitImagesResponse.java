package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access. propOrder lists the Java field "_return", not the element name "return".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "splitImagesResponse", propOrder = { "_return" })
public class SplitImagesResponse {

    // "return" cannot be a Java field name, so the field is _return and this annotation restores
    // the element name.
    @XmlElement(name = "return")
    protected String _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setReturn(String value) {
        this._return = value;
    }

}
