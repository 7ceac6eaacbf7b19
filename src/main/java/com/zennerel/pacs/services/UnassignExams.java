package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "unassignExams", propOrder = {
    "arg0"
})
public class UnassignExams {

    // Null until getArg0 runs. There is no setter, so contents change only through the returned
    // live list.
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
        // Lazy creation means callers never get null here, even when no arg0 elements were sent.
        if (arg0 == null) {
            arg0 = new ArrayList<AssignmentExamIDDto>();
        }
        return this.arg0;
    }

}
