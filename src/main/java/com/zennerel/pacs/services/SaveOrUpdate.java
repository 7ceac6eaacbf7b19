package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for saveOrUpdate. With FIELD access, JAXB binds the protected field directly; a
 * null arg0 is left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveOrUpdate", propOrder = {
    "arg0"
})
public class SaveOrUpdate {

    protected MacroCustomCommand arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link MacroCustomCommand }
     *     
     */
    public MacroCustomCommand getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link MacroCustomCommand }
     *     
     */
    public void setArg0(MacroCustomCommand value) {
        this.arg0 = value;
    }

}
