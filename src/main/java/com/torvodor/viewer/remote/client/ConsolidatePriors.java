package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for consolidatePriors complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="consolidatePriors">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="primaryStudyUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="priorsStudyUIDToConsolidate" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "consolidatePriors", propOrder = {
    "primaryStudyUID",
    "priorsStudyUIDToConsolidate"
})
public class ConsolidatePriors {

    // Field names are the element names, written in propOrder order, so renaming a field changes
    // the XML.
    protected String primaryStudyUID;
    // Each string becomes one repeated priorsStudyUIDToConsolidate element, with no wrapper
    // element around them.
    protected List<String> priorsStudyUIDToConsolidate;

    /**
     * Gets the value of the primaryStudyUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrimaryStudyUID() {
        return primaryStudyUID;
    }

    /**
     * Sets the value of the primaryStudyUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrimaryStudyUID(String value) {
        // Null omits the element; no format check is made on the value.
        this.primaryStudyUID = value;
    }

    /**
     * Gets the value of the priorsStudyUIDToConsolidate property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the priorsStudyUIDToConsolidate property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPriorsStudyUIDToConsolidate().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPriorsStudyUIDToConsolidate() {
        // The list is created on first access, so this getter never returns null, and adding to
        // the returned list is the only way to fill it. An empty list sends no prior UIDs.
        if (priorsStudyUIDToConsolidate == null) {
            priorsStudyUIDToConsolidate = new ArrayList<String>();
        }
        return this.priorsStudyUIDToConsolidate;
    }

}
