package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB writes _return directly during unmarshalling and never uses the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProviderTypesResponse", propOrder = {
    "_return"
})
public class GetProviderTypesResponse {

    // Repeated return elements, each one bound to a ProviderType in document order.
    @XmlElement(name = "return")
    protected List<ProviderType> _return;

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
     * {@link ProviderType }
     * 
     * 
     */
    public List<ProviderType> getReturn() {
        // The field stays null when no return elements arrived. Creating the list here means an
        // absent result reads as empty.
        if (_return == null) {
            _return = new ArrayList<ProviderType>();
        }
        return this._return;
    }

}
