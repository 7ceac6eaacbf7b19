/*
 * Holds the single string result of a consolidateStudy reply, read from the XML element named
 * return.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "consolidateStudyResponse", propOrder = {
    "_return"
})
public class ConsolidateStudyResponse {

    // The field takes a leading underscore because return is a Java keyword, and the annotation
    // restores the element name.
    @XmlElement(name = "return")
    protected String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }

}
