/*
 * JAXB bean for the patientAnswer XML type, holding nine values that link an answer to its
 * question, patient and study. Because of field access, JAXB reads and writes the fields directly,
 * so the getters and setters serve only Java callers and perform no checks. Element order on the
 * wire follows propOrder, which must name every field.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for patientAnswer complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patientAnswer", propOrder = {
    "accessionNumber",
    "answerId",
    "createUserId",
    "id",
    "patientId",
    "ptIdIssuer",
    "questionId",
    "questionVersion",
    "studyInstanceUID"
})
public class PatientAnswer {

    // Strings are stored as given; nothing here trims or checks them.
    protected String accessionNumber;
    // The Integer fields are boxed, so each may be null when its element is missing; callers that
    // unbox into int must check first.
    protected Integer answerId;
    protected Integer createUserId;
    protected Integer id;
    protected String patientId;
    protected String ptIdIssuer;
    // questionId and questionVersion are separate values; nothing in this class ties one to the
    // other.
    protected Integer questionId;
    protected Integer questionVersion;
    protected String studyInstanceUID;

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    public Integer getAnswerId() {
        return answerId;
    }

    public void setAnswerId(Integer value) {
        this.answerId = value;
    }

    public Integer getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(Integer value) {
        this.createUserId = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String value) {
        this.patientId = value;
    }

    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

    public Integer getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Integer value) {
        this.questionId = value;
    }

    public Integer getQuestionVersion() {
        return questionVersion;
    }

    public void setQuestionVersion(Integer value) {
        this.questionVersion = value;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String value) {
        this.studyInstanceUID = value;
    }

}
