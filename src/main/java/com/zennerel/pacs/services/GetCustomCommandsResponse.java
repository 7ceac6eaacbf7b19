package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getCustomCommandsResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getCustomCommandsResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="macroCustomCommand" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCustomCommandsResponse", propOrder = {
    "_return"
})
public class GetCustomCommandsResponse {

    // The field name avoids the keyword return, and the annotation keeps the XML name "return".
    // Field access means JAXB bypasses the getter, so this stays null when the reply lists no
    // macroCustomCommand elements.
    @XmlElement(name = "return")
    protected List<MacroCustomCommand> _return;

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
     * {@link MacroCustomCommand }
     *
     *
     */
    public List<MacroCustomCommand> getReturn() {
        // The list is created lazily, so callers get an empty list instead of null for an empty
        // reply.
        if (_return == null) {
            _return = new ArrayList<MacroCustomCommand>();
        }
        return this._return;
    }

}
