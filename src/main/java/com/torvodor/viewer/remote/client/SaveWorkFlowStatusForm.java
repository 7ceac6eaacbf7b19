package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The first five elements match saveOperatorForm and saveTechUIForm in name and order. With field
 * access, the accessors below play no part in the XML mapping, and propOrder must track any field
 * rename.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveWorkFlowStatusForm", propOrder = {
    "thePatientID",
    "thePtIDIssuer",
    "theAccNo",
    "theStudyInstanceUid",
    "theComment"
})
public class SaveWorkFlowStatusForm {

    protected String thePatientID;
    protected String thePtIDIssuer;
    protected String theAccNo;
    protected String theStudyInstanceUid;
    // A null comment produces no theComment element when marshalled.
    protected SharedComment theComment;

    /**
     * Gets the value of the thePatientID property.
     *
     * @return possible object is {@link String }
     */
    public String getThePatientID() {
        return thePatientID;
    }

    /**
     * Sets the value of the thePatientID property.
     *
     * @param value allowed object is {@link String }
     */
    public void setThePatientID(String value) {
        this.thePatientID = value;
    }

    /**
     * Gets the value of the thePtIDIssuer property.
     *
     * @return possible object is {@link String }
     */
    public String getThePtIDIssuer() {
        return thePtIDIssuer;
    }

    /**
     * Sets the value of the thePtIDIssuer property.
     *
     * @param value allowed object is {@link String }
     */
    public void setThePtIDIssuer(String value) {
        this.thePtIDIssuer = value;
    }

    /**
     * Gets the value of the theAccNo property.
     *
     * @return possible object is {@link String }
     */
    public String getTheAccNo() {
        return theAccNo;
    }

    /**
     * Sets the value of the theAccNo property.
     *
     * @param value allowed object is {@link String }
     */
    public void setTheAccNo(String value) {
        this.theAccNo = value;
    }

    /**
     * Gets the value of the theStudyInstanceUid property.
     *
     * @return possible object is {@link String }
     */
    public String getTheStudyInstanceUid() {
        return theStudyInstanceUid;
    }

    /**
     * Sets the value of the theStudyInstanceUid property.
     *
     * @param value allowed object is {@link String }
     */
    public void setTheStudyInstanceUid(String value) {
        this.theStudyInstanceUid = value;
    }

    /**
     * Gets the value of the theComment property.
     *
     * @return possible object is {@link SharedComment }
     */
    public SharedComment getTheComment() {
        return theComment;
    }

    /**
     * Sets the value of the theComment property.
     *
     * @param value allowed object is {@link SharedComment }
     */
    public void setTheComment(SharedComment value) {
        this.theComment = value;
    }

}
