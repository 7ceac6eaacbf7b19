package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHangingProtocol">
// <sequence>
// <element name="protocolId" type="{http://www.w3.org/2001/XMLSchema}int"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHangingProtocol", propOrder = {
		"protocolId"
})
public class GetHangingProtocol {

    // Integer so the optional protocolId element can be left out. A null value sends no element,
    // which is distinct from sending 0.
    protected Integer protocolId;

    /**
     * Gets the value of the protocolId property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getProtocolId() {
        return protocolId;
    }

    /**
     * Sets the value of the protocolId property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setProtocolId(Integer value) {
        this.protocolId = value;
    }

}
