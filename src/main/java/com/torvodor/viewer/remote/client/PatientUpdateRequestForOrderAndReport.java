package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder here follows declaration order rather than the alphabet. The elements go out as
 * patient, reasonForChange, operator, then isUpdateOrderAndReport.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientUpdateRequestForOrderAndReport", propOrder = {"patient", "reasonForChange", "operator", "isUpdateOrderAndReport"})
public class PatientUpdateRequestForOrderAndReport {

    // The setter stores the reference it is given, not a copy. Changes made to that PatientInfo
    // after setPatient are present when the request is written.
    protected PatientInfo patient;
    protected String reasonForChange;
    protected String operator;
    // This is a primitive boolean, so it is always written and reads as false when never set or
    // absent on input. The element keeps the "is" prefix because binding is by field.
    protected boolean isUpdateOrderAndReport;

    /**
     * Gets the value of the patient property.
     * 
     * @return
     *     possible object is
     *     {@link PatientInfo }
     *     
     */
    public PatientInfo getPatient() {
        return patient;
    }

    /**
     * Sets the value of the patient property.
     * 
     * @param value
     *     allowed object is
     *     {@link PatientInfo }
     *     
     */
    public void setPatient(PatientInfo value) {
        this.patient = value;
    }

    /**
     * Gets the value of the reasonForChange property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReasonForChange() {
        return reasonForChange;
    }

    /**
     * Sets the value of the reasonForChange property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReasonForChange(String value) {
        this.reasonForChange = value;
    }

    /**
     * Gets the value of the operator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Sets the value of the operator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOperator(String value) {
        this.operator = value;
    }

    /**
     * Gets the value of the isUpdateOrderAndReport property.
     * 
     */
    public boolean isIsUpdateOrderAndReport() {
        // The doubled "isIs" comes from the field name. Renaming this accessor leaves the XML
        // unchanged, but renaming the field changes the element.
        return isUpdateOrderAndReport;
    }

    /**
     * Sets the value of the isUpdateOrderAndReport property.
     * 
     */
    public void setIsUpdateOrderAndReport(boolean value) {
        this.isUpdateOrderAndReport = value;
    }

}
