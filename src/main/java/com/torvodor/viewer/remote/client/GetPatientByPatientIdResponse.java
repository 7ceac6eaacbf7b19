package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPatientByPatientIdResponse", propOrder = {
    "_return"
})
public class GetPatientByPatientIdResponse {

    // A single value, not a list. It stays null when the response has no return element, so
    // callers must handle null, unlike the list-valued responses.
    @XmlElement(name = "return")
    protected PatientInfo _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link PatientInfo }
     *     
     */
    public PatientInfo getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link PatientInfo }
     *     
     */
    public void setReturn(PatientInfo value) {
        this._return = value;
    }

}
