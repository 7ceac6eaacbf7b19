/*
 * Lists registration states, mapping each to and from its XML text by constant name.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "registrationStatus")
@XmlEnum
public enum RegistrationStatus {

    UNKNOWN,
    NOT_AVAILABLE,
    AVAILABLE;

    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for unknown text and NullPointerException for null.
     */
    public static RegistrationStatus fromValue(String v) {
        return valueOf(v);
    }

}
