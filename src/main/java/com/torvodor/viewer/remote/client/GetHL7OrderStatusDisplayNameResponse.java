package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHL7OrderStatusDisplayNameResponse">
// <sequence>
// <element name="return" type="{http://www.w3.org/2001/XMLSchema}string"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHL7OrderStatusDisplayNameResponse", propOrder = {
		"_return"
})
public class GetHL7OrderStatusDisplayNameResponse {

    // Maps the reserved word "return" to _return. The element is optional, so null means the
    // response held no display name.
    @XmlElement(name = "return")
    protected String _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setReturn(String value) {
        this._return = value;
    }

}
