package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for mergePatient complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="mergePatient">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="theSourcePatient" type="{http://torvodor.com/viewer/remote/client}qcPatient" minOccurs="0"/>
 *         &lt;element name="theDestinationPatient" type="{http://torvodor.com/viewer/remote/client}qcPatient" minOccurs="0"/>
 *         &lt;element name="theSessionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="toKeepLinkStudiesWithOrder" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergePatient", propOrder = {
    "theSourcePatient",
    "theDestinationPatient",
    "theSessionId",
    "toKeepLinkStudiesWithOrder"
})
public class MergePatient {

    // Both patients are optional in the schema. Nothing here enforces that either is set or that
    // source and destination differ; null ones are simply omitted.
    protected QcPatient theSourcePatient;
    protected QcPatient theDestinationPatient;
    // The session id is passed through as plain text with no checks. Null omits the element.
    protected String theSessionId;
    // Boolean rather than boolean so that null leaves the element out entirely, while false is
    // written explicitly. Absent and false can therefore reach the server differently.
    protected Boolean toKeepLinkStudiesWithOrder;

    /**
     * Gets the value of the theSourcePatient property.
     * 
     * @return
     *     possible object is
     *     {@link QcPatient }
     *     
     */
    public QcPatient getTheSourcePatient() {
        return theSourcePatient;
    }

    /**
     * Sets the value of the theSourcePatient property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcPatient }
     *     
     */
    public void setTheSourcePatient(QcPatient value) {
        this.theSourcePatient = value;
    }

    /**
     * Gets the value of the theDestinationPatient property.
     * 
     * @return
     *     possible object is
     *     {@link QcPatient }
     *     
     */
    public QcPatient getTheDestinationPatient() {
        return theDestinationPatient;
    }

    /**
     * Sets the value of the theDestinationPatient property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcPatient }
     *     
     */
    public void setTheDestinationPatient(QcPatient value) {
        this.theDestinationPatient = value;
    }

    /**
     * Gets the value of the theSessionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheSessionId() {
        return theSessionId;
    }

    /**
     * Sets the value of the theSessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheSessionId(String value) {
        this.theSessionId = value;
    }

    /**
     * Gets the value of the toKeepLinkStudiesWithOrder property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isToKeepLinkStudiesWithOrder() {
        // May return null when the flag was never set. Unboxing it directly in a condition throws
        // NullPointerException.
        return toKeepLinkStudiesWithOrder;
    }

    /**
     * Sets the value of the toKeepLinkStudiesWithOrder property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setToKeepLinkStudiesWithOrder(Boolean value) {
        // Passing null here removes the element from the request instead of sending false.
        this.toKeepLinkStudiesWithOrder = value;
    }

}
