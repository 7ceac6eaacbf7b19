/*
 * Holds the HangingProtocol sent back for saveHangingProtocol in an element named return, stored
 * in _return because return is reserved in Java; the getter and setter share the reference without
 * copying it.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveHangingProtocolResponse", propOrder = {
    "_return"
})
public class SaveHangingProtocolResponse {

    @XmlElement(name = "return")
    protected HangingProtocol _return;

    public HangingProtocol getReturn() {
        return _return;
    }

    public void setReturn(HangingProtocol value) {
        this._return = value;
    }

}
