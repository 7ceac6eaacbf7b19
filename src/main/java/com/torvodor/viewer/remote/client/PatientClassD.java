package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Bound by field access, with propOrder setting the element order. Every field must appear there
 * under its exact name, or the JAXB context cannot be built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientClassD", propOrder = {
    "patientClass",
    "patientClassName",
    "updatedTime",
    "updatedUser",
    "displayInList",
    "isSystemGeneratedClass"
})
public class PatientClassD {

    protected String patientClass;
    protected String patientClassName;
    // @XmlSchemaType makes JAXB write this as an xs:dateTime value, so its text form carries both
    // date and time. A null value omits the element.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar updatedTime;    
    protected String updatedUser;
    // Flags such as this one and isSystemGeneratedClass are strings, not booleans, so any text
    // passes through unchecked.
    protected String displayInList;
    protected String isSystemGeneratedClass;

    /**
     * Gets the value of the patientClass property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientClass() {
        return patientClass;
    }

    /**
     * Sets the value of the patientClass property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientClass(String value) {
        this.patientClass = value;
    }

    /**
     * Gets the value of the patientClassName property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientClassName() {
        return patientClassName;
    }

    /**
     * Sets the value of the patientClassName property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientClassName(String value) {
        this.patientClassName = value;
    }

    /**
     * Gets the value of the updatedTime property.
     * 
     * @return
     *     possible object is {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Sets the value of the updatedTime property.
     * 
     * @param value
     *     allowed object is {@link XMLGregorianCalendar }
     *     
     */
    public void setUpdatedTime(XMLGregorianCalendar value) {
        // Keeps the given calendar instance. XMLGregorianCalendar is mutable, so later changes to
        // that object alter this value.
        this.updatedTime = value;
    }

    /**
     * Gets the value of the updatedUser property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getUpdatedUser() {
        return updatedUser;
    }

    /**
     * Sets the value of the updatedUser property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setUpdatedUser(String value) {
        this.updatedUser = value;
    }

    /**
     * Gets the value of the displayInList property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getDisplayInList() {
        return displayInList;
    }

    /**
     * Sets the value of the displayInList property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setDisplayInList(String value) {
        this.displayInList = value;
    }

    /**
     * Gets the value of the isSystemGeneratedClass property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getIsSystemGeneratedClass() {
        return isSystemGeneratedClass;
    }

    /**
     * Sets the value of the isSystemGeneratedClass property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setIsSystemGeneratedClass(String value) {
        this.isSystemGeneratedClass = value;
    }

}
