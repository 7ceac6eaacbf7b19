package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for observation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="observation">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="address" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="homePhone" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="mimeType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="normalizedPatientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsAccession" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsCodeScheme" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsCreateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         <element name="obsDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         <element name="obsFillOrderNum" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsLaterality" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsPatientId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsPlcrOrderNum" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsProcCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsProcMeaning" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsPtIdIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsReqService" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsStatus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsWorkPhone" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="observationResult" type="observationResult" minOccurs="0"/>
 *         <element name="patientBirthDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="patientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="patientSex" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="reportText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="studyDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         <element name="studyDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="studyInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "observation", propOrder = {
    "address",
    "homePhone",
    "mimeType",
    "normalizedPatientName",
    "obsAccession",
    "obsCodeScheme",
    "obsCreateTime",
    "obsDateTime",
    "obsFillOrderNum",
    "obsLaterality",
    "obsPatientId",
    "obsPlcrOrderNum",
    "obsProcCode",
    "obsProcMeaning",
    "obsPtIdIssuer",
    "obsReqService",
    "obsStatus",
    "obsUid",
    "obsWorkPhone",
    "observationResult",
    "patientBirthDate",
    "patientName",
    "patientSex",
    "reportText",
    "studyDateTime",
    "studyDescription",
    "studyInstanceUid"
})
public class Observation {

    // All 27 elements are optional and bound field by field, written in propOrder. That list
    // follows the character-code order of the names, which is why observationResult comes after
    // obsWorkPhone. Every bound field must appear in propOrder, or JAXB rejects the class. The
    // setters store values as given, with no checks.
    protected String address;
    protected String homePhone;
    protected String mimeType;
    // normalizedPatientName and patientName are separate strings. Nothing here derives one from
    // the other or keeps them consistent.
    protected String normalizedPatientName;
    protected String obsAccession;
    protected String obsCodeScheme;
    // This annotation declares the field as xs:dateTime, matching the schema. Without it, the
    // generated schema type for XMLGregorianCalendar would not be pinned to dateTime.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar obsCreateTime;
    // This is a separate dateTime from obsCreateTime. Nothing here orders the two or requires both
    // to be set.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar obsDateTime;
    protected String obsFillOrderNum;
    protected String obsLaterality;
    // obsPatientId and obsPtIdIssuer travel as independent strings. Nothing pairs them or checks
    // that an issuer is present when an id is.
    protected String obsPatientId;
    protected String obsPlcrOrderNum;
    protected String obsProcCode;
    protected String obsProcMeaning;
    // This is a plain string with no format check. It stays null and omitted unless set.
    protected String obsPtIdIssuer;
    protected String obsReqService;
    protected String obsStatus;
    // ObservationResult also has an obsUid field. The two are independent values, and nothing here
    // checks that they match.
    protected String obsUid;
    protected String obsWorkPhone;
    // This nested element is left out when null. The setter stores the reference rather than a
    // copy.
    protected ObservationResult observationResult;
    // Unlike the three dateTime fields, this is an xs:string. Any text is accepted and passed
    // through, so no date format is enforced.
    protected String patientBirthDate;
    protected String patientName;
    protected String patientSex;
    // JAXB escapes characters such as < and & on output and restores them on input. The report
    // text therefore round-trips as plain text, not as nested elements.
    protected String reportText;
    // This is the third dateTime-typed field. Its value is written in the xs:dateTime lexical form
    // carried by the calendar, with or without a time zone as set.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar studyDateTime;
    protected String studyDescription;
    // The field name ends in "Uid", not "UID" as in the request types. The element name follows
    // the field exactly, so the spelling must stay as it is.
    protected String studyInstanceUid;

