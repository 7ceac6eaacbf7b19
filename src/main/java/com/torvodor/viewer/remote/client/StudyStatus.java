/*
 * JAXB bean for the studyStatus XML type. It holds a composite key, a status with a free-text
 * note, the time of the update and the user id, all bound by field and written in propOrder order.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for studyStatus complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "studyStatus", propOrder = {
    "id",
    "note",
    "status",
    "updatetime",
    "userid"
})
public class StudyStatus {

    // The key is a nested StudyStatusKey object, marshalled as a child element under id.
    protected StudyStatusKey id;
    protected String note;
    protected String status;
    // Mapped to xsd:dateTime; the getter hands back the same mutable calendar instance that is
    // stored here.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar updatetime;
    // The user id is a String here, unlike the Integer createUserId in PatientAnswer.
    protected String userid;

    public StudyStatusKey getId() {
        return id;
    }

    public void setId(StudyStatusKey value) {
        this.id = value;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        this.note = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public XMLGregorianCalendar getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(XMLGregorianCalendar value) {
        this.updatetime = value;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String value) {
        this.userid = value;
    }

}
