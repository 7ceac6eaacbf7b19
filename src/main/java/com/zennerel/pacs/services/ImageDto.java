package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for imageDto complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="imageDto">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="columns" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="concatenationUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="deviceName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="echoNumbers" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="imageDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="imageNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="imageOrientPt" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="imagePositionPt" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="imageState" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="imageTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="inConcatenationNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="inConcatenationTotalNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="LLDeviceName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="LLObjectFile" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="LLSOPInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="MIMEType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numberOfFrames" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="objectFile" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="origSOPInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="part10Size" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="photometricI" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="pixelSpacing" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="rows" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="SOPClassUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SOPInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sliceThickness" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "imageDto", propOrder = {
    "columns",
    "concatenationUID",
    "deviceName",
    "echoNumbers",
    "imageDate",
    "imageNumber",
    "imageOrientPt",
    "imagePositionPt",
    "imageState",
    "imageTime",
    "inConcatenationNumber",
    "inConcatenationTotalNumber",
    "llDeviceName",
    "llObjectFile",
    "llsopInstanceUID",
    "mimeType",
    "numberOfFrames",
    "objectFile",
    "origSOPInstanceUID",
    "part10Size",
    "photometricI",
    "pixelSpacing",
    "rows",
    "sopClassUID",
    "sopInstanceUID",
    "sliceThickness"
})
public class ImageDto {

    // With field access, JAXB reads and writes these fields directly and bypasses the setters
    // below. The propOrder list names these Java fields, not the XML elements, and fixes the order
    // of elements on output. Renaming a field without updating propOrder makes JAXB context
    // creation fail.
    protected int columns;
    // Each String field maps to an optional element. It is null when the element is absent and is
    // then omitted on output, while an empty element gives an empty string.
    protected String concatenationUID;
    protected String deviceName;
    protected String echoNumbers;
    // The date and time are kept as the raw text received. Nothing here parses or checks their
    // format, so callers must do that themselves before comparing or sorting.
    protected String imageDate;
    protected String imageNumber;
    protected String imageOrientPt;
    protected String imagePositionPt;
    protected String imageState;
    protected String imageTime;
    // Both concatenation numbers are strings, so ordering them needs explicit parsing. As text,
    // "10" sorts before "9".
    protected String inConcatenationNumber;
    protected String inConcatenationTotalNumber;
    // The XML element name keeps the upper-case prefix while the field is lower case. The name in
    // the annotation, not the field name, is what appears in the XML, so it must stay in step with
    // the schema.
    @XmlElement(name = "LLDeviceName")
    protected String llDeviceName;
    @XmlElement(name = "LLObjectFile")
    protected String llObjectFile;
    // The element LLSOPInstanceUID maps to the field llsopInstanceUID, and propOrder must use the
    // field spelling.
    @XmlElement(name = "LLSOPInstanceUID")
    protected String llsopInstanceUID;
    // The element MIMEType maps to the field mimeType, following the same split between XML name
    // and field name.
    @XmlElement(name = "MIMEType")
    protected String mimeType;
    // Like columns, rows and part10Size, this is a primitive int, so the schema makes the element
    // required and it is always written. An unset value goes out as 0, and a real 0 cannot be told
    // apart from a missing one.
    protected int numberOfFrames;
    protected String objectFile;
    protected String origSOPInstanceUID;
    // As an int, this is limited to at most 2,147,483,647.
    protected int part10Size;
    protected String photometricI;
    protected String pixelSpacing;
    protected int rows;
    // The upper-case XML names here differ from the lower-case fields, and propOrder lists the
    // field names sopClassUID and sopInstanceUID.
    @XmlElement(name = "SOPClassUID")
    protected String sopClassUID;
    @XmlElement(name = "SOPInstanceUID")
    protected String sopInstanceUID;
    // This is a primitive double, so an unset value is written as 0.0, the same as a real
    // thickness of zero.
    protected double sliceThickness;

    /**
     * Gets the value of the columns property.
     * 
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Sets the value of the columns property.
     * 
     */
    public void setColumns(int value) {
        this.columns = value;
    }

