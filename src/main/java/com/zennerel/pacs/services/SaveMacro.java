package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for saveMacro. With FIELD access, JAXB reads and writes the protected field
 * directly, not through these accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveMacro", propOrder = {
    "arg0"
})
public class SaveMacro {

    protected MacroDto arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link MacroDto }
     *     
     */
    public MacroDto getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link MacroDto }
     *     
     */
    public void setArg0(MacroDto value) {
        this.arg0 = value;
    }

}
