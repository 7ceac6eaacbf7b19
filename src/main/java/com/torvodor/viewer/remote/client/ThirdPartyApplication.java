/*
 * JAXB bean for the thirdPartyApplication XML type: an application name plus a repeating list of
 * ThirdPartyAppEvent elements. When unmarshalling, JAXB fills that list through the field.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for thirdPartyApplication complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thirdPartyApplication", propOrder = {
    "applicationName",
    "thirdPartyAppEvent"
})
public class ThirdPartyApplication {

    protected String applicationName;
    // nillable lets a null entry in the list be written as an element marked xsi:nil instead of
    // being dropped.
    @XmlElement(nillable = true)
    protected List<ThirdPartyAppEvent> thirdPartyAppEvent;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String value) {
        this.applicationName = value;
    }

    // There is no setter. The list is created empty on the first call and the same live list is
    // returned afterwards, so callers add or remove events on it directly; this method never
    // returns null.
    public List<ThirdPartyAppEvent> getThirdPartyAppEvent() {
        if (thirdPartyAppEvent == null) {
            thirdPartyAppEvent = new ArrayList<ThirdPartyAppEvent>();
        }
        return this.thirdPartyAppEvent;
    }

}
