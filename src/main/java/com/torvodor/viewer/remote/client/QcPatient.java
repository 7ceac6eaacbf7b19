/*
 * Holds a patient record as the JAXB type qcPatient: a numeric ID plus issuer, patient id and name
 * strings, each stored without checks.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcPatient", propOrder = {
    "id",
    "patientIDIssuer",
    "patientId",
    "patientName"
})
public class QcPatient {

    // Primitive long, so it defaults to 0 and is always written as the ID element. Unlike the
    // String fields it cannot be absent, and an unmarshalled patient with no ID element reads as
    // 0.
    @XmlElement(name = "ID")
    protected long id;
    protected String patientIDIssuer;
    protected String patientId;
    protected String patientName;

    // Returns the numeric id field. getPatientId below returns the separate patientId string, so
    // the two are not interchangeable.
    public long getID() {
        return id;
    }

    public void setID(long value) {
        this.id = value;
    }

    public String getPatientIDIssuer() {
        return patientIDIssuer;
    }

    public void setPatientIDIssuer(String value) {
        this.patientIDIssuer = value;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String value) {
        this.patientId = value;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String value) {
        this.patientName = value;
    }

}
