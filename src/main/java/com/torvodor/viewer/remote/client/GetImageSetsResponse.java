package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getImageSetsResponse">
// <sequence>
// <element name="return"
// type="imageSet"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getImageSetsResponse", propOrder = {
		"_return"
})
public class GetImageSetsResponse {

    // Each repeated "return" element becomes one ImageSet. The field stays null until it is read
    // or unmarshalled.
    @XmlElement(name = "return")
    protected List<ImageSet> _return;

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
     * {@link ImageSet }
     * 
     * 
     */
    public List<ImageSet> getReturn() {
        // Creates the list on first access so the getter never returns null. A response without
        // image sets reads as an empty list.
        if (_return == null) {
            _return = new ArrayList<ImageSet>();
        }
        return this._return;
    }

}
