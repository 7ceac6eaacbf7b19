/*
 * Links an orderer to a practice and gives the link an Integer priority. The link's identity is
 * the OrdererPracticeId that holds both sides. Priority is boxed, so null means none was sent, and
 * no range or ordering across links is enforced here.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ordererPractice complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ordererPractice", propOrder = {
    "primaryKey",
    "priority"
})
public class OrdererPractice {

    protected OrdererPracticeId primaryKey;
    protected Integer priority;

    public OrdererPracticeId getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(OrdererPracticeId value) {
        this.primaryKey = value;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer value) {
        this.priority = value;
    }

}
