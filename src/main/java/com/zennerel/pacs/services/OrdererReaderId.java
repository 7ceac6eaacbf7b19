package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ordererReaderId complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ordererReaderId">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="orderer" type="orderer" minOccurs="0"/>
 *         &lt;element name="user" type="user" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ordererReaderId", propOrder = {
    "orderer",
    "user"
})
public class OrdererReaderId {

    // Both elements are optional, so either field may be null after unmarshalling, and a null
    // field is omitted when marshalling. The field names are the element names and must stay in
    // step with propOrder.
    protected Orderer orderer;
    protected User user;

    /**
     * Gets the value of the orderer property.
     * 
     * @return
     *     possible object is
     *     {@link Orderer }
     *     
     */
    public Orderer getOrderer() {
        // Returns the held object itself, not a copy, so changes made through it show in this
        // instance.
        return orderer;
    }

    /**
     * Sets the value of the orderer property.
     * 
     * @param value
     *     allowed object is
     *     {@link Orderer }
     *     
     */
    public void setOrderer(Orderer value) {
        // Stores the given reference as is, including null.
        this.orderer = value;
    }

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link User }
     *     
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link User }
     *     
     */
    public void setUser(User value) {
        this.user = value;
    }

}
