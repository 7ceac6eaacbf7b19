package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getFacilitiesForUserResponse">
// <sequence>
// <element name="return" type="facility"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFacilitiesForUserResponse", propOrder = {
		"_return"
})
public class GetFacilitiesForUserResponse {

    // Each repeated "return" element becomes one Facility in this list. The field stays null until
    // it is read or filled by unmarshalling.
    @XmlElement(name = "return")
    protected List<Facility> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Facility }
     * 
     * 
     */
    public List<Facility> getReturn() {
        // Created on first access so callers never get null. A response with no "return" elements
        // therefore reads as an empty list.
        if (_return == null) {
            _return = new ArrayList<Facility>();
        }
        return this._return;
    }

}
