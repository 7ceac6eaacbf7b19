package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudySummaryByIgnoringAccessResponse", propOrder = {
    "_return"
})
public class GetStudySummaryByIgnoringAccessResponse {

    // The field is _return because "return" is reserved in Java; this annotation keeps the element
    // name.
    @XmlElement(name = "return")
    protected StudySummary _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link StudySummary }
     *     
     */
    public StudySummary getReturn() {
        // Null if the reply had no return element.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link StudySummary }
     *     
     */
    public void setReturn(StudySummary value) {
        this._return = value;
    }

}
