package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dicomPrintJobSettingDef", propOrder = {
    "jobSetting",
    "supportedValues"
})
public class DicomPrintJobSettingDef {

    // Primitive int, so jobSetting is always written and reads as 0 when absent.
    protected int jobSetting;
    // nillable lets the list hold null entries, which are written as xsi:nil elements rather than
    // dropped.
    @XmlElement(nillable = true)
    protected List<String> supportedValues;

    /**
     * Gets the value of the jobSetting property.
     * 
     */
    public int getJobSetting() {
        return jobSetting;
    }

    /**
     * Sets the value of the jobSetting property.
     * 
     */
    public void setJobSetting(int value) {
        this.jobSetting = value;
    }

    /**
     * Gets the value of the supportedValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the supportedValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSupportedValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSupportedValues() {
        // Created on first access, so this getter never returns null. An absent list and an empty
        // one both read back as empty.
        if (supportedValues == null) {
            supportedValues = new ArrayList<String>();
        }
        return this.supportedValues;
    }

}
