package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getDefaultConfigurationsResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getDefaultConfigurationsResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="configurationDto" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDefaultConfigurationsResponse", propOrder = {
    "_return"
})
public class GetDefaultConfigurationsResponse {

    // return cannot be a Java field name, so the annotation supplies it for the element. JAXB
    // assigns this field directly, leaving it null when the reply has zero configurationDto
    // elements.
    @XmlElement(name = "return")
    protected List<ConfigurationDto> _return;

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
     * {@link ConfigurationDto }
     *
     *
     */
    public List<ConfigurationDto> getReturn() {
        // The list is created once on first read and kept, so all later calls and additions share
        // the same list.
        if (_return == null) {
            _return = new ArrayList<ConfigurationDto>();
        }
        return this._return;
    }

}
