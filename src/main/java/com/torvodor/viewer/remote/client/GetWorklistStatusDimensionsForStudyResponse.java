package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getWorklistStatusDimensionsForStudyResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="getWorklistStatusDimensionsForStudyResponse">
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
@XmlType(name = "getWorklistStatusDimensionsForStudyResponse", propOrder = {
    "_return"
})
public class GetWorklistStatusDimensionsForStudyResponse {

    // The annotation keeps the wire element name "return", which cannot be a Java identifier. The
    // propOrder entry above names the field, so the two must change together.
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
        // Returns null when the optional element was missing from the response.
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
