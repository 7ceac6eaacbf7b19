/*
 * Binds the schema enumeration "type" to Java constants, converting to and from XML text by exact,
 * case-sensitive constant name.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "type")
@XmlEnum
public enum Type {

    BASIC,
    IMAGE,
    SERIES,
    STUDY,
    ELSE,
    MATCH,
    SELECT,
    SORT;

    public String value() {
        return name();
    }

    public static Type fromValue(String v) {
        return valueOf(v);
    }

}
