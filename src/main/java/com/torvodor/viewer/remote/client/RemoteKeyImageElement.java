/*
 * Holds one key image element as exchanged with the remote service, as a plain JAXB bean whose
 * fields map straight to XML elements. Because access is by field, marshalling reads and writes
 * the fields directly, so the getters and setters serve Java callers only and add no checks. The
 * propOrder list fixes the element order on the wire. Every bound field must appear in it, so
 * renaming or adding a field means updating that list, or creating the JAXB context fails.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteKeyImageElement", propOrder = {
    "autogenFlag",
    "description",
    "deviceName",
    "frameNumber",
    "id",
    "insertedTime",
    "keyImageSetId",
    "modifiedTime",
    "orgROIHeight",
    "orgROIWidth",
    "orgROIX",
    "orgROIY",
    "orgSopInstanceUid",
    "presentationState",
    "renderedTime",
    "sequence",
    "seriesInstanceUid",
    "sopInstanceUid",
    "studyInstanceUid",
    "uuid"
})
public class RemoteKeyImageElement {

    // Boxed Integer fields such as this one stay null when the element is absent, and null values
    // are left out when marshalling.
    protected Integer autogenFlag;
    protected String description;
    protected String deviceName;
    // This is a primitive int, so a missing element leaves 0 and a value is always written;
    // callers cannot tell an absent frame number from frame 0.
    protected int frameNumber;
    protected Integer id;
    // Marked as xs:dateTime, so the calendar is bound as a full date and time value; modifiedTime
    // and renderedTime follow the same rule.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar insertedTime;
    protected Integer keyImageSetId;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar modifiedTime;
    // The four ROI fields are primitive ints like frameNumber: they default to 0 and are always
    // marshalled, so an unset ROI appears as a zero-sized region at 0,0.
    protected int orgROIHeight;
    protected int orgROIWidth;
    protected int orgROIX;
    protected int orgROIY;
    protected String orgSopInstanceUid;
    protected String presentationState;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar renderedTime;
    protected Integer sequence;
    protected String seriesInstanceUid;
    protected String sopInstanceUid;
    protected String studyInstanceUid;
    protected String uuid;

    public Integer getAutogenFlag() {
        return autogenFlag;
    }

    // Setters store the reference as given, with no range or null checks; passing null to a boxed
    // setter removes that element from the next marshalled output.
    public void setAutogenFlag(Integer value) {
        this.autogenFlag = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String value) {
        this.deviceName = value;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setFrameNumber(int value) {
        this.frameNumber = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    // The calendar object is returned as stored, and XMLGregorianCalendar is mutable, so changing
    // it changes this bean's value.
    public XMLGregorianCalendar getInsertedTime() {
        return insertedTime;
    }

    public void setInsertedTime(XMLGregorianCalendar value) {
        this.insertedTime = value;
    }

    public Integer getKeyImageSetId() {
        return keyImageSetId;
    }

    public void setKeyImageSetId(Integer value) {
        this.keyImageSetId = value;
    }

    public XMLGregorianCalendar getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(XMLGregorianCalendar value) {
        this.modifiedTime = value;
    }

    public int getOrgROIHeight() {
        return orgROIHeight;
    }

    public void setOrgROIHeight(int value) {
        this.orgROIHeight = value;
    }

    public int getOrgROIWidth() {
        return orgROIWidth;
    }

    public void setOrgROIWidth(int value) {
        this.orgROIWidth = value;
    }

    public int getOrgROIX() {
        return orgROIX;
    }

    public void setOrgROIX(int value) {
        this.orgROIX = value;
    }

    public int getOrgROIY() {
        return orgROIY;
    }

    public void setOrgROIY(int value) {
        this.orgROIY = value;
    }

    public String getOrgSopInstanceUid() {
        return orgSopInstanceUid;
    }

    public void setOrgSopInstanceUid(String value) {
        this.orgSopInstanceUid = value;
    }

    public String getPresentationState() {
        return presentationState;
    }

    public void setPresentationState(String value) {
        this.presentationState = value;
    }

    public XMLGregorianCalendar getRenderedTime() {
        return renderedTime;
    }

    public void setRenderedTime(XMLGregorianCalendar value) {
        this.renderedTime = value;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer value) {
        this.sequence = value;
    }

    public String getSeriesInstanceUid() {
        return seriesInstanceUid;
    }

    public void setSeriesInstanceUid(String value) {
        this.seriesInstanceUid = value;
    }

    public String getSopInstanceUid() {
        return sopInstanceUid;
    }

    public void setSopInstanceUid(String value) {
        this.sopInstanceUid = value;
    }

    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    public void setStudyInstanceUid(String value) {
        this.studyInstanceUid = value;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

}
