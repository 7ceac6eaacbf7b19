/*
 * Carries the four text properties of the abstractBodyPart XML type as a JAXB-bound base class.
 * With field access, JAXB reads and writes the fields directly, in the order id, name,
 * description, parent given by propOrder. The getters and setters only pass values through for
 * Java callers.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for abstractBodyPart complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractBodyPart", propOrder = {
    "id",
    "name",
    "description",
    "parent"
})
@XmlSeeAlso({
    // Listing the subclass here lets a JAXB context built from this base class also bind BodyPart.
    BodyPart.class
})
public abstract class AbstractBodyPart {

    protected String id;
    protected String name;
    protected String description;
    protected String parent;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String value) {
        this.parent = value;
    }

}
