/*
 * Bundles one primary study instance UID with five lists, of patient info, PCS-matched and
 * non-PCS-matched prior strings, prior study info and prior study synopses, plus a boolean for QC
 * launch. No list has a setter; each is created empty on first get, so callers fill it through the
 * returned live list. JAXB binds the fields directly in propOrder.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for openStudyDetails complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "openStudyDetails", propOrder = {
    "consolidatedPatientInfoBasedOnPCS",
    "nonPCSMatchedPriorsList",
    "pcsMatchedPriorsList",
    "primaryStudyInstanceUID",
    "priorStudyInfoList",
    "priorStudySynopsisList",
    "requestForQCLaunch"
})
public class OpenStudyDetails {

    // All five lists are nillable, so a null entry is marshalled as an xsi:nil element and keeps
    // its position.
    @XmlElement(nillable = true)
    protected List<PatientInfo> consolidatedPatientInfoBasedOnPCS;
    // Matched and unmatched priors sit in two separate string lists; nothing here keeps the same
    // string out of both.
    @XmlElement(nillable = true)
    protected List<String> nonPCSMatchedPriorsList;
    @XmlElement(nillable = true)
    protected List<String> pcsMatchedPriorsList;
    protected String primaryStudyInstanceUID;
    @XmlElement(nillable = true)
    protected List<StudyInfo> priorStudyInfoList;
    @XmlElement(nillable = true)
    protected List<StudySynopsis> priorStudySynopsisList;
    // A primitive boolean: absent from the XML it reads as false, and it can never be null.
    protected boolean requestForQCLaunch;

    // Returns the same list on every call, so code that adds to it changes what is marshalled.
    public List<PatientInfo> getConsolidatedPatientInfoBasedOnPCS() {
        if (consolidatedPatientInfoBasedOnPCS == null) {
            consolidatedPatientInfoBasedOnPCS = new ArrayList<PatientInfo>();
        }
        return this.consolidatedPatientInfoBasedOnPCS;
    }

    public List<String> getNonPCSMatchedPriorsList() {
        if (nonPCSMatchedPriorsList == null) {
            nonPCSMatchedPriorsList = new ArrayList<String>();
        }
        return this.nonPCSMatchedPriorsList;
    }

    public List<String> getPcsMatchedPriorsList() {
        if (pcsMatchedPriorsList == null) {
            pcsMatchedPriorsList = new ArrayList<String>();
        }
        return this.pcsMatchedPriorsList;
    }

    public String getPrimaryStudyInstanceUID() {
        return primaryStudyInstanceUID;
    }

    public void setPrimaryStudyInstanceUID(String value) {
        this.primaryStudyInstanceUID = value;
    }

    public List<StudyInfo> getPriorStudyInfoList() {
        if (priorStudyInfoList == null) {
            priorStudyInfoList = new ArrayList<StudyInfo>();
        }
        return this.priorStudyInfoList;
    }

    public List<StudySynopsis> getPriorStudySynopsisList() {
        if (priorStudySynopsisList == null) {
            priorStudySynopsisList = new ArrayList<StudySynopsis>();
        }
        return this.priorStudySynopsisList;
    }

    public boolean isRequestForQCLaunch() {
        return requestForQCLaunch;
    }

    public void setRequestForQCLaunch(boolean value) {
        this.requestForQCLaunch = value;
    }

}
