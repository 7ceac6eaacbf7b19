package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for mergeStudy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="mergeStudy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="theSourceStudy" type="{http://torvodor.com/viewer/remote/client}qcStudy" minOccurs="0"/>
 *         &lt;element name="theDestinationStudy" type="{http://torvodor.com/viewer/remote/client}qcStudy" minOccurs="0"/>
 *         &lt;element name="theSessionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="toKeepLinkStudyWithOrder" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergeStudy", propOrder = {
    "theSourceStudy",
    "theDestinationStudy",
    "theSessionId",
    "toKeepLinkStudyWithOrder"
})
public class MergeStudy {

    // Both studies are optional in the schema. Nothing here requires them to be set or distinct,
    // and null values are omitted from the message.
    protected QcStudy theSourceStudy;
    protected QcStudy theDestinationStudy;
    // The session id is passed as plain text with no validation. Null leaves the element out.
    protected String theSessionId;
    // Boolean so that null omits the element entirely, while false is sent explicitly. The server
    // may treat the two cases differently.
    protected Boolean toKeepLinkStudyWithOrder;

    /**
     * Gets the value of the theSourceStudy property.
     * 
     * @return
     *     possible object is
     *     {@link QcStudy }
     *     
     */
    public QcStudy getTheSourceStudy() {
        return theSourceStudy;
    }

    /**
     * Sets the value of the theSourceStudy property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcStudy }
     *     
     */
    public void setTheSourceStudy(QcStudy value) {
        this.theSourceStudy = value;
    }

    /**
     * Gets the value of the theDestinationStudy property.
     * 
     * @return
     *     possible object is
     *     {@link QcStudy }
     *     
     */
    public QcStudy getTheDestinationStudy() {
        return theDestinationStudy;
    }

    /**
     * Sets the value of the theDestinationStudy property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcStudy }
     *     
     */
    public void setTheDestinationStudy(QcStudy value) {
        this.theDestinationStudy = value;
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

    /**
     * Gets the value of the toKeepLinkStudyWithOrder property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isToKeepLinkStudyWithOrder() {
        // Returns null when the flag was never set. Unboxing it in a condition throws
        // NullPointerException.
        return toKeepLinkStudyWithOrder;
    }

    /**
     * Sets the value of the toKeepLinkStudyWithOrder property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setToKeepLinkStudyWithOrder(Boolean value) {
        // Null removes the element from the request rather than sending false.
        this.toKeepLinkStudyWithOrder = value;
    }

}
