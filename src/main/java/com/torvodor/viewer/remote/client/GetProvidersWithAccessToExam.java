/*
 * Holds the four string arguments of a getProvidersWithAccessToExam request, written to XML as
 * separate elements in propOrder sequence: patientId, ptIdIssuer, accessionNumber, then
 * studyInstanceUID.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProvidersWithAccessToExam", propOrder = {
    "patientId",
    "ptIdIssuer",
    "accessionNumber",
    "studyInstanceUID"
})
public class GetProvidersWithAccessToExam {

    // Bound directly by field access under its own name; a field left null is omitted from the
    // marshalled request rather than sent empty.
    protected String patientId;
    protected String ptIdIssuer;
    protected String accessionNumber;
    protected String studyInstanceUID;

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String value) {
        this.patientId = value;
    }

    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String value) {
        this.studyInstanceUID = value;
    }

}
