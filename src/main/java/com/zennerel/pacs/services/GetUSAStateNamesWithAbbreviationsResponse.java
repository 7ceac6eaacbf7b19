package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getUSAStateNamesWithAbbreviationsResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="getUSAStateNamesWithAbbreviationsResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://zennerel.com/pacs/services}stateNameAbbreviationPair" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUSAStateNamesWithAbbreviationsResponse", propOrder = {
    "_return"
})
public class GetUSAStateNamesWithAbbreviationsResponse {

    // The field is named _return because return is a Java keyword, and the annotation maps it to
    // the XML element "return". Repeated elements become entries in document order, and duplicates
    // are not removed.
    @XmlElement(name = "return")
    protected List<StateNameAbbreviationPair> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StateNameAbbreviationPair }
     * 
     * 
     */
    public List<StateNameAbbreviationPair> getReturn() {
        // The list is created on first access, so callers get an empty list rather than null when
        // nothing was returned. Entries added through the returned list are marshalled with this
        // object.
        if (_return == null) {
            _return = new ArrayList<StateNameAbbreviationPair>();
        }
        return this._return;
    }

}
