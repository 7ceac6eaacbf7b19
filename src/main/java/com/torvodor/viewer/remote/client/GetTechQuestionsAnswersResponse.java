package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import net.java.dev.jaxb.array.StringArray;

/**
 * propOrder names the field, _return, not the XML element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTechQuestionsAnswersResponse", propOrder = {
    "_return"
})
public class GetTechQuestionsAnswersResponse {

    // Each return element holds a string array, so the result is a list of string lists, one per
    // element.
    @XmlElement(name = "return")
    protected List<StringArray> _return;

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
     * {@link StringArray }
     * 
     * 
     */
    public List<StringArray> getReturn() {
        // Never null; an empty list here means the reply carried no return elements.
        if (_return == null) {
            _return = new ArrayList<StringArray>();
        }
        return this._return;
    }

}
