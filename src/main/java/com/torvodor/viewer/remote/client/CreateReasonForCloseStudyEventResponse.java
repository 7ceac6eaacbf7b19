/*
 * Holds the boolean result of a createReasonForCloseStudyEvent reply, which JAXB binds straight to
 * the _return field.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createReasonForCloseStudyEventResponse", propOrder = {
    "_return"
})
public class CreateReasonForCloseStudyEventResponse {

    // A primitive, so a reply missing the return element reads as false, the same as an explicit
    // false.
    @XmlElement(name = "return")
    protected boolean _return;

    public boolean isReturn() {
        return _return;
    }

    public void setReturn(boolean value) {
        this._return = value;
    }

}
