package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for openStudyBasicResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="openStudyBasicResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="openStudyDetails" type="openStudyDetails" minOccurs="0"/>
 *         <element name="primaryStudy" type="studySummary" minOccurs="0"/>
 *         <element name="searchResultCodes" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "openStudyBasicResponse", propOrder = {
    "_return",
    "openStudyDetails",
    "primaryStudy",
    "searchResultCodes"
})
public class OpenStudyBasicResponse {

    // This is a required long element held in a primitive. A fresh instance holds 0, so an absent
    // element cannot be told apart from a returned 0.
    @XmlElement(name = "return")
    protected long _return;
    protected OpenStudyDetails openStudyDetails;
    protected StudySummary primaryStudy;
    // type=Integer.class names the element type of the list. Each code is written as its own
    // repeated searchResultCodes element with no wrapper, and list order is kept.
    @XmlElement(type = Integer.class)
    protected List<Integer> searchResultCodes;

    /**
     * Gets the value of the return property.
     * 
     */
    public long getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     */
    public void setReturn(long value) {
        this._return = value;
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

    /**
     * Gets the value of the primaryStudy property.
     * 
     * @return
     *     possible object is
     *     {@link StudySummary }
     *     
     */
    public StudySummary getPrimaryStudy() {
        return primaryStudy;
    }

    /**
     * Sets the value of the primaryStudy property.
     * 
     * @param value
     *     allowed object is
     *     {@link StudySummary }
     *     
     */
    public void setPrimaryStudy(StudySummary value) {
        this.primaryStudy = value;
    }

    /**
     * Gets the value of the searchResultCodes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchResultCodes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchResultCodes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getSearchResultCodes() {
        // The list is created on first access, so the getter returns an empty list, never null,
        // when no codes were received. The field itself may still be null until this runs, and
        // there is no setter, so callers add to the live list.
        if (searchResultCodes == null) {
            searchResultCodes = new ArrayList<>();
        }
        return this.searchResultCodes;
    }

}
