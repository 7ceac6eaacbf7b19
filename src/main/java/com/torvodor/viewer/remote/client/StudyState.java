package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for studyState.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="studyState">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ONLINE"/>
 *     &lt;enumeration value="NEARLINE"/>
 *     &lt;enumeration value="OFFLINE"/>
 *     &lt;enumeration value="OFFLINE_FULLFILE"/>
 *     &lt;enumeration value="OFFLINE_EXTERNAL"/>
 *     &lt;enumeration value="OFFLINE_TO_BE_RETRIEVED"/>
 *     &lt;enumeration value="RESTRICTED"/>
 *     &lt;enumeration value="NO_STUDY"/>
 *     &lt;enumeration value="JAILED"/>
 *     &lt;enumeration value="ERROR"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "studyState")
@XmlEnum
public enum StudyState {

    ONLINE,
    NEARLINE,
    OFFLINE,
    OFFLINE_FULLFILE,
    OFFLINE_EXTERNAL,
    OFFLINE_TO_BE_RETRIEVED,
    RESTRICTED,
    NO_STUDY,
    JAILED,
    ERROR;

    /**
     * The XML text is the constant's name, so renaming a constant changes the value on the wire.
     */
    public String value() {
        return name();
    }

    /**
     * Uses valueOf, which is case-sensitive. It throws IllegalArgumentException for unknown text
     * and NullPointerException for null.
     */
    public static StudyState fromValue(String v) {
        return valueOf(v);
    }

}