    /**
     * Gets the value of the address property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAddress(String value) {
        this.address = value;
    }

    /**
     * Gets the value of the homePhone property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHomePhone() {
        return homePhone;
    }

    /**
     * Sets the value of the homePhone property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHomePhone(String value) {
        this.homePhone = value;
    }

    /**
     * Gets the value of the mimeType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Sets the value of the mimeType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMimeType(String value) {
        this.mimeType = value;
    }

    /**
     * Gets the value of the normalizedPatientName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNormalizedPatientName() {
        return normalizedPatientName;
    }

    /**
     * Sets the value of the normalizedPatientName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNormalizedPatientName(String value) {
        this.normalizedPatientName = value;
    }

    /**
     * Gets the value of the obsAccession property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsAccession() {
        return obsAccession;
    }

    /**
     * Sets the value of the obsAccession property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsAccession(String value) {
        this.obsAccession = value;
    }

    /**
     * Gets the value of the obsCodeScheme property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsCodeScheme() {
        return obsCodeScheme;
    }

    /**
     * Sets the value of the obsCodeScheme property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsCodeScheme(String value) {
        this.obsCodeScheme = value;
    }

    /**
     * Gets the value of the obsCreateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getObsCreateTime() {
        // This returns the stored calendar itself. XMLGregorianCalendar is mutable, so changes
        // made by the caller alter this observation.
        return obsCreateTime;
    }

    /**
     * Sets the value of the obsCreateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setObsCreateTime(XMLGregorianCalendar value) {
        // The calendar reference is kept as given, not copied. Later changes by the caller show up
        // here.
        this.obsCreateTime = value;
    }

    /**
     * Gets the value of the obsDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getObsDateTime() {
        return obsDateTime;
    }

    /**
     * Sets the value of the obsDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setObsDateTime(XMLGregorianCalendar value) {
        this.obsDateTime = value;
    }

    /**
     * Gets the value of the obsFillOrderNum property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsFillOrderNum() {
        return obsFillOrderNum;
    }

    /**
     * Sets the value of the obsFillOrderNum property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsFillOrderNum(String value) {
        this.obsFillOrderNum = value;
    }

    /**
     * Gets the value of the obsLaterality property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsLaterality() {
        return obsLaterality;
    }

    /**
     * Sets the value of the obsLaterality property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsLaterality(String value) {
        this.obsLaterality = value;
    }

    /**
     * Gets the value of the obsPatientId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsPatientId() {
        return obsPatientId;
    }

    /**
     * Sets the value of the obsPatientId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsPatientId(String value) {
        this.obsPatientId = value;
    }

    /**
     * Gets the value of the obsPlcrOrderNum property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsPlcrOrderNum() {
        return obsPlcrOrderNum;
    }

    /**
     * Sets the value of the obsPlcrOrderNum property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsPlcrOrderNum(String value) {
        this.obsPlcrOrderNum = value;
    }

    /**
     * Gets the value of the obsProcCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsProcCode() {
        return obsProcCode;
    }

    /**
     * Sets the value of the obsProcCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsProcCode(String value) {
        this.obsProcCode = value;
    }

    /**
     * Gets the value of the obsProcMeaning property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsProcMeaning() {
        return obsProcMeaning;
    }

    /**
     * Sets the value of the obsProcMeaning property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsProcMeaning(String value) {
        this.obsProcMeaning = value;
    }

    /**
     * Gets the value of the obsPtIdIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsPtIdIssuer() {
        return obsPtIdIssuer;
    }

    /**
     * Sets the value of the obsPtIdIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsPtIdIssuer(String value) {
        this.obsPtIdIssuer = value;
    }

    /**
     * Gets the value of the obsReqService property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsReqService() {
        return obsReqService;
    }

    /**
     * Sets the value of the obsReqService property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsReqService(String value) {
        this.obsReqService = value;
    }

    /**
     * Gets the value of the obsStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsStatus() {
        return obsStatus;
    }

    /**
     * Sets the value of the obsStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsStatus(String value) {
        this.obsStatus = value;
    }

    /**
     * Gets the value of the obsUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsUid() {
        return obsUid;
    }

    /**
     * Sets the value of the obsUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsUid(String value) {
        this.obsUid = value;
    }

    /**
     * Gets the value of the obsWorkPhone property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsWorkPhone() {
        return obsWorkPhone;
    }

    /**
     * Sets the value of the obsWorkPhone property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsWorkPhone(String value) {
        this.obsWorkPhone = value;
    }

    /**
     * Gets the value of the observationResult property.
     * 
     * @return
     *     possible object is
     *     {@link ObservationResult }
     *     
     */
    public ObservationResult getObservationResult() {
        // This returns the nested object itself, so edits to it change this observation.
        return observationResult;
    }

    /**
     * Sets the value of the observationResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObservationResult }
     *     
     */
    public void setObservationResult(ObservationResult value) {
        this.observationResult = value;
    }

    /**
     * Gets the value of the patientBirthDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientBirthDate() {
        return patientBirthDate;
    }

    /**
     * Sets the value of the patientBirthDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientBirthDate(String value) {
        this.patientBirthDate = value;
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
     * Gets the value of the reportText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReportText() {
        return reportText;
    }

    /**
     * Sets the value of the reportText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReportText(String value) {
        this.reportText = value;
    }

    /**
     * Gets the value of the studyDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getStudyDateTime() {
        return studyDateTime;
    }

    /**
     * Sets the value of the studyDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setStudyDateTime(XMLGregorianCalendar value) {
        this.studyDateTime = value;
    }

    /**
     * Gets the value of the studyDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyDescription() {
        return studyDescription;
    }

    /**
     * Sets the value of the studyDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyDescription(String value) {
        this.studyDescription = value;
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
