package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for comparisonStudy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="comparisonStudy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="matchingCriteria" type="{http://torvodor.com/viewer/remote/client}matchingCriterion" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "comparisonStudy", propOrder = {
    "matchingCriteria"
})
public class ComparisonStudy {

    // Because the element is nillable, null entries in the list are written as nil elements rather
    // than dropped.
    @XmlElement(nillable = true)
    protected List<MatchingCriterion> matchingCriteria;

    /**
     * Gets the value of the matchingCriteria property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the matchingCriteria property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMatchingCriteria().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MatchingCriterion }
     * 
     * 
     */
    public List<MatchingCriterion> getMatchingCriteria() {
        // The list is created on first access, so this getter never returns null. With no setter,
        // callers fill it by adding to the returned list. An empty list writes no matchingCriteria
        // elements.
        if (matchingCriteria == null) {
            matchingCriteria = new ArrayList<MatchingCriterion>();
        }
        return this.matchingCriteria;
    }

}
