package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for User.Status.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="User.Status">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="DISABLED"/>
 *     &lt;enumeration value="ENABLED"/>
 *     &lt;enumeration value="PENDING"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 *
 */
@XmlType(name = "User.Status")
@XmlEnum
public enum UserStatus {

    DISABLED,
    ENABLED,
    PENDING;

    /**
     * Constant names equal the schema values, so renaming a constant changes the value sent over
     * the wire.
     */
    public String value() {
        return name();
    }

    public static UserStatus fromValue(String v) {
        // Case-sensitive; throws IllegalArgumentException for anything other than the three names
        // and NullPointerException for null.
        return valueOf(v);
    }

}
