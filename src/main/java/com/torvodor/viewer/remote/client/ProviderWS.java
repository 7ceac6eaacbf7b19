/*
 * Carries provider data between this client and a remote service as the JAXB type providerWS. JAXB
 * reads and writes the fields directly, so the getters and setters serve Java callers only. The
 * element order on the wire comes from propOrder, not from the order of the fields. Scalar values
 * are stored as given, with no checks. Multi-valued data sits in six lists that their getters
 * create on first access; callers fill them through the returned list, because no list has a
 * setter.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access binds every non-static, non-transient field, so adding a field adds an element. Any
 * new field must also be listed in propOrder, or JAXB rejects the class when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "providerWS", propOrder = {
    "addressNames",
    "addressValues",
    "degree",
    "dislplayInList",
    "emailNames",
    "emailStrings",
    "firstName",
    "id",
    "lastName",
    "login",
    "middleName",
    "phoneNames",
    "phoneNumbers",
    "prefix",
    "providerCode",
    "providerTypeId",
    "suffix"
})
public class ProviderWS {

    // nillable lets a null entry inside the list be written as an element marked xsi:nil, so
    // positions in the list survive a round trip instead of being dropped.
    @XmlElement(nillable = true)
    protected List<String> addressNames;
    // Stands beside addressNames, but the class keeps no link between the two lists. Any pairing
    // by index, such as a name at index 1 with the value at index 1, is up to the code that fills
    // them.
    @XmlElement(nillable = true)
    protected List<Address> addressValues;
    protected String degree;
    // Held as a String with no parsing, so whatever text the service sends is kept unchanged.
    protected String dislplayInList;
    // Has the same nillable handling as addressNames; emailNames and emailStrings are separate
    // lists, and nothing keeps their lengths equal.
    @XmlElement(nillable = true)
    protected List<String> emailNames;
    @XmlElement(nillable = true)
    protected List<String> emailStrings;
    protected String firstName;
    // Boxed Integer, so an unset id stays null and JAXB leaves the element out rather than writing
    // 0.
    protected Integer id;
    protected String lastName;
    protected String login;
    protected String middleName;
    // Stands beside phoneNumbers the same way the address and email lists stand together; nothing
    // here checks that both have the same size.
    @XmlElement(nillable = true)
    protected List<String> phoneNames;
    @XmlElement(nillable = true)
    protected List<String> phoneNumbers;
    protected String prefix;
    protected String providerCode;
    protected String providerTypeId;
    protected String suffix;

    // Replaces a null field with an empty ArrayList and returns that same list, so it never
    // returns null and additions made through it change this object. After unmarshalling XML with
    // no such elements, the field stays null until this first call.
    public List<String> getAddressNames() {
        if (addressNames == null) {
            addressNames = new ArrayList<String>();
        }
        return this.addressNames;
    }

    // Works like getAddressNames: each call returns the same live list, not a copy.
    public List<Address> getAddressValues() {
        if (addressValues == null) {
            addressValues = new ArrayList<Address>();
        }
        return this.addressValues;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String value) {
        this.degree = value;
    }

    public String getDislplayInList() {
        return dislplayInList;
    }

    public void setDislplayInList(String value) {
        this.dislplayInList = value;
    }

    public List<String> getEmailNames() {
        if (emailNames == null) {
            emailNames = new ArrayList<String>();
        }
        return this.emailNames;
    }

    public List<String> getEmailStrings() {
        if (emailStrings == null) {
            emailStrings = new ArrayList<String>();
        }
        return this.emailStrings;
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

    public List<String> getPhoneNames() {
        if (phoneNames == null) {
            phoneNames = new ArrayList<String>();
        }
        return this.phoneNames;
    }

    public List<String> getPhoneNumbers() {
        if (phoneNumbers == null) {
            phoneNumbers = new ArrayList<String>();
        }
        return this.phoneNumbers;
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

    public String getProviderTypeId() {
        return providerTypeId;
    }

    public void setProviderTypeId(String value) {
        this.providerTypeId = value;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String value) {
        this.suffix = value;
    }

}
