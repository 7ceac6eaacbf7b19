package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder here is alphabetical by field name, and element order on the wire follows it. A new
 * field must be declared and also placed in this list, or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "schedProcStep", propOrder = {
    "accessionnumber",
    "modality",
    "patientid",
    "procstartdate",
    "procstarttime",
    "ptidissuer",
    "reqprocid",
    "schedproccomments",
    "schedprocstepid",
    "schphysician",
    "schprocdescr",
    "schproclocation",
    "schprocstatus",
    "schstarttimestamp",
    "schstationname",
    "stationaetitle"
})
public class SchedProcStep {

    // Every String field is nullable, and null values are left out of the marshalled XML.
    protected String accessionnumber;
    protected String modality;
    protected String patientid;
    // The date and time of the procedure start are separate plain strings. JAXB passes them
    // through unparsed, so their format is whatever the other side sends.
    protected String procstartdate;
    protected String procstarttime;
    protected String ptidissuer;
    protected String reqprocid;
    protected String schedproccomments;
    protected String schedprocstepid;
    protected String schphysician;
    protected String schprocdescr;
    protected String schproclocation;
    protected String schprocstatus;
    // Mapped to xs:dateTime, so unlike procstartdate and procstarttime this value is parsed and
    // formatted by JAXB, including any time-zone offset.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar schstarttimestamp;
    protected String schstationname;
    protected String stationaetitle;

    /**
     * Gets the value of the accessionnumber property.
     *
     * @return possible object is {@link String }
     */
    public String getAccessionnumber() {
        return accessionnumber;
    }

    /**
     * Sets the value of the accessionnumber property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAccessionnumber(String value) {
        this.accessionnumber = value;
    }

    /**
     * Gets the value of the modality property.
     *
     * @return possible object is {@link String }
     */
    public String getModality() {
        return modality;
    }

    /**
     * Sets the value of the modality property.
     *
     * @param value allowed object is {@link String }
     */
    public void setModality(String value) {
        this.modality = value;
    }

    /**
     * Gets the value of the patientid property.
     *
     * @return possible object is {@link String }
     */
    public String getPatientid() {
        return patientid;
    }

    /**
     * Sets the value of the patientid property.
     *
     * @param value allowed object is {@link String }
     */
    public void setPatientid(String value) {
        this.patientid = value;
    }

    /**
     * Gets the value of the procstartdate property.
     *
     * @return possible object is {@link String }
     */
    public String getProcstartdate() {
        return procstartdate;
    }

    /**
     * Sets the value of the procstartdate property.
     *
     * @param value allowed object is {@link String }
     */
    public void setProcstartdate(String value) {
        this.procstartdate = value;
    }

    /**
     * Gets the value of the procstarttime property.
     *
     * @return possible object is {@link String }
     */
    public String getProcstarttime() {
        return procstarttime;
    }

    /**
     * Sets the value of the procstarttime property.
     *
     * @param value allowed object is {@link String }
     */
    public void setProcstarttime(String value) {
        this.procstarttime = value;
    }

    /**
     * Gets the value of the ptidissuer property.
     *
     * @return possible object is {@link String }
     */
    public String getPtidissuer() {
        return ptidissuer;
    }

    /**
     * Sets the value of the ptidissuer property.
     *
     * @param value allowed object is {@link String }
     */
    public void setPtidissuer(String value) {
        this.ptidissuer = value;
    }

    /**
     * Gets the value of the reqprocid property.
     *
     * @return possible object is {@link String }
     */
    public String getReqprocid() {
        return reqprocid;
    }

    /**
     * Sets the value of the reqprocid property.
     *
     * @param value allowed object is {@link String }
     */
    public void setReqprocid(String value) {
        this.reqprocid = value;
    }

    /**
     * Gets the value of the schedproccomments property.
     *
     * @return possible object is {@link String }
     */
    public String getSchedproccomments() {
        return schedproccomments;
    }

    /**
     * Sets the value of the schedproccomments property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSchedproccomments(String value) {
        this.schedproccomments = value;
    }

    /**
     * Gets the value of the schedprocstepid property.
     *
     * @return possible object is {@link String }
     */
    public String getSchedprocstepid() {
        return schedprocstepid;
    }

    /**
     * Sets the value of the schedprocstepid property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSchedprocstepid(String value) {
        this.schedprocstepid = value;
    }

    /**
     * Gets the value of the schphysician property.
     *
     * @return possible object is {@link String }
     */
    public String getSchphysician() {
        return schphysician;
    }

    /**
     * Sets the value of the schphysician property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSchphysician(String value) {
        this.schphysician = value;
    }

    /**
     * Gets the value of the schprocdescr property.
     *
     * @return possible object is {@link String }
     */
    public String getSchprocdescr() {
        return schprocdescr;
    }

    /**
     * Sets the value of the schprocdescr property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSchprocdescr(String value) {
        this.schprocdescr = value;
    }

    /**
     * Gets the value of the schproclocation property.
     *
     * @return possible object is {@link String }
     */
    public String getSchproclocation() {
        return schproclocation;
    }

    /**
     * Sets the value of the schproclocation property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSchproclocation(String value) {
        this.schproclocation = value;
    }

    /**
     * Gets the value of the schprocstatus property.
     *
     * @return possible object is {@link String }
     */
    public String getSchprocstatus() {
        return schprocstatus;
    }

    /**
     * Sets the value of the schprocstatus property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSchprocstatus(String value) {
        this.schprocstatus = value;
    }

    /**
     * Gets the value of the schstarttimestamp property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getSchstarttimestamp() {
        // This returns the field's own calendar object, so changes made through it alter this
        // step.
        return schstarttimestamp;
    }

    /**
     * Sets the value of the schstarttimestamp property.
     *
     * @param value allowed object is {@link XMLGregorianCalendar }
     */
    public void setSchstarttimestamp(XMLGregorianCalendar value) {
        this.schstarttimestamp = value;
    }

    /**
     * Gets the value of the schstationname property.
     *
     * @return possible object is {@link String }
     */
    public String getSchstationname() {
        return schstationname;
    }

    /**
     * Sets the value of the schstationname property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSchstationname(String value) {
        this.schstationname = value;
    }

    /**
     * Gets the value of the stationaetitle property.
     *
     * @return possible object is {@link String }
     */
    public String getStationaetitle() {
        return stationaetitle;
    }

    /**
     * Sets the value of the stationaetitle property.
     *
     * @param value allowed object is {@link String }
     */
    public void setStationaetitle(String value) {
        this.stationaetitle = value;
    }

}
