/*
 * JAXB response wrapper that holds the boolean result of verifyDICOMPrinter.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "verifyDICOMPrinterResponse", propOrder = {
    "_return"
})
public class VerifyDICOMPrinterResponse {
    // The element is named return because return is a Java keyword. As a primitive, the field
    // reads false when the element is absent.
    @XmlElement(name = "return")
    protected boolean _return;

    public boolean isReturn() {
        return _return;
    }

    public void setReturn(boolean value) {
        this._return = value;
    }

}
