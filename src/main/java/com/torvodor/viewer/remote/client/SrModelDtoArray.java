package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a wrapper for a repeated "item" element. JAXB reads the field, and the list is the only
 * content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "srModelDtoArray", propOrder = { "item" })
public class SrModelDtoArray {

    // nillable lets an entry be sent as xsi:nil, which unmarshals to a null element inside the
    // list. Code iterating the list must allow for nulls.
    @XmlElement(nillable = true)
    protected List<SrModelDto> item;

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
     * {@link SrModelDto }
     * 
     * 
     */
    public List<SrModelDto> getItem() {
        // The list is created on first access, so this never returns null. The caller receives the
        // live list, with no copy and no synchronization.
        if (item == null) {
            item = new ArrayList<SrModelDto>();
        }
        return this.item;
    }

}
