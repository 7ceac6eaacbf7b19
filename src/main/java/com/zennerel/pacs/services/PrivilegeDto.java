/*
 * Carries one privilege as three strings: id, name and source. Unlike most types here, the id is a
 * String rather than an Integer, so it passes through as text with no numeric parsing, and it is
 * null when absent.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for privilegeDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "privilegeDto", propOrder = {
    "id",
    "name",
    "source"
})
public class PrivilegeDto {

    protected String id;
    protected String name;
    protected String source;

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

}
