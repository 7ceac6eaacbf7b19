/*
 * Holds the Question list from a getQuestionsResponse, each entry read from one return element.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getQuestionsResponse", propOrder = {"_return"})
public class GetQuestionsResponse {

    @XmlElement(name = "return")
    protected List<Question> _return;

    // Returns the live list, creating it empty on first call. There is no setter, so entries are
    // added through this list.
    public List<Question> getReturn() {
        if (_return == null) {
            _return = new ArrayList<Question>();
        }
        return this._return;
    }

}
