package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * With FIELD access, JAXB binds these fields directly and ignores the accessors. propOrder fixes
 * the element sequence, and every mapped field must be listed by its exact field name. A field
 * added or renamed without updating the list makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sharedComment", propOrder = { "accessionNumber", "attentionFlag", "commentContent", "commentDate", "commenter", "commenterUserId", "creatorUserId", "errorFlag", "groupId", "patientId", "ptIdIssuer", "sopInstanceUID", "studyInstanceUid", "userDatetime", "workflowType" })
public class SharedComment {

    // A null String field is left out of the marshalled XML entirely, so absent and null look the
    // same to the receiver.
    protected String accessionNumber;
    // This is a Boolean wrapper, so a missing element stays null instead of turning into false.
    protected Boolean attentionFlag;
    protected String commentContent;
    // Bound to xs:dateTime. XMLGregorianCalendar keeps the timezone offset as sent, and leaves it
    // undefined when the text had none.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar commentDate;
    protected String commenter;
    // Integer wrappers let a missing id stay null rather than default to 0.
    protected Integer commenterUserId;
    protected Integer creatorUserId;
    // errorFlag is text, not a Boolean, so whatever string the service sends is kept unchanged.
    protected String errorFlag;
    protected Integer groupId;
    protected String patientId;
    protected String ptIdIssuer;
    // The element is written as SOPInstanceUID, in capitals, while the field is lower case. This
    // annotation alone sets the wire name.
    @XmlElement(name = "SOPInstanceUID")
    protected String sopInstanceUID;
    protected String studyInstanceUid;
    // Like commentDate, this is xs:dateTime and may arrive with or without a timezone.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar userDatetime;
    protected String workflowType;

    /**
     * Gets the value of the accessionNumber property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getAccessionNumber() {
        return accessionNumber;
    }

    /**
     * Sets the value of the accessionNumber property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    /**
     * Gets the value of the attentionFlag property.
     * 
     * @return possible object is
     *         {@link Boolean }
     *         
     */
    public Boolean isAttentionFlag() {
        // This may return null. Unboxing it in a condition throws NullPointerException. java.beans
        // counts "is" getters only for primitive boolean, so bean tools may not see this getter.
        // JAXB is unaffected because it reads the field.
        return attentionFlag;
    }

    /**
     * Sets the value of the attentionFlag property.
     * 
     * @param value allowed object is
     *              {@link Boolean }
     *              
     */
    public void setAttentionFlag(Boolean value) {
        this.attentionFlag = value;
    }

    /**
     * Gets the value of the commentContent property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getCommentContent() {
        return commentContent;
    }

    /**
     * Sets the value of the commentContent property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setCommentContent(String value) {
        this.commentContent = value;
    }

    /**
     * Gets the value of the commentDate property.
     * 
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     *         
     */
    public XMLGregorianCalendar getCommentDate() {
        return commentDate;
    }

    /**
     * Sets the value of the commentDate property.
     * 
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     *              
     */
    public void setCommentDate(XMLGregorianCalendar value) {
        // This stores the caller's calendar object itself. XMLGregorianCalendar is mutable, so
        // later changes made by the caller show up in this object.
        this.commentDate = value;
    }

    /**
     * Gets the value of the commenter property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getCommenter() {
        return commenter;
    }

    /**
     * Sets the value of the commenter property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setCommenter(String value) {
        this.commenter = value;
    }

    /**
     * Gets the value of the commenterUserId property.
     * 
     * @return possible object is
     *         {@link Integer }
     *         
     */
    public Integer getCommenterUserId() {
        return commenterUserId;
    }

    /**
     * Sets the value of the commenterUserId property.
     * 
     * @param value allowed object is
     *              {@link Integer }
     *              
     */
    public void setCommenterUserId(Integer value) {
        this.commenterUserId = value;
    }

    /**
     * Gets the value of the creatorUserId property.
     * 
     * @return possible object is
     *         {@link Integer }
     *         
     */
    public Integer getCreatorUserId() {
        return creatorUserId;
    }

    /**
     * Sets the value of the creatorUserId property.
     * 
     * @param value allowed object is
     *              {@link Integer }
     *              
     */
    public void setCreatorUserId(Integer value) {
        this.creatorUserId = value;
    }

    /**
     * Gets the value of the errorFlag property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getErrorFlag() {
        return errorFlag;
    }

    /**
     * Sets the value of the errorFlag property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setErrorFlag(String value) {
        this.errorFlag = value;
    }

    /**
     * Gets the value of the groupId property.
     * 
     * @return possible object is
     *         {@link Integer }
     *         
     */
    public Integer getGroupId() {
        return groupId;
    }

    /**
     * Sets the value of the groupId property.
     * 
     * @param value allowed object is
     *              {@link Integer }
     *              
     */
    public void setGroupId(Integer value) {
        this.groupId = value;
    }

    /**
     * Gets the value of the patientId property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Sets the value of the patientId property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPatientId(String value) {
        this.patientId = value;
    }

    /**
     * Gets the value of the ptIdIssuer property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    /**
     * Sets the value of the ptIdIssuer property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

    /**
     * Gets the value of the sopInstanceUID property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getSOPInstanceUID() {
        // The accessors spell SOPInstanceUID while the field is sopInstanceUID. The XML name comes
        // only from the field annotation, so renaming these methods does not change the wire
        // format.
        return sopInstanceUID;
    }

    /**
     * Sets the value of the sopInstanceUID property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setSOPInstanceUID(String value) {
        this.sopInstanceUID = value;
    }

    /**
     * Gets the value of the studyInstanceUid property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    /**
     * Sets the value of the studyInstanceUid property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setStudyInstanceUid(String value) {
        this.studyInstanceUid = value;
    }

    /**
     * Gets the value of the userDatetime property.
     * 
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     *         
     */
    public XMLGregorianCalendar getUserDatetime() {
        return userDatetime;
    }

    /**
     * Sets the value of the userDatetime property.
     * 
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     *              
     */
    public void setUserDatetime(XMLGregorianCalendar value) {
        this.userDatetime = value;
    }

    /**
     * Gets the value of the workflowType property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getWorkflowType() {
        return workflowType;
    }

    /**
     * Sets the value of the workflowType property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setWorkflowType(String value) {
        this.workflowType = value;
    }

}
