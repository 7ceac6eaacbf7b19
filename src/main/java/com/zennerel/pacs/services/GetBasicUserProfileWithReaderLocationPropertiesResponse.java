package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getBasicUserProfileWithReaderLocationPropertiesResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getBasicUserProfileWithReaderLocationPropertiesResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="basicUserProperties" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBasicUserProfileWithReaderLocationPropertiesResponse", propOrder = {
    "_return"
})
public class GetBasicUserProfileWithReaderLocationPropertiesResponse {

    // The field carries an underscore because return is a Java keyword, and the annotation maps it
    // back to element "return". The element is optional (minOccurs 0), so this stays null when the
    // reply omits it.
    @XmlElement(name = "return")
    protected BasicUserProperties _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link BasicUserProperties }
     *
     */
    public BasicUserProperties getReturn() {
        // The value may be null, since no default is put in its place here.
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link BasicUserProperties }
     *
     */
    public void setReturn(BasicUserProperties value) {
        // Passing null clears the value. Because the element is not marked nillable, it is then
        // left out when marshalled.
        this._return = value;
    }

}
