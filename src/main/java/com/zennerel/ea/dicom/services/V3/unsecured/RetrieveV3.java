package com.zennerel.ea.dicom.services.V3.unsecured;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for retrieveV3 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="retrieveV3">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="retrieveWSRequestV3" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveV3", propOrder = {
    "arg0"
})
public class RetrieveV3 {

    // With field access, JAXB reads and writes this field directly. The schema lets the element be
    // absent, so it may be null after unmarshalling.
    protected RetrieveWSRequestV3 arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link RetrieveWSRequestV3 }
     *     
     */
    public RetrieveWSRequestV3 getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link RetrieveWSRequestV3 }
     *     
     */
    public void setArg0(RetrieveWSRequestV3 value) {
        this.arg0 = value;
    }

}
