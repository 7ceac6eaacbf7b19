/*
 * Binds the response of removeDicomTag: one BpRule carried in an element named return, held in
 * _return since return cannot name a Java field.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeDicomTagResponse", propOrder = {
    "_return"
})
public class RemoveDicomTagResponse {

    @XmlElement(name = "return")
    protected BpRule _return;

    public BpRule getReturn() {
        return _return;
    }

    public void setReturn(BpRule value) {
        this._return = value;
    }

}
