package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUserDetailsByLoginNameResponse", propOrder = {
    "_return"
})
public class GetUserDetailsByLoginNameResponse {

    // A single UserDetails, not a list; the underscore only avoids the Java keyword "return".
    @XmlElement(name = "return")
    protected UserDetails _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link UserDetails }
     *     
     */
    public UserDetails getReturn() {
        // Null when the reply has no return element.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserDetails }
     *     
     */
    public void setReturn(UserDetails value) {
        this._return = value;
    }

}
