package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for moveStudies complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="moveStudies">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="theStudyInstanceUIDs" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="theNewPatientInfo" type="QcdicomTagsSummary" minOccurs="0"/>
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
@XmlType(name = "moveStudies", propOrder = {
    "theStudyInstanceUIDs",
    "theNewPatientInfo",
    "theSessionId"
})
public class MoveStudies {

    // Fields are bound directly and written in propOrder. This one holds a single xs:string
    // despite its plural name, and it is not parsed or checked here.
    protected String theStudyInstanceUIDs;
    // This nested QcdicomTagsSummary element is dropped from the XML when null. The setter stores
    // the reference as given, so the caller's later edits carry through.
    protected QcdicomTagsSummary theNewPatientInfo;
    // The session id is the last element in propOrder and is optional like the others.
    protected String theSessionId;

    /**
     * Gets the value of the theStudyInstanceUIDs property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheStudyInstanceUIDs() {
        return theStudyInstanceUIDs;
    }

    /**
     * Sets the value of the theStudyInstanceUIDs property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheStudyInstanceUIDs(String value) {
        this.theStudyInstanceUIDs = value;
    }

    /**
     * Gets the value of the theNewPatientInfo property.
     * 
     * @return
     *     possible object is
     *     {@link QcdicomTagsSummary }
     *     
     */
    public QcdicomTagsSummary getTheNewPatientInfo() {
        return theNewPatientInfo;
    }

    /**
     * Sets the value of the theNewPatientInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcdicomTagsSummary }
     *     
     */
    public void setTheNewPatientInfo(QcdicomTagsSummary value) {
        this.theNewPatientInfo = value;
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
