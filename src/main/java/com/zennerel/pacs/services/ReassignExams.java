package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for reassignExams complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="reassignExams">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="assignmentExamIDDto" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reassignExams", propOrder = {
    "arg0"
})
public class ReassignExams {

    // The repeating arg0 element maps to this list. There is no setter, so callers fill the list
    // through the getter.
    protected List<AssignmentExamIDDto> arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg0 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg0().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AssignmentExamIDDto }
     * 
     * 
     */
    public List<AssignmentExamIDDto> getArg0() {
        // The list is created on first access, so the getter never returns null. An empty list and
        // a never-touched one both marshal to no arg0 elements.
        if (arg0 == null) {
            arg0 = new ArrayList<AssignmentExamIDDto>();
        }
        // Returns the live list, so adding to or removing from it changes this request.
        return this.arg0;
    }

}
