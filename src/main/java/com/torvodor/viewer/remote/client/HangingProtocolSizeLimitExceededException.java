/*
 * Carries the message of a hanging-protocol size-limit error as one bound string; it is a plain
 * bean that extends no Throwable, so it cannot be thrown as is.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HangingProtocolSizeLimitExceededException complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HangingProtocolSizeLimitExceededException", propOrder = {
    "message"
})
public class HangingProtocolSizeLimitExceededException {

    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
