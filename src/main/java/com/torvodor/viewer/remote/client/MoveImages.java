package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for moveImages complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="moveImages">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="theSOPInstanceUIDs" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="theDestinationQCSeries" type="QcSeries" minOccurs="0"/>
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
@XmlType(name = "moveImages", propOrder = {
    "theSOPInstanceUIDs",
    "theDestinationQCSeries",
    "theSessionId"
})
public class MoveImages {

    // Fields are bound directly under FIELD access and written in propOrder, so reordering that
    // list changes the element sequence sent. This plural name still holds a single xs:string, and
    // nothing here splits or validates it.
    protected String theSOPInstanceUIDs;
    // This is a nested QcSeries element that is omitted entirely when null. The setter stores the
    // given reference, so later changes to that object show up in this request.
    protected QcSeries theDestinationQCSeries;
    // The session id is the last element, as in the other request types here. It is optional, so a
    // null value is simply left out.
    protected String theSessionId;

    /**
     * Gets the value of the theSOPInstanceUIDs property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheSOPInstanceUIDs() {
        return theSOPInstanceUIDs;
    }

    /**
     * Sets the value of the theSOPInstanceUIDs property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheSOPInstanceUIDs(String value) {
        this.theSOPInstanceUIDs = value;
    }

    /**
     * Gets the value of the theDestinationQCSeries property.
     * 
     * @return
     *     possible object is
     *     {@link QcSeries }
     *     
     */
    public QcSeries getTheDestinationQCSeries() {
        return theDestinationQCSeries;
    }

    /**
     * Sets the value of the theDestinationQCSeries property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcSeries }
     *     
     */
    public void setTheDestinationQCSeries(QcSeries value) {
        this.theDestinationQCSeries = value;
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
