/*
 * JAXB bean describing one viewer event: study and patient identifiers, image, series and byte
 * counts, and client details. The fields are bound in the fixed order given by propOrder. Every
 * field is mapped, so a new field must also be added to propOrder, or JAXB rejects the class when
 * it builds its context.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds the fields themselves, so the getters and setters below play no part in
 * marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "viewerEventInfo", propOrder = {
    "accession",
    "clientOS",
    "eventSource",
    "modality",
    "numImagesViewed",
    "numStudyBytes",
    "numStudyImages",
    "numStudySeries",
    "patientMRN",
    "patientName",
    "ptIDIssuer",
    "ramSize",
    "sopInstanceUid",
    "studyInstanceUid",
    "viewerType",
    "viewerVersion"
})
public class ViewerEventInfo {

    // A String field left null is omitted from the XML rather than sent empty.
    protected String accession;
    protected String clientOS;
    protected String eventSource;
    protected String modality;
    // The counts use Integer so that null can mean not sent. Unboxing a null getter result into an
    // int throws NullPointerException.
    protected Integer numImagesViewed;
    // An Integer holds at most 2147483647, so a study byte count above that cannot be stored here.
    protected Integer numStudyBytes;
    protected Integer numStudyImages;
    protected Integer numStudySeries;
    protected String patientMRN;
    protected String patientName;
    protected String ptIDIssuer;
    // Unlike the counts, ramSize is a primitive. It is always written and reads 0 when its element
    // is missing, so a sent 0 cannot be told apart from an absent value.
    protected int ramSize;
    protected String sopInstanceUid;
    protected String studyInstanceUid;
    protected String viewerType;
    protected String viewerVersion;

    public String getAccession() {
        return accession;
    }

    public void setAccession(String value) {
        this.accession = value;
    }

    public String getClientOS() {
        return clientOS;
    }

    public void setClientOS(String value) {
        this.clientOS = value;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String value) {
        this.eventSource = value;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String value) {
        this.modality = value;
    }

    public Integer getNumImagesViewed() {
        return numImagesViewed;
    }

    public void setNumImagesViewed(Integer value) {
        this.numImagesViewed = value;
    }

    public Integer getNumStudyBytes() {
        return numStudyBytes;
    }

    public void setNumStudyBytes(Integer value) {
        this.numStudyBytes = value;
    }

    public Integer getNumStudyImages() {
        return numStudyImages;
    }

    public void setNumStudyImages(Integer value) {
        this.numStudyImages = value;
    }

    public Integer getNumStudySeries() {
        return numStudySeries;
    }

    public void setNumStudySeries(Integer value) {
        this.numStudySeries = value;
    }

    public String getPatientMRN() {
        return patientMRN;
    }

    public void setPatientMRN(String value) {
        this.patientMRN = value;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String value) {
        this.patientName = value;
    }

    public String getPtIDIssuer() {
        return ptIDIssuer;
    }

    public void setPtIDIssuer(String value) {
        this.ptIDIssuer = value;
    }

    public int getRamSize() {
        return ramSize;
    }

    // Setting 0 still writes an explicit ramSize element with the value 0.
    public void setRamSize(int value) {
        this.ramSize = value;
    }

    public String getSopInstanceUid() {
        return sopInstanceUid;
    }

    public void setSopInstanceUid(String value) {
        this.sopInstanceUid = value;
    }

    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    public void setStudyInstanceUid(String value) {
        this.studyInstanceUid = value;
    }

    public String getViewerType() {
        return viewerType;
    }

    public void setViewerType(String value) {
        this.viewerType = value;
    }

    public String getViewerVersion() {
        return viewerVersion;
    }

    public void setViewerVersion(String value) {
        this.viewerVersion = value;
    }

}
