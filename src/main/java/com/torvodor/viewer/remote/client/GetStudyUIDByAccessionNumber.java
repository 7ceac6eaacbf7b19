package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudyUIDByAccessionNumber", propOrder = {
    "theAccessionNumber"
})
public class GetStudyUIDByAccessionNumber {

    // Serialized as element theAccessionNumber; with field access, renaming the field renames the
    // element, and propOrder must be changed to match.
    protected String theAccessionNumber;

    /**
     * Gets the value of the theAccessionNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheAccessionNumber() {
        return theAccessionNumber;
    }

    /**
     * Sets the value of the theAccessionNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheAccessionNumber(String value) {
        // Setting null leaves the element out of the request.
        this.theAccessionNumber = value;
    }

}
