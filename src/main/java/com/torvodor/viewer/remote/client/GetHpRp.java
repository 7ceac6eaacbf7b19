package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHpRp">
// <sequence>
// <element name="arg0"
// type="priorBuildingRequest"
// minOccurs="0"/>
// <element name="useUnreadAsComparison"
// type="{http://www.w3.org/2001/XMLSchema}boolean"/>
// <element name="useNewerThenPrimaryAsComparison"
// type="{http://www.w3.org/2001/XMLSchema}boolean"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHpRp", propOrder = {
		"arg0",
		"useUnreadAsComparison",
		"useNewerThenPrimaryAsComparison"
})
public class GetHpRp {

    // Optional in the schema; leaving it null omits the element from the request.
    protected PriorBuildingRequest arg0;
    // The schema requires both flags, so they are primitives. Each is always sent and defaults to
    // false unless set. Changing either to Boolean would allow null and let the element be
    // omitted, which the schema does not permit.
    protected boolean useUnreadAsComparison;
    protected boolean useNewerThenPrimaryAsComparison;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return possible object is {@link PriorBuildingRequest }
     * 
     */
    public PriorBuildingRequest getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *            allowed object is {@link PriorBuildingRequest }
     * 
     */
    public void setArg0(PriorBuildingRequest value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the useUnreadAsComparison property.
     * 
     */
    public boolean isUseUnreadAsComparison() {
        return useUnreadAsComparison;
    }

    /**
     * Sets the value of the useUnreadAsComparison property.
     * 
     */
    public void setUseUnreadAsComparison(boolean value) {
        this.useUnreadAsComparison = value;
    }

    /**
     * Gets the value of the useNewerThenPrimaryAsComparison property.
     * 
     */
    public boolean isUseNewerThenPrimaryAsComparison() {
        return useNewerThenPrimaryAsComparison;
    }

    /**
     * Sets the value of the useNewerThenPrimaryAsComparison property.
     * 
     */
    public void setUseNewerThenPrimaryAsComparison(boolean value) {
        this.useNewerThenPrimaryAsComparison = value;
    }

}
