package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so JAXB fills _return without calling the getter below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getNonImageSeriesModalitiesResponse", propOrder = {
    "_return"
})
public class GetNonImageSeriesModalitiesResponse {

    // Written and read as repeated return elements, one per list entry.
    @XmlElement(name = "return")
    protected List<String> _return;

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
     * {@link String }
     * 
     * 
     */
    public List<String> getReturn() {
        // The field is null when the response carried no return elements. The empty list created
        // here keeps callers from seeing null.
        if (_return == null) {
            _return = new ArrayList<String>();
        }
        return this._return;
    }

}
