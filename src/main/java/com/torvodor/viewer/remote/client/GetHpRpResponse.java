package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getHpRpResponse">
// <sequence>
// <element name="hangingProtocols"
// type="hangingProtocolSummary"
// maxOccurs="unbounded" minOccurs="0"/>
// <element name="primaryStudy"
// type="studySummary"
// minOccurs="0"/>
// <element name="relevantStudies"
// type="studySummary"
// maxOccurs="unbounded" minOccurs="0"/>
// <element name="otherStudies"
// type="studySummary"
// maxOccurs="unbounded" minOccurs="0"/>
// <element name="studyStatuses"
// type="workflowStatusUpdateBean"
// maxOccurs="unbounded" minOccurs="0"/>
// <element name="searchResultCodes" type="{http://www.w3.org/2001/XMLSchema}int"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHpRpResponse", propOrder = {
		"hangingProtocols",
		"primaryStudy",
		"relevantStudies",
		"otherStudies",
		"studyStatuses",
		"searchResultCodes"
})
public class GetHpRpResponse {

    // Six elements in the fixed propOrder sequence. primaryStudy is a single optional element; the
    // other five repeat and bind to lists.
    protected List<HangingProtocolSummary> hangingProtocols;
    protected StudySummary primaryStudy;
    protected List<StudySummary> relevantStudies;
    protected List<StudySummary> otherStudies;
    protected List<WorkflowStatusUpdateBean> studyStatuses;
    // Gives the item type of the list of xs:int values. Each code is written as its own
    // "searchResultCodes" element.
    @XmlElement(type = Integer.class)
    protected List<Integer> searchResultCodes;

    /**
     * Gets the value of the hangingProtocols property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the hangingProtocols property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getHangingProtocols().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HangingProtocolSummary }
     * 
     * 
     */
    public List<HangingProtocolSummary> getHangingProtocols() {
        // Lazily created, so the getter never returns null. An absent element reads as an empty
        // list.
        if (hangingProtocols == null) {
            hangingProtocols = new ArrayList<HangingProtocolSummary>();
        }
        return this.hangingProtocols;
    }

    /**
     * Gets the value of the primaryStudy property.
     * 
     * @return possible object is {@link StudySummary }
     * 
     */
    public StudySummary getPrimaryStudy() {
        // May be null when the response has no primaryStudy element. Unlike the list getters, no
        // default is supplied.
        return primaryStudy;
    }

    /**
     * Sets the value of the primaryStudy property.
     * 
     * @param value
     *            allowed object is {@link StudySummary }
     * 
     */
    public void setPrimaryStudy(StudySummary value) {
        this.primaryStudy = value;
    }

    /**
     * Gets the value of the relevantStudies property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the relevantStudies property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRelevantStudies().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StudySummary }
     * 
     * 
     */
    public List<StudySummary> getRelevantStudies() {
        // Never null. The list is created empty on first access and then returned live, so changes
        // to it affect the JAXB object.
        if (relevantStudies == null) {
            relevantStudies = new ArrayList<StudySummary>();
        }
        return this.relevantStudies;
    }

    /**
     * Gets the value of the otherStudies property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the otherStudies property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getOtherStudies().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StudySummary }
     * 
     * 
     */
    public List<StudySummary> getOtherStudies() {
        // Same lazy creation as relevantStudies. The two lists are filled from separate elements
        // and may both be empty.
        if (otherStudies == null) {
            otherStudies = new ArrayList<StudySummary>();
        }
        return this.otherStudies;
    }

    /**
     * Gets the value of the studyStatuses property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the studyStatuses property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getStudyStatuses().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WorkflowStatusUpdateBean }
     * 
     * 
     */
    public List<WorkflowStatusUpdateBean> getStudyStatuses() {
        // Returns the live list and creates it on first use. No WorkflowStatusUpdateBean elements
        // in the response yields an empty list.
        if (studyStatuses == null) {
            studyStatuses = new ArrayList<WorkflowStatusUpdateBean>();
        }
        return this.studyStatuses;
    }

    /**
     * Gets the value of the searchResultCodes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the searchResultCodes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSearchResultCodes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Integer }
     * 
     * 
     */
    public List<Integer> getSearchResultCodes() {
        // Never null. Each Integer comes from one repeated element, and the list keeps the order
        // of the elements in the document.
        if (searchResultCodes == null) {
            searchResultCodes = new ArrayList<Integer>();
        }
        return this.searchResultCodes;
    }

}
