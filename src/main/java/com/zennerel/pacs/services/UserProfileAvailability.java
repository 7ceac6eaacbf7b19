/*
 * Carries one availability entry of a user profile as the JAXB-bound userProfileAvailability type:
 * an availability flag, a facility id and a specialty code, bound through the fields.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userProfileAvailability complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userProfileAvailability", propOrder = {
    "available",
    "facilityId",
    "specialtyCode"
})
public class UserProfileAvailability {

    // Primitive, so a missing available element unmarshals as false, and the value is always
    // written, unlike the nullable fields beside it.
    protected boolean available;
    // Boxed, so an absent facility id stays null.
    protected Integer facilityId;
    protected String specialtyCode;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean value) {
        this.available = value;
    }

    public Integer getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(Integer value) {
        this.facilityId = value;
    }

    public String getSpecialtyCode() {
        return specialtyCode;
    }

    public void setSpecialtyCode(String value) {
        this.specialtyCode = value;
    }

}
