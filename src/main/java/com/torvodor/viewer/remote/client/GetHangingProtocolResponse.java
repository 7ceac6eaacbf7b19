package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHangingProtocolResponse">
// <sequence>
// <element name="return"
// type="hangingProtocol"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHangingProtocolResponse", propOrder = {
		"_return"
})
public class GetHangingProtocolResponse {

    // Binds the optional "return" element. Unlike the list responses, this getter does not
    // substitute a default, so callers must handle null when the element is absent.
    @XmlElement(name = "return")
    protected HangingProtocol _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link HangingProtocol }
     * 
     */
    public HangingProtocol getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link HangingProtocol }
     * 
     */
    public void setReturn(HangingProtocol value) {
        this._return = value;
    }

}
