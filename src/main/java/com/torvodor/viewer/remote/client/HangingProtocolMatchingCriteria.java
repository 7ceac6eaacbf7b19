package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for hangingProtocolMatchingCriteria complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="hangingProtocolMatchingCriteria">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="comparisonStudies" type="{http://torvodor.com/viewer/remote/client}comparisonStudy" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *         &lt;element name="matchingCriteria" type="{http://torvodor.com/viewer/remote/client}matchingCriterion" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hangingProtocolMatchingCriteria", propOrder = {
    "comparisonStudies",
    "matchingCriteria"
})
public class HangingProtocolMatchingCriteria {

    // Both lists accept null entries, marshalled as xsi:nil. They stay null until the getters or
    // unmarshalling create them.
    @XmlElement(nillable = true)
    protected List<ComparisonStudy> comparisonStudies;
    // This list shares its name with the matchingCriteria field on HangingProtocol, but there it
    // holds this whole bean; here it holds MatchingCriterion items.
    @XmlElement(nillable = true)
    protected List<MatchingCriterion> matchingCriteria;

    /**
     * Gets the value of the comparisonStudies property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the comparisonStudies property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getComparisonStudies().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ComparisonStudy }
     * 
     * 
     */
    public List<ComparisonStudy> getComparisonStudies() {
        // Never returns null. Items added to the returned list go out on the next marshal, and
        // there is no setter to replace it.
        if (comparisonStudies == null) {
            comparisonStudies = new ArrayList<ComparisonStudy>();
        }
        return this.comparisonStudies;
    }

    /**
     * Gets the value of the matchingCriteria property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the matchingCriteria property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getMatchingCriteria().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link MatchingCriterion }
     * 
     * 
     */
    public List<MatchingCriterion> getMatchingCriteria() {
        // Same lazy rule: an empty and an unset list cannot be told apart once marshalled.
        if (matchingCriteria == null) {
            matchingCriteria = new ArrayList<MatchingCriterion>();
        }
        return this.matchingCriteria;
    }

}
