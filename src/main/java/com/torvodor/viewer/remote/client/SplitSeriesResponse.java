package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access. propOrder must name the field "_return", not the XML element "return".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "splitSeriesResponse", propOrder = { "_return" })
public class SplitSeriesResponse {

    // The keyword "return" cannot be used as a field name, so the annotation maps _return back to
    // it.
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
