package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for readerDetail complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="readerDetail">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="currentShiftEndDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="currentShiftStartDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="customTag" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="difficultyPerHour" type="{http://www.w3.org/2001/XMLSchema}double" minOccurs="0"/>
 *         &lt;element name="practice" type="practice" minOccurs="0"/>
 *         &lt;element name="readerLocation" type="readerLocation" minOccurs="0"/>
 *         &lt;element name="readingStatus" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="reserveCapacity" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="targetExamsPerHour" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="targetRVUsPerHour" type="{http://www.w3.org/2001/XMLSchema}double" minOccurs="0"/>
 *         &lt;element name="userId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "readerDetail", propOrder = {
    "currentShiftEndDateTime",
    "currentShiftStartDateTime",
    "customTag",
    "difficultyPerHour",
    "practice",
    "readerLocation",
    "readingStatus",
    "reserveCapacity",
    "targetExamsPerHour",
    "targetRVUsPerHour",
    "userId"
})
public class ReaderDetail {

    // Both shift bounds are optional xs:dateTime values. Nothing here checks that the start
    // precedes the end.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar currentShiftEndDateTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar currentShiftStartDateTime;
    protected String customTag;
    protected Double difficultyPerHour;
    // practice and readerLocation are nested complex elements. They are null when absent and
    // omitted when null.
    protected Practice practice;
    protected ReaderLocation readerLocation;
    // readingStatus is the only element without minOccurs="0", hence the primitive boolean. It is
    // always marshalled, and a missing element reads as false, so absent and false cannot be told
    // apart.
    protected boolean readingStatus;
    // reserveCapacity and targetExamsPerHour are Integer, so null means the element was absent.
    // Unboxing null throws NullPointerException.
    protected Integer reserveCapacity;
    protected Integer targetExamsPerHour;
    // targetRVUsPerHour and difficultyPerHour are Double. A missing value stays null rather than
    // 0.0.
    protected Double targetRVUsPerHour;
    // Element names are case-sensitive, so userId here and userID in OrdererReaderDto are distinct
    // elements.
    protected Integer userId;

    /**
     * Gets the value of the currentShiftEndDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCurrentShiftEndDateTime() {
        return currentShiftEndDateTime;
    }

    /**
     * Sets the value of the currentShiftEndDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCurrentShiftEndDateTime(XMLGregorianCalendar value) {
        // Keeps the caller's calendar reference, so it is not copied.
        this.currentShiftEndDateTime = value;
    }

    /**
     * Gets the value of the currentShiftStartDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCurrentShiftStartDateTime() {
        return currentShiftStartDateTime;
    }

    /**
     * Sets the value of the currentShiftStartDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCurrentShiftStartDateTime(XMLGregorianCalendar value) {
        this.currentShiftStartDateTime = value;
    }

    /**
     * Gets the value of the customTag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomTag() {
        return customTag;
    }

    /**
     * Sets the value of the customTag property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomTag(String value) {
        this.customTag = value;
    }

    /**
     * Gets the value of the difficultyPerHour property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getDifficultyPerHour() {
        return difficultyPerHour;
    }

    /**
     * Sets the value of the difficultyPerHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setDifficultyPerHour(Double value) {
        this.difficultyPerHour = value;
    }

    /**
     * Gets the value of the practice property.
     * 
     * @return
     *     possible object is
     *     {@link Practice }
     *     
     */
    public Practice getPractice() {
        return practice;
    }

    /**
     * Sets the value of the practice property.
     * 
     * @param value
     *     allowed object is
     *     {@link Practice }
     *     
     */
    public void setPractice(Practice value) {
        this.practice = value;
    }

    /**
     * Gets the value of the readerLocation property.
     * 
     * @return
     *     possible object is
     *     {@link ReaderLocation }
     *     
     */
    public ReaderLocation getReaderLocation() {
        return readerLocation;
    }

    /**
     * Sets the value of the readerLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReaderLocation }
     *     
     */
    public void setReaderLocation(ReaderLocation value) {
        this.readerLocation = value;
    }

    /**
     * Gets the value of the readingStatus property.
     * 
     */
    public boolean isReadingStatus() {
        // Never null. It returns false when the element was missing.
        return readingStatus;
    }

    /**
     * Sets the value of the readingStatus property.
     * 
     */
    public void setReadingStatus(boolean value) {
        // Setting false still emits the element, because a primitive is never omitted.
        this.readingStatus = value;
    }

    /**
     * Gets the value of the reserveCapacity property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getReserveCapacity() {
        return reserveCapacity;
    }

    /**
     * Sets the value of the reserveCapacity property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setReserveCapacity(Integer value) {
        this.reserveCapacity = value;
    }

    /**
     * Gets the value of the targetExamsPerHour property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTargetExamsPerHour() {
        return targetExamsPerHour;
    }

    /**
     * Sets the value of the targetExamsPerHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTargetExamsPerHour(Integer value) {
        this.targetExamsPerHour = value;
    }

    /**
     * Gets the value of the targetRVUsPerHour property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getTargetRVUsPerHour() {
        return targetRVUsPerHour;
    }

    /**
     * Sets the value of the targetRVUsPerHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setTargetRVUsPerHour(Double value) {
        this.targetRVUsPerHour = value;
    }

    /**
     * Gets the value of the userId property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * Sets the value of the userId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setUserId(Integer value) {
        this.userId = value;
    }

}
