package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, propOrder must match each field name exactly, including the mixed-case
 * orderStatus and reqProcs. A missing or misspelt entry makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "srvReq", propOrder = { "accessionnumber", "admissionid", "admitdate", "admittime", "curlocation", "dischdate", "dischtime", "fillerorder", "orderStatus", "ordphysicianid", "patientclass", "patientid", "placerorder", "ptidissuer", "refphysician", "refphysid", "reqProcs", "reqphysician", "reqphysid", "srsubmitter" })
public class SrvReq {

    // Every scalar here is a String. A null value omits its element from the XML, so absent and
    // null cannot be told apart.
    protected String accessionnumber;
    protected String admissionid;
    // Dates and times are plain strings, with date and time in separate elements. No format is
    // parsed or checked on either side.
    protected String admitdate;
    protected String admittime;
    protected String curlocation;
    protected String dischdate;
    protected String dischtime;
    protected String fillerorder;
    // A nillable list element means an entry may come back as null within the list.
    @XmlElement(nillable = true)
    protected List<OrderStatus> orderStatus;
    protected String ordphysicianid;
    protected String patientclass;
    // The patient id and its issuer travel as two separate strings with no link enforced here.
    protected String patientid;
    protected String placerorder;
    protected String ptidissuer;
    protected String refphysician;
    protected String refphysid;
    // Like orderStatus, entries may be xsi:nil and unmarshal as nulls.
    @XmlElement(nillable = true)
    protected List<ReqProc> reqProcs;
    protected String reqphysician;
    protected String reqphysid;
    protected String srsubmitter;

    /**
     * Gets the value of the accessionnumber property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getAccessionnumber() {
        return accessionnumber;
    }

    /**
     * Sets the value of the accessionnumber property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setAccessionnumber(String value) {
        // The value is stored as given. No trimming, length check or format check is done here.
        this.accessionnumber = value;
    }

    /**
     * Gets the value of the admissionid property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getAdmissionid() {
        return admissionid;
    }

    /**
     * Sets the value of the admissionid property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setAdmissionid(String value) {
        this.admissionid = value;
    }

    /**
     * Gets the value of the admitdate property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getAdmitdate() {
        return admitdate;
    }

    /**
     * Sets the value of the admitdate property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setAdmitdate(String value) {
        this.admitdate = value;
    }

    /**
     * Gets the value of the admittime property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getAdmittime() {
        return admittime;
    }

    /**
     * Sets the value of the admittime property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setAdmittime(String value) {
        this.admittime = value;
    }

    /**
     * Gets the value of the curlocation property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getCurlocation() {
        return curlocation;
    }

    /**
     * Sets the value of the curlocation property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setCurlocation(String value) {
        this.curlocation = value;
    }

    /**
     * Gets the value of the dischdate property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getDischdate() {
        return dischdate;
    }

    /**
     * Sets the value of the dischdate property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setDischdate(String value) {
        this.dischdate = value;
    }

    /**
     * Gets the value of the dischtime property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getDischtime() {
        return dischtime;
    }

    /**
     * Sets the value of the dischtime property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setDischtime(String value) {
        this.dischtime = value;
    }

    /**
     * Gets the value of the fillerorder property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getFillerorder() {
        return fillerorder;
    }

    /**
     * Sets the value of the fillerorder property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setFillerorder(String value) {
        this.fillerorder = value;
    }

    /**
     * Gets the value of the orderStatus property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the orderStatus property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOrderStatus().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OrderStatus }
     * 
     * 
     */
    public List<OrderStatus> getOrderStatus() {
        // The list is created lazily, so an object with no orderStatus elements returns an empty
        // list here, never null. With no setter, changes go through this live list.
        if (orderStatus == null) {
            orderStatus = new ArrayList<OrderStatus>();
        }
        return this.orderStatus;
    }

    /**
     * Gets the value of the ordphysicianid property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getOrdphysicianid() {
        return ordphysicianid;
    }

    /**
     * Sets the value of the ordphysicianid property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setOrdphysicianid(String value) {
        this.ordphysicianid = value;
    }

    /**
     * Gets the value of the patientclass property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPatientclass() {
        return patientclass;
    }

    /**
     * Sets the value of the patientclass property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPatientclass(String value) {
        this.patientclass = value;
    }

    /**
     * Gets the value of the patientid property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPatientid() {
        return patientid;
    }

    /**
     * Sets the value of the patientid property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPatientid(String value) {
        this.patientid = value;
    }

    /**
     * Gets the value of the placerorder property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPlacerorder() {
        return placerorder;
    }

    /**
     * Sets the value of the placerorder property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPlacerorder(String value) {
        this.placerorder = value;
    }

    /**
     * Gets the value of the ptidissuer property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPtidissuer() {
        return ptidissuer;
    }

    /**
     * Sets the value of the ptidissuer property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPtidissuer(String value) {
        this.ptidissuer = value;
    }

    /**
     * Gets the value of the refphysician property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getRefphysician() {
        return refphysician;
    }

    /**
     * Sets the value of the refphysician property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setRefphysician(String value) {
        this.refphysician = value;
    }

    /**
     * Gets the value of the refphysid property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getRefphysid() {
        return refphysid;
    }

    /**
     * Sets the value of the refphysid property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setRefphysid(String value) {
        this.refphysid = value;
    }

    /**
     * Gets the value of the reqProcs property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the reqProcs property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReqProcs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReqProc }
     * 
     * 
     */
    public List<ReqProc> getReqProcs() {
        // This is the same lazy creation as orderStatus. To replace the contents, clear the
        // returned list and add to it. Assigning a new list is not possible from outside.
        if (reqProcs == null) {
            reqProcs = new ArrayList<ReqProc>();
        }
        return this.reqProcs;
    }

    /**
     * Gets the value of the reqphysician property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getReqphysician() {
        return reqphysician;
    }

    /**
     * Sets the value of the reqphysician property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setReqphysician(String value) {
        this.reqphysician = value;
    }

    /**
     * Gets the value of the reqphysid property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getReqphysid() {
        return reqphysid;
    }

    /**
     * Sets the value of the reqphysid property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setReqphysid(String value) {
        this.reqphysid = value;
    }

    /**
     * Gets the value of the srsubmitter property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getSrsubmitter() {
        return srsubmitter;
    }

    /**
     * Sets the value of the srsubmitter property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setSrsubmitter(String value) {
        this.srsubmitter = value;
    }

}
