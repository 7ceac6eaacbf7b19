package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the request wrapper for one argument, bound by field under the element name arg0.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stopAsyncQuery", propOrder = { "arg0" })
public class StopAsyncQuery {

    // A Long wrapper lets a null value leave arg0 out of the request instead of sending 0.
    protected Long arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return possible object is
     *         {@link Long }
     *         
     */
    public Long getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value allowed object is
     *              {@link Long }
     *              
     */
    public void setArg0(Long value) {
        this.arg0 = value;
    }

}
