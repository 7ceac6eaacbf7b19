/*
 * Describes one bpRule for XML binding: an id, name and description plus two lists, of BodyPart
 * and of BpRuleDicomTag items. The lists have no setters; their getters create them lazily and
 * return the live list to read or fill.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for bpRule complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "bpRule", propOrder = {
    "bodyParts",
    "description",
    "dicomTags",
    "id",
    "name"
})
public class BpRule {

    // Both lists are nillable, so null entries survive marshalling as xsi:nil elements.
    @XmlElement(nillable = true)
    protected List<BodyPart> bodyParts;
    protected String description;
    @XmlElement(nillable = true)
    protected List<BpRuleDicomTag> dicomTags;
    protected Integer id;
    protected String name;

    // Returns the same list object on every call, so items added to it are marshalled with this
    // rule; an absent element gives an empty list, never null.
    public List<BodyPart> getBodyParts() {
        if (bodyParts == null) {
            bodyParts = new ArrayList<BodyPart>();
        }
        return this.bodyParts;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public List<BpRuleDicomTag> getDicomTags() {
        if (dicomTags == null) {
            dicomTags = new ArrayList<BpRuleDicomTag>();
        }
        return this.dicomTags;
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
