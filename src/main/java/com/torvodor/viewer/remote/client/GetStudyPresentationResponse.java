package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudyPresentationResponse", propOrder = {
    "_return"
})
public class GetStudyPresentationResponse {

    // The keyword "return" cannot name a field, so _return is mapped back to that element name
    // here.
    @XmlElement(name = "return")
    protected StudyPresentation _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link StudyPresentation }
     *     
     */
    public StudyPresentation getReturn() {
        // Null when the reply carries no return element.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link StudyPresentation }
     *     
     */
    public void setReturn(StudyPresentation value) {
        this._return = value;
    }

}
