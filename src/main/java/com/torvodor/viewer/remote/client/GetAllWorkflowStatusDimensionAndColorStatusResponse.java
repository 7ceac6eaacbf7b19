package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllWorkflowStatusDimensionAndColorStatusResponse", propOrder = {
    "_return"
})
public class GetAllWorkflowStatusDimensionAndColorStatusResponse {

    // Bound to element "return". The underscore only avoids the reserved word, and the wire name
    // is set by the annotation.
    @XmlElement(name = "return")
    protected List<WorkFlowStatus> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * <p>
     */
    public List<WorkFlowStatus> getReturn() {
        // Created on first access, so callers never get null, even when the response carried no
        // entries.
        if (_return == null) {
            _return = new ArrayList<WorkFlowStatus>();
        }
        return this._return;
    }

}
