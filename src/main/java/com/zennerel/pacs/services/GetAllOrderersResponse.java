package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getAllOrderersResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getAllOrderersResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="orderer" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllOrderersResponse", propOrder = {
    "_return"
})
public class GetAllOrderersResponse {

    // The underscore is there because return is a Java keyword, and the annotation maps the field
    // back to element "return". JAXB writes the field directly under field access, so it remains
    // null if no orderer elements arrive.
    @XmlElement(name = "return")
    protected List<Orderer> _return;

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
     * {@link Orderer }
     *
     *
     */
    public List<Orderer> getReturn() {
        // The list is created lazily, so an empty reply reads as an empty list rather than null.
        if (_return == null) {
            _return = new ArrayList<Orderer>();
        }
        return this._return;
    }

}
