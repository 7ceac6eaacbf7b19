package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dicomPrinter complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="dicomPrinter">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="aeTitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultBorder" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultConfigInfo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultDensityMax" type="{http://www.w3.org/2001/XMLSchema}short" minOccurs="0"/>
 *         &lt;element name="defaultDensityMin" type="{http://www.w3.org/2001/XMLSchema}short" minOccurs="0"/>
 *         &lt;element name="defaultEmpty" type="{http://www.w3.org/2001/XMLSchema}short" minOccurs="0"/>
 *         &lt;element name="defaultFilmDestination" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultFilmOrientation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultFilmSize" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultFormat" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultMagType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultMedium" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultNumCopies" type="{http://www.w3.org/2001/XMLSchema}short" minOccurs="0"/>
 *         &lt;element name="defaultPriority" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultResolution" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultSmoothing" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="defaultTrim" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="hostname" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="port" type="{http://www.w3.org/2001/XMLSchema}short" minOccurs="0"/>
 *         &lt;element name="printerName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dicomPrinter", propOrder = {
    "aeTitle",
    "defaultBorder",
    "defaultConfigInfo",
    "defaultDensityMax",
    "defaultDensityMin",
    "defaultEmpty",
    "defaultFilmDestination",
    "defaultFilmOrientation",
    "defaultFilmSize",
    "defaultFormat",
    "defaultMagType",
    "defaultMedium",
    "defaultNumCopies",
    "defaultPriority",
    "defaultResolution",
    "defaultSmoothing",
    "defaultTrim",
    "hostname",
    "port",
    "printerName"
})
public class DicomPrinter {

    // Field access binding means JAXB reads and writes these fields directly and never calls the
    // accessors below. A renamed field therefore changes its element name unless an @XmlElement
    // name is added. Every field must also stay listed in propOrder, which fixes the element order
    // of the sequence. A field left out of that list, or a stale name in it, stops the JAXB
    // context from being built.
    protected String aeTitle;
    // Every element is minOccurs="0", so any field may be null after unmarshalling. A null field
    // is left out of the marshalled output rather than sent as an empty element.
    protected String defaultBorder;
    protected String defaultConfigInfo;
    // The numeric fields are boxed Short rather than primitive short, so an absent element stays
    // null instead of reading as 0. Code that unboxes one must check for null first.
    protected Short defaultDensityMax;
    // Nothing here requires defaultDensityMin to be at most defaultDensityMax; each is stored as
    // received.
    protected Short defaultDensityMin;
    protected Short defaultEmpty;
    protected String defaultFilmDestination;
    protected String defaultFilmOrientation;
    protected String defaultFilmSize;
    protected String defaultFormat;
    protected String defaultMagType;
    protected String defaultMedium;
    // Also an xs:short, so the largest count is 32767. No lower bound is applied, so zero or
    // negative values pass through unchanged.
    protected Short defaultNumCopies;
    protected String defaultPriority;
    protected String defaultResolution;
    protected String defaultSmoothing;
    protected String defaultTrim;
    // Nothing ties hostname to port; either may be set or null without the other.
    protected String hostname;
    // xs:short holds only -32768 to 32767. Port numbers 0 to 32767 fit, but a cast such as (short)
    // 40000 wraps to -25536, so a caller holding an int port has to range-check it before boxing.
    protected Short port;
    protected String printerName;

    /**
     * Gets the value of the aeTitle property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAeTitle() {
        // Returns the field as stored with no default; null means the element was absent or never
        // set.
        return aeTitle;
    }

    /**
     * Sets the value of the aeTitle property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAeTitle(String value) {
        // Stores the reference as given, with no trimming, length or format check. Passing null
        // drops aeTitle from the next marshalled output.
        this.aeTitle = value;
    }

    /**
     * Gets the value of the defaultBorder property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultBorder() {
        return defaultBorder;
    }

    /**
     * Sets the value of the defaultBorder property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultBorder(String value) {
        this.defaultBorder = value;
    }

    /**
     * Gets the value of the defaultConfigInfo property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultConfigInfo() {
        return defaultConfigInfo;
    }

    /**
     * Sets the value of the defaultConfigInfo property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultConfigInfo(String value) {
        this.defaultConfigInfo = value;
    }

    /**
     * Gets the value of the defaultDensityMax property.
     *
     * @return
     *     possible object is
     *     {@link Short }
     *
     */
    public Short getDefaultDensityMax() {
        // Null rather than 0 when unset; unboxing the result straight to short then throws
        // NullPointerException.
        return defaultDensityMax;
    }

