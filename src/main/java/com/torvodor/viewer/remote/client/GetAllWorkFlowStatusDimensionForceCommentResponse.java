package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllWorkFlowStatusDimensionForceCommentResponse", propOrder = {
    "_return"
})
public class GetAllWorkFlowStatusDimensionForceCommentResponse {

    // Bound to element "return". The underscore exists only because "return" is a Java keyword.
    @XmlElement(name = "return")
    protected List<WorkflowStatusD> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * <p>
     */
    public List<WorkflowStatusD> getReturn() {
        // Created lazily, so this getter never returns null. A response with no elements yields an
        // empty list.
        if (_return == null) {
            _return = new ArrayList<WorkflowStatusD>();
        }
        return this._return;
    }

}
