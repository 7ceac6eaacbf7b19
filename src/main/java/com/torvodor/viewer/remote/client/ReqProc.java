/*
 * Holds one ReqProc record as exchanged with the remote service, including patient identifiers,
 * the exam reason, notes and scheduled steps. Binding is by field in the listed propOrder, so
 * marshalling bypasses the plain accessors. Scalar fields are Strings with a getter and a setter
 * and are omitted from the XML when null. Each list field has only a lazy getter that hands out
 * the live list to fill. PatientInfo and SchedProcStep values are marshalled as nested elements by
 * their own bindings.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reqProc", propOrder = {
    "accessionnumber",
    "assignedPatientLocation",
    "gstudyinstanceuid",
    "hl7Priority",
    "laterality",
    "messageXml",
    "patientInfo",
    "patientid",
    "ptidissuer",
    "pttransportarr",
    "reasonForExam",
    "refstudyclass",
    "refstudyuid",
    "relevantClinicalInformation",
    "reqcodescheme",
    "reqproccode",
    "reqproccomments",
    "reqprocdescrip",
    "reqprocid",
    "reqprocmeaning",
    "reqprocpriority",
    "reqprocreason",
    "schedProcSteps",
    "techEditEnterNotes",
    "techQueriesAndResponses"
})
public class ReqProc {

    protected String accessionnumber;
    // Because this list and the other list fields are nillable, null entries are kept as xsi:nil
    // elements and the receiver sees the same positions; an empty list writes no elements at all.
    @XmlElement(nillable = true)
    protected List<String> assignedPatientLocation;
    protected String gstudyinstanceuid;
    // The XML element is hl7priority in lower case, while the field and its propOrder entry keep
    // hl7Priority; propOrder names fields, so both names must stay as they are for the wire format
    // to match.
    @XmlElement(name = "hl7priority")
    protected String hl7Priority;
    protected String laterality;
    // Sent as a plain string, so any XML inside it is escaped as text rather than nested as
    // elements.
    protected String messageXml;
    // A nested PatientInfo, null when absent; the getter and setter pass the same reference
    // through without copying it.
    protected PatientInfo patientInfo;
    protected String patientid;
    protected String ptidissuer;
    protected String pttransportarr;
    protected String reasonForExam;
    protected String refstudyclass;
    protected String refstudyuid;
    protected String relevantClinicalInformation;
    protected String reqcodescheme;
    protected String reqproccode;
    protected String reqproccomments;
    protected String reqprocdescrip;
    protected String reqprocid;
    protected String reqprocmeaning;
    protected String reqprocpriority;
    protected String reqprocreason;
    @XmlElement(nillable = true)
    protected List<SchedProcStep> schedProcSteps;
    @XmlElement(nillable = true)
    protected List<String> techEditEnterNotes;
    @XmlElement(nillable = true)
    protected List<String> techQueriesAndResponses;

    public String getAccessionnumber() {
        return accessionnumber;
    }

    // Setters keep the value as given, with no trimming or validation, so an empty string is
    // written as an empty element while null leaves the element out.
    public void setAccessionnumber(String value) {
        this.accessionnumber = value;
    }

    // Creates the list on first use and returns it live; with no setter, callers add, remove or
    // clear through this reference, and after unmarshalling it holds what JAXB filled in.
    public List<String> getAssignedPatientLocation() {
        if (assignedPatientLocation == null) {
            assignedPatientLocation = new ArrayList<String>();
        }
        return this.assignedPatientLocation;
    }

    public String getGstudyinstanceuid() {
        return gstudyinstanceuid;
    }

    public void setGstudyinstanceuid(String value) {
        this.gstudyinstanceuid = value;
    }

    public String getHl7Priority() {
        return hl7Priority;
    }

    public void setHl7Priority(String value) {
        this.hl7Priority = value;
    }

    public String getLaterality() {
        return laterality;
    }

    public void setLaterality(String value) {
        this.laterality = value;
    }

    public String getMessageXml() {
        return messageXml;
    }

    public void setMessageXml(String value) {
        this.messageXml = value;
    }

    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    public void setPatientInfo(PatientInfo value) {
        this.patientInfo = value;
    }

    public String getPatientid() {
        return patientid;
    }

    public void setPatientid(String value) {
        this.patientid = value;
    }

    public String getPtidissuer() {
        return ptidissuer;
    }

    public void setPtidissuer(String value) {
        this.ptidissuer = value;
    }

    public String getPttransportarr() {
        return pttransportarr;
    }

    public void setPttransportarr(String value) {
        this.pttransportarr = value;
    }

    public String getReasonForExam() {
        return reasonForExam;
    }

    public void setReasonForExam(String value) {
        this.reasonForExam = value;
    }

    public String getRefstudyclass() {
        return refstudyclass;
    }

    public void setRefstudyclass(String value) {
        this.refstudyclass = value;
    }

    public String getRefstudyuid() {
        return refstudyuid;
    }

    public void setRefstudyuid(String value) {
        this.refstudyuid = value;
    }

    public String getRelevantClinicalInformation() {
        return relevantClinicalInformation;
    }

    public void setRelevantClinicalInformation(String value) {
        this.relevantClinicalInformation = value;
    }

    public String getReqcodescheme() {
        return reqcodescheme;
    }

    public void setReqcodescheme(String value) {
        this.reqcodescheme = value;
    }

    public String getReqproccode() {
        return reqproccode;
    }

    public void setReqproccode(String value) {
        this.reqproccode = value;
    }

    public String getReqproccomments() {
        return reqproccomments;
    }

    public void setReqproccomments(String value) {
        this.reqproccomments = value;
    }

    public String getReqprocdescrip() {
        return reqprocdescrip;
    }

    public void setReqprocdescrip(String value) {
        this.reqprocdescrip = value;
    }

    public String getReqprocid() {
        return reqprocid;
    }

    public void setReqprocid(String value) {
        this.reqprocid = value;
    }

    public String getReqprocmeaning() {
        return reqprocmeaning;
    }

    public void setReqprocmeaning(String value) {
        this.reqprocmeaning = value;
    }

    public String getReqprocpriority() {
        return reqprocpriority;
    }

    public void setReqprocpriority(String value) {
        this.reqprocpriority = value;
    }

    public String getReqprocreason() {
        return reqprocreason;
    }

    public void setReqprocreason(String value) {
        this.reqprocreason = value;
    }

    // Follows the same lazy pattern: it never returns null, and changes made to the returned list
    // go straight into the next marshalled message.
    public List<SchedProcStep> getSchedProcSteps() {
        if (schedProcSteps == null) {
            schedProcSteps = new ArrayList<SchedProcStep>();
        }
        return this.schedProcSteps;
    }

    // Lazy like the other list getters; each string becomes its own repeated element, in list
    // order.
    public List<String> getTechEditEnterNotes() {
        if (techEditEnterNotes == null) {
            techEditEnterNotes = new ArrayList<String>();
        }
        return this.techEditEnterNotes;
    }

    // Returns the live list and creates an empty one if none exists yet, so a record with no
    // entries marshals with no elements for this field.
    public List<String> getTechQueriesAndResponses() {
        if (techQueriesAndResponses == null) {
            techQueriesAndResponses = new ArrayList<String>();
        }
        return this.techQueriesAndResponses;
    }

}
