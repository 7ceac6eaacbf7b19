package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for logRetrievingDicomImagesQueuedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="logRetrievingDicomImagesQueuedEvent">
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
@XmlType(name = "logRetrievingDicomImagesQueuedEvent", propOrder = {
    "arg0"
})
public class LogRetrievingDicomImagesQueuedEvent {

    // The event is the only argument and is sent as arg0 inside the request wrapper. Because the
    // element is optional, a null value is omitted from the message rather than sent empty.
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
