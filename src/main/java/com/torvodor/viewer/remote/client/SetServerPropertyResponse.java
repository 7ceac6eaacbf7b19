package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB reads and writes the field, not the accessors. propOrder names the Java field "_return",
 * not the element name "return".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setServerPropertyResponse", propOrder = { "_return" })
public class SetServerPropertyResponse {

    // "return" is a Java keyword, so the field is named _return and this annotation keeps the XML
    // element name as "return".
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
