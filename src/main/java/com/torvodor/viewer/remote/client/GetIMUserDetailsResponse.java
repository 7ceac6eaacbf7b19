package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getIMUserDetailsResponse">
// <sequence>
// <element name="return" type="imUser"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getIMUserDetailsResponse", propOrder = {
		"_return"
})
public class GetIMUserDetailsResponse {

    // Binds the optional "return" element to _return. The value is null when the response omits
    // it; no default object is created.
    @XmlElement(name = "return")
    protected ImUser _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link ImUser }
     * 
     */
    public ImUser getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link ImUser }
     * 
     */
    public void setReturn(ImUser value) {
        this._return = value;
    }

}
