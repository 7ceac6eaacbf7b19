/*
 * Request for getQuestions carrying theQuestionnairId as an int.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getQuestions", propOrder = {
    "theQuestionnairId"
})
public class GetQuestions {

    // Being a primitive, it is always marshalled and reads as 0 when never set or absent from the
    // XML.
    protected int theQuestionnairId;

    public int getTheQuestionnairId() {
        return theQuestionnairId;
    }

    public void setTheQuestionnairId(int value) {
        this.theQuestionnairId = value;
    }

}
