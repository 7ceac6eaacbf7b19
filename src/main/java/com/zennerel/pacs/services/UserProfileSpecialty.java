package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userProfileSpecialty complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="userProfileSpecialty"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="difficultyPerHour" type="{http://www.w3.org/2001/XMLSchema}double" minOccurs="0"/&gt;
 *         &lt;element name="proficiency" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="specialtyCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userProfileSpecialty", propOrder = {
    "difficultyPerHour",
    "proficiency",
    "specialtyCode"
})
public class UserProfileSpecialty {

    // Wrapper types let null stand for an absent element (minOccurs="0"), which is left out when
    // marshalled, while 0 is sent as a value. With field access, JAXB binds these fields directly,
    // and propOrder lists them by name, so a rename must be made in both places.
    protected Double difficultyPerHour;
    protected Integer proficiency;
    protected String specialtyCode;

    /**
     * Gets the value of the difficultyPerHour property.
     * 
     * @return
     *     possible object is
     *     {@link Double }
     *     
     */
    public Double getDifficultyPerHour() {
        // Null when the element was absent; unboxing to double without a check throws
        // NullPointerException.
        return difficultyPerHour;
    }

    /**
     * Sets the value of the difficultyPerHour property.
     * 
     * @param value
     *     allowed object is
     *     {@link Double }
     *     
     */
    public void setDifficultyPerHour(Double value) {
        this.difficultyPerHour = value;
    }

    /**
     * Gets the value of the proficiency property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getProficiency() {
        return proficiency;
    }

    /**
     * Sets the value of the proficiency property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setProficiency(Integer value) {
        // No range check is made; any int, including a negative one, is stored and sent.
        this.proficiency = value;
    }

    /**
     * Gets the value of the specialtyCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSpecialtyCode() {
        return specialtyCode;
    }

    /**
     * Sets the value of the specialtyCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSpecialtyCode(String value) {
        this.specialtyCode = value;
    }

}
