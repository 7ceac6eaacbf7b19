/*
 * Holds the body of a saveERForm request and binds each field as an element in the listed order:
 * patient and study identifiers, a SharedComment and status strings. Unset Strings and a null
 * comment are left out of the XML.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveERForm", propOrder = {
    "thePatientID",
    "thePtIDIssuer",
    "theAccNo",
    "theStudyInstanceUid",
    "theComment",
    "theStatus"
})
public class SaveERForm {

    protected String thePatientID;
    protected String thePtIDIssuer;
    protected String theAccNo;
    protected String theStudyInstanceUid;
    protected SharedComment theComment;
    // Unlike the lists in ReqProc, this one is not nillable; each status becomes a repeated
    // theStatus element.
    protected List<String> theStatus;

    public String getThePatientID() {
        return thePatientID;
    }

    public void setThePatientID(String value) {
        this.thePatientID = value;
    }

    public String getThePtIDIssuer() {
        return thePtIDIssuer;
    }

    public void setThePtIDIssuer(String value) {
        this.thePtIDIssuer = value;
    }

    public String getTheAccNo() {
        return theAccNo;
    }

    public void setTheAccNo(String value) {
        this.theAccNo = value;
    }

    public String getTheStudyInstanceUid() {
        return theStudyInstanceUid;
    }

    public void setTheStudyInstanceUid(String value) {
        this.theStudyInstanceUid = value;
    }

    public SharedComment getTheComment() {
        return theComment;
    }

    public void setTheComment(SharedComment value) {
        this.theComment = value;
    }

    // A lazy getter with no setter: statuses are filled by adding to the returned live list, which
    // is never null.
    public List<String> getTheStatus() {
        if (theStatus == null) {
            theStatus = new ArrayList<String>();
        }
        return this.theStatus;
    }

}
