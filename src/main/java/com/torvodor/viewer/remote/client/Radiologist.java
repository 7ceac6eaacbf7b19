/*
 * JAXB bean for the radiologist XML type, carrying five strings: first and last name, home and
 * work phone, and an online status. The fields are bound directly and serialized in propOrder
 * order.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for radiologist complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "radiologist", propOrder = {
    "firstName",
    "homePhone",
    "lastName",
    "onlineStatus",
    "workPhone"
})
public class Radiologist {

    protected String firstName;
    protected String homePhone;
    protected String lastName;
    // Kept as free text; no set of allowed values is enforced here, so callers compare the strings
    // exactly as the service sends them.
    protected String onlineStatus;
    protected String workPhone;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String value) {
        this.homePhone = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        this.lastName = value;
    }

    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String value) {
        this.onlineStatus = value;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String value) {
        this.workPhone = value;
    }

}
