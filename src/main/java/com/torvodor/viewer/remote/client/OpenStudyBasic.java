package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for openStudyBasic complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="openStudyBasic">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="theRequest" type="priorBuildingRequest" minOccurs="0"/>
 *         <element name="useUnreadAsComparison" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="useNewerThenPrimaryAsComparison" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="openStudyDetails" type="openStudyDetails" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "openStudyBasic", propOrder = {
    "theRequest",
    "useUnreadAsComparison",
    "useNewerThenPrimaryAsComparison",
    "openStudyDetails"
})
public class OpenStudyBasic {

    // Fields are bound directly and written in propOrder. The two object fields are optional and
    // omitted when null.
    protected PriorBuildingRequest theRequest;
    // Both booleans are required elements (no minOccurs), so they are always written. They are
    // false unless set, and unlike the object fields they cannot be left out.
    protected boolean useUnreadAsComparison;
    // "Then" is spelled as in the schema element name. Correcting it would rename the element, and
    // the service would no longer match it.
    protected boolean useNewerThenPrimaryAsComparison;
    // The response class has its own openStudyDetails field. The two are separate objects, and
    // nothing copies one into the other.
    protected OpenStudyDetails openStudyDetails;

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

    /**
     * Gets the value of the openStudyDetails property.
     * 
     * @return
     *     possible object is
     *     {@link OpenStudyDetails }
     *     
     */
    public OpenStudyDetails getOpenStudyDetails() {
        return openStudyDetails;
    }

    /**
     * Sets the value of the openStudyDetails property.
     * 
     * @param value
     *     allowed object is
     *     {@link OpenStudyDetails }
     *     
     */
    public void setOpenStudyDetails(OpenStudyDetails value) {
        this.openStudyDetails = value;
    }

}
