package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for examIdentifier complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="examIdentifier">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="accessionNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="patientId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ptIdIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="studyInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "examIdentifier", propOrder = {
    "accessionNumber",
    "patientId",
    "ptIdIssuer",
    "studyInstanceUid"
})
public class ExamIdentifier {

    // Under field access these names are the element names, with this exact casing: patientId and
    // studyInstanceUid. ExamKey uses patientID and studyInstanceUID, and XML names are
    // case-sensitive. Values therefore have to be copied field by field between the two types,
    // never matched by name.
    protected String accessionNumber;
    protected String patientId;
    // ptIdIssuer is kept as an opaque string; nothing here relates it to patientId.
    protected String ptIdIssuer;
    protected String studyInstanceUid;

    /**
     * Gets the value of the accessionNumber property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAccessionNumber() {
        // All four fields are optional and nothing checks that any is set. An instance with every
        // field null marshals as an examIdentifier element with no children.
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
        // No format or length check; null clears the element from the output.
        this.accessionNumber = value;
    }

    /**
     * Gets the value of the patientId property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Sets the value of the patientId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPatientId(String value) {
        this.patientId = value;
    }

    /**
     * Gets the value of the ptIdIssuer property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    /**
     * Sets the value of the ptIdIssuer property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

    /**
     * Gets the value of the studyInstanceUid property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    /**
     * Sets the value of the studyInstanceUid property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setStudyInstanceUid(String value) {
        this.studyInstanceUid = value;
    }

}
