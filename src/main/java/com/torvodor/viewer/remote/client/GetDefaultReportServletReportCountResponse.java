package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getDefaultReportServletReportCountResponse">
// <sequence>
// <element name="return" type="{http://www.w3.org/2001/XMLSchema}int"
// minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDefaultReportServletReportCountResponse", propOrder = {
		"_return"
})
public class GetDefaultReportServletReportCountResponse {

    // Java cannot name a field "return", so this annotation binds _return to the "return" element.
    // Integer rather than int because the element is optional; when it is absent the value stays
    // null.
    @XmlElement(name = "return")
    protected Integer _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setReturn(Integer value) {
        this._return = value;
    }

}
