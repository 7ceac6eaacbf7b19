package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for mergeSeries complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="mergeSeries">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="theSourceSeries" type="{http://torvodor.com/viewer/remote/client}qcSeries" minOccurs="0"/>
 *         &lt;element name="theDestinationSeries" type="{http://torvodor.com/viewer/remote/client}qcSeries" minOccurs="0"/>
 *         &lt;element name="theSessionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergeSeries", propOrder = {
    "theSourceSeries",
    "theDestinationSeries",
    "theSessionId"
})
public class MergeSeries {

    // Source and destination series are both optional. This type does not require either to be set
    // or check that they differ; null values are left out of the request.
    protected QcSeries theSourceSeries;
    protected QcSeries theDestinationSeries;
    // The session id is sent unchanged as a string. Null omits the element, and the order follows
    // propOrder: source, destination, session.
    protected String theSessionId;

    /**
     * Gets the value of the theSourceSeries property.
     * 
     * @return
     *     possible object is
     *     {@link QcSeries }
     *     
     */
    public QcSeries getTheSourceSeries() {
        return theSourceSeries;
    }

    /**
     * Sets the value of the theSourceSeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcSeries }
     *     
     */
    public void setTheSourceSeries(QcSeries value) {
        // Setting null here drops theSourceSeries from the marshalled request.
        this.theSourceSeries = value;
    }

    /**
     * Gets the value of the theDestinationSeries property.
     * 
     * @return
     *     possible object is
     *     {@link QcSeries }
     *     
     */
    public QcSeries getTheDestinationSeries() {
        return theDestinationSeries;
    }

    /**
     * Sets the value of the theDestinationSeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcSeries }
     *     
     */
    public void setTheDestinationSeries(QcSeries value) {
        this.theDestinationSeries = value;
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
