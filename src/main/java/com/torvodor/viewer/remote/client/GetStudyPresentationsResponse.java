package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudyPresentationsResponse", propOrder = {
    "_return"
})
public class GetStudyPresentationsResponse {

    // The element name "return" is a Java keyword; the field is _return, and propOrder must
    // reference that field name.
    @XmlElement(name = "return")
    protected List<StudyPresentation> _return;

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
     * {@link StudyPresentation }
     * 
     * 
     */
    public List<StudyPresentation> getReturn() {
        // Never returns null: a reply without return elements yields an empty list, created here
        // on first access.
        if (_return == null) {
            _return = new ArrayList<StudyPresentation>();
        }
        return this._return;
    }

}
