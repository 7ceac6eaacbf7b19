/*
 * Wraps the single Radiologist in a getRadiologistResponse, bound by field to the return element;
 * getReturn gives null when the element was missing.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRadiologistResponse", propOrder = {
        "_return"
})
public class GetRadiologistResponse {

    // Named _return because return is reserved in Java.
    @XmlElement(name = "return")
    protected Radiologist _return;

    public Radiologist getReturn() {
        return _return;
    }

    public void setReturn(Radiologist value) {
        this._return = value;
    }

}
