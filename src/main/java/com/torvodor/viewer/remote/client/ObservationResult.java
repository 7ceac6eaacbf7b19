package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for observationResult complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="observationResult">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="obsResXml" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="obsUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "observationResult", propOrder = {
    "obsResXml",
    "obsUid"
})
public class ObservationResult {

    // obsResXml is an ordinary string. Any markup in it is escaped as text on output rather than
    // embedded as elements, so the receiver gets one string it must parse itself.
    protected String obsResXml;
    // This obsUid is independent of the obsUid in Observation. Nothing here checks that the two
    // agree, and either may be null and omitted.
    protected String obsUid;

    /**
     * Gets the value of the obsResXml property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsResXml() {
        return obsResXml;
    }

    /**
     * Sets the value of the obsResXml property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsResXml(String value) {
        this.obsResXml = value;
    }

    /**
     * Gets the value of the obsUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObsUid() {
        return obsUid;
    }

    /**
     * Sets the value of the obsUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObsUid(String value) {
        this.obsUid = value;
    }

}
