package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for isSamePatient complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="isSamePatient">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="patientIdentities" type="{http://torvodor.com/viewer/remote/client}patientIdentity" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "isSamePatient", propOrder = {
    "patientIdentities"
})
public class IsSamePatient {

    // Null until first read or filled by unmarshalling. The schema allows zero or more identities,
    // and a null or empty list both marshal as no patientIdentities elements.
    protected List<PatientIdentity> patientIdentities;

    /**
     * Gets the value of the patientIdentities property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the patientIdentities property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPatientIdentities().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PatientIdentity }
     * 
     * 
     */
    public List<PatientIdentity> getPatientIdentities() {
        // Creating the list on first read means callers never see null. The list is returned live,
        // so items added to it are sent with this request.
        if (patientIdentities == null) {
            patientIdentities = new ArrayList<PatientIdentity>();
        }
        return this.patientIdentities;
    }

}
