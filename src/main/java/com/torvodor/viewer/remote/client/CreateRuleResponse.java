/*
 * Holds the BpRule returned by a createRule reply in element return, with JAXB binding the _return
 * field directly.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createRuleResponse", propOrder = {
    "_return"
})
public class CreateRuleResponse {

    // Null when the reply carries no return element.
    @XmlElement(name = "return")
    protected BpRule _return;

    public BpRule getReturn() {
        return _return;
    }

    public void setReturn(BpRule value) {
        this._return = value;
    }

}
