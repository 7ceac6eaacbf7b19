package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for isSamePatientResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="isSamePatientResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://torvodor.com/viewer/remote/client}identityStatus" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "isSamePatientResponse", propOrder = {
    "_return"
})
public class IsSamePatientResponse {

    // The element is named "return", which is a Java keyword, hence the underscore field. It is
    // optional, so getReturn yields null when the reply has no element. The value travels as a
    // string that maps to an IdentityStatus constant.
    @XmlElement(name = "return")
    @XmlSchemaType(name = "string")
    protected IdentityStatus _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link IdentityStatus }
     *     
     */
    public IdentityStatus getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link IdentityStatus }
     *     
     */
    public void setReturn(IdentityStatus value) {
        this._return = value;
    }

}
