package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Data holder for a print job sent over the service. With field access, JAXB reads and writes the
 * fields directly, so code put in the getters or setters does not run during marshalling.
 * propOrder is alphabetical and must name every field exactly once. Adding or renaming a field
 * without updating it makes JAXBContext creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dicomPrintJob", propOrder = {
    "accessionNumber",
    "border",
    "configInfo",
    "densityEmpty",
    "densityMax",
    "densityMin",
    "filmDestination",
    "filmOrientation",
    "filmSize",
    "format",
    "hostName",
    "magType",
    "medium",
    "numCopies",
    "numRetries",
    "patientName",
    "printJobId",
    "printerName",
    "priority",
    "rank",
    "resolution",
    "scaleFactor",
    "scaleMode",
    "smoothing",
    "status",
    "timeLastUpdate",
    "timeStarted",
    "trim",
    "userName"
})
public class DicomPrintJob {

    // The String fields are not checked against any value list or format here, and a null one is
    // left out of the XML.
    protected String accessionNumber;
    protected String border;
    protected String configInfo;
    // The density fields are boxed Short, so each may be null and holds at most 32767. No ordering
    // between densityMin and densityMax is enforced.
    protected Short densityEmpty;
    protected Short densityMax;
    protected Short densityMin;
    protected String filmDestination;
    protected String filmOrientation;
    protected String filmSize;
    protected String format;
    protected String hostName;
    protected String magType;
    protected String medium;
    // No default is set for numCopies or numRetries. When the element is absent they read back as
    // null, not as 0 or 1.
    protected Short numCopies;
    protected Short numRetries;
    protected String patientName;
    // DicomPrintJobImage has a printJobId field of the same name and String type.
    protected String printJobId;
    protected String printerName;
    protected String priority;
    // rank is the only primitive field in this class. It is always marshalled and reads as 0 when
    // absent, so an unset rank cannot be told from a rank of 0.
    protected long rank;
    protected String resolution;
    // scaleFactor has the same nullable Short form and range as the density fields.
    protected Short scaleFactor;
    protected String scaleMode;
    protected String smoothing;
    protected String status;
    // Nullable Long timestamps. This class fixes no unit or epoch, and a null one is omitted from
    // the XML.
    protected Long timeLastUpdate;
    protected Long timeStarted;
    protected String trim;
    // userName and hostName are plain strings, and nothing here ties them to an account or host
    // lookup.
    protected String userName;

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
     * Gets the value of the border property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBorder() {
        return border;
    }

