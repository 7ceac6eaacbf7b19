/*
 * A JAXB complex type with a single message property, bound through its field, so unmarshalling
 * leaves it null when the element is absent.
 */
package ___default;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for _0023_0023Default complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "_0023_0023Default", propOrder = {
    "message"
})
public class _0023_0023Default {

    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
