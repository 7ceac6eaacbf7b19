package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAnswers", propOrder = {
    "theQuestionId"
})
public class GetAnswers {

    // A primitive int, so an unset id is still sent, as 0, rather than being omitted.
    protected int theQuestionId;

    /**
     * Gets the value of the theQuestionId property.
     * 
     */
    public int getTheQuestionId() {
        return theQuestionId;
    }

    /**
     * Sets the value of the theQuestionId property.
     * 
     */
    public void setTheQuestionId(int value) {
        this.theQuestionId = value;
    }

}
