package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for qcStudyState complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="qcStudyState">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="pendingQCReason" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="state" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcStudyState", propOrder = {
    "pendingQCReason",
    "state",
    "studyInstanceUID"
})
public class QcStudyState {

    // Access is by field, so each field name is its XML element name and propOrder fixes their
    // order on the wire. All three elements are optional, so a null field is left out of the
    // message.
    protected String pendingQCReason;
    // StudyState is written as its string value. The schema sees only xs:string, so which values
    // are allowed is fixed by StudyState, not by the schema.
    @XmlSchemaType(name = "string")
    protected StudyState state;
    protected String studyInstanceUID;

    /**
     * Gets the value of the pendingQCReason property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPendingQCReason() {
        return pendingQCReason;
    }

    /**
     * Sets the value of the pendingQCReason property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPendingQCReason(String value) {
        this.pendingQCReason = value;
    }

    /**
     * Gets the value of the state property.
     * 
     * @return
     *     possible object is
     *     {@link StudyState }
     *     
     */
    public StudyState getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *     allowed object is
     *     {@link StudyState }
     *     
     */
    public void setState(StudyState value) {
        // Passing null clears the state, and the next marshalled message omits the element.
        this.state = value;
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

}
