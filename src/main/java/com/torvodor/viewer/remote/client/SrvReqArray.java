package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is a wrapper for repeated "item" elements of SrvReq. JAXB reads the field directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "srvReqArray", propOrder = { "item" })
public class SrvReqArray {

    // nillable permits xsi:nil entries, which become null elements in the list.
    @XmlElement(nillable = true)
    protected List<SrvReq> item;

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
     * {@link SrvReq }
     * 
     * 
     */
    public List<SrvReq> getItem() {
        // The list is created on first access, so callers never see null. The returned list is the
        // live one and is not synchronized.
        if (item == null) {
            item = new ArrayList<SrvReq>();
        }
        return this.item;
    }

}
