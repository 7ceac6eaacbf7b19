package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Group.Status.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="Group.Status">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="DISABLED"/>
 *     &lt;enumeration value="ENABLED"/>
 *     &lt;enumeration value="PENDING"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Group.Status")
@XmlEnum
public enum GroupStatus {

    /**
     * The constant names are the XML values themselves, so renaming a constant changes what is
     * sent and accepted.
     */
    DISABLED,
    ENABLED,
    PENDING;

    public String value() {
        return name();
    }

    public static GroupStatus fromValue(String v) {
        // Matching is case-sensitive. An unknown string throws IllegalArgumentException, and null
        // throws NullPointerException.
        return valueOf(v);
    }

}
