package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, propOrder refers to _return, the field, not the element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSupportedPrintJobSettingValuesResponse", propOrder = {
    "_return"
})
public class GetSupportedPrintJobSettingValuesResponse {

    // One DicomPrintJobSettingDef per return element, in document order; "_return" avoids the Java
    // keyword.
    @XmlElement(name = "return")
    protected List<DicomPrintJobSettingDef> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DicomPrintJobSettingDef }
     * 
     * 
     */
    public List<DicomPrintJobSettingDef> getReturn() {
        // Never returns null; when the reply holds no return elements, this creates and keeps an
        // empty list.
        if (_return == null) {
            _return = new ArrayList<DicomPrintJobSettingDef>();
        }
        return this._return;
    }

}
