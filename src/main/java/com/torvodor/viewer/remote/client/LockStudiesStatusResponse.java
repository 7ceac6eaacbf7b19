package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for lockStudiesStatusResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="lockStudiesStatusResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://torvodor.com/viewer/remote/client}studyLockStatus" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lockStudiesStatusResponse", propOrder = {
    "_return"
})
public class LockStudiesStatusResponse {

    // Statuses come as repeated "return" elements with no enclosing list element. If the server
    // returns none, the field remains null until getReturn is called.
    @XmlElement(name = "return")
    protected List<StudyLockStatus> _return;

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
     * {@link StudyLockStatus }
     * 
     * 
     */
    public List<StudyLockStatus> getReturn() {
        // Creating the list on demand spares callers a null check, and an empty result reads as an
        // empty list. The list is returned live, so changes made through it alter this object.
        if (_return == null) {
            _return = new ArrayList<StudyLockStatus>();
        }
        return this._return;
    }

}
