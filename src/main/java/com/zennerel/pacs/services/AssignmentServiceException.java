/*
 * JAXB bean for the AssignmentServiceException XML type, holding one message element; it does not
 * extend Throwable, so it cannot be thrown.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AssignmentServiceException complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssignmentServiceException", propOrder = {
    "message"
})
public class AssignmentServiceException {

    // Null until set or unmarshalled; JAXB then omits the element.
    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
