package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getLatestCommentResponse">
// <sequence>
// <element name="return"
// type="sharedComment"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLatestCommentResponse", propOrder = {
		"_return"
})
public class GetLatestCommentResponse {

    // Binds the optional "return" element. When the response has no comment this stays null,
    // because the getter supplies no default.
    @XmlElement(name = "return")
    protected SharedComment _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link SharedComment }
     * 
     */
    public SharedComment getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link SharedComment }
     * 
     */
    public void setReturn(SharedComment value) {
        this._return = value;
    }

}
