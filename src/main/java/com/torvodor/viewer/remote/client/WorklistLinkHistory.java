/*
 * JAXB bean for the worklistLinkHistory XML type: one record pairing an accession number and a
 * worklist name with an event type and a reason. All four are strings bound by field in propOrder
 * order.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for worklistLinkHistory complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "worklistLinkHistory", propOrder = {
    "accessionNumber",
    "eventType",
    "reason",
    "worklistName"
})
public class WorklistLinkHistory {

    protected String accessionNumber;
    // eventType is free text with no set of event kinds enforced here, and reason stays null when
    // none is sent.
    protected String eventType;
    protected String reason;
    protected String worklistName;

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String value) {
        this.eventType = value;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String value) {
        this.reason = value;
    }

    public String getWorklistName() {
        return worklistName;
    }

    public void setWorklistName(String value) {
        this.worklistName = value;
    }

}
