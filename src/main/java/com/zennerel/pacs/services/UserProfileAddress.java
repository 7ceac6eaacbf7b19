/*
 * Carries the postal address of a user profile as the JAXB-bound userProfileAddress type: six
 * strings bound through the fields and written in the alphabetical propOrder, not in address
 * order.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userProfileAddress complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userProfileAddress", propOrder = {
    "city",
    "country",
    "line1",
    "line2",
    "state",
    "zip"
})
public class UserProfileAddress {

    protected String city;
    protected String country;
    // The two street lines are separate elements, and each may be null independently.
    protected String line1;
    protected String line2;
    // State and zip are free text, with no format or country-specific check applied here.
    protected String state;
    protected String zip;

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String value) {
        this.line1 = value;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String value) {
        this.line2 = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String value) {
        this.state = value;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String value) {
        this.zip = value;
    }

}
