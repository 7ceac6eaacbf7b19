package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for xmlIntegrationApplication complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="xmlIntegrationApplication"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="applicationName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="inboundXMLEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="inputPathname" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="inputTranslationTemplate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="outboundXMLEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="outputGenerateOnEvents" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="outputPathname" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="outputTranslationTemplate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xmlIntegrationApplication", propOrder = {
    "applicationName",
    "inboundXMLEnabled",
    "inputPathname",
    "inputTranslationTemplate",
    "outboundXMLEnabled",
    "outputGenerateOnEvents",
    "outputPathname",
    "outputTranslationTemplate"
})
public class XmlIntegrationApplication {

    // Field access binds these fields directly, and each must stay named in propOrder. The String
    // fields are optional and are left out of the XML when null.
    protected String applicationName;
    // The two flags are primitive booleans for required schema elements. They are always written,
    // and when absent from input they read back as false.
    protected boolean inboundXMLEnabled;
    // The pathname and template values are plain strings; nothing in this class checks that they
    // exist or are well formed.
    protected String inputPathname;
    protected String inputTranslationTemplate;
    protected boolean outboundXMLEnabled;
    // Null entries in this list are written as xsi:nil elements and read back as nulls, so the
    // list can hold nulls alongside strings. Duplicate entries are kept exactly as given.
    @XmlElement(nillable = true)
    protected List<String> outputGenerateOnEvents;
    protected String outputPathname;
    protected String outputTranslationTemplate;

    /**
     * Gets the value of the applicationName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Sets the value of the applicationName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setApplicationName(String value) {
        this.applicationName = value;
    }

    /**
     * Gets the value of the inboundXMLEnabled property.
     * 
     */
    public boolean isInboundXMLEnabled() {
        return inboundXMLEnabled;
    }

    /**
     * Sets the value of the inboundXMLEnabled property.
     * 
     */
    public void setInboundXMLEnabled(boolean value) {
        this.inboundXMLEnabled = value;
    }

    /**
     * Gets the value of the inputPathname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInputPathname() {
        return inputPathname;
    }

    /**
     * Sets the value of the inputPathname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInputPathname(String value) {
        this.inputPathname = value;
    }

    /**
     * Gets the value of the inputTranslationTemplate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInputTranslationTemplate() {
        return inputTranslationTemplate;
    }

    /**
     * Sets the value of the inputTranslationTemplate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInputTranslationTemplate(String value) {
        this.inputTranslationTemplate = value;
    }

    /**
     * Gets the value of the outboundXMLEnabled property.
     * 
     */
    public boolean isOutboundXMLEnabled() {
        return outboundXMLEnabled;
    }

    /**
     * Sets the value of the outboundXMLEnabled property.
     * 
     */
    public void setOutboundXMLEnabled(boolean value) {
        this.outboundXMLEnabled = value;
    }

    /**
     * Gets the value of the outputGenerateOnEvents property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the outputGenerateOnEvents property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOutputGenerateOnEvents().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getOutputGenerateOnEvents() {
        // The list is created on first call so this never returns null. An empty list writes no
        // outputGenerateOnEvents elements.
        if (outputGenerateOnEvents == null) {
            outputGenerateOnEvents = new ArrayList<String>();
        }
        return this.outputGenerateOnEvents;
    }

    /**
     * Gets the value of the outputPathname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutputPathname() {
        return outputPathname;
    }

    /**
     * Sets the value of the outputPathname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOutputPathname(String value) {
        this.outputPathname = value;
    }

    /**
     * Gets the value of the outputTranslationTemplate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutputTranslationTemplate() {
        return outputTranslationTemplate;
    }

    /**
     * Sets the value of the outputTranslationTemplate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOutputTranslationTemplate(String value) {
        this.outputTranslationTemplate = value;
    }

}
