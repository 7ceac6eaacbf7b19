/*
 * Holds the eleven values of a saveTechUIForm request for JAXB. They are four identifying strings,
 * a SharedComment, three status strings, a list of PatientAnswer items, a clientIP string and a
 * flag. Binding goes through the fields in the order that propOrder sets. Only patientAnswers
 * lacks a setter and is filled through its getter.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Each name here must match a field exactly. This sequence, not the order in which the fields are
 * declared, fixes the order of the elements in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveTechUIForm", propOrder = {
    "thePatientID",
    "thePtIDIssuer",
    "theAccNo",
    "theStudyInstanceUid",
    "theComment",
    "diagStatus",
    "communicationStatus",
    "connectionStatus",
    "patientAnswers",
    "clientIP",
    "isSuperStat"
})
public class SaveTechUIForm {

    protected String thePatientID;
    protected String thePtIDIssuer;
    protected String theAccNo;
    protected String theStudyInstanceUid;
    protected SharedComment theComment;
    protected String diagStatus;
    protected String communicationStatus;
    protected String connectionStatus;
    // Stays null until getPatientAnswers is called or unmarshalling fills it.
    protected List<PatientAnswer> patientAnswers;
    protected String clientIP;
    // Because this is a primitive, it is always marshalled and defaults to false when it is never
    // set.
    protected boolean isSuperStat;

    public String getThePatientID() {
        return thePatientID;
    }

    public void setThePatientID(String value) {
        this.thePatientID = value;
    }

    public String getThePtIDIssuer() {
        return thePtIDIssuer;
    }

    public void setThePtIDIssuer(String value) {
        this.thePtIDIssuer = value;
    }

    public String getTheAccNo() {
        return theAccNo;
    }

    public void setTheAccNo(String value) {
        this.theAccNo = value;
    }

    public String getTheStudyInstanceUid() {
        return theStudyInstanceUid;
    }

    public void setTheStudyInstanceUid(String value) {
        this.theStudyInstanceUid = value;
    }

    public SharedComment getTheComment() {
        return theComment;
    }

    public void setTheComment(SharedComment value) {
        this.theComment = value;
    }

    public String getDiagStatus() {
        return diagStatus;
    }

    public void setDiagStatus(String value) {
        this.diagStatus = value;
    }

    public String getCommunicationStatus() {
        return communicationStatus;
    }

    public void setCommunicationStatus(String value) {
        this.communicationStatus = value;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String value) {
        this.connectionStatus = value;
    }

    // Returns the live list rather than a copy, so anything the caller adds goes straight into the
    // request. Since the list is created on first use, this getter never returns null.
    public List<PatientAnswer> getPatientAnswers() {
        if (patientAnswers == null) {
            patientAnswers = new ArrayList<PatientAnswer>();
        }
        return this.patientAnswers;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIp) {
        this.clientIP = clientIp;
    }

    public boolean isIsSuperStat() {
        return isSuperStat;
    }

    public void setIsSuperStat(boolean value) {
        this.isSuperStat = value;
    }

}
