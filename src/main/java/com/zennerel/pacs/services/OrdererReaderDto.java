package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ordererReaderDto complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ordererReaderDto">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ordererFirstName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ordererID" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="ordererLastName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ordererMiddleName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ordererPreffix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ordererSuffix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="preference" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="userFirstName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="userID" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="userLastName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="userLogin" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="userMiddleName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="userPreffix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="userSuffix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ordererReaderDto", propOrder = {
    "ordererFirstName",
    "ordererID",
    "ordererLastName",
    "ordererMiddleName",
    "ordererPreffix",
    "ordererSuffix",
    "preference",
    "userFirstName",
    "userID",
    "userLastName",
    "userLogin",
    "userMiddleName",
    "userPreffix",
    "userSuffix"
})
public class OrdererReaderDto {

    // Field access is set on the class, so JAXB reads and writes these fields directly and the
    // getters and setters below play no part in marshalling. Each field name is also its XML
    // element name and must be listed in propOrder. Renaming a field changes the wire format, and
    // a field left out of propOrder makes JAXB context creation fail.
    protected String ordererFirstName;
    // Wrapper types match minOccurs="0". Null means the element was not sent, and a null field is
    // left out when marshalling. A primitive int would instead turn an absent element into 0.
    protected Integer ordererID;
    protected String ordererLastName;
    protected String ordererMiddleName;
    // The spelling "Preffix" is the element name on the wire. Changing it here alone would stop
    // this value being read or written, and the same holds for userPreffix.
    protected String ordererPreffix;
    protected String ordererSuffix;
    // preference is an Integer like the IDs, so a missing preference stays null rather than
    // reading as 0.
    protected Integer preference;
    protected String userFirstName;
    // Unboxing userID, ordererID or preference into an int throws NullPointerException when the
    // element was absent.
    protected Integer userID;
    protected String userLastName;
    // userLogin has no counterpart among the orderer fields. It is the only user field without
    // one.
    protected String userLogin;
    protected String userMiddleName;
    protected String userPreffix;
    protected String userSuffix;

    /**
     * Gets the value of the ordererFirstName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrdererFirstName() {
        // Getters return the stored value with no default, so any of them may return null.
        return ordererFirstName;
    }

    /**
     * Sets the value of the ordererFirstName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrdererFirstName(String value) {
        // Setters accept null, which drops the element from the next marshalled document.
        this.ordererFirstName = value;
    }

    /**
     * Gets the value of the ordererID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getOrdererID() {
        return ordererID;
    }

    /**
     * Sets the value of the ordererID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setOrdererID(Integer value) {
        this.ordererID = value;
    }

    /**
     * Gets the value of the ordererLastName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrdererLastName() {
        return ordererLastName;
    }

    /**
     * Sets the value of the ordererLastName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrdererLastName(String value) {
        this.ordererLastName = value;
    }

    /**
     * Gets the value of the ordererMiddleName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrdererMiddleName() {
        return ordererMiddleName;
    }

    /**
     * Sets the value of the ordererMiddleName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrdererMiddleName(String value) {
        this.ordererMiddleName = value;
    }

    /**
     * Gets the value of the ordererPreffix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrdererPreffix() {
        return ordererPreffix;
    }

    /**
     * Sets the value of the ordererPreffix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrdererPreffix(String value) {
        this.ordererPreffix = value;
    }

    /**
     * Gets the value of the ordererSuffix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrdererSuffix() {
        return ordererSuffix;
    }

    /**
     * Sets the value of the ordererSuffix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrdererSuffix(String value) {
        this.ordererSuffix = value;
    }

    /**
     * Gets the value of the preference property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getPreference() {
        return preference;
    }

    /**
     * Sets the value of the preference property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setPreference(Integer value) {
        this.preference = value;
    }

    /**
     * Gets the value of the userFirstName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserFirstName() {
        return userFirstName;
    }

    /**
     * Sets the value of the userFirstName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserFirstName(String value) {
        this.userFirstName = value;
    }

    /**
     * Gets the value of the userID property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getUserID() {
        return userID;
    }

    /**
     * Sets the value of the userID property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setUserID(Integer value) {
        this.userID = value;
    }

    /**
     * Gets the value of the userLastName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserLastName() {
        return userLastName;
    }

    /**
     * Sets the value of the userLastName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserLastName(String value) {
        this.userLastName = value;
    }

    /**
     * Gets the value of the userLogin property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserLogin() {
        return userLogin;
    }

    /**
     * Sets the value of the userLogin property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserLogin(String value) {
        this.userLogin = value;
    }

    /**
     * Gets the value of the userMiddleName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserMiddleName() {
        return userMiddleName;
    }

    /**
     * Sets the value of the userMiddleName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserMiddleName(String value) {
        this.userMiddleName = value;
    }

    /**
     * Gets the value of the userPreffix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserPreffix() {
        return userPreffix;
    }

    /**
     * Sets the value of the userPreffix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserPreffix(String value) {
        this.userPreffix = value;
    }

    /**
     * Gets the value of the userSuffix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserSuffix() {
        return userSuffix;
    }

    /**
     * Sets the value of the userSuffix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserSuffix(String value) {
        this.userSuffix = value;
    }

}
