/*
 * Describes one orderer: an Integer id, a primary provider code, a list of additional provider
 * codes, and the same five name parts as Name, held inline. OrdererPractice refers to it through
 * OrdererPracticeId, and OrdererReader refers to it directly. JAXB binds the fields directly and
 * writes them in propOrder order.
 */
package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for orderer complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "orderer", propOrder = {
    "additionalProviderCodes",
    "firstName",
    "id",
    "lastName",
    "middleName",
    "prefix",
    "providerCode",
    "suffix"
})
public class Orderer {

    // Because the list is nillable, a null string is written as an xsi:nil element instead of
    // vanishing. This keeps the list's positions intact through a round trip.
    @XmlElement(nillable = true)
    protected List<String> additionalProviderCodes;
    protected String firstName;
    // Boxed, so null means no id was sent.
    protected Integer id;
    protected String lastName;
    protected String middleName;
    protected String prefix;
    protected String providerCode;
    protected String suffix;

    // Lazy and live, like the other list getters: callers add codes to the returned list. Nothing
    // stops providerCode from also appearing in that list.
    public List<String> getAdditionalProviderCodes() {
        if (additionalProviderCodes == null) {
            additionalProviderCodes = new ArrayList<String>();
        }
        return this.additionalProviderCodes;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        this.lastName = value;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String value) {
        this.middleName = value;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public void setProviderCode(String value) {
        this.providerCode = value;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String value) {
        this.suffix = value;
    }

}
