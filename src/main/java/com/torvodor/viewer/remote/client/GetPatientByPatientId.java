package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder puts studyInstanceUid first, ahead of patientID and ptidIssuer, and the XML follows
 * this list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPatientByPatientId", propOrder = {
    "studyInstanceUid",
    "patientID",
    "ptidIssuer"
})
public class GetPatientByPatientId {

    // With field access the element names are these field names, so casings such as patientID and
    // ptidIssuer are part of the wire format. Renaming any of them changes the request.
    protected String studyInstanceUid;
    protected String patientID;
    protected String ptidIssuer;

    /**
     * Gets the value of the studyInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    /**
     * Sets the value of the studyInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyInstanceUid(String value) {
        this.studyInstanceUid = value;
    }

    /**
     * Gets the value of the patientID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientID() {
        return patientID;
    }

    /**
     * Sets the value of the patientID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientID(String value) {
        this.patientID = value;
    }

    /**
     * Gets the value of the ptidIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPtidIssuer() {
        return ptidIssuer;
    }

    /**
     * Sets the value of the ptidIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPtidIssuer(String value) {
        this.ptidIssuer = value;
    }

}
