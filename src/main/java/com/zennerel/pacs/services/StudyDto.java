package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for studyDto complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="studyDto"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="studyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="torvodorStudyUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="torvodorStudyID" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="stationID" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="torvodorState" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="clinicalState" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="archiveState1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="archiveState2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="archiveLocation1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="archiveLocation2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="currentArchiveLib" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="modality" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="torvodorMachineID" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="risValidated" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="dicomValidated" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="studySummary" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="modifiedDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/&gt;
 *         &lt;element name="studyReportURL" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="studyDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="studyTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="studyDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/&gt;
 *         &lt;element name="studyID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="stationName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="studyDescription" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="accessionNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="referPhysician" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="normalizedReferPhysician" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="readingPhysician" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="normalizedReadingPhysician" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="normalizedPatientName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientBirthDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientSex" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientAge" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientWeight" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="storingAETitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="accessTime" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="numStudySeries" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="numStudyImages" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="nStudyViewImages" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="nStudyViewSeries" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="patientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="normalizedPatientID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ptIDIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="normalizedPtIDIssuer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="keyImages" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="imageTypes" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="origstationID" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="compressedImgFlg" type="{http://www.w3.org/2001/XMLSchema}short"/&gt;
 *         &lt;element name="reconstImgFlg" type="{http://www.w3.org/2001/XMLSchema}short"/&gt;
 *         &lt;element name="telemedImageFlag" type="{http://www.w3.org/2001/XMLSchema}short"/&gt;
 *         &lt;element name="archRestoredFlag" type="{http://www.w3.org/2001/XMLSchema}short"/&gt;
 *         &lt;element name="migratedImgFlag" type="{http://www.w3.org/2001/XMLSchema}short"/&gt;
 *         &lt;element name="studyLogStatus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="errorSeverity" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="torvodorValidation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="institution" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="losslessStatus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="anonFlag" type="{http://www.w3.org/2001/XMLSchema}short"/&gt;
 *         &lt;element name="mergePacsAETitlePath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="priorOrPrimary" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientSize" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="patientAgeInDays" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="virtualLocation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="series" type="seriesDto" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studyDto", propOrder = {
    "studyInstanceUID",
    "torvodorStudyUID",
    "torvodorStudyID",
    "stationID",
    "torvodorState",
    "clinicalState",
    "archiveState1",
    "archiveState2",
    "archiveLocation1",
    "archiveLocation2",
    "currentArchiveLib",
    "modality",
    "torvodorMachineID",
    "risValidated",
    "dicomValidated",
    "studySummary",
    "modifiedDate",
    "studyReportURL",
    "id",
    "studyDate",
    "studyTime",
    "studyDateTime",
    "studyID",
    "stationName",
    "studyDescription",
    "accessionNumber",
    "referPhysician",
    "normalizedReferPhysician",
    "readingPhysician",
    "normalizedReadingPhysician",
    "patientName",
    "normalizedPatientName",
    "patientBirthDate",
    "patientSex",
    "patientAge",
    "patientWeight",
    "storingAETitle",
    "accessTime",
    "numStudySeries",
    "numStudyImages",
    "nStudyViewImages",
    "nStudyViewSeries",
    "patientID",
    "normalizedPatientID",
    "ptIDIssuer",
    "normalizedPtIDIssuer",
    "keyImages",
    "imageTypes",
    "origstationID",
    "compressedImgFlg",
    "reconstImgFlg",
    "telemedImageFlag",
    "archRestoredFlag",
    "migratedImgFlag",
    "studyLogStatus",
    "errorSeverity",
    "torvodorValidation",
    "institution",
    "losslessStatus",
    "anonFlag",
    "mergePacsAETitlePath",
    "priorOrPrimary",
    "patientSize",
    "patientAgeInDays",
    "virtualLocation",
    "series"
})
public class StudyDto {

    // FIELD access binds each field below by its own name, and every field must also be listed in
    // propOrder, or creating the JAXBContext fails. Adding or renaming a field means editing
    // propOrder in the same step.
    protected String studyInstanceUID;
    // Optional string. Null leaves the element out when marshalling, while an empty string is
    // written as an empty element, so the two are not interchangeable on the wire.
    protected String torvodorStudyUID;
    // Integer rather than int because the schema marks the element optional; null means absent,
    // distinct from an explicit 0.
    protected Integer torvodorStudyID;
    // stationID and origstationID are separate optional values. Nothing in this class copies one
    // into the other or checks that they agree.
    protected Integer stationID;
    protected String torvodorState;
    // Free-form string; no set of allowed states is enforced here, on set or on unmarshalling.
    protected String clinicalState;
    // archiveState1/2 and archiveLocation1/2 are independent fields. Setting one leaves the others
    // untouched, and nothing checks that a state and a location are set together.
    protected String archiveState1;
    protected String archiveState2;
    protected String archiveLocation1;
    protected String archiveLocation2;
    // Plain optional string with no relation enforced to the archive state or location fields.
    protected String currentArchiveLib;
    protected String modality;
    protected Integer torvodorMachineID;
    // risValidated and dicomValidated are Integers, not Booleans. Any int value, or null, is
    // accepted and passed through unchanged.
    protected Integer risValidated;
    protected Integer dicomValidated;
    protected String studySummary;
    // Forces the xs:dateTime form when marshalling. Without it the output form would follow
    // whichever fields the calendar has set.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar modifiedDate;
    // Kept as a plain string; no URL syntax is checked.
    protected String studyReportURL;
    // id and torvodorStudyID are bound to different elements, and the class does not keep them in
    // step.
    protected Integer id;
    // studyDate and studyTime are raw strings with no parsing or format check, held apart from
    // studyDateTime. The three can disagree and nothing here reconciles them.
    protected String studyDate;
    protected String studyTime;
    // Same dateTime binding as modifiedDate; null when the element is absent.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar studyDateTime;
    protected String studyID;
    protected String stationName;
    protected String studyDescription;
    // Optional string stored verbatim; no uniqueness or format rule is applied in this class.
    protected String accessionNumber;
    protected String referPhysician;
    // Each normalized* field is stored independently of its raw counterpart. Setting
    // referPhysician does not update normalizedReferPhysician, so callers must set both.
    protected String normalizedReferPhysician;
    protected String readingPhysician;
    protected String normalizedReadingPhysician;
    // patientName and normalizedPatientName are separate fields. Neither is derived from the other
    // here.
    protected String patientName;
    protected String normalizedPatientName;
    // Birth date, age, weight and size are all strings, so no date or numeric check happens on set
    // or on unmarshalling.
    protected String patientBirthDate;
    protected String patientSex;
    // patientAge (a string) and patientAgeInDays (an Integer) are independent. Neither is computed
    // from the other or from patientBirthDate.
    protected String patientAge;
    protected String patientWeight;
    protected String storingAETitle;
    // Optional Integer, null when absent, so code that unboxes it must check for null first.
    protected Integer accessTime;
    // numStudySeries is a stored count, not derived from the series list. It can differ from
    // getSeries().size(), and nothing here keeps them equal.
    protected Integer numStudySeries;
    protected Integer numStudyImages;
    // The element name comes from this field, so the XML stays nStudyViewImages even though the
    // accessors are getNStudyViewImages and setNStudyViewImages.
    protected Integer nStudyViewImages;
    protected Integer nStudyViewSeries;
    // patientID, normalizedPatientID, ptIDIssuer and normalizedPtIDIssuer are four unrelated
    // fields as far as this class goes; none is filled from another.
    protected String patientID;
    protected String normalizedPatientID;
    protected String ptIDIssuer;
    protected String normalizedPtIDIssuer;
    // keyImages and imageTypes are single strings, not lists. Any internal structure is up to the
    // callers.
    protected String keyImages;
    protected String imageTypes;
    protected Integer origstationID;
    // This and the next four flags are primitive shorts because the schema makes them required. A
    // missing element leaves 0, and marshalling always writes a value, 0 included.
    protected short compressedImgFlg;
    protected short reconstImgFlg;
    protected short telemedImageFlag;
    protected short archRestoredFlag;
    protected short migratedImgFlag;
    protected String studyLogStatus;
    // Optional Integer with no range check; null means the element was absent.
    protected Integer errorSeverity;
    protected String torvodorValidation;
    protected String institution;
    protected String losslessStatus;
    // Also a required short, so after unmarshalling an unset anonFlag reads as 0, the same as an
    // explicit 0.
    protected short anonFlag;
    protected String mergePacsAETitlePath;
    protected String priorOrPrimary;
    protected String patientSize;
    // May be null independently of patientAge. Negative or other out-of-range values are not
    // rejected.
    protected Integer patientAgeInDays;
    protected String virtualLocation;
    // nillable=true makes JAXB write a null list entry as a series element with xsi:nil="true"
    // instead of dropping it, and read such an element back as a null entry. Code walking
    // getSeries() must allow null items.
    @XmlElement(nillable = true)
    protected List<SeriesDto> series;

    /**
     * Gets the value of the studyInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyInstanceUID() {
        // Returns null when the element was absent or was never set.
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
        // Stored as given, with no trimming or check. Null removes the element from the marshalled
        // XML.
        this.studyInstanceUID = value;
    }

    /**
     * Gets the value of the torvodorStudyUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTorvodorStudyUID() {
        return torvodorStudyUID;
    }

    /**
     * Sets the value of the torvodorStudyUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTorvodorStudyUID(String value) {
        this.torvodorStudyUID = value;
    }

    /**
     * Gets the value of the torvodorStudyID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTorvodorStudyID() {
        // Unboxing this to int without a null check throws NullPointerException when the element
        // was absent.
        return torvodorStudyID;
    }

    /**
     * Sets the value of the torvodorStudyID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTorvodorStudyID(Integer value) {
        this.torvodorStudyID = value;
    }

    /**
     * Gets the value of the stationID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getStationID() {
        return stationID;
    }

    /**
     * Sets the value of the stationID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setStationID(Integer value) {
        this.stationID = value;
    }

    /**
     * Gets the value of the torvodorState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTorvodorState() {
        return torvodorState;
    }

    /**
     * Sets the value of the torvodorState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTorvodorState(String value) {
        this.torvodorState = value;
    }

    /**
     * Gets the value of the clinicalState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClinicalState() {
        return clinicalState;
    }

    /**
     * Sets the value of the clinicalState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClinicalState(String value) {
        this.clinicalState = value;
    }

    /**
     * Gets the value of the archiveState1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveState1() {
        return archiveState1;
    }

    /**
     * Sets the value of the archiveState1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveState1(String value) {
        this.archiveState1 = value;
    }

    /**
     * Gets the value of the archiveState2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveState2() {
        return archiveState2;
    }

    /**
     * Sets the value of the archiveState2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveState2(String value) {
        this.archiveState2 = value;
    }

    /**
     * Gets the value of the archiveLocation1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveLocation1() {
        return archiveLocation1;
    }

    /**
     * Sets the value of the archiveLocation1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveLocation1(String value) {
        this.archiveLocation1 = value;
    }

    /**
     * Gets the value of the archiveLocation2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveLocation2() {
        return archiveLocation2;
    }

    /**
     * Sets the value of the archiveLocation2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveLocation2(String value) {
        this.archiveLocation2 = value;
    }

    /**
     * Gets the value of the currentArchiveLib property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCurrentArchiveLib() {
        return currentArchiveLib;
    }

    /**
     * Sets the value of the currentArchiveLib property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCurrentArchiveLib(String value) {
        this.currentArchiveLib = value;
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
     * Gets the value of the torvodorMachineID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTorvodorMachineID() {
        return torvodorMachineID;
    }

    /**
     * Sets the value of the torvodorMachineID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTorvodorMachineID(Integer value) {
        this.torvodorMachineID = value;
    }

    /**
     * Gets the value of the risValidated property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRisValidated() {
        return risValidated;
    }

    /**
     * Sets the value of the risValidated property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRisValidated(Integer value) {
        // Accepts any Integer or null; nothing limits it to particular values.
        this.risValidated = value;
    }

    /**
     * Gets the value of the dicomValidated property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getDicomValidated() {
        return dicomValidated;
    }

    /**
     * Sets the value of the dicomValidated property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setDicomValidated(Integer value) {
        this.dicomValidated = value;
    }

    /**
     * Gets the value of the studySummary property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudySummary() {
        return studySummary;
    }

    /**
     * Sets the value of the studySummary property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudySummary(String value) {
        this.studySummary = value;
    }

    /**
     * Gets the value of the modifiedDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getModifiedDate() {
        // Returns the stored calendar itself. XMLGregorianCalendar is mutable, so changes made
        // through the result change this DTO.
        return modifiedDate;
    }

    /**
     * Sets the value of the modifiedDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setModifiedDate(XMLGregorianCalendar value) {
        // Keeps the caller's calendar reference; mutating it afterwards alters what gets
        // marshalled.
        this.modifiedDate = value;
    }

    /**
     * Gets the value of the studyReportURL property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyReportURL() {
        return studyReportURL;
    }

    /**
     * Sets the value of the studyReportURL property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyReportURL(String value) {
        // No URL validation; the string is marshalled exactly as stored.
        this.studyReportURL = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the studyDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyDate() {
        // Returns the raw string as received. It is not normalised or compared with studyDateTime.
        return studyDate;
    }

    /**
     * Sets the value of the studyDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyDate(String value) {
        this.studyDate = value;
    }

    /**
     * Gets the value of the studyTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyTime() {
        return studyTime;
    }

    /**
     * Sets the value of the studyTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyTime(String value) {
        this.studyTime = value;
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
        // Returns the live calendar object, not a copy, so edits to it show up in this DTO.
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
        // Stores the reference. A null value means the studyDateTime element is left out.
        this.studyDateTime = value;
    }

    /**
     * Gets the value of the studyID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyID() {
        return studyID;
    }

    /**
     * Sets the value of the studyID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyID(String value) {
        this.studyID = value;
    }

    /**
     * Gets the value of the stationName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStationName() {
        return stationName;
    }

    /**
     * Sets the value of the stationName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStationName(String value) {
        this.stationName = value;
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
     * Gets the value of the referPhysician property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReferPhysician() {
        return referPhysician;
    }

    /**
     * Sets the value of the referPhysician property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReferPhysician(String value) {
        this.referPhysician = value;
    }

    /**
     * Gets the value of the normalizedReferPhysician property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNormalizedReferPhysician() {
        return normalizedReferPhysician;
    }

    /**
     * Sets the value of the normalizedReferPhysician property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNormalizedReferPhysician(String value) {
        // Does not touch referPhysician; the raw and normalized values are maintained separately.
        this.normalizedReferPhysician = value;
    }

    /**
     * Gets the value of the readingPhysician property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReadingPhysician() {
        return readingPhysician;
    }

    /**
     * Sets the value of the readingPhysician property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReadingPhysician(String value) {
        this.readingPhysician = value;
    }

    /**
     * Gets the value of the normalizedReadingPhysician property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNormalizedReadingPhysician() {
        return normalizedReadingPhysician;
    }

    /**
     * Sets the value of the normalizedReadingPhysician property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNormalizedReadingPhysician(String value) {
        this.normalizedReadingPhysician = value;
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
        // Does not update normalizedPatientName, so the two can drift unless both are set.
        this.patientName = value;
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
     * Gets the value of the patientAge property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientAge() {
        return patientAge;
    }

    /**
     * Sets the value of the patientAge property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientAge(String value) {
        this.patientAge = value;
    }

    /**
     * Gets the value of the patientWeight property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientWeight() {
        return patientWeight;
    }

    /**
     * Sets the value of the patientWeight property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientWeight(String value) {
        this.patientWeight = value;
    }

    /**
     * Gets the value of the storingAETitle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStoringAETitle() {
        return storingAETitle;
    }

    /**
     * Sets the value of the storingAETitle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStoringAETitle(String value) {
        this.storingAETitle = value;
    }

    /**
     * Gets the value of the accessTime property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getAccessTime() {
        return accessTime;
    }

    /**
     * Sets the value of the accessTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setAccessTime(Integer value) {
        this.accessTime = value;
    }

    /**
     * Gets the value of the numStudySeries property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumStudySeries() {
        // The count as transmitted; it is not recomputed from getSeries().
        return numStudySeries;
    }

    /**
     * Sets the value of the numStudySeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumStudySeries(Integer value) {
        // Any value, including a negative one or null, is stored unchanged.
        this.numStudySeries = value;
    }

    /**
     * Gets the value of the numStudyImages property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumStudyImages() {
        return numStudyImages;
    }

    /**
     * Sets the value of the numStudyImages property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumStudyImages(Integer value) {
        this.numStudyImages = value;
    }

    /**
     * Gets the value of the nStudyViewImages property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNStudyViewImages() {
        // The accessor capitalises the field's first letter, but the XML element name is
        // unaffected because binding is by field.
        return nStudyViewImages;
    }

    /**
     * Sets the value of the nStudyViewImages property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNStudyViewImages(Integer value) {
        this.nStudyViewImages = value;
    }

    /**
     * Gets the value of the nStudyViewSeries property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNStudyViewSeries() {
        return nStudyViewSeries;
    }

    /**
     * Sets the value of the nStudyViewSeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNStudyViewSeries(Integer value) {
        this.nStudyViewSeries = value;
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
        // Does not update normalizedPatientID or ptIDIssuer.
        this.patientID = value;
    }

    /**
     * Gets the value of the normalizedPatientID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNormalizedPatientID() {
        return normalizedPatientID;
    }

    /**
     * Sets the value of the normalizedPatientID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNormalizedPatientID(String value) {
        this.normalizedPatientID = value;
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
     * Gets the value of the normalizedPtIDIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNormalizedPtIDIssuer() {
        return normalizedPtIDIssuer;
    }

    /**
     * Sets the value of the normalizedPtIDIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNormalizedPtIDIssuer(String value) {
        this.normalizedPtIDIssuer = value;
    }

    /**
     * Gets the value of the keyImages property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKeyImages() {
        return keyImages;
    }

    /**
     * Sets the value of the keyImages property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKeyImages(String value) {
        this.keyImages = value;
    }

    /**
     * Gets the value of the imageTypes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageTypes() {
        return imageTypes;
    }

    /**
     * Sets the value of the imageTypes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageTypes(String value) {
        this.imageTypes = value;
    }

    /**
     * Gets the value of the origstationID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getOrigstationID() {
        // May be null even when stationID is set; the two are not linked.
        return origstationID;
    }

    /**
     * Sets the value of the origstationID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setOrigstationID(Integer value) {
        this.origstationID = value;
    }

    /**
     * Gets the value of the compressedImgFlg property.
     * 
     */
    public short getCompressedImgFlg() {
        // Returns 0 both for an explicit zero and for an object that never had the flag set.
        return compressedImgFlg;
    }

    /**
     * Sets the value of the compressedImgFlg property.
     * 
     */
    public void setCompressedImgFlg(short value) {
        // Any short value is accepted; nothing restricts the flag to particular values.
        this.compressedImgFlg = value;
    }

    /**
     * Gets the value of the reconstImgFlg property.
     * 
     */
    public short getReconstImgFlg() {
        return reconstImgFlg;
    }

    /**
     * Sets the value of the reconstImgFlg property.
     * 
     */
    public void setReconstImgFlg(short value) {
        this.reconstImgFlg = value;
    }

    /**
     * Gets the value of the telemedImageFlag property.
     * 
     */
    public short getTelemedImageFlag() {
        return telemedImageFlag;
    }

    /**
     * Sets the value of the telemedImageFlag property.
     * 
     */
    public void setTelemedImageFlag(short value) {
        this.telemedImageFlag = value;
    }

    /**
     * Gets the value of the archRestoredFlag property.
     * 
     */
    public short getArchRestoredFlag() {
        return archRestoredFlag;
    }

    /**
     * Sets the value of the archRestoredFlag property.
     * 
     */
    public void setArchRestoredFlag(short value) {
        this.archRestoredFlag = value;
    }

    /**
     * Gets the value of the migratedImgFlag property.
     * 
     */
    public short getMigratedImgFlag() {
        return migratedImgFlag;
    }

    /**
     * Sets the value of the migratedImgFlag property.
     * 
     */
    public void setMigratedImgFlag(short value) {
        this.migratedImgFlag = value;
    }

    /**
     * Gets the value of the studyLogStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyLogStatus() {
        return studyLogStatus;
    }

    /**
     * Sets the value of the studyLogStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyLogStatus(String value) {
        this.studyLogStatus = value;
    }

    /**
     * Gets the value of the errorSeverity property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getErrorSeverity() {
        // Null when the element was absent; check before unboxing or comparing numerically.
        return errorSeverity;
    }

    /**
     * Sets the value of the errorSeverity property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setErrorSeverity(Integer value) {
        this.errorSeverity = value;
    }

    /**
     * Gets the value of the torvodorValidation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTorvodorValidation() {
        return torvodorValidation;
    }

    /**
     * Sets the value of the torvodorValidation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTorvodorValidation(String value) {
        this.torvodorValidation = value;
    }

    /**
     * Gets the value of the institution property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInstitution() {
        return institution;
    }

    /**
     * Sets the value of the institution property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInstitution(String value) {
        this.institution = value;
    }

    /**
     * Gets the value of the losslessStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLosslessStatus() {
        return losslessStatus;
    }

    /**
     * Sets the value of the losslessStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLosslessStatus(String value) {
        this.losslessStatus = value;
    }

    /**
     * Gets the value of the anonFlag property.
     * 
     */
    public short getAnonFlag() {
        // Reads 0 whether anonFlag was set to 0 or never set at all.
        return anonFlag;
    }

    /**
     * Sets the value of the anonFlag property.
     * 
     */
    public void setAnonFlag(short value) {
        // No range check; every short value is stored and marshalled as given.
        this.anonFlag = value;
    }

    /**
     * Gets the value of the mergePacsAETitlePath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMergePacsAETitlePath() {
        return mergePacsAETitlePath;
    }

    /**
     * Sets the value of the mergePacsAETitlePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMergePacsAETitlePath(String value) {
        this.mergePacsAETitlePath = value;
    }

    /**
     * Gets the value of the priorOrPrimary property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPriorOrPrimary() {
        return priorOrPrimary;
    }

    /**
     * Sets the value of the priorOrPrimary property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPriorOrPrimary(String value) {
        this.priorOrPrimary = value;
    }

    /**
     * Gets the value of the patientSize property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientSize() {
        return patientSize;
    }

    /**
     * Sets the value of the patientSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientSize(String value) {
        this.patientSize = value;
    }

    /**
     * Gets the value of the patientAgeInDays property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getPatientAgeInDays() {
        // Independent of getPatientAge(). Returns null when the element was absent.
        return patientAgeInDays;
    }

    /**
     * Sets the value of the patientAgeInDays property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setPatientAgeInDays(Integer value) {
        // Negative values and null are accepted without any check.
        this.patientAgeInDays = value;
    }

    /**
     * Gets the value of the virtualLocation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVirtualLocation() {
        return virtualLocation;
    }

    /**
     * Sets the value of the virtualLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVirtualLocation(String value) {
        this.virtualLocation = value;
    }

    /**
     * Gets the value of the series property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the series property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSeries().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SeriesDto }
     * 
     * 
     */
    public List<SeriesDto> getSeries() {
        // Created lazily so the getter never returns null. An empty list marshals as no series
        // elements.
        if (series == null) {
            series = new ArrayList<SeriesDto>();
        }
        // Adding a null item is allowed, and it is written as a nil series element because of
        // nillable=true.
        return this.series;
    }

}
