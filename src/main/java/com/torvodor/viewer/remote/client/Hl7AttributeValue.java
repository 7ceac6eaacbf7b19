/*
 * Pairs an HL7 attribute's name and display name with its existing value and a replacement value,
 * as four strings bound to XML.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for hl7AttributeValue complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hl7AttributeValue", propOrder = {
    "attributeName",
    "displayName",
    "existingValue",
    "replacementValue"
})
public class Hl7AttributeValue {

    protected String attributeName;
    // displayName is independent of attributeName; nothing here derives one from the other.
    protected String displayName;
    // existingValue and replacementValue are separate fields, so the old and the new text travel
    // in the same object; neither setter checks that they differ.
    protected String existingValue;
    protected String replacementValue;

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String value) {
        this.attributeName = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public String getExistingValue() {
        return existingValue;
    }

    public void setExistingValue(String value) {
        this.existingValue = value;
    }

    public String getReplacementValue() {
        return replacementValue;
    }

    public void setReplacementValue(String value) {
        this.replacementValue = value;
    }

}
