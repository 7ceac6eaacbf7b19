/*
 * Holds a patient id and its issuer as the JAXB-bound patientKey XML type, with plain getters and
 * setters.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientKey", propOrder = {"patientid", "ptidissuer"})
public class PatientKey {

    // With field access, the XML element names come from these lowercase field names, not from the
    // accessors.
    protected String patientid;
    protected String ptidissuer;

    public String getPatientid() {
        return patientid;
    }

    public void setPatientid(String patientid) {
        this.patientid = patientid;
    }

    public String getPtidissuer() {
        return ptidissuer;
    }

    public void setPtidissuer(String ptidissuer) {
        this.ptidissuer = ptidissuer;
    }
}