    /**
     * Sets the value of the defaultDensityMax property.
     *
     * @param value
     *     allowed object is
     *     {@link Short }
     *
     */
    public void setDefaultDensityMax(Short value) {
        this.defaultDensityMax = value;
    }

    /**
     * Gets the value of the defaultDensityMin property.
     *
     * @return
     *     possible object is
     *     {@link Short }
     *
     */
    public Short getDefaultDensityMin() {
        return defaultDensityMin;
    }

    /**
     * Sets the value of the defaultDensityMin property.
     *
     * @param value
     *     allowed object is
     *     {@link Short }
     *
     */
    public void setDefaultDensityMin(Short value) {
        this.defaultDensityMin = value;
    }

    /**
     * Gets the value of the defaultEmpty property.
     *
     * @return
     *     possible object is
     *     {@link Short }
     *
     */
    public Short getDefaultEmpty() {
        return defaultEmpty;
    }

    /**
     * Sets the value of the defaultEmpty property.
     *
     * @param value
     *     allowed object is
     *     {@link Short }
     *
     */
    public void setDefaultEmpty(Short value) {
        this.defaultEmpty = value;
    }

    /**
     * Gets the value of the defaultFilmDestination property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultFilmDestination() {
        return defaultFilmDestination;
    }

    /**
     * Sets the value of the defaultFilmDestination property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultFilmDestination(String value) {
        this.defaultFilmDestination = value;
    }

    /**
     * Gets the value of the defaultFilmOrientation property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultFilmOrientation() {
        return defaultFilmOrientation;
    }

    /**
     * Sets the value of the defaultFilmOrientation property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultFilmOrientation(String value) {
        this.defaultFilmOrientation = value;
    }

    /**
     * Gets the value of the defaultFilmSize property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultFilmSize() {
        return defaultFilmSize;
    }

    /**
     * Sets the value of the defaultFilmSize property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultFilmSize(String value) {
        this.defaultFilmSize = value;
    }

    /**
     * Gets the value of the defaultFormat property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultFormat() {
        return defaultFormat;
    }

    /**
     * Sets the value of the defaultFormat property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultFormat(String value) {
        this.defaultFormat = value;
    }

    /**
     * Gets the value of the defaultMagType property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultMagType() {
        return defaultMagType;
    }

    /**
     * Sets the value of the defaultMagType property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultMagType(String value) {
        this.defaultMagType = value;
    }

    /**
     * Gets the value of the defaultMedium property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultMedium() {
        return defaultMedium;
    }

    /**
     * Sets the value of the defaultMedium property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultMedium(String value) {
        this.defaultMedium = value;
    }

    /**
     * Gets the value of the defaultNumCopies property.
     *
     * @return
     *     possible object is
     *     {@link Short }
     *
     */
    public Short getDefaultNumCopies() {
        // Null when unset, so a caller needing a count has to choose its own fallback.
        return defaultNumCopies;
    }

    /**
     * Sets the value of the defaultNumCopies property.
     *
     * @param value
     *     allowed object is
     *     {@link Short }
     *
     */
    public void setDefaultNumCopies(Short value) {
        this.defaultNumCopies = value;
    }

    /**
     * Gets the value of the defaultPriority property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultPriority() {
        return defaultPriority;
    }

    /**
     * Sets the value of the defaultPriority property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultPriority(String value) {
        this.defaultPriority = value;
    }

    /**
     * Gets the value of the defaultResolution property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultResolution() {
        return defaultResolution;
    }

    /**
     * Sets the value of the defaultResolution property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultResolution(String value) {
        this.defaultResolution = value;
    }

    /**
     * Gets the value of the defaultSmoothing property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultSmoothing() {
        return defaultSmoothing;
    }

    /**
     * Sets the value of the defaultSmoothing property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultSmoothing(String value) {
        this.defaultSmoothing = value;
    }

    /**
     * Gets the value of the defaultTrim property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultTrim() {
        return defaultTrim;
    }

    /**
     * Sets the value of the defaultTrim property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultTrim(String value) {
        this.defaultTrim = value;
    }

    /**
     * Gets the value of the hostname property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Sets the value of the hostname property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setHostname(String value) {
        this.hostname = value;
    }

    /**
     * Gets the value of the port property.
     *
     * @return
     *     possible object is
     *     {@link Short }
     *
     */
    public Short getPort() {
        // Null when the element was absent; unboxing it without a check throws
        // NullPointerException.
        return port;
    }

    /**
     * Sets the value of the port property.
     *
     * @param value
     *     allowed object is
     *     {@link Short }
     *
     */
    public void setPort(Short value) {
        // Accepts any Short including null and negatives; null removes port from the output.
        this.port = value;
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
        this.printerName = value;
    }

}
