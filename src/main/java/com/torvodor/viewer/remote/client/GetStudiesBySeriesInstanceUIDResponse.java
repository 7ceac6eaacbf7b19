/*
 * Holds the StudySynopsis list returned by getStudiesBySeriesInstanceUID. Unlike the other
 * replies, the entries are bound from studies elements, since no XmlElement renames the field.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudiesBySeriesInstanceUIDResponse", propOrder = {
        "studies"
})
public class GetStudiesBySeriesInstanceUIDResponse {

    protected List<StudySynopsis> studies;

    public List<StudySynopsis> getStudies() {
        if (studies == null) {
            studies = new ArrayList<StudySynopsis>();
        }
        return this.studies;
    }

}
