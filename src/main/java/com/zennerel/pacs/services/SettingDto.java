/*
 * Carries one setting as the JAXB-bound settingDto type: five nullable values that JAXB reads and
 * writes straight from the fields, in propOrder sequence, with plain accessors for Java code.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for settingDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "settingDto", propOrder = {
    "_final",
    "id",
    "name",
    "source",
    "value"
})
@XmlSeeAlso({
    // Lists the subclasses so that a JAXB context built from this class also knows them, and an
    // instance of either can be marshalled where a settingDto is expected.
    PreferenceDto.class,
    ConfigurationDto.class
})
public class SettingDto {

    // The field has a leading underscore because final is a Java keyword, and this maps it back to
    // the element name final.
    @XmlElement(name = "final")
    protected Boolean _final;
    protected String id;
    protected String name;
    protected String source;
    protected String value;

    // Returns null when the final element was absent, so unboxing the result without a check can
    // throw.
    public Boolean isFinal() {
        return _final;
    }

    public void setFinal(Boolean value) {
        this._final = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
