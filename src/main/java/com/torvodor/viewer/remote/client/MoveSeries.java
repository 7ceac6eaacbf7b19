package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for moveSeries complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="moveSeries">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="theQCSeriesListString" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="theSourceStudyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="theDestinationStudyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="theNewStudyPatientInfo" type="QcdicomTagsSummary" minOccurs="0"/>
 *         <element name="theSessionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "moveSeries", propOrder = {
    "theQCSeriesListString",
    "theSourceStudyInstanceUID",
    "theDestinationStudyInstanceUID",
    "theNewStudyPatientInfo",
    "theSessionId"
})
public class MoveSeries {

    // The five fields are bound directly under FIELD access and written in propOrder. Adding a
    // field means adding it to propOrder too, because JAXB rejects a bound field missing from that
    // list. This plural name holds one xs:string, which is passed through unchanged.
    protected String theQCSeriesListString;
    protected String theSourceStudyInstanceUID;
    // The source and destination study UIDs are independent plain strings. Nothing here checks
    // that they are set, well formed, or different from each other.
    protected String theDestinationStudyInstanceUID;
    // This is a nested QcdicomTagsSummary element, left out when null. The setter keeps the
    // caller's reference rather than a copy.
    protected QcdicomTagsSummary theNewStudyPatientInfo;
    // The session id comes last in the element order. Like every other field it is optional, and
    // it is omitted when null.
    protected String theSessionId;

    /**
     * Gets the value of the theQCSeriesListString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheQCSeriesListString() {
        return theQCSeriesListString;
    }

    /**
     * Sets the value of the theQCSeriesListString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheQCSeriesListString(String value) {
        this.theQCSeriesListString = value;
    }

    /**
     * Gets the value of the theSourceStudyInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheSourceStudyInstanceUID() {
        return theSourceStudyInstanceUID;
    }

    /**
     * Sets the value of the theSourceStudyInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheSourceStudyInstanceUID(String value) {
        this.theSourceStudyInstanceUID = value;
    }

    /**
     * Gets the value of the theDestinationStudyInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheDestinationStudyInstanceUID() {
        return theDestinationStudyInstanceUID;
    }

    /**
     * Sets the value of the theDestinationStudyInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheDestinationStudyInstanceUID(String value) {
        this.theDestinationStudyInstanceUID = value;
    }

    /**
     * Gets the value of the theNewStudyPatientInfo property.
     * 
     * @return
     *     possible object is
     *     {@link QcdicomTagsSummary }
     *     
     */
    public QcdicomTagsSummary getTheNewStudyPatientInfo() {
        return theNewStudyPatientInfo;
    }

    /**
     * Sets the value of the theNewStudyPatientInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcdicomTagsSummary }
     *     
     */
    public void setTheNewStudyPatientInfo(QcdicomTagsSummary value) {
        this.theNewStudyPatientInfo = value;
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

}
