/*
 * Wraps the HangingProtocol argument of saveHangingProtocol as the element arg0; a null arg0
 * leaves the element out.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveHangingProtocol", propOrder = {
    "arg0"
})
public class SaveHangingProtocol {

    protected HangingProtocol arg0;

    public HangingProtocol getArg0() {
        return arg0;
    }

    public void setArg0(HangingProtocol value) {
        this.arg0 = value;
    }

}
