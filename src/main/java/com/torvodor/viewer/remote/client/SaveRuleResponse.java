/*
 * A response wrapper that holds the BpRule returned by saveRule.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveRuleResponse", propOrder = {
    "_return"
})
public class SaveRuleResponse {

    // Java cannot name a field return, so this annotation maps the keyword-safe _return back to
    // the element name return.
    @XmlElement(name = "return")
    protected BpRule _return;

    public BpRule getReturn() {
        return _return;
    }

    public void setReturn(BpRule value) {
        this._return = value;
    }

}
