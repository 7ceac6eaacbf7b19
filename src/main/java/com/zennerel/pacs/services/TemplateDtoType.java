package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TemplateDto.Type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TemplateDto.Type">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PRIVILEGE"/>
 *     &lt;enumeration value="PREFERENCE"/>
 *     &lt;enumeration value="CONFIGURATION"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TemplateDto.Type")
@XmlEnum
public enum TemplateDtoType {


    PRIVILEGE,

    PREFERENCE,

    CONFIGURATION;

    /**
     * The XML value is exactly the constant name, so renaming a constant changes what is sent and
     * accepted.
     */
    public String value() {
        return name();
    }

    /**
     * For an unknown string this throws IllegalArgumentException, and for null it throws
     * NullPointerException.
     */
    public static TemplateDtoType fromValue(String v) {
        return valueOf(v);
    }

}
