package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for workflowStatusUpdateBean complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="workflowStatusUpdateBean"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="accType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="accessionNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="dimensions" type="{http://torvodor.com/viewer/remote/client}statusDimensionUpdateForm" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="examDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="fontSize" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="modality" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientDob" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientSex" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ptIDIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="requesterAddress" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="requesterLogin" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="scheme" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="studyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="unsetDropDownText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="worklistID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workflowStatusUpdateBean", propOrder = {
    "accType",
    "accessionNumber",
    "dimensions",
    "examDescription",
    "fontSize",
    "modality",
    "patientDob",
    "patientID",
    "patientName",
    "patientSex",
    "ptIDIssuer",
    "requesterAddress",
    "requesterLogin",
    "scheme",
    "studyInstanceUID",
    "unsetDropDownText",
    "worklistID"
})
public class WorkflowStatusUpdateBean {

    // With field access JAXB reads and writes these fields directly and bypasses the accessors, so
    // logic added to a getter or setter does not run while marshalling or unmarshalling. Each
    // field name is also its element name and must stay listed in propOrder. A field left out of
    // that list, or a name in the list with no matching field, stops the JAXB context from being
    // built.
    protected String accType;
    protected String accessionNumber;
    // Because the element is nillable, the list may carry null entries. A null is written as an
    // empty element marked xsi:nil rather than dropped, and such an element reads back as a null
    // entry, so code that walks this list must allow for nulls. No elements are written when the
    // list is null or empty.
    @XmlElement(nillable = true)
    protected List<StatusDimensionUpdateForm> dimensions;
    protected String examDescription;
    // fontSize and patientDob travel as plain strings; nothing in this class checks that they
    // parse as a number or a date.
    protected String fontSize;
    protected String modality;
    protected String patientDob;
    protected String patientID;
    protected String patientName;
    protected String patientSex;
    protected String ptIDIssuer;
    protected String requesterAddress;
    protected String requesterLogin;
    protected String scheme;
    protected String studyInstanceUID;
    protected String unsetDropDownText;
    // Every String field here is optional. A null value leaves its element out of the XML, while
    // an empty string writes an empty element, so the two are not the same on the wire.
    protected String worklistID;

    /**
     * Gets the value of the accType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccType() {
        return accType;
    }

    /**
     * Sets the value of the accType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccType(String value) {
        // No validation or trimming is done by any setter in this class; the value given,
        // including null, is stored and marshalled as is.
        this.accType = value;
    }

    /**
     * Gets the value of the accessionNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccessionNumber() {
        return accessionNumber;
    }

    /**
     * Sets the value of the accessionNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    /**
     * Gets the value of the dimensions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dimensions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDimensions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StatusDimensionUpdateForm }
     * 
     * 
     */
    public List<StatusDimensionUpdateForm> getDimensions() {
        // The list is created on first use so this getter never returns null, and callers fill it
        // through the returned reference because there is no setter. After any call the field is
        // non-null, but an empty list still marshals to no elements, so the XML output is
        // unchanged.
        if (dimensions == null) {
            dimensions = new ArrayList<StatusDimensionUpdateForm>();
        }
        // This is the live list, not a copy; whatever the caller adds or removes is what will be
        // marshalled.
        return this.dimensions;
    }

    /**
     * Gets the value of the examDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExamDescription() {
        return examDescription;
    }

    /**
     * Sets the value of the examDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExamDescription(String value) {
        this.examDescription = value;
    }

    /**
     * Gets the value of the fontSize property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFontSize() {
        return fontSize;
    }

    /**
     * Sets the value of the fontSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFontSize(String value) {
        this.fontSize = value;
    }

    /**
     * Gets the value of the modality property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getModality() {
        return modality;
    }

    /**
     * Sets the value of the modality property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModality(String value) {
        this.modality = value;
    }

    /**
     * Gets the value of the patientDob property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientDob() {
        return patientDob;
    }

    /**
     * Sets the value of the patientDob property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientDob(String value) {
        this.patientDob = value;
    }

    /**
     * Gets the value of the patientID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientID() {
        return patientID;
    }

    /**
     * Sets the value of the patientID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientID(String value) {
        this.patientID = value;
    }

    /**
     * Gets the value of the patientName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientName() {
        return patientName;
    }

    /**
     * Sets the value of the patientName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientName(String value) {
        this.patientName = value;
    }

    /**
     * Gets the value of the patientSex property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientSex() {
        return patientSex;
    }

    /**
     * Sets the value of the patientSex property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientSex(String value) {
        this.patientSex = value;
    }

    /**
     * Gets the value of the ptIDIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPtIDIssuer() {
        return ptIDIssuer;
    }

    /**
     * Sets the value of the ptIDIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPtIDIssuer(String value) {
        this.ptIDIssuer = value;
    }

    /**
     * Gets the value of the requesterAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequesterAddress() {
        return requesterAddress;
    }

    /**
     * Sets the value of the requesterAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequesterAddress(String value) {
        this.requesterAddress = value;
    }

    /**
     * Gets the value of the requesterLogin property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequesterLogin() {
        return requesterLogin;
    }

    /**
     * Sets the value of the requesterLogin property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequesterLogin(String value) {
        this.requesterLogin = value;
    }

    /**
     * Gets the value of the scheme property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setScheme(String value) {
        this.scheme = value;
    }

    /**
     * Gets the value of the studyInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    /**
     * Sets the value of the studyInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyInstanceUID(String value) {
        this.studyInstanceUID = value;
    }

    /**
     * Gets the value of the unsetDropDownText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUnsetDropDownText() {
        return unsetDropDownText;
    }

    /**
     * Sets the value of the unsetDropDownText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUnsetDropDownText(String value) {
        this.unsetDropDownText = value;
    }

    /**
     * Gets the value of the worklistID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWorklistID() {
        return worklistID;
    }

    /**
     * Sets the value of the worklistID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWorklistID(String value) {
        this.worklistID = value;
    }

}
