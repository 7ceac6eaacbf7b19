package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for worklistLinkHistoryArray complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="worklistLinkHistoryArray"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="item" type="{http://torvodor.com/viewer/remote/client}worklistLinkHistory" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "worklistLinkHistoryArray", propOrder = {
    "item"
})
public class WorklistLinkHistoryArray {

    // This holds an unbounded sequence of item elements in document order. Since they are
    // nillable, a null entry is written as an xsi:nil element and read back as null, so readers
    // must allow for nulls.
    @XmlElement(nillable = true)
    protected List<WorklistLinkHistory> item;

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
     * {@link WorklistLinkHistory }
     * 
     * 
     */
    public List<WorklistLinkHistory> getItem() {
        // The list is built lazily so callers always get a usable list. Leaving it empty produces
        // no item elements at all.
        if (item == null) {
            item = new ArrayList<WorklistLinkHistory>();
        }
        return this.item;
    }

}
