/*
 * Binds one group: id, name, description and an image held as raw bytes.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for groupWS complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupWS", propOrder = {
    "description",
    "id",
    "image",
    "name"
})
public class GroupWS {

    protected String description;
    // id is a primitive int, so a missing element leaves 0, not null as with the Integer ids of
    // Answer or BpRule.
    protected int id;
    // JAXB writes a byte array as base64 text; getImage and setImage hand over the array itself,
    // so later changes to it reach this object.
    protected byte[] image;
    protected String name;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] value) {
        this.image = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
