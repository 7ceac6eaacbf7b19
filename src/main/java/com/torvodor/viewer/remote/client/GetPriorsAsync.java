package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPriorsAsync", propOrder = {
    "theRequest"
})
public class GetPriorsAsync {

    // Same shape as GetPriors. Only the wrapper element name getPriorsAsync distinguishes the two
    // requests.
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
