package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so unmarshalling adds to _return itself and never goes through
 * getReturn.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPatientAnswersResponse", propOrder = {
    "_return"
})
public class GetPatientAnswersResponse {

    // One return element per PatientAnswer, kept in the order received.
    @XmlElement(name = "return")
    protected List<PatientAnswer> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PatientAnswer }
     * 
     * 
     */
    public List<PatientAnswer> getReturn() {
        // The field is null when the response held no return elements. Callers get an empty list
        // instead of null.
        if (_return == null) {
            _return = new ArrayList<PatientAnswer>();
        }
        return this._return;
    }

}
