/*
 * JAXB bean for the user XML type, holding a login and its normalized form along with the parts of
 * a person's name: prefix, first, middle and last name, suffix and degree. All eight values are
 * strings bound by field and written in propOrder order, which is alphabetical rather than the
 * order in which a name is spoken.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for user complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "user", propOrder = {
    "degree",
    "firstName",
    "lastName",
    "login",
    "middleName",
    "normalizedLogin",
    "prefix",
    "suffix"
})
public class User {

    protected String degree;
    protected String firstName;
    protected String lastName;
    protected String login;
    protected String middleName;
    // normalizedLogin is a separate field; setLogin does not update it, so both must be set when
    // the login changes.
    protected String normalizedLogin;
    // No method here joins the name parts; callers that build a display name must handle any of
    // them being null.
    protected String prefix;
    protected String suffix;

    public String getDegree() {
        return degree;
    }

    public void setDegree(String value) {
        this.degree = value;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        this.lastName = value;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String value) {
        this.login = value;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String value) {
        this.middleName = value;
    }

    public String getNormalizedLogin() {
        return normalizedLogin;
    }

    public void setNormalizedLogin(String value) {
        this.normalizedLogin = value;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String value) {
        this.suffix = value;
    }

}
