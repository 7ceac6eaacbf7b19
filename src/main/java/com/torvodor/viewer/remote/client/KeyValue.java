/*
 * Binds one key and value pair as two strings, written key first.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for keyValue complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "keyValue", propOrder = {
    "key",
    "value"
})
public class KeyValue {

    // Nothing ties keys to uniqueness; a list of these may hold duplicate or null keys.
    protected String key;
    protected String value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
