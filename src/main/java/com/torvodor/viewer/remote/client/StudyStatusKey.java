package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for studyStatusKey complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="studyStatusKey">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="dimid" type="{http://www.w3.org/2001/XMLSchema}short"/>
 *         &lt;element name="studyinstanceuid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studyStatusKey", propOrder = {
    "dimid",
    "studyinstanceuid"
})
public class StudyStatusKey {

    // A primitive short, so it is always written, and it defaults to 0 when the element is absent.
    // The range is -32768 to 32767. Narrowing an int wraps around: for example, (short) 40000
    // gives 40000 - 65536 = -25536.
    protected short dimid;
    // The element name is the lowercase studyinstanceuid. It follows dimid in propOrder and is
    // optional.
    protected String studyinstanceuid;

    /**
     * Gets the value of the dimid property.
     * 
     */
    public short getDimid() {
        return dimid;
    }

    /**
     * Sets the value of the dimid property.
     * 
     */
    public void setDimid(short value) {
        this.dimid = value;
    }

    /**
     * Gets the value of the studyinstanceuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStudyinstanceuid() {
        return studyinstanceuid;
    }

    /**
     * Sets the value of the studyinstanceuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStudyinstanceuid(String value) {
        this.studyinstanceuid = value;
    }

}
