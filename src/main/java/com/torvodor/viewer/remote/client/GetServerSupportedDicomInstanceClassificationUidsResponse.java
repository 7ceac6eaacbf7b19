/*
 * Carries the string list returned by getServerSupportedDicomInstanceClassificationUids, one entry
 * per return element.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getServerSupportedDicomInstanceClassificationUidsResponse", propOrder = {
    "_return"
})
public class GetServerSupportedDicomInstanceClassificationUidsResponse {

    @XmlElement(name = "return")
    protected List<String> _return;

    // Builds an empty list on first access when nothing was read, so callers always get a list
    // they can iterate or add to.
    public List<String> getReturn() {
        if (_return == null) {
            _return = new ArrayList<String>();
        }
        return this._return;
    }

}
