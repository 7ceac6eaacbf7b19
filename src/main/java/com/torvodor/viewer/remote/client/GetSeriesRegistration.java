/*
 * Request for getSeriesRegistration naming two series, a base and an overlay, each by its study
 * and series UID. The four strings are marshalled in propOrder: base study, base series, overlay
 * study, then overlay series.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSeriesRegistration", propOrder = {"theBaseStudyInstanceUid", "theBaseSeriesInstanceUid", "theOverlayStudyInstanceUid", "theOverlaySeriesInstanceUid"})
public class GetSeriesRegistration {

    // The base pair and the overlay pair are independent fields, so a caller must set all four;
    // any field left null is omitted from the request.
    protected String theBaseStudyInstanceUid;
    protected String theBaseSeriesInstanceUid;
    protected String theOverlayStudyInstanceUid;
    protected String theOverlaySeriesInstanceUid;

    public String getTheBaseStudyInstanceUid() {
        return theBaseStudyInstanceUid;
    }

    public void setTheBaseStudyInstanceUid(String value) {
        this.theBaseStudyInstanceUid = value;
    }

    public String getTheBaseSeriesInstanceUid() {
        return theBaseSeriesInstanceUid;
    }

    public void setTheBaseSeriesInstanceUid(String value) {
        this.theBaseSeriesInstanceUid = value;
    }

    public String getTheOverlayStudyInstanceUid() {
        return theOverlayStudyInstanceUid;
    }

    public void setTheOverlayStudyInstanceUid(String value) {
        this.theOverlayStudyInstanceUid = value;
    }

    public String getTheOverlaySeriesInstanceUid() {
        return theOverlaySeriesInstanceUid;
    }

    public void setTheOverlaySeriesInstanceUid(String value) {
        this.theOverlaySeriesInstanceUid = value;
    }

}
