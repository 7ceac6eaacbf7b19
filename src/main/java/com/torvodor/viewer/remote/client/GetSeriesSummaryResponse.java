/*
 * Holds the SeriesSummary list returned for getSeriesSummary, one entry per return element.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSeriesSummaryResponse", propOrder = {
    "_return"
})
public class GetSeriesSummaryResponse {

    @XmlElement(name = "return")
    protected List<SeriesSummary> _return;

    // Creates the list lazily and hands back the same live instance, so an empty reply gives an
    // empty list rather than null.
    public List<SeriesSummary> getReturn() {
        if (_return == null) {
            _return = new ArrayList<SeriesSummary>();
        }
        return this._return;
    }

}
