package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for identityStatus.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="identityStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="IDENTICAL"/>
 *     &lt;enumeration value="NOT_IDENTICAL"/>
 *     &lt;enumeration value="UNKNOWN"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "identityStatus")
@XmlEnum
public enum IdentityStatus {

    IDENTICAL,
    NOT_IDENTICAL,
    UNKNOWN;

    /**
     * The constant name is the XML literal, so renaming a constant changes the value on the wire.
     */
    public String value() {
        return name();
    }

    /**
     * An unknown string throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static IdentityStatus fromValue(String v) {
        return valueOf(v);
    }

}
