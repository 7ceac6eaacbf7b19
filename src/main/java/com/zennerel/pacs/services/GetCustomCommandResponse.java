package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getCustomCommandResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getCustomCommandResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="macroCustomCommand" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCustomCommandResponse", propOrder = {
    "_return"
})
public class GetCustomCommandResponse {

    // Named "_return" because return is reserved in Java, and the annotation restores the element
    // name. The element has minOccurs 0, so JAXB leaves this null if the reply omits it.
    @XmlElement(name = "return")
    protected MacroCustomCommand _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link MacroCustomCommand }
     *
     */
    public MacroCustomCommand getReturn() {
        // The value may be null when no command came back.
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link MacroCustomCommand }
     *
     */
    public void setReturn(MacroCustomCommand value) {
        // With null the element is omitted on marshal, since it is not nillable.
        this._return = value;
    }

}
