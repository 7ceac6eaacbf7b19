package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes _return directly and bypasses these accessors during
 * marshalling and unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllStatusDimensionsNoStudyResponse", propOrder = {
    "_return"
})
public class GetAllStatusDimensionsNoStudyResponse {

    // Bound to the XML element "return". The underscore only avoids the Java keyword, so renaming
    // the field leaves the wire name unchanged.
    @XmlElement(name = "return")
    protected WorkflowStatusUpdateBean _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link WorkflowStatusUpdateBean }
     *     
     */
    public WorkflowStatusUpdateBean getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link WorkflowStatusUpdateBean }
     *     
     */
    public void setReturn(WorkflowStatusUpdateBean value) {
        this._return = value;
    }

}
