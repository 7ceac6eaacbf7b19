/*
 * Lists the twelve comparison operations, each bound to XML as its own constant name.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for operation.
 */
@XmlType(name = "operation")
@XmlEnum
public enum Operation {

    CONTAINS,
    DOES_NOT_CONTAIN,
    EQUALS,
    DOES_NOT_EQUAL,
    STARTS_WITH,
    DOES_NOT_START_WITH,
    ENDS_WITH,
    DOES_NOT_END_WITH,
    INCLUDES,
    DOES_NOT_INCLUDE,
    IS_OLDER,
    REGULAR_EXPRESSION;

    public String value() {
        return name();
    }

    /**
     * Uses valueOf, so the text must match a name exactly: "EQUALS" gives EQUALS, while "equals"
     * throws IllegalArgumentException and null throws NullPointerException.
     */
    public static Operation fromValue(String v) {
        return valueOf(v);
    }
}
