package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The single parameter is sent as an element named theStudyInstanceUid, taken from the field
 * because access is by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudySummaryByIgnoringAccess", propOrder = {
    "theStudyInstanceUid"
})
public class GetStudySummaryByIgnoringAccess {

    protected String theStudyInstanceUid;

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
        // A null value omits the element from the request.
        this.theStudyInstanceUid = value;
    }

}
