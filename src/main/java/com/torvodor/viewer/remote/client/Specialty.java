package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * With field access and a fixed element order, every field is a wrapper type. Any of them may be
 * null after unmarshalling if its element was absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "specialty", propOrder = { "displayInList", "displayName", "specialtyCode", "updatedTime", "updatedUser" })
public class Specialty {

    // Null means the element was not sent. Callers must tell null apart from false before
    // unboxing.
    protected Boolean displayInList;
    protected String displayName;
    protected String specialtyCode;
    // Bound to xs:dateTime. The offset given in the XML is kept, or left undefined when there was
    // none.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar updatedTime;
    protected String updatedUser;

    /**
     * Gets the value of the displayInList property.
     * 
     * @return possible object is
     *         {@link Boolean }
     *         
     */
    public Boolean isDisplayInList() {
        // This may return null. Using it directly as a boolean condition throws
        // NullPointerException.
        return displayInList;
    }

    /**
     * Sets the value of the displayInList property.
     * 
     * @param value allowed object is
     *              {@link Boolean }
     *              
     */
    public void setDisplayInList(Boolean value) {
        this.displayInList = value;
    }

    /**
     * Gets the value of the displayName property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the specialtyCode property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getSpecialtyCode() {
        return specialtyCode;
    }

    /**
     * Sets the value of the specialtyCode property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setSpecialtyCode(String value) {
        this.specialtyCode = value;
    }

    /**
     * Gets the value of the updatedTime property.
     * 
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     *         
     */
    public XMLGregorianCalendar getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Sets the value of the updatedTime property.
     * 
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     *              
     */
    public void setUpdatedTime(XMLGregorianCalendar value) {
        this.updatedTime = value;
    }

    /**
     * Gets the value of the updatedUser property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getUpdatedUser() {
        return updatedUser;
    }

    /**
     * Sets the value of the updatedUser property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setUpdatedUser(String value) {
        this.updatedUser = value;
    }

}
