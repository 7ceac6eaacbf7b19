/*
 * JAXB bean for the teachingTagMetadata XML type: one name and value pair of strings, bound by
 * field in propOrder order.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for teachingTagMetadata complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "teachingTagMetadata", propOrder = {
    "tagName",
    "value"
})
public class TeachingTagMetadata {

    protected String tagName;
    protected String value;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String value) {
        this.tagName = value;
    }

    public String getValue() {
        return value;
    }

    // The parameter and the field share the name value, so this.value is needed to assign the
    // field rather than the parameter.
    public void setValue(String value) {
        this.value = value;
    }

}
