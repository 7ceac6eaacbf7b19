/*
 * JAXB bean for the srModelDto XML type, gathering the values of a structured report into one flat
 * object: patient, study, series and SOP identifiers, procedure, the people involved and the
 * report text. Field access means JAXB reads and writes the 25 fields directly, and propOrder
 * fixes their element order, so a new field must also be added there. The two dates are
 * XMLGregorianCalendar values mapped to xsd:dateTime; every other value, ids and numbers included,
 * is a String, so this class does no parsing.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for srModelDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "srModelDto", propOrder = {
    "accessionNumber",
    "attendingDoctorId",
    "attendingDoctorName",
    "dateTime",
    "imageNumber",
    "modality",
    "patientDOB",
    "patientID",
    "patientName",
    "patientSex",
    "procedureCode",
    "procMeaning",
    "ptIDIssuer",
    "radiologistId",
    "radiologistName",
    "readingPhysician",
    "referringPhysician",
    "reports",
    "seriesInstanceUID",
    "SOPClassUID",
    "SOPInstanceUID",
    "status",
    "studyInstanceUID",
    "technologistId",
    "technologistName"
})
public class SrModelDto {

    protected String accessionNumber;
    // Doctor, radiologist and technologist each have an id and a name held apart; setting one does
    // not update the other.
    protected String attendingDoctorId;
    protected String attendingDoctorName;
    // Marked as xsd:dateTime, so the marshalled text carries both a date and a time part.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTime;
    // Held as a String even though it is an image number, so callers convert it themselves and
    // must handle a null or non-numeric value.
    protected String imageNumber;
    protected String modality;
    // The birth date uses the same dateTime schema type as dateTime above, not xsd:date.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar patientDOB;
    protected String patientID;
    protected String patientName;
    protected String patientSex;
    protected String procedureCode;
    protected String procMeaning;
    protected String ptIDIssuer;
    protected String radiologistId;
    protected String radiologistName;
    // readingPhysician and referringPhysician are free-text values with no matching id field,
    // unlike the doctor, radiologist and technologist pairs.
    protected String readingPhysician;
    protected String referringPhysician;
    // The report content travels as a single String; this class does not parse any structure
    // inside it.
    protected String reports;
    protected String seriesInstanceUID;
    // SOPClassUID and SOPInstanceUID start with capitals, and their propOrder entries match them
    // exactly, since field access takes the element names from the field names.
    protected String SOPClassUID;
    protected String SOPInstanceUID;
    // Status is a plain String; no set of values is checked.
    protected String status;
    protected String studyInstanceUID;
    protected String technologistId;
    protected String technologistName;

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    public String getAttendingDoctorId() {
        return attendingDoctorId;
    }

    public void setAttendingDoctorId(String value) {
        this.attendingDoctorId = value;
    }

    public String getAttendingDoctorName() {
        return attendingDoctorName;
    }

    public void setAttendingDoctorName(String value) {
        this.attendingDoctorName = value;
    }

    // Returns the stored calendar object itself, so changing it through this reference also
    // changes the bean's value.
    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    public void setDateTime(XMLGregorianCalendar value) {
        this.dateTime = value;
    }

    public String getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(String value) {
        this.imageNumber = value;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String value) {
        this.modality = value;
    }

    public XMLGregorianCalendar getPatientDOB() {
        return patientDOB;
    }

    public void setPatientDOB(XMLGregorianCalendar value) {
        this.patientDOB = value;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String value) {
        this.patientID = value;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String value) {
        this.patientName = value;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public void setPatientSex(String value) {
        this.patientSex = value;
    }

    public String getProcedureCode() {
        return procedureCode;
    }

    public void setProcedureCode(String value) {
        this.procedureCode = value;
    }

    public String getProcMeaning() {
        return procMeaning;
    }

    public void setProcMeaning(String value) {
        this.procMeaning = value;
    }

    public String getPtIDIssuer() {
        return ptIDIssuer;
    }

    public void setPtIDIssuer(String value) {
        this.ptIDIssuer = value;
    }

    public String getRadiologistId() {
        return radiologistId;
    }

    public void setRadiologistId(String value) {
        this.radiologistId = value;
    }

    public String getRadiologistName() {
        return radiologistName;
    }

    public void setRadiologistName(String value) {
        this.radiologistName = value;
    }

    public String getReadingPhysician() {
        return readingPhysician;
    }

    public void setReadingPhysician(String value) {
        this.readingPhysician = value;
    }

    public String getReferringPhysician() {
        return referringPhysician;
    }

    public void setReferringPhysician(String value) {
        this.referringPhysician = value;
    }

    public String getReports() {
        return reports;
    }

    public void setReports(String value) {
        this.reports = value;
    }

    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    public void setSeriesInstanceUID(String value) {
        this.seriesInstanceUID = value;
    }

    public String getSOPClassUID() {
        return SOPClassUID;
    }

    public void setSOPClassUID(String value) {
        this.SOPClassUID = value;
    }

    public String getSOPInstanceUID() {
        return SOPInstanceUID;
    }

    public void setSOPInstanceUID(String value) {
        this.SOPInstanceUID = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String value) {
        this.studyInstanceUID = value;
    }

    public String getTechnologistId() {
        return technologistId;
    }

    public void setTechnologistId(String value) {
        this.technologistId = value;
    }

    public String getTechnologistName() {
        return technologistName;
    }

    public void setTechnologistName(String value) {
        this.technologistName = value;
    }

}
