/*
 * A JAXB-bound complex type holding one message string; with field access, JAXB reads and writes
 * the protected field directly rather than through the accessors.
 */
package ___default;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PasswordManagementException complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PasswordManagementException", propOrder = {
    "message"
})
public class PasswordManagementException {

    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
