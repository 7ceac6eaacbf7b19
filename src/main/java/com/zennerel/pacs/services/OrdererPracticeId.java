/*
 * Pairs a whole Orderer with a whole Practice as the key of OrdererPractice. Serializing a key
 * therefore writes both full objects, names and codes included, not just their ids. The class
 * overrides neither equals nor hashCode.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ordererPracticeId complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ordererPracticeId", propOrder = {
    "orderer",
    "practice"
})
public class OrdererPracticeId {

    protected Orderer orderer;
    protected Practice practice;

    public Orderer getOrderer() {
        return orderer;
    }

    public void setOrderer(Orderer value) {
        this.orderer = value;
    }

    public Practice getPractice() {
        return practice;
    }

    public void setPractice(Practice value) {
        this.practice = value;
    }

}
