/*
 * Pairs an Orderer with a User, each as a whole nested object. Either side may be null, and a null
 * side is left out of the XML. Unlike OrdererPractice, it has no separate key object and no
 * priority.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ordererReader complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ordererReader", propOrder = {
    "orderer",
    "user"
})
public class OrdererReader {

    protected Orderer orderer;
    protected User user;

    public Orderer getOrderer() {
        return orderer;
    }

    public void setOrderer(Orderer value) {
        this.orderer = value;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User value) {
        this.user = value;
    }

}