    /**
     * Sets the value of the border property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBorder(String value) {
        this.border = value;
    }

    /**
     * Gets the value of the configInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigInfo() {
        return configInfo;
    }

    /**
     * Sets the value of the configInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigInfo(String value) {
        this.configInfo = value;
    }

    /**
     * Gets the value of the densityEmpty property.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getDensityEmpty() {
        // May return null; unboxing the result straight into a short throws NullPointerException.
        return densityEmpty;
    }

    /**
     * Sets the value of the densityEmpty property.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setDensityEmpty(Short value) {
        this.densityEmpty = value;
    }

    /**
     * Gets the value of the densityMax property.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getDensityMax() {
        return densityMax;
    }

    /**
     * Sets the value of the densityMax property.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setDensityMax(Short value) {
        this.densityMax = value;
    }

    /**
     * Gets the value of the densityMin property.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getDensityMin() {
        // Null when no minimum was sent; densityMin is not compared with densityMax here.
        return densityMin;
    }

    /**
     * Sets the value of the densityMin property.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setDensityMin(Short value) {
        this.densityMin = value;
    }

    /**
     * Gets the value of the filmDestination property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilmDestination() {
        return filmDestination;
    }

    /**
     * Sets the value of the filmDestination property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilmDestination(String value) {
        this.filmDestination = value;
    }

    /**
     * Gets the value of the filmOrientation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilmOrientation() {
        return filmOrientation;
    }

    /**
     * Sets the value of the filmOrientation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilmOrientation(String value) {
        this.filmOrientation = value;
    }

    /**
     * Gets the value of the filmSize property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilmSize() {
        return filmSize;
    }

    /**
     * Sets the value of the filmSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilmSize(String value) {
        this.filmSize = value;
    }

    /**
     * Gets the value of the format property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the value of the format property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFormat(String value) {
        this.format = value;
    }

    /**
     * Gets the value of the hostName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Sets the value of the hostName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHostName(String value) {
        this.hostName = value;
    }

    /**
     * Gets the value of the magType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMagType() {
        return magType;
    }

    /**
     * Sets the value of the magType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMagType(String value) {
        this.magType = value;
    }

    /**
     * Gets the value of the medium property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMedium() {
        return medium;
    }

    /**
     * Sets the value of the medium property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMedium(String value) {
        this.medium = value;
    }

    /**
     * Gets the value of the numCopies property.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getNumCopies() {
        // Null when no copy count was received; check before unboxing.
        return numCopies;
    }

    /**
     * Sets the value of the numCopies property.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setNumCopies(Short value) {
        this.numCopies = value;
    }

    /**
     * Gets the value of the numRetries property.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getNumRetries() {
        return numRetries;
    }

    /**
     * Sets the value of the numRetries property.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setNumRetries(Short value) {
        // Accepts null and negative values without any check.
        this.numRetries = value;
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
        // Stored as given; this class applies no formatting to the name.
        this.patientName = value;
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
        // Null until set or received; this class does not create an identifier.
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
     * Gets the value of the printerName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Sets the value of the printerName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrinterName(String value) {
        // The name is stored without lookup, so an unknown printer is not detected here.
        this.printerName = value;
    }

    /**
     * Gets the value of the priority property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPriority(String value) {
        this.priority = value;
    }

    /**
     * Gets the value of the rank property.
     * 
     */
    public long getRank() {
        // Returns 0 when no rank was set or received.
        return rank;
    }

    /**
     * Sets the value of the rank property.
     * 
     */
    public void setRank(long value) {
        // Any long is accepted, negatives included; no range is checked.
        this.rank = value;
    }

    /**
     * Gets the value of the resolution property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * Sets the value of the resolution property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResolution(String value) {
        this.resolution = value;
    }

    /**
     * Gets the value of the scaleFactor property.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Sets the value of the scaleFactor property.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setScaleFactor(Short value) {
        // A Short cannot hold values above 32767, so a wider int must be narrowed by the caller
        // before it is passed.
        this.scaleFactor = value;
    }

    /**
     * Gets the value of the scaleMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getScaleMode() {
        return scaleMode;
    }

    /**
     * Sets the value of the scaleMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setScaleMode(String value) {
        // No link to scaleFactor is enforced; each is set on its own.
        this.scaleMode = value;
    }

    /**
     * Gets the value of the smoothing property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSmoothing() {
        return smoothing;
    }

    /**
     * Sets the value of the smoothing property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSmoothing(String value) {
        this.smoothing = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatus(String value) {
        // Any string, including null, is stored unchanged.
        this.status = value;
    }

    /**
     * Gets the value of the timeLastUpdate property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getTimeLastUpdate() {
        // Null when the time was never set; check before unboxing to long.
        return timeLastUpdate;
    }

    /**
     * Sets the value of the timeLastUpdate property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setTimeLastUpdate(Long value) {
        // Nothing keeps timeLastUpdate at or after timeStarted; the two are set independently.
        this.timeLastUpdate = value;
    }

    /**
     * Gets the value of the timeStarted property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getTimeStarted() {
        // Null when no start time was set; the value is returned as stored.
        return timeStarted;
    }

    /**
     * Sets the value of the timeStarted property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setTimeStarted(Long value) {
        this.timeStarted = value;
    }

    /**
     * Gets the value of the trim property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTrim() {
        return trim;
    }

    /**
     * Sets the value of the trim property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTrim(String value) {
        this.trim = value;
    }

    /**
     * Gets the value of the userName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the value of the userName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserName(String value) {
        this.userName = value;
    }

}
