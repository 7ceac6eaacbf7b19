/*
 * Binds one answer: its text plus its own id and the id of its question.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for answer complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "answer", propOrder = {
    "answerText",
    "id",
    "questionId"
})
public class Answer {

    protected String answerText;
    // Both ids are Integer rather than int, so a missing element leaves null; unboxing either into
    // an int without a check throws NullPointerException.
    protected Integer id;
    protected Integer questionId;

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String value) {
        this.answerText = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public Integer getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Integer value) {
        this.questionId = value;
    }

}
