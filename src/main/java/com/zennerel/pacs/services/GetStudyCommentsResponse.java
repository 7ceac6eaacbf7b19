package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getStudyCommentsResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="getStudyCommentsResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://zennerel.com/pacs/services}studyComments" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudyCommentsResponse", propOrder = {
    "_return"
})
public class GetStudyCommentsResponse {

    // The field is named _return because return is a Java keyword, and the annotation maps it to
    // the XML element "return". The schema marks that element optional.
    @XmlElement(name = "return")
    protected StudyComments _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link StudyComments }
     *     
     */
    public StudyComments getReturn() {
        // This is null when the response carried no return element, so callers must check it
        // before use.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link StudyComments }
     *     
     */
    public void setReturn(StudyComments value) {
        // Passing null clears the value, and the element is then left out when marshalled.
        this._return = value;
    }

}
