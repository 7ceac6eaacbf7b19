/*
 * Holds one teaching-tag description for XML binding: five strings plus a list of string values,
 * written in the propOrder sequence. Access type FIELD makes JAXB read and write the fields
 * directly, so the getters and setters serve Java callers only. The values list has no setter;
 * callers fill it through getValues.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for abstractTeachingTag complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractTeachingTag", propOrder = {
    "inPairWith",
    "queryType",
    "tagName",
    "uiName",
    "values",
    "valueType"
})
@XmlSeeAlso({
    // Names the subclass so a context built from this base can also bind TeachingTag.
    TeachingTag.class
})
public abstract class AbstractTeachingTag {

    protected String inPairWith;
    protected String queryType;
    protected String tagName;
    protected String uiName;
    // nillable lets a null entry in values be written as an element marked xsi:nil instead of
    // being dropped.
    @XmlElement(nillable = true)
    protected List<String> values;
    protected String valueType;

    public String getInPairWith() {
        return inPairWith;
    }

    public void setInPairWith(String value) {
        this.inPairWith = value;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String value) {
        this.queryType = value;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String value) {
        this.tagName = value;
    }

    public String getUiName() {
        return uiName;
    }

    public void setUiName(String value) {
        this.uiName = value;
    }

    // Creates an empty list on first call when none was unmarshalled, then returns that same live
    // list, so additions through it are stored and marshalled.
    public List<String> getValues() {
        if (values == null) {
            values = new ArrayList<String>();
        }
        return this.values;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String value) {
        this.valueType = value;
    }

}
