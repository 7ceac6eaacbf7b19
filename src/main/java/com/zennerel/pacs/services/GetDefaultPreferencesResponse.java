package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getDefaultPreferencesResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getDefaultPreferencesResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="preferenceDto" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDefaultPreferencesResponse", propOrder = {
    "_return"
})
public class GetDefaultPreferencesResponse {

    // The underscore works around the Java keyword return, and the annotation maps the field to
    // element "return". Under field access it remains null if no preferenceDto elements arrive.
    @XmlElement(name = "return")
    protected List<PreferenceDto> _return;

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
     * {@link PreferenceDto }
     *
     *
     */
    public List<PreferenceDto> getReturn() {
        // The list is built on first access, so an empty reply yields an empty, modifiable list,
        // not null.
        if (_return == null) {
            _return = new ArrayList<PreferenceDto>();
        }
        return this._return;
    }

}
