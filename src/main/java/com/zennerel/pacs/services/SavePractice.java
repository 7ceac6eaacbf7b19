package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for savePractice. With FIELD access, JAXB binds the protected field directly,
 * not through these accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "savePractice", propOrder = {
    "arg0"
})
public class SavePractice {

    protected Practice arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link Practice }
     *     
     */
    public Practice getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Practice }
     *     
     */
    public void setArg0(Practice value) {
        this.arg0 = value;
    }

}
