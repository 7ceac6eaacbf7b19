/*
 * Wraps a single BpRule as the XML element named return, which is the shape of
 * removeBodyPartResponse; the Java field is _return because return is a reserved word.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeBodyPartResponse", propOrder = {
    "_return"
})
public class RemoveBodyPartResponse {

    @XmlElement(name = "return")
    protected BpRule _return;

    public BpRule getReturn() {
        return _return;
    }

    public void setReturn(BpRule value) {
        this._return = value;
    }

}
