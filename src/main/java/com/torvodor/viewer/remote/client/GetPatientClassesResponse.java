package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means unmarshalling writes _return directly instead of calling getReturn.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPatientClassesResponse", propOrder = {
    "_return"
})
public class GetPatientClassesResponse {

    // Repeated return elements, each one bound to a PatientClassD in the order received.
    @XmlElement(name = "return")
    protected List<PatientClassD> _return;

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
     * {@link PatientClassD }
     * 
     * 
     */
    public List<PatientClassD> getReturn() {
        // The field stays null when no return elements arrived. Creating the list here keeps the
        // getter from ever returning null.
        if (_return == null) {
            _return = new ArrayList<PatientClassD>();
        }
        return this._return;
    }

}
