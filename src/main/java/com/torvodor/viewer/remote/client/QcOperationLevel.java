/*
 * Lists the levels of the JAXB enum qcOperationLevel, and each constant is written as its own
 * name.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "qcOperationLevel")
@XmlEnum
public enum QcOperationLevel {

    PATIENTLEVEL,
    NEWPATIENT_ONLY,
    NEWPATIENT_AND_STUDY,
    NEWSTUDY,
    STUDYLEVEL,
    SERIESLEVEL,
    IMAGELEVEL,
    NEWIMAGE;

    public String value() {
        return name();
    }

    /**
     * valueOf matches names exactly: an unknown or differently cased string throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static QcOperationLevel fromValue(String v) {
        return valueOf(v);
    }

}
