/*
 * JAXB request wrapper that carries the single DicomPrinter argument of verifyDICOMPrinter, bound
 * by field as the element arg0.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "verifyDICOMPrinter", propOrder = {
    "arg0"
})
public class VerifyDICOMPrinter {

    // When this is null, arg0 is left out of the message.
    protected DicomPrinter arg0;

    public DicomPrinter getArg0() {
        return arg0;
    }

    public void setArg0(DicomPrinter value) {
        this.arg0 = value;
    }

}
