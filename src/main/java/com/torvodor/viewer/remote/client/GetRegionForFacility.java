/*
 * Request for getRegionForFacility that sends one int facilityId.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRegionForFacility", propOrder = {
    "facilityId"
})
public class GetRegionForFacility {

    // Being a primitive, it is always written; an unset instance sends 0 instead of omitting the
    // element.
    protected int facilityId;

    public int getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(int value) {
        this.facilityId = value;
    }

}
