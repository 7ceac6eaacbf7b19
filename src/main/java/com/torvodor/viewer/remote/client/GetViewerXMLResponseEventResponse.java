package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder refers to the field _return rather than the element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getViewerXMLResponseEventResponse", propOrder = {
    "_return"
})
public class GetViewerXMLResponseEventResponse {

    // One ThirdPartyApplication per return element, kept in document order.
    @XmlElement(name = "return")
    protected List<ThirdPartyApplication> _return;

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
     * {@link ThirdPartyApplication }
     * 
     * 
     */
    public List<ThirdPartyApplication> getReturn() {
        // Lazily created, so the getter never returns null; an empty list marshals to no return
        // elements at all.
        if (_return == null) {
            _return = new ArrayList<ThirdPartyApplication>();
        }
        return this._return;
    }

}
