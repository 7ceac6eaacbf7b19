package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so propOrder must list field names, not XML element names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudyFromExternalVolumeResponse", propOrder = {
    "externalStudyInfo"
})
public class GetStudyFromExternalVolumeResponse {

    // The XML element name is capitalized but the field is not, and name matching is
    // case-sensitive, so this mapping must stay.
    @XmlElement(name = "ExternalStudyInfo")
    protected QcImageList externalStudyInfo;

    /**
     * Gets the value of the externalStudyInfo property.
     * 
     * @return
     *     possible object is
     *     {@link QcImageList }
     *     
     */
    public QcImageList getExternalStudyInfo() {
        // Null when the reply carries no ExternalStudyInfo element.
        return externalStudyInfo;
    }

    /**
     * Sets the value of the externalStudyInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcImageList }
     *     
     */
    public void setExternalStudyInfo(QcImageList value) {
        this.externalStudyInfo = value;
    }

}
