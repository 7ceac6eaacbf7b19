package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHangingProtocolSubscribers">
// <sequence>
// <element name="arg0" type="{http://www.w3.org/2001/XMLSchema}int"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHangingProtocolSubscribers", propOrder = {
		"arg0"
})
public class GetHangingProtocolSubscribers {

    // arg0 is the element name this request uses. Integer lets the element be omitted by leaving
    // the value null.
    protected Integer arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setArg0(Integer value) {
        this.arg0 = value;
    }

}
