package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for updateStudyStatusAsReadForStudy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="updateStudyStatusAsReadForStudy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="arg1" type="{http://torvodor.com/viewer/remote/client}workflowStatusUpdateBean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateStudyStatusAsReadForStudy", propOrder = {
    "arg0",
    "arg1"
})
public class UpdateStudyStatusAsReadForStudy {

    // arg0 is written before arg1, as propOrder requires. Both elements are optional, so a field
    // left null is left out of the request rather than sent empty.
    protected String arg0;
    protected WorkflowStatusUpdateBean arg1;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArg0(String value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is
     *     {@link WorkflowStatusUpdateBean }
     *     
     */
    public WorkflowStatusUpdateBean getArg1() {
        // Null when the request carried no WorkflowStatusUpdateBean.
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link WorkflowStatusUpdateBean }
     *     
     */
    public void setArg1(WorkflowStatusUpdateBean value) {
        this.arg1 = value;
    }

}
