/*
 * Request wrapper for createReasonForCloseStudyEvent. It carries the QcdicomTagsSummary held in
 * theClosedStudyInfo plus session id and reason strings, marshalled in propOrder sequence.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createReasonForCloseStudyEvent", propOrder = {
    "theClosedStudyInfo",
    "theSessionID",
    "theReasonForChange"
})
public class CreateReasonForCloseStudyEvent {

    protected QcdicomTagsSummary theClosedStudyInfo;
    // Spelled theSessionID here but theSessionId in CreateReasonForChangeEvent. Element names
    // follow field names under FIELD access, so the two requests use different XML tags for it.
    protected String theSessionID;
    protected String theReasonForChange;

    public QcdicomTagsSummary getTheClosedStudyInfo() {
        return theClosedStudyInfo;
    }

    public void setTheClosedStudyInfo(QcdicomTagsSummary value) {
        this.theClosedStudyInfo = value;
    }

    public String getTheSessionID() {
        return theSessionID;
    }

    public void setTheSessionID(String value) {
        this.theSessionID = value;
    }

    public String getTheReasonForChange() {
        return theReasonForChange;
    }

    public void setTheReasonForChange(String value) {
        this.theReasonForChange = value;
    }

}
