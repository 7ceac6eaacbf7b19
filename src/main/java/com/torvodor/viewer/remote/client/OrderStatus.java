/*
 * JAXB bean for the orderStatus XML type. With field access, JAXB binds the two fields directly
 * and writes them as elements in propOrder order: dimid, then status.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for orderStatus complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "orderStatus", propOrder = {
    "dimid",
    "status"
})
public class OrderStatus {

    // Boxed Short, so null stands for an absent value rather than zero.
    protected Short dimid;
    protected String status;

    public Short getDimid() {
        return dimid;
    }

    public void setDimid(Short value) {
        this.dimid = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

}
