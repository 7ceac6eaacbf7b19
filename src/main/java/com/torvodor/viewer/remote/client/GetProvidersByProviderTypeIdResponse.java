/*
 * Carries the ProviderWS entries of a getProvidersByProviderTypeIdResponse, each read from one
 * repeated return element.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProvidersByProviderTypeIdResponse", propOrder = {
    "_return"
})
public class GetProvidersByProviderTypeIdResponse {

    @XmlElement(name = "return")
    protected List<ProviderWS> _return;

    // Creates the list on first call, so a reply with no return element yields an empty list. With
    // no setter, callers add entries to this live list.
    public List<ProviderWS> getReturn() {
        if (_return == null) {
            _return = new ArrayList<ProviderWS>();
        }
        return this._return;
    }

}
