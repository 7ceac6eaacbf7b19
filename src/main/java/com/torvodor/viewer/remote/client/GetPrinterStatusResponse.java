package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPrinterStatusResponse", propOrder = {
    "_return"
})
public class GetPrinterStatusResponse {

    // A single value that is null when the return element is absent. Callers of getReturn must
    // check for null.
    @XmlElement(name = "return")
    protected DicomPrinterStatus _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link DicomPrinterStatus }
     *     
     */
    public DicomPrinterStatus getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link DicomPrinterStatus }
     *     
     */
    public void setReturn(DicomPrinterStatus value) {
        this._return = value;
    }

}
