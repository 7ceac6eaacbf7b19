/*
 * Holds the five parts of a person's name as separate optional strings, and a null part is left
 * out of the XML. Nothing here joins the parts into one display string, so code that formats a
 * full name must handle each null itself. Orderer holds the same five fields inline rather than
 * through this class.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for name complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "name", propOrder = {
    "firstName",
    "lastName",
    "middleName",
    "prefix",
    "suffix"
})
public class Name {

    protected String firstName;
    protected String lastName;
    protected String middleName;
    protected String prefix;
    protected String suffix;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        this.lastName = value;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String value) {
        this.middleName = value;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String value) {
        this.suffix = value;
    }

}
