package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, the field name arg0 is the XML element name, so renaming it changes the wire
 * format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateModality", propOrder = {
    "arg0"
})
public class UpdateModality {

    protected Modality arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link Modality }
     *     
     */
    public Modality getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Modality }
     *     
     */
    public void setArg0(Modality value) {
        this.arg0 = value;
    }

}
