/*
 * Carries a user's custom tag as the JAXB-bound userCustomTag type: description, name and uuid
 * strings, each null when its element is absent, bound through the fields in propOrder sequence.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userCustomTag complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userCustomTag", propOrder = {
    "description",
    "name",
    "uuid"
})
public class UserCustomTag {

    protected String description;
    protected String name;
    // Held as plain text, and nothing here checks its format.
    protected String uuid;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

}
