package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPatientDataEditInfoResponse", propOrder = {
    "_return"
})
public class GetPatientDataEditInfoResponse {

    // A single object, not a list. It is null when the return element is absent, and a null value
    // is omitted when marshalled.
    @XmlElement(name = "return")
    protected PatientDataEditInfo _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link PatientDataEditInfo }
     *     
     */
    public PatientDataEditInfo getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link PatientDataEditInfo }
     *     
     */
    public void setReturn(PatientDataEditInfo value) {
        this._return = value;
    }

}
