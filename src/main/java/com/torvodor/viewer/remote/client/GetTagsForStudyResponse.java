package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder uses the field name _return, not the element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTagsForStudyResponse", propOrder = {
    "_return"
})
public class GetTagsForStudyResponse {

    // Repeated return elements unmarshal into this list, one TeachingTagMetadata each.
    @XmlElement(name = "return")
    protected List<TeachingTagMetadata> _return;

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
     * {@link TeachingTagMetadata }
     * 
     * 
     */
    public List<TeachingTagMetadata> getReturn() {
        // Lazily created, so callers can iterate without a null check even when the reply has no
        // return elements.
        if (_return == null) {
            _return = new ArrayList<TeachingTagMetadata>();
        }
        return this._return;
    }

}
