package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudyResponse", propOrder = {
    "_return"
})
public class GetStudyResponse {

    // Maps the underscored field to the element "return", which cannot be a Java identifier.
    @XmlElement(name = "return")
    protected StudyInfo _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link StudyInfo }
     *     
     */
    public StudyInfo getReturn() {
        // Null if the reply had no return element; callers must check before use.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link StudyInfo }
     *     
     */
    public void setReturn(StudyInfo value) {
        this._return = value;
    }

}
