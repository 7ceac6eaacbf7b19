package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCommentTemplates", propOrder = {
    "theWorkflowType"
})
public class GetCommentTemplates {

    // When this is null, the element is omitted from the request. propOrder names this field, so a
    // rename must update the annotation too.
    protected String theWorkflowType;

    /**
     * Gets the value of the theWorkflowType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTheWorkflowType() {
        return theWorkflowType;
    }

    /**
     * Sets the value of the theWorkflowType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTheWorkflowType(String value) {
        this.theWorkflowType = value;
    }

}
