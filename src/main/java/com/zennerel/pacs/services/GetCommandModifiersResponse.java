package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getCommandModifiersResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getCommandModifiersResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="macroCommandModifier" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCommandModifiersResponse", propOrder = {
    "_return"
})
public class GetCommandModifiersResponse {

    // return is a Java keyword, so the field is "_return" and the annotation keeps the element
    // name "return". JAXB sets the field directly under field access, so with no
    // macroCommandModifier elements it remains null.
    @XmlElement(name = "return")
    protected List<MacroCommandModifier> _return;

    /**
     * Gets the value of the return property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link MacroCommandModifier }
     *
     *
     */
    public List<MacroCommandModifier> getReturn() {
        // The list is created on first access, so an empty reply reads as an empty list, never
        // null.
        if (_return == null) {
            _return = new ArrayList<MacroCommandModifier>();
        }
        return this._return;
    }

}
