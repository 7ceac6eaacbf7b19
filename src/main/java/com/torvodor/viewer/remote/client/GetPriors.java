package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriors", propOrder = {
    "theRequest"
})
public class GetPriors {

    // A null theRequest leaves the element out of the request, so the operation receives no
    // request object.
    protected PriorBuildingRequest theRequest;

    /**
     * Gets the value of the theRequest property.
     * 
     * @return
     *     possible object is
     *     {@link PriorBuildingRequest }
     *     
     */
    public PriorBuildingRequest getTheRequest() {
        return theRequest;
    }

    /**
     * Sets the value of the theRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link PriorBuildingRequest }
     *     
     */
    public void setTheRequest(PriorBuildingRequest value) {
        this.theRequest = value;
    }

}
