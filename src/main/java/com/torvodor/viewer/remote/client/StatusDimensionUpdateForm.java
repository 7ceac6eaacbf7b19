package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class mixes primitives and wrappers. dimID and unsetDimensionForbidden are always written,
 * defaulting to 0 and false. Null strings are omitted, and empty lists produce no elements at all.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusDimensionUpdateForm", propOrder = { "currentParameter", "currentStatusID", "dimID", "initialParameter", "initialStatusID", "name", "nonDefParameter", "note", "relatedStudies", "statuses", "unsetDimensionForbidden", "userLoginName" })
public class StatusDimensionUpdateForm {

    protected String currentParameter;
    protected String currentStatusID;
    // dimID is a primitive int, so a missing element leaves 0, which cannot be told apart from a
    // real 0.
    protected int dimID;
    protected String initialParameter;
    protected String initialStatusID;
    protected String name;
    protected String nonDefParameter;
    protected String note;
    // Entries are strings and may be xsi:nil, which gives null entries in the list.
    @XmlElement(nillable = true)
    protected List<String> relatedStudies;
    // Entries may likewise be null when sent as xsi:nil.
    @XmlElement(nillable = true)
    protected List<StatusUpdateOption> statuses;
    // This is a primitive boolean, so it is always sent and is false unless set.
    protected boolean unsetDimensionForbidden;
    protected String userLoginName;

    /**
     * Gets the value of the currentParameter property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getCurrentParameter() {
        return currentParameter;
    }

    /**
     * Sets the value of the currentParameter property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setCurrentParameter(String value) {
        this.currentParameter = value;
    }

    /**
     * Gets the value of the currentStatusID property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getCurrentStatusID() {
        return currentStatusID;
    }

    /**
     * Sets the value of the currentStatusID property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setCurrentStatusID(String value) {
        this.currentStatusID = value;
    }

    /**
     * Gets the value of the dimID property.
     * 
     */
    public int getDimID() {
        // This never returns null. It returns 0 both when unset and when 0 was sent.
        return dimID;
    }

    /**
     * Sets the value of the dimID property.
     * 
     */
    public void setDimID(int value) {
        this.dimID = value;
    }

    /**
     * Gets the value of the initialParameter property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getInitialParameter() {
        return initialParameter;
    }

    /**
     * Sets the value of the initialParameter property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setInitialParameter(String value) {
        this.initialParameter = value;
    }

    /**
     * Gets the value of the initialStatusID property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getInitialStatusID() {
        return initialStatusID;
    }

    /**
     * Sets the value of the initialStatusID property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setInitialStatusID(String value) {
        this.initialStatusID = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the nonDefParameter property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getNonDefParameter() {
        return nonDefParameter;
    }

    /**
     * Sets the value of the nonDefParameter property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setNonDefParameter(String value) {
        this.nonDefParameter = value;
    }

    /**
     * Gets the value of the note property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getNote() {
        return note;
    }

    /**
     * Sets the value of the note property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setNote(String value) {
        this.note = value;
    }

    /**
     * Gets the value of the relatedStudies property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relatedStudies property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRelatedStudies().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getRelatedStudies() {
        // The list is created lazily and is never null. With no setter, replace its contents by
        // clearing this list and adding to it.
        if (relatedStudies == null) {
            relatedStudies = new ArrayList<String>();
        }
        return this.relatedStudies;
    }

    /**
     * Gets the value of the statuses property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the statuses property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStatuses().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StatusUpdateOption }
     * 
     * 
     */
    public List<StatusUpdateOption> getStatuses() {
        // This behaves like relatedStudies. An empty list here marshals to no statuses elements,
        // the same as never touching it.
        if (statuses == null) {
            statuses = new ArrayList<StatusUpdateOption>();
        }
        return this.statuses;
    }

    /**
     * Gets the value of the unsetDimensionForbidden property.
     * 
     */
    public boolean isUnsetDimensionForbidden() {
        // This returns false both when the element was absent and when false was sent.
        return unsetDimensionForbidden;
    }

    /**
     * Sets the value of the unsetDimensionForbidden property.
     * 
     */
    public void setUnsetDimensionForbidden(boolean value) {
        this.unsetDimensionForbidden = value;
    }

    /**
     * Gets the value of the userLoginName property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getUserLoginName() {
        return userLoginName;
    }

    /**
     * Sets the value of the userLoginName property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setUserLoginName(String value) {
        this.userLoginName = value;
    }

}
