package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for lockStatus.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="lockStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="LOCK_FAIL"/>
 *     &lt;enumeration value="LOCK_SUCCESS"/>
 *     &lt;enumeration value="LOCK_EXIST"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "lockStatus")
@XmlEnum
public enum LockStatus {

    LOCK_FAIL,
    LOCK_SUCCESS,
    LOCK_EXIST;

    /**
     * The wire value is the constant's name, so renaming a constant changes the XML it reads and
     * writes.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown string and NullPointerException for
     * null.
     */
    public static LockStatus fromValue(String v) {
        return valueOf(v);
    }

}
