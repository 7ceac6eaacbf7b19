/*
 * Carries the boolean result of saveSeriesRegistration in the return element.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveSeriesRegistrationResponse", propOrder = {
    "_return"
})
public class SaveSeriesRegistrationResponse {

    // Because this is a primitive boolean, a response that lacks the element reads as false, which
    // looks the same as an explicit false.
    @XmlElement(name = "return")
    protected boolean _return;

    public boolean isReturn() {
        return _return;
    }

    public void setReturn(boolean value) {
        this._return = value;
    }

}
