package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Three plain strings bound by field access; propOrder must name each field exactly and sets the
 * element order. patientID and patientIPID are separate values, so setting one leaves the other as
 * it was. A null field is left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientIdentity", propOrder = {
    "patientID",
    "patientIPID",
    "patientName"
})
public class PatientIdentity {

    protected String patientID;
    protected String patientIPID;
    protected String patientName;

    /**
     * Gets the value of the patientID property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientID() {
        return patientID;
    }

    /**
     * Sets the value of the patientID property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientID(String value) {
        this.patientID = value;
    }

    /**
     * Gets the value of the patientIPID property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientIPID() {
        return patientIPID;
    }

    /**
     * Sets the value of the patientIPID property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientIPID(String value) {
        this.patientIPID = value;
    }

    /**
     * Gets the value of the patientName property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientName() {
        return patientName;
    }

    /**
     * Sets the value of the patientName property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientName(String value) {
        this.patientName = value;
    }

}
