package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Image payload for a print job. Field access binds the fields directly. propOrder is alphabetical
 * and must list every field, or JAXBContext creation fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dicomPrintJobImage", propOrder = {
    "accessionNumber",
    "columns",
    "imageHeight",
    "imageWidth",
    "instanceNumber",
    "patientId",
    "patientIdIssuer",
    "patientName",
    "pixelData",
    "printJobId",
    "printJobImageId",
    "rows",
    "seriesNumber",
    "studyId"
})
public class DicomPrintJobImage {

    protected String accessionNumber;
    // columns, rows, imageHeight and imageWidth are primitive short. They are always marshalled,
    // read as 0 when absent, and cannot exceed 32767, so a larger dimension cannot be held.
    protected short columns;
    protected short imageHeight;
    protected short imageWidth;
    // instanceNumber and seriesNumber are strings, so they are kept as text exactly as received.
    protected String instanceNumber;
    // patientId and patientIdIssuer are separate strings; this class does not require both to be
    // set.
    protected String patientId;
    protected String patientIdIssuer;
    protected String patientName;
    // JAXB writes the byte array as base64Binary text, about a third larger than the data. For
    // example, 3000 bytes become 4000 characters.
    protected byte[] pixelData;
    // Same name and String type as the printJobId field of DicomPrintJob.
    protected String printJobId;
    // Stored as given; uniqueness across images is not checked here.
    protected String printJobImageId;
    protected short rows;
    protected String seriesNumber;
    protected String studyId;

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
     * Gets the value of the columns property.
     * 
     */
    public short getColumns() {
        // This class does not check columns and rows against the length of pixelData.
        return columns;
    }

    /**
     * Sets the value of the columns property.
     * 
     */
    public void setColumns(short value) {
        this.columns = value;
    }

    /**
     * Gets the value of the imageHeight property.
     * 
     */
    public short getImageHeight() {
        return imageHeight;
    }

    /**
     * Sets the value of the imageHeight property.
     * 
     */
    public void setImageHeight(short value) {
        this.imageHeight = value;
    }

    /**
     * Gets the value of the imageWidth property.
     * 
     */
    public short getImageWidth() {
        return imageWidth;
    }

    /**
     * Sets the value of the imageWidth property.
     * 
     */
    public void setImageWidth(short value) {
        this.imageWidth = value;
    }

    /**
     * Gets the value of the instanceNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInstanceNumber() {
        return instanceNumber;
    }

    /**
     * Sets the value of the instanceNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInstanceNumber(String value) {
        this.instanceNumber = value;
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
     * Gets the value of the patientIdIssuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientIdIssuer() {
        return patientIdIssuer;
    }

    /**
     * Sets the value of the patientIdIssuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientIdIssuer(String value) {
        this.patientIdIssuer = value;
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
     * Gets the value of the pixelData property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getPixelData() {
        // Returns the stored array itself, not a copy, so changes made by the caller show up in
        // this object.
        return pixelData;
    }

    /**
     * Sets the value of the pixelData property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setPixelData(byte[] value) {
        // Keeps the caller's array by reference, so later writes to it change the pixels this
        // object marshals. Null leaves the element out.
        this.pixelData = value;
    }

    /**
     * Gets the value of the printJobId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrintJobId() {
        return printJobId;
    }

    /**
     * Sets the value of the printJobId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrintJobId(String value) {
        this.printJobId = value;
    }

    /**
     * Gets the value of the printJobImageId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrintJobImageId() {
        return printJobImageId;
    }

    /**
     * Sets the value of the printJobImageId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrintJobImageId(String value) {
        this.printJobImageId = value;
    }

    /**
     * Gets the value of the rows property.
     * 
     */
    public short getRows() {
        // Returns 0 when no rows element was received.
        return rows;
    }

    /**
     * Sets the value of the rows property.
     * 
     */
    public void setRows(short value) {
        this.rows = value;
    }

    /**
     * Gets the value of the seriesNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSeriesNumber() {
        return seriesNumber;
    }

    /**
     * Sets the value of the seriesNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSeriesNumber(String value) {
        this.seriesNumber = value;
    }

    /**
     * Gets the value of the studyId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyId() {
        return studyId;
    }

    /**
     * Sets the value of the studyId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyId(String value) {
        this.studyId = value;
    }

}
