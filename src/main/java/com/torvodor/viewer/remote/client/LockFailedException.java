/*
 * Holds the message of a failed-lock error as bound XML data; like the other error beans here it
 * extends no exception type and is not thrown.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LockFailedException complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockFailedException", propOrder = {
    "message"
})
public class LockFailedException {

    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