    /**
     * Gets the value of the concatenationUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConcatenationUID() {
        return concatenationUID;
    }

    /**
     * Sets the value of the concatenationUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConcatenationUID(String value) {
        this.concatenationUID = value;
    }

    /**
     * Gets the value of the deviceName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Sets the value of the deviceName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeviceName(String value) {
        this.deviceName = value;
    }

    /**
     * Gets the value of the echoNumbers property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEchoNumbers() {
        return echoNumbers;
    }

    /**
     * Sets the value of the echoNumbers property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEchoNumbers(String value) {
        this.echoNumbers = value;
    }

    /**
     * Gets the value of the imageDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageDate() {
        return imageDate;
    }

    /**
     * Sets the value of the imageDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageDate(String value) {
        this.imageDate = value;
    }

    /**
     * Gets the value of the imageNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageNumber() {
        return imageNumber;
    }

    /**
     * Sets the value of the imageNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageNumber(String value) {
        this.imageNumber = value;
    }

    /**
     * Gets the value of the imageOrientPt property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageOrientPt() {
        return imageOrientPt;
    }

    /**
     * Sets the value of the imageOrientPt property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageOrientPt(String value) {
        this.imageOrientPt = value;
    }

    /**
     * Gets the value of the imagePositionPt property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImagePositionPt() {
        return imagePositionPt;
    }

    /**
     * Sets the value of the imagePositionPt property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImagePositionPt(String value) {
        this.imagePositionPt = value;
    }

    /**
     * Gets the value of the imageState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageState() {
        return imageState;
    }

    /**
     * Sets the value of the imageState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageState(String value) {
        this.imageState = value;
    }

    /**
     * Gets the value of the imageTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageTime() {
        return imageTime;
    }

    /**
     * Sets the value of the imageTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageTime(String value) {
        this.imageTime = value;
    }

    /**
     * Gets the value of the inConcatenationNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInConcatenationNumber() {
        return inConcatenationNumber;
    }

    /**
     * Sets the value of the inConcatenationNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInConcatenationNumber(String value) {
        this.inConcatenationNumber = value;
    }

    /**
     * Gets the value of the inConcatenationTotalNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInConcatenationTotalNumber() {
        return inConcatenationTotalNumber;
    }

    /**
     * Sets the value of the inConcatenationTotalNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInConcatenationTotalNumber(String value) {
        this.inConcatenationTotalNumber = value;
    }

    /**
     * Gets the value of the llDeviceName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLLDeviceName() {
        // Accessor names follow the XML casing, as in getLLDeviceName, while the field is
        // llDeviceName. Because access is by field, renaming these methods does not change the
        // XML.
        return llDeviceName;
    }

    /**
     * Sets the value of the llDeviceName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLLDeviceName(String value) {
        this.llDeviceName = value;
    }

    /**
     * Gets the value of the llObjectFile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLLObjectFile() {
        return llObjectFile;
    }

    /**
     * Sets the value of the llObjectFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLLObjectFile(String value) {
        this.llObjectFile = value;
    }

    /**
     * Gets the value of the llsopInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLLSOPInstanceUID() {
        return llsopInstanceUID;
    }

    /**
     * Sets the value of the llsopInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLLSOPInstanceUID(String value) {
        this.llsopInstanceUID = value;
    }

    /**
     * Gets the value of the mimeType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMIMEType() {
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
    public void setMIMEType(String value) {
        this.mimeType = value;
    }

    /**
     * Gets the value of the numberOfFrames property.
     * 
     */
    public int getNumberOfFrames() {
        return numberOfFrames;
    }

    /**
     * Sets the value of the numberOfFrames property.
     * 
     */
    public void setNumberOfFrames(int value) {
        this.numberOfFrames = value;
    }

    /**
     * Gets the value of the objectFile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectFile() {
        return objectFile;
    }

    /**
     * Sets the value of the objectFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectFile(String value) {
        this.objectFile = value;
    }

    /**
     * Gets the value of the origSOPInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrigSOPInstanceUID() {
        return origSOPInstanceUID;
    }

    /**
     * Sets the value of the origSOPInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrigSOPInstanceUID(String value) {
        this.origSOPInstanceUID = value;
    }

    /**
     * Gets the value of the part10Size property.
     * 
     */
    public int getPart10Size() {
        return part10Size;
    }

    /**
     * Sets the value of the part10Size property.
     * 
     */
    public void setPart10Size(int value) {
        this.part10Size = value;
    }

    /**
     * Gets the value of the photometricI property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPhotometricI() {
        return photometricI;
    }

    /**
     * Sets the value of the photometricI property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPhotometricI(String value) {
        this.photometricI = value;
    }

    /**
     * Gets the value of the pixelSpacing property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPixelSpacing() {
        return pixelSpacing;
    }

    /**
     * Sets the value of the pixelSpacing property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPixelSpacing(String value) {
        this.pixelSpacing = value;
    }

    /**
     * Gets the value of the rows property.
     * 
     */
    public int getRows() {
        return rows;
    }

    /**
     * Sets the value of the rows property.
     * 
     */
    public void setRows(int value) {
        this.rows = value;
    }

    /**
     * Gets the value of the sopClassUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSOPClassUID() {
        return sopClassUID;
    }

    /**
     * Sets the value of the sopClassUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSOPClassUID(String value) {
        this.sopClassUID = value;
    }

    /**
     * Gets the value of the sopInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSOPInstanceUID() {
        return sopInstanceUID;
    }

    /**
     * Sets the value of the sopInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSOPInstanceUID(String value) {
        this.sopInstanceUID = value;
    }

    /**
     * Gets the value of the sliceThickness property.
     * 
     */
    public double getSliceThickness() {
        return sliceThickness;
    }

    /**
     * Sets the value of the sliceThickness property.
     * 
     */
    public void setSliceThickness(double value) {
        this.sliceThickness = value;
    }

}
