package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getAllOrdererPracticesResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getAllOrdererPracticesResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="ordererPractice" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllOrdererPracticesResponse", propOrder = {
    "_return"
})
public class GetAllOrdererPracticesResponse {

    // Named "_return" because return is a Java keyword. The annotation keeps the XML element name
    // "return". With field access JAXB fills this field directly, so it stays null when the reply
    // has no return elements.
    @XmlElement(name = "return")
    protected List<OrdererPractice> _return;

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
     * {@link OrdererPractice }
     *
     *
     */
    public List<OrdererPractice> getReturn() {
        // The list is created on first read, so callers never get null, even for an empty reply.
        if (_return == null) {
            _return = new ArrayList<OrdererPractice>();
        }
        return this._return;
    }

}
