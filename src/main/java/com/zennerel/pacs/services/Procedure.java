package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for procedure complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="procedure">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="displayedInList" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="fake" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="lastUpdatedTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="lastUpdatedUsername" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="modality" type="modality" minOccurs="0"/>
 *         &lt;element name="airway" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="cspine" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="workUnit1" type="{http://www.w3.org/2001/XMLSchema}double" minOccurs="0"/>
 *         &lt;element name="workUnit2" type="{http://www.w3.org/2001/XMLSchema}double" minOccurs="0"/>
 *         &lt;element name="specialty" type="specialty" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "procedure", propOrder = {
    "id",
    "name",
    "code",
    "displayedInList",
    "fake",
    "lastUpdatedTime",
    "lastUpdatedUsername",
    "modality",
    "airway",
    "cspine",
    "workUnit1",
    "workUnit2",
    "specialty"
})
public class Procedure {

    // Field access applies here too: fields, not accessors, are bound, and every field must appear
    // in propOrder. The XML element order follows propOrder.
    protected Integer id;
    protected String name;
    protected String code;
    // Both flags are Boolean, so an absent element yields null. A test such as if (isFake()) then
    // throws NullPointerException on unboxing.
    protected Boolean displayedInList;
    protected Boolean fake;
    // Marshalled as xs:dateTime. An XMLGregorianCalendar may hold no timezone, so comparing values
    // that come from different sources needs care.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastUpdatedTime;
    protected String lastUpdatedUsername;
    // modality and specialty are nested complex elements. Either may be null, and a null one is
    // omitted.
    protected Modality modality;
    protected String airway;
    protected String cspine;
    // The work units are Double, so null (element absent) stays distinct from 0.0.
    protected Double workUnit1;
    protected Double workUnit2;
    protected Specialty specialty;

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getId() {
        // Getters return the stored values unchanged and may return null.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the code property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the value of the code property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Gets the value of the displayedInList property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisplayedInList() {
        // The is-prefix with a Boolean return is not a property getter under JavaBeans
        // introspection, which expects primitive boolean. JAXB is unaffected because it binds the
        // field.
        return displayedInList;
    }

    /**
     * Sets the value of the displayedInList property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisplayedInList(Boolean value) {
        this.displayedInList = value;
    }

    /**
     * Gets the value of the fake property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isFake() {
        return fake;
    }

    /**
     * Sets the value of the fake property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFake(Boolean value) {
        this.fake = value;
    }

    /**
     * Gets the value of the lastUpdatedTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastUpdatedTime() {
        // Returns the stored mutable calendar, so changes made to it alter this object.
        return lastUpdatedTime;
    }

    /**
     * Sets the value of the lastUpdatedTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLastUpdatedTime(XMLGregorianCalendar value) {
        // Keeps the caller's calendar reference, so later changes by the caller show here.
        this.lastUpdatedTime = value;
    }

    /**
     * Gets the value of the lastUpdatedUsername property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLastUpdatedUsername() {
        return lastUpdatedUsername;
    }

    /**
     * Sets the value of the lastUpdatedUsername property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLastUpdatedUsername(String value) {
        this.lastUpdatedUsername = value;
    }

    /**
     * Gets the value of the modality property.
     * 
     * @return
     *     possible object is
     *     {@link Modality }
     *     
     */
    public Modality getModality() {
        return modality;
    }

    /**
     * Sets the value of the modality property.
     * 
     * @param value
     *     allowed object is
     *     {@link Modality }
     *     
     */
    public void setModality(Modality value) {
        this.modality = value;
    }

    /**
     * Gets the value of the airway property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAirway() {
        return airway;
    }

    /**
     * Sets the value of the airway property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAirway(String value) {
        this.airway = value;
    }

    /**
     * Gets the value of the cspine property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCspine() {
        return cspine;
    }

    /**
     * Sets the value of the cspine property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCspine(String value) {
        this.cspine = value;
    }

    /**
     * Gets the value of the workUnit1 property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getWorkUnit1() {
        return workUnit1;
    }

    /**
     * Sets the value of the workUnit1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setWorkUnit1(Double value) {
        this.workUnit1 = value;
    }

    /**
     * Gets the value of the workUnit2 property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getWorkUnit2() {
        return workUnit2;
    }

    /**
     * Sets the value of the workUnit2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setWorkUnit2(Double value) {
        this.workUnit2 = value;
    }

    /**
     * Gets the value of the specialty property.
     * 
     * @return
     *     possible object is
     *     {@link Specialty }
     *     
     */
    public Specialty getSpecialty() {
        return specialty;
    }

    /**
     * Sets the value of the specialty property.
     * 
     * @param value
     *     allowed object is
     *     {@link Specialty }
     *     
     */
    public void setSpecialty(Specialty value) {
        this.specialty = value;
    }

}
