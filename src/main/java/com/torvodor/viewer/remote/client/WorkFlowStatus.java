/*
 * JAXB bean that holds one key and one value string, bound by field.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workFlowStatus", propOrder = {
    "aWorkFlowKey",
    "aWorkFlowValue"
})
public class WorkFlowStatus {

    // Field access keeps the element names aWorkFlowKey and aWorkFlowValue. Property access would
    // derive AWorkFlowKey from getAWorkFlowKey, so switching the access type changes the XML.
    protected String aWorkFlowKey;
    protected String aWorkFlowValue;

    public String getAWorkFlowKey() {
        return aWorkFlowKey;
    }

    public void setAWorkFlowKey(String value) {
        this.aWorkFlowKey = value;
    }

    public String getAWorkFlowValue() {
        return aWorkFlowValue;
    }

    public void setAWorkFlowValue(String value) {
        this.aWorkFlowValue = value;
    }

}
