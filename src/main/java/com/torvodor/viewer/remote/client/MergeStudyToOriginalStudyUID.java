package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for mergeStudyToOriginalStudyUID complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="mergeStudyToOriginalStudyUID">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="theSourceStudy" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="theStudyInstanceUIDs" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
@XmlType(name = "mergeStudyToOriginalStudyUID", propOrder = {
    "theSourceStudy",
    "theStudyInstanceUIDs",
    "theSessionId"
})
public class MergeStudyToOriginalStudyUID {

    // With FIELD access JAXB reads and writes these fields directly, not through the accessors,
    // and writes them in propOrder: theSourceStudy, theStudyInstanceUIDs, then theSessionId.
    // Renaming a field renames its XML element, so the service would stop matching it.
    protected String theSourceStudy;
    // This holds one xs:string despite the plural name. This class does no splitting or checking
    // of its content.
    protected String theStudyInstanceUIDs;
    // Every field here is optional in the schema. A null field is left out of the marshalled XML
    // rather than sent as an empty element.
    protected String theSessionId;

    /**
     * Gets the value of the theSourceStudy property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheSourceStudy() {
        return theSourceStudy;
    }

    /**
     * Sets the value of the theSourceStudy property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheSourceStudy(String value) {
        this.theSourceStudy = value;
    }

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
