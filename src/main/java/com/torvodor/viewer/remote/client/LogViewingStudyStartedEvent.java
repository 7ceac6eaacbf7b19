package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for logViewingStudyStartedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="logViewingStudyStartedEvent">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://torvodor.com/viewer/remote/client}viewerEvent" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logViewingStudyStartedEvent", propOrder = {
    "arg0"
})
public class LogViewingStudyStartedEvent {

    // The event goes out as element arg0 of this wrapper. It is optional, so leaving it null sends
    // the request with no event element at all.
    protected ViewerEvent arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link ViewerEvent }
     *     
     */
    public ViewerEvent getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link ViewerEvent }
     *     
     */
    public void setArg0(ViewerEvent value) {
        this.arg0 = value;
    }

}
