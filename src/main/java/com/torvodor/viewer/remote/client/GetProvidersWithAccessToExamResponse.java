/*
 * Carries the ProviderWS list returned by getProvidersWithAccessToExam, each entry read from one
 * return element.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProvidersWithAccessToExamResponse", propOrder = {
    "_return"
})
public class GetProvidersWithAccessToExamResponse {

    @XmlElement(name = "return")
    protected List<ProviderWS> _return;

    // Creates the list lazily, so the result is never null. With no setter, this live list is the
    // only way to fill or read the entries.
    public List<ProviderWS> getReturn() {
        if (_return == null) {
            _return = new ArrayList<ProviderWS>();
        }
        return this._return;
    }

}
