package com.zennerel.ea.dicom.services.V3.unsecured;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for retrieveV3Response complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="retrieveV3Response">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="retrieveWSResponseV3" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveV3Response", propOrder = {
    "_return"
})
public class RetrieveV3Response {

    // Named _return because return is a Java keyword. The annotation maps it back to the element
    // "return", while propOrder lists the field name. It may be null, since minOccurs is 0.
    @XmlElement(name = "return")
    protected RetrieveWSResponseV3 _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RetrieveWSResponseV3 }
     *     
     */
    public RetrieveWSResponseV3 getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RetrieveWSResponseV3 }
     *     
     */
    public void setReturn(RetrieveWSResponseV3 value) {
        this._return = value;
    }

}
