package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Returned by getPatientDataEditInfo. Field access and propOrder work as in the other bound
 * classes: every field must be listed by its exact name, and the list sets the XML element order.
 * Each old-prefixed field is separate from its unprefixed counterpart, and setting one never
 * changes the other. oldIPID has no unprefixed counterpart in this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientDataEditInfo", propOrder = {
    "oldIPID",
    "oldPatientBirthDate",
    "oldPatientID",
    "oldPatientName",
    "oldPatientSex",
    "orderAlreadyExists",
    "patientBirthDate",
    "patientIDAlreadyExists",
    "patientName",
    "patientSex",
    "ptIDIssuer",
    "reportAlreadyExists"
})
public class PatientDataEditInfo {

    protected String oldIPID;
    protected String oldPatientBirthDate;
    protected String oldPatientID;
    protected String oldPatientName;
    protected String oldPatientSex;
    // The three already-exists flags are primitive booleans. A response without the element leaves
    // the field false, so a missing value cannot be told apart from an explicit false.
    protected boolean orderAlreadyExists;
    protected String patientBirthDate;
    protected boolean patientIDAlreadyExists;
    protected String patientName;
    protected String patientSex;
    // Unlike the name, sex and birth date fields, ptIDIssuer has no old-prefixed partner, so only
    // a single issuer value is carried.
    protected String ptIDIssuer;
    protected boolean reportAlreadyExists;

    /**
     * Gets the value of the oldIPID property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getOldIPID() {
        return oldIPID;
    }

    /**
     * Sets the value of the oldIPID property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setOldIPID(String value) {
        this.oldIPID = value;
    }

    /**
     * Gets the value of the oldPatientBirthDate property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getOldPatientBirthDate() {
        return oldPatientBirthDate;
    }

    /**
     * Sets the value of the oldPatientBirthDate property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setOldPatientBirthDate(String value) {
        this.oldPatientBirthDate = value;
    }

    /**
     * Gets the value of the oldPatientID property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getOldPatientID() {
        return oldPatientID;
    }

    /**
     * Sets the value of the oldPatientID property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setOldPatientID(String value) {
        this.oldPatientID = value;
    }

    /**
     * Gets the value of the oldPatientName property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getOldPatientName() {
        return oldPatientName;
    }

    /**
     * Sets the value of the oldPatientName property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setOldPatientName(String value) {
        this.oldPatientName = value;
    }

    /**
     * Gets the value of the oldPatientSex property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getOldPatientSex() {
        return oldPatientSex;
    }

    /**
     * Sets the value of the oldPatientSex property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setOldPatientSex(String value) {
        this.oldPatientSex = value;
    }

    /**
     * Gets the value of the orderAlreadyExists property.
     *
     */
    public boolean isOrderAlreadyExists() {
        // Boolean accessors use the is prefix. JAXB does not go through them here, since binding
        // uses the fields.
        return orderAlreadyExists;
    }

    /**
     * Sets the value of the orderAlreadyExists property.
     *
     */
    public void setOrderAlreadyExists(boolean value) {
        this.orderAlreadyExists = value;
    }

    /**
     * Gets the value of the patientBirthDate property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getPatientBirthDate() {
        return patientBirthDate;
    }

    /**
     * Sets the value of the patientBirthDate property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setPatientBirthDate(String value) {
        this.patientBirthDate = value;
    }

    /**
     * Gets the value of the patientIDAlreadyExists property.
     *
     */
    public boolean isPatientIDAlreadyExists() {
        return patientIDAlreadyExists;
    }

    /**
     * Sets the value of the patientIDAlreadyExists property.
     *
     */
    public void setPatientIDAlreadyExists(boolean value) {
        this.patientIDAlreadyExists = value;
    }

    /**
     * Gets the value of the patientName property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getPatientName() {
        return patientName;
    }

    /**
     * Sets the value of the patientName property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setPatientName(String value) {
        this.patientName = value;
    }

    /**
     * Gets the value of the patientSex property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getPatientSex() {
        return patientSex;
    }

    /**
     * Sets the value of the patientSex property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setPatientSex(String value) {
        this.patientSex = value;
    }

    // Plain accessors for ptIDIssuer. With field access they play no part in marshalling.
    public String getPtIDIssuer() {
        return ptIDIssuer;
    }

    public void setPtIDIssuer(String value) {
        this.ptIDIssuer = value;
    }

    /**
     * Gets the value of the reportAlreadyExists property.
     *
     */
    public boolean isReportAlreadyExists() {
        return reportAlreadyExists;
    }

    /**
     * Sets the value of the reportAlreadyExists property.
     *
     */
    public void setReportAlreadyExists(boolean value) {
        this.reportAlreadyExists = value;
    }

}
