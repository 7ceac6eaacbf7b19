package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for reasons.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="reasons">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="INCORRECT_CURRENT_PASSWORD"/>
 *     &lt;enumeration value="PASSWORD_MINIMUM_LENGTH"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "reasons")
@XmlEnum
public enum Reasons {

    /**
     * The constant names are the XML enumeration values. Renaming one changes what is sent and
     * accepted.
     */
    INCORRECT_CURRENT_PASSWORD,
    PASSWORD_MINIMUM_LENGTH;

    public String value() {
        return name();
    }

    public static Reasons fromValue(String v) {
        // valueOf needs an exact, case-sensitive match. An unknown string throws
        // IllegalArgumentException, and null throws NullPointerException.
        return valueOf(v);
    }

}
