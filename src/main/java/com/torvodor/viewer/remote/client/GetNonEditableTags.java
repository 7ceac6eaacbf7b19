package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * arg0 and arg1 are used as element names exactly as spelled, and propOrder fixes arg0 before arg1
 * in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getNonEditableTags", propOrder = {
    "arg0",
    "arg1"
})
public class GetNonEditableTags {

    protected String arg0;
    // The enum is declared as xs:string in the schema. A null arg1 omits the element.
    @XmlSchemaType(name = "string")
    protected QcOperationLevel arg1;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArg0(String value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is
     *     {@link QcOperationLevel }
     *     
     */
    public QcOperationLevel getArg1() {
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcOperationLevel }
     *     
     */
    public void setArg1(QcOperationLevel value) {
        this.arg1 = value;
    }

}
