package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder must name every bound field. If theStudyInstanceUID is renamed without updating
 * propOrder, JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLosslessStatus", propOrder = {
    "theStudyInstanceUID"
})
public class GetLosslessStatus {

    // A null value leaves the element out of the request.
    protected String theStudyInstanceUID;

    /**
     * Gets the value of the theStudyInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheStudyInstanceUID() {
        return theStudyInstanceUID;
    }

    /**
     * Sets the value of the theStudyInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheStudyInstanceUID(String value) {
        this.theStudyInstanceUID = value;
    }

}
