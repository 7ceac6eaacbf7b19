package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a wrapper for repeated "item" elements of SrvReqWklstLink. JAXB binds the field
 * directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "srvReqWklstLinkArray", propOrder = { "item" })
public class SrvReqWklstLinkArray {

    // With nillable, an item sent as xsi:nil arrives as a null entry, and code walking the list
    // must skip or handle nulls.
    @XmlElement(nillable = true)
    protected List<SrvReqWklstLink> item;

    /**
     * Gets the value of the item property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SrvReqWklstLink }
     * 
     * 
     */
    public List<SrvReqWklstLink> getItem() {
        // The list is created on first access, so this never returns null. Changes to the returned
        // list are changes to this object.
        if (item == null) {
            item = new ArrayList<SrvReqWklstLink>();
        }
        return this.item;
    }

}
