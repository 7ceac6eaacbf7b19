/*
 * Holds a numeric id and an issuer string as the JAXB type ptIDIssuer, written as two elements in
 * propOrder order. Both are object types, so a null value leaves its element out.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ptIDIssuer", propOrder = {
    "id",
    "ptIdIssuer"
})
public class PtIDIssuer {

    protected Integer id;
    protected String ptIdIssuer;

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

}
