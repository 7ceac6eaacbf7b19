package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The two lists are independent. Nothing here keeps their sizes equal or ties a response code to a
 * prior by index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "priorResults", propOrder = {"priors", "responseCodes"})
public class PriorResults {

    // Because of nillable, null StudySummary entries are written as xsi:nil elements. Code reading
    // getPriors must allow null items.
    @XmlElement(nillable = true)
    protected List<StudySummary> priors;
    // These are Integer rather than int, so entries may be null and are written as nil elements.
    @XmlElement(nillable = true)
    protected List<Integer> responseCodes;

    /**
     * Gets the value of the priors property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the priors property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPriors().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StudySummary }
     * 
     * 
     */
    public List<StudySummary> getPriors() {
        // The list is created lazily, so this getter never returns null, even when the message
        // carried no priors.
        if (priors == null) {
            priors = new ArrayList<StudySummary>();
        }
        return this.priors;
    }

    /**
     * Gets the value of the responseCodes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the responseCodes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResponseCodes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getResponseCodes() {
        if (responseCodes == null) {
            responseCodes = new ArrayList<Integer>();
        }
        return this.responseCodes;
    }

}
