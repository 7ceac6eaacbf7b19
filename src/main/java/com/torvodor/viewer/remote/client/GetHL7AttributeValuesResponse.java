package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHL7AttributeValuesResponse">
// <sequence>
// <element name="return"
// type="hl7AttributeValue"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHL7AttributeValuesResponse", propOrder = {
		"_return"
})
public class GetHL7AttributeValuesResponse {

    // Holds every "return" element of the response in document order. The field is named _return
    // because "return" is reserved in Java.
    @XmlElement(name = "return")
    protected List<Hl7AttributeValue> _return;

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
     * {@link Hl7AttributeValue }
     * 
     * 
     */
    public List<Hl7AttributeValue> getReturn() {
        // Returns the same live list on every call; it is created empty on first use. The result
        // is never null, even when the response carried no values.
        if (_return == null) {
            _return = new ArrayList<Hl7AttributeValue>();
        }
        return this._return;
    }

}
