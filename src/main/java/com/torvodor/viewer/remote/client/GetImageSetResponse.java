package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getImageSetResponse">
// <sequence>
// <element name="return" type="imageSet"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getImageSetResponse", propOrder = {
		"_return"
})
public class GetImageSetResponse {

    // Maps the keyword-named "return" element. It is optional, so a null result means no ImageSet
    // was returned.
    @XmlElement(name = "return")
    protected ImageSet _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link ImageSet }
     * 
     */
    public ImageSet getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link ImageSet }
     * 
     */
    public void setReturn(ImageSet value) {
        this._return = value;
    }

}
