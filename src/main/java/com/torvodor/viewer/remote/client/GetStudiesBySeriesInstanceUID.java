/*
 * Request for getStudiesBySeriesInstanceUID carrying a list of strings, each marshalled as its own
 * theSeriesInstanceUID element.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudiesBySeriesInstanceUID", propOrder = {
    "theSeriesInstanceUID"
})
public class GetStudiesBySeriesInstanceUID {

    protected List<String> theSeriesInstanceUID;

    // Creates the list lazily. With no setter, callers add the values to this returned list before
    // sending.
    public List<String> getTheSeriesInstanceUID() {
        if (theSeriesInstanceUID == null) {
            theSeriesInstanceUID = new ArrayList<String>();
        }
        return this.theSeriesInstanceUID;
    }

}
