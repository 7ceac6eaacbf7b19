package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getLDAPUserGroupMappingWarningTimeoutResponse">
// <sequence>
// <element name="return" type="{http://www.w3.org/2001/XMLSchema}int"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLDAPUserGroupMappingWarningTimeoutResponse", propOrder = {
		"_return"
})
public class GetLDAPUserGroupMappingWarningTimeoutResponse {

    // The schema requires "return", so this is an int. If the element is missing the value is left
    // at 0, not null.
    @XmlElement(name = "return")
    protected int _return;

    /**
     * Gets the value of the return property.
     * 
     */
    public int getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     */
    public void setReturn(int value) {
        this._return = value;
    }

}
