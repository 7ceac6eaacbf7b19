/*
 * Carries one template as the JAXB-bound templateDto type: a description, a numeric id, a name and
 * a type enum, all nullable, bound through the fields in propOrder sequence.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for templateDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "templateDto", propOrder = {
    "description",
    "id",
    "name",
    "type"
})
public class TemplateDto {

    protected String description;
    // Boxed, so an absent id unmarshals as null rather than zero.
    protected Integer id;
    protected String name;
    // Binds the enum to xs:string, so the type travels as the constant's text value.
    @XmlSchemaType(name = "string")
    protected TemplateDtoType type;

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

    public TemplateDtoType getType() {
        return type;
    }

    public void setType(TemplateDtoType value) {
        this.type = value;
    }

}
