/*
 * Describes one practice with an Integer id, a name and a description, and is nested inside
 * OrdererPracticeId. The id is boxed, so null means no id was sent. No field is checked or
 * trimmed.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for practice complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "practice", propOrder = {
    "description",
    "id",
    "name"
})
public class Practice {

    protected String description;
    protected Integer id;
    protected String name;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
