/*
 * Holds the seven values of a saveOperatorForm request for JAXB: four identifying strings, a
 * SharedComment and two status strings. FIELD access makes JAXB read and write the protected
 * fields directly, so the getters and setters serve Java callers and are not needed for binding.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder sets the order of the elements in the XML, and every bound field must appear in it, or
 * creating the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveOperatorForm", propOrder = {
    "thePatientID",
    "thePtIDIssuer",
    "theAccNo",
    "theStudyInstanceUid",
    "theComment",
    "theCommStatus",
    "theConnStatus"
})
public class SaveOperatorForm {

    protected String thePatientID;
    protected String thePtIDIssuer;
    protected String theAccNo;
    protected String theStudyInstanceUid;
    // A nested complex type that is written as its own child element; a null value leaves the
    // element out.
    protected SharedComment theComment;
    protected String theCommStatus;
    protected String theConnStatus;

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

    public String getTheCommStatus() {
        return theCommStatus;
    }

    public void setTheCommStatus(String value) {
        this.theCommStatus = value;
    }

    public String getTheConnStatus() {
        return theConnStatus;
    }

    public void setTheConnStatus(String value) {
        this.theConnStatus = value;
    }

}
