package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for clearSelectedComment complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="clearSelectedComment">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="theStudyInstanceUid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="theComment" type="{http://torvodor.com/viewer/remote/client}sharedComment" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clearSelectedComment", propOrder = {
    "theStudyInstanceUid",
    "theComment"
})
public class ClearSelectedComment {

    // Field names are the element names, sent in propOrder order. A null value omits its element,
    // and a missing element unmarshals to null.
    protected String theStudyInstanceUid;
    // A nested complex value; the element is optional, so null is allowed.
    protected SharedComment theComment;

    /**
     * Gets the value of the theStudyInstanceUid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheStudyInstanceUid() {
        return theStudyInstanceUid;
    }

    /**
     * Sets the value of the theStudyInstanceUid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheStudyInstanceUid(String value) {
        this.theStudyInstanceUid = value;
    }

    /**
     * Gets the value of the theComment property.
     * 
     * @return
     *     possible object is
     *     {@link SharedComment }
     *     
     */
    public SharedComment getTheComment() {
        return theComment;
    }

    /**
     * Sets the value of the theComment property.
     * 
     * @param value
     *     allowed object is
     *     {@link SharedComment }
     *     
     */
    public void setTheComment(SharedComment value) {
        // Keeps the reference passed in, so changes made later to that SharedComment appear when
        // this object is marshalled.
        this.theComment = value;
    }

}
