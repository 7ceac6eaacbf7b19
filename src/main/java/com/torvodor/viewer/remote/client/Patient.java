package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Marshalled by field access: JAXB reads and writes the fields directly, so logic added to a
 * getter or setter is not applied when XML is read or written. propOrder must list every field by
 * its exact Java name. A field added without a matching entry, or an entry with no field, makes
 * creation of the JAXB context fail. The list also sets the order of child elements in the XML,
 * alphabetical here, and reordering it changes the element sequence sent to the service. A field
 * left null is written as no element at all.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patient", propOrder = {
    "address",
    "cellphone",
    "confidentiality",
    "creationtimestamp",
    "email",
    "hl7Xml",
    "homephone",
    "id",
    "lastmodifiedby",
    "normalizedPatientname",
    "patientadmitstate",
    "patientbirthdate",
    "patientname",
    "patientsex",
    "patientstate",
    "patientweight",
    "pregstatus",
    "refptsopclass",
    "refptsopinstuid",
    "specialneeds",
    "validated",
    "workphone"
})
public class Patient {

    protected String address;
    protected String cellphone;
    protected String confidentiality;
    // Timestamps and dates in this class are plain strings. Nothing here parses or checks their
    // format, so whatever text is set is sent unchanged.
    protected String creationtimestamp;
    protected String email;
    // Carries HL7 content as plain text. JAXB escapes any markup in it when writing, so it travels
    // as character data, not as nested XML elements.
    protected String hl7Xml;
    protected String homephone;
    // The only field typed as a structured object rather than text.
    protected PatientKey id;
    protected String lastmodifiedby;
    // Held apart from patientname; setting either one never updates the other, so both are set
    // separately if both are to be sent.
    protected String normalizedPatientname;
    protected String patientadmitstate;
    protected String patientbirthdate;
    protected String patientname;
    protected String patientsex;
    protected String patientstate;
    // Weight is text as well, so units and number format are not checked on this side.
    protected String patientweight;
    // Boxed Integer rather than int, so an absent element stays null and can be told apart from an
    // explicit 0. Unboxing the getter result without a null check throws NullPointerException.
    protected Integer pregstatus;
    protected String refptsopclass;
    protected String refptsopinstuid;
    protected String specialneeds;
    // A string, not a boolean: any text is accepted and sent as is.
    protected String validated;
    protected String workphone;

    /**
     * Gets the value of the address property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setAddress(String value) {
        this.address = value;
    }

    /**
     * Gets the value of the cellphone property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getCellphone() {
        return cellphone;
    }

    /**
     * Sets the value of the cellphone property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setCellphone(String value) {
        this.cellphone = value;
    }

    /**
     * Gets the value of the confidentiality property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getConfidentiality() {
        return confidentiality;
    }

    /**
     * Sets the value of the confidentiality property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setConfidentiality(String value) {
        this.confidentiality = value;
    }

    /**
     * Gets the value of the creationtimestamp property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getCreationtimestamp() {
        return creationtimestamp;
    }

    /**
     * Sets the value of the creationtimestamp property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setCreationtimestamp(String value) {
        this.creationtimestamp = value;
    }

    /**
     * Gets the value of the email property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the value of the email property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * Gets the value of the hl7Xml property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getHl7Xml() {
        return hl7Xml;
    }

    /**
     * Sets the value of the hl7Xml property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setHl7Xml(String value) {
        this.hl7Xml = value;
    }

    /**
     * Gets the value of the homephone property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getHomephone() {
        return homephone;
    }

    /**
     * Sets the value of the homephone property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setHomephone(String value) {
        this.homephone = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is {@link PatientKey }
     *     
     */
    public PatientKey getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is {@link PatientKey }
     *     
     */
    public void setId(PatientKey value) {
        // Keeps the same PatientKey instance, so later changes to that object are seen through
        // this Patient. Passing null drops the id element from the XML.
        this.id = value;
    }
    
    /**
     * Gets the value of the lastmodifiedby property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getLastmodifiedby() {
        return lastmodifiedby;
    }

    /**
     * Sets the value of the lastmodifiedby property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setLastmodifiedby(String value) {
        this.lastmodifiedby = value;
    }

    /**
     * Gets the value of the normalizedPatientname property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getNormalizedPatientname() {
        return normalizedPatientname;
    }

    /**
     * Sets the value of the normalizedPatientname property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setNormalizedPatientname(String value) {
        this.normalizedPatientname = value;
    }

    /**
     * Gets the value of the patientadmitstate property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientadmitstate() {
        return patientadmitstate;
    }

    /**
     * Sets the value of the patientadmitstate property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientadmitstate(String value) {
        this.patientadmitstate = value;
    }

    /**
     * Gets the value of the patientbirthdate property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientbirthdate() {
        return patientbirthdate;
    }

    /**
     * Sets the value of the patientbirthdate property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientbirthdate(String value) {
        this.patientbirthdate = value;
    }

    /**
     * Gets the value of the patientname property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientname() {
        return patientname;
    }

    /**
     * Sets the value of the patientname property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientname(String value) {
        this.patientname = value;
    }

    /**
     * Gets the value of the patientsex property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientsex() {
        return patientsex;
    }

    /**
     * Sets the value of the patientsex property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientsex(String value) {
        this.patientsex = value;
    }

    /**
     * Gets the value of the patientstate property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientstate() {
        return patientstate;
    }

    /**
     * Sets the value of the patientstate property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientstate(String value) {
        this.patientstate = value;
    }

    /**
     * Gets the value of the patientweight property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getPatientweight() {
        return patientweight;
    }

    /**
     * Sets the value of the patientweight property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setPatientweight(String value) {
        this.patientweight = value;
    }

    /**
     * Gets the value of the pregstatus property.
     * 
     * @return
     *     possible object is {@link Integer }
     *     
     */
    public Integer getPregstatus() {
        return pregstatus;
    }

    /**
     * Sets the value of the pregstatus property.
     * 
     * @param value
     *     allowed object is {@link Integer }
     *     
     */
    public void setPregstatus(Integer value) {
        // Accepts null to clear the value; no range is enforced on the number.
        this.pregstatus = value;
    }

    /**
     * Gets the value of the refptsopclass property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getRefptsopclass() {
        return refptsopclass;
    }

    /**
     * Sets the value of the refptsopclass property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setRefptsopclass(String value) {
        this.refptsopclass = value;
    }

    /**
     * Gets the value of the refptsopinstuid property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getRefptsopinstuid() {
        return refptsopinstuid;
    }

    /**
     * Sets the value of the refptsopinstuid property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setRefptsopinstuid(String value) {
        this.refptsopinstuid = value;
    }

    /**
     * Gets the value of the specialneeds property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getSpecialneeds() {
        return specialneeds;
    }

    /**
     * Sets the value of the specialneeds property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setSpecialneeds(String value) {
        this.specialneeds = value;
    }

    /**
     * Gets the value of the validated property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getValidated() {
        return validated;
    }

    /**
     * Sets the value of the validated property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setValidated(String value) {
        this.validated = value;
    }

    /**
     * Gets the value of the workphone property.
     * 
     * @return
     *     possible object is {@link String }
     *     
     */
    public String getWorkphone() {
        return workphone;
    }

    /**
     * Sets the value of the workphone property.
     * 
     * @param value
     *     allowed object is {@link String }
     *     
     */
    public void setWorkphone(String value) {
        this.workphone = value;
    }

}
