package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for completePrintJobResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="completePrintJobResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://torvodor.com/viewer/remote/client}dicomPrintJobStatus" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "completePrintJobResponse", propOrder = {
    "_return"
})
public class CompletePrintJobResponse {

    // Named "return" in XML, a Java keyword, hence the underscore and this annotation. The element
    // is optional, so a reply without it leaves this null.
    @XmlElement(name = "return")
    protected DicomPrintJobStatus _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link DicomPrintJobStatus }
     *     
     */
    public DicomPrintJobStatus getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link DicomPrintJobStatus }
     *     
     */
    public void setReturn(DicomPrintJobStatus value) {
        // Stores the reference passed in, not a copy.
        this._return = value;
    }

}
