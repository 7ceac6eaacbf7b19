package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getAllSpecialtiesResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getAllSpecialtiesResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="specialty" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllSpecialtiesResponse", propOrder = {
    "_return"
})
public class GetAllSpecialtiesResponse {

    // The underscore avoids the Java keyword return, while the annotation keeps the XML element
    // name "return". JAXB fills the field without calling the getter, so it is null if no
    // specialty elements were received.
    @XmlElement(name = "return")
    protected List<Specialty> _return;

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
     * {@link Specialty }
     *
     *
     */
    public List<Specialty> getReturn() {
        // The list is created lazily, so an empty reply gives an empty list and never null.
        if (_return == null) {
            _return = new ArrayList<Specialty>();
        }
        return this._return;
    }

}
