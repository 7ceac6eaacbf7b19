package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getWorklistStatusDimensionsForOrderResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="getWorklistStatusDimensionsForOrderResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://torvodor.com/viewer/remote/client}workflowStatusUpdateBean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getWorklistStatusDimensionsForOrderResponse", propOrder = {
    "_return"
})
public class GetWorklistStatusDimensionsForOrderResponse {

    // "return" is a Java keyword, so the field is named _return and the annotation maps it back to
    // the element name. Renaming the field is safe only while this name and the propOrder entry
    // agree.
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
        // Null when the response omitted the element, since minOccurs is 0; check before use.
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
