package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getDicomDevicesWithExclusionResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getDicomDevicesWithExclusionResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="dicomDevice" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDicomDevicesWithExclusionResponse", propOrder = {
    "_return"
})
public class GetDicomDevicesWithExclusionResponse {

    // The field name avoids the keyword return, while the annotation keeps element "return". JAXB
    // fills this directly under field access, so it is null when the reply carries no dicomDevice
    // elements.
    @XmlElement(name = "return")
    protected List<DicomDevice> _return;

    /**
     * Gets the value of the return property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DicomDevice }
     *
     *
     */
    public List<DicomDevice> getReturn() {
        // The list is created lazily, so an empty reply reads as an empty list and callers need no
        // null check.
        if (_return == null) {
            _return = new ArrayList<DicomDevice>();
        }
        return this._return;
    }

}
