package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getLocationForResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getLocationForResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="locationSpecificsDto" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLocationForResponse", propOrder = {
    "_return"
})
public class GetLocationForResponse {

    // return cannot name a Java field, so the annotation maps "_return" to it. The element has
    // minOccurs 0, so this stays null when no locationSpecificsDto is returned.
    @XmlElement(name = "return")
    protected LocationSpecificsDto _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link LocationSpecificsDto }
     *
     */
    public LocationSpecificsDto getReturn() {
        // The value may be null, and nothing here substitutes a default.
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link LocationSpecificsDto }
     *
     */
    public void setReturn(LocationSpecificsDto value) {
        // Null clears the value, and the element is then left out on marshal because it is not
        // nillable.
        this._return = value;
    }

}
