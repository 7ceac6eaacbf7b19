/*
 * JAXB bean for the userDetails XML type: a login name and a nested Name object, written in
 * propOrder order with loginName first.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userDetails complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userDetails", propOrder = {
    "loginName",
    "name"
})
public class UserDetails {

    protected String loginName;
    // Marshalled as a child element that holds the Name object's own fields.
    protected Name name;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String value) {
        this.loginName = value;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name value) {
        this.name = value;
    }

}
