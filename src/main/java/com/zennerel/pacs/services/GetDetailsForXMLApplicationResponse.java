package com.zennerel.pacs.services;

import com.torvodor.viewer.remote.client.XmlIntegrationApplication;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getDetailsForXMLApplicationResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getDetailsForXMLApplicationResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="xmlIntegrationApplication" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDetailsForXMLApplicationResponse", propOrder = {
    "_return"
})
public class GetDetailsForXMLApplicationResponse {

    // Named "_return" because return is a Java keyword, and the annotation keeps the wire name.
    // The element is optional, so the field stays null when the reply omits the
    // xmlIntegrationApplication.
    @XmlElement(name = "return")
    protected XmlIntegrationApplication _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link XmlIntegrationApplication }
     *
     */
    public XmlIntegrationApplication getReturn() {
        // The value may be null; callers must handle a reply with no element.
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link XmlIntegrationApplication }
     *
     */
    public void setReturn(XmlIntegrationApplication value) {
        // Null clears the value, and because the element is not nillable it is then omitted when
        // marshalled.
        this._return = value;
    }

}
