package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getWorkflowStatusResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="getWorkflowStatusResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://torvodor.com/viewer/remote/client}workflowStatusD" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getWorkflowStatusResponse", propOrder = {
    "_return"
})
public class GetWorkflowStatusResponse {

    // The wire element is named "return", a Java keyword, so the field takes a leading underscore
    // and this annotation restores the element name. The schema allows the element to be absent
    // (minOccurs 0), and then the field stays null.
    @XmlElement(name = "return")
    protected WorkflowStatusD _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link WorkflowStatusD }
     *     
     */
    public WorkflowStatusD getReturn() {
        // May return null when the response carried no workflow status.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link WorkflowStatusD }
     *     
     */
    public void setReturn(WorkflowStatusD value) {
        this._return = value;
    }

}
