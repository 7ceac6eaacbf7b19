package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriorsResponse", propOrder = {
    "_return"
})
public class GetPriorsResponse {

    // A single object, not a list. It is null when the response has no return element, and callers
    // must handle that case.
    @XmlElement(name = "return")
    protected PriorResults _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link PriorResults }
     *     
     */
    public PriorResults getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link PriorResults }
     *     
     */
    public void setReturn(PriorResults value) {
        this._return = value;
    }

}
