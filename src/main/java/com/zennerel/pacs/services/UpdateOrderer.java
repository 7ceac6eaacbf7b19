package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, arg0 is the element name on the wire. A null value leaves the element out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateOrderer", propOrder = {
    "arg0"
})
public class UpdateOrderer {

    protected Orderer arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link Orderer }
     *     
     */
    public Orderer getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Orderer }
     *     
     */
    public void setArg0(Orderer value) {
        this.arg0 = value;
    }

}
