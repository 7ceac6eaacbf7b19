/*
 * Describes one exam for an order as ten fields: accession, order key, description, modality, a
 * timestamp, and the patient's id, issuer, name, sex and birth date. Nine are strings; only
 * dateTime is typed, as an XMLGregorianCalendar bound to xs:dateTime. JAXB reads and writes the
 * fields directly in propOrder.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for orderExamInfo complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "orderExamInfo", propOrder = {
    "accession",
    "dateTime",
    "description",
    "modality",
    "orderKey",
    "patientDob",
    "patientId",
    "patientName",
    "patientSex",
    "ptIDIssuer"
})
public class OrderExamInfo {

    protected String accession;
    // An xs:dateTime value keeps a time zone offset only when one was sent; when it lacks one,
    // converting to a GregorianCalendar falls back to the default zone.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTime;
    protected String description;
    protected String modality;
    protected String orderKey;
    // patientDob is free text, unlike dateTime, so no date format is parsed or checked.
    protected String patientDob;
    protected String patientId;
    protected String patientName;
    protected String patientSex;
    // ptIDIssuer is held separately from patientId and is not combined with it anywhere in this
    // class.
    protected String ptIDIssuer;

    public String getAccession() {
        return accession;
    }

    public void setAccession(String value) {
        this.accession = value;
    }

    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    public void setDateTime(XMLGregorianCalendar value) {
        this.dateTime = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String value) {
        this.modality = value;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String value) {
        this.orderKey = value;
    }

    public String getPatientDob() {
        return patientDob;
    }

    public void setPatientDob(String value) {
        this.patientDob = value;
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

    public String getPatientSex() {
        return patientSex;
    }

    public void setPatientSex(String value) {
        this.patientSex = value;
    }

    public String getPtIDIssuer() {
        return ptIDIssuer;
    }

    public void setPtIDIssuer(String value) {
        this.ptIDIssuer = value;
    }

}
