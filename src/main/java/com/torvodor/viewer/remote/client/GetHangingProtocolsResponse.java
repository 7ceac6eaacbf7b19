package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHangingProtocolsResponse">
// <sequence>
// <element name="subscribed"
// type="hangingProtocol"
// maxOccurs="unbounded" minOccurs="0"/>
// <element name="all"
// type="hangingProtocol"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHangingProtocolsResponse", propOrder = {
		"subscribed",
		"all"
})
public class GetHangingProtocolsResponse {

    // Two independent repeated elements. Per propOrder, every "subscribed" element is written
    // before any "all" element. A protocol may appear in both lists, because nothing here keeps
    // them disjoint.
    protected List<HangingProtocol> subscribed;
    protected List<HangingProtocol> all;

    /**
     * Gets the value of the subscribed property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the subscribed property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSubscribed().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HangingProtocol }
     * 
     * 
     */
    public List<HangingProtocol> getSubscribed() {
        // Created on first read, so the getter never returns null. Items added to it are
        // marshalled.
        if (subscribed == null) {
            subscribed = new ArrayList<HangingProtocol>();
        }
        return this.subscribed;
    }

    /**
     * Gets the value of the all property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the all property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAll().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HangingProtocol }
     * 
     * 
     */
    public List<HangingProtocol> getAll() {
        // Same lazy rule as getSubscribed. An absent "all" element yields an empty list, not null.
        if (all == null) {
            all = new ArrayList<HangingProtocol>();
        }
        return this.all;
    }

}
