/*
 * Request wrapper for createReasonForChangeEvent that carries a study instance UID, a session id
 * and a reason text as three string elements, always marshalled in the propOrder sequence above.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createReasonForChangeEvent", propOrder = {
    "theStudyInstanceUID",
    "theSessionId",
    "theReasonForChange"
})
public class CreateReasonForChangeEvent {

    // JAXB leaves out the element of any field still null, so a request built without calling one
    // of the setters simply lacks that element.
    protected String theStudyInstanceUID;
    protected String theSessionId;
    protected String theReasonForChange;

    public String getTheStudyInstanceUID() {
        return theStudyInstanceUID;
    }

    public void setTheStudyInstanceUID(String value) {
        this.theStudyInstanceUID = value;
    }

    public String getTheSessionId() {
        return theSessionId;
    }

    public void setTheSessionId(String value) {
        this.theSessionId = value;
    }

    public String getTheReasonForChange() {
        return theReasonForChange;
    }

    public void setTheReasonForChange(String value) {
        this.theReasonForChange = value;
    }

}
