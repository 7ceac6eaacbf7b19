package com.torvodor.viewer.synth.ui.model;

import com.torvodor.viewer.remote.client.StatusUpdateOption;

import java.util.List;

/**
 * UI bean which wraps an option for the workflow update
 */
public class UIStatusUpdateOption {
    /** The wrapped web service bean */
    private StatusUpdateOption itsWebServiceBean;
    // This object is only for UI use.
    private boolean itsIsSpecialSelect = false;

    public UIStatusUpdateOption() {
	itsWebServiceBean = new StatusUpdateOption();
    }

    /**
     * Shares the other wrapper's bean rather than copying it, so changes through either one write
     * to the same bean. A null argument leaves the bean null, and every delegating method then
     * throws NullPointerException.
     */
    public UIStatusUpdateOption(UIStatusUpdateOption theChangedStatus) {
	if (theChangedStatus != null) {
	    this.itsWebServiceBean = theChangedStatus.itsWebServiceBean;
	}
    }

    public UIStatusUpdateOption(StatusUpdateOption aWebServiceBean) {
	itsWebServiceBean = aWebServiceBean;
    }

    public String toString() {
	return getDisplayName();
    }

    public boolean isSpecialSelect() {
	return itsIsSpecialSelect;
    }

    /**
     * Mark this status selector as "Special".
     * 
     * @see UIStatusUpdateOption#getDisplayName()
     */
    public void setSpecialSelect() {
	// One-way flag; nothing here clears it.
	itsIsSpecialSelect = true;
    }

    //
    // The getter/setter methods from the web service bean
    //
    public boolean isForbidden() {
	return itsWebServiceBean.isForbidden();
    }

    public void setForbidden(boolean isForbidden) {
	itsWebServiceBean.setForbidden(isForbidden);
    }

    public String getDisplayName() {
	return itsWebServiceBean.getDisplayName();
    }

    public void setDisplayName(String displayName) {
	itsWebServiceBean.setDisplayName(displayName);
    }

    public String getStatusID() {
	return itsWebServiceBean.getStatusID();
    }

    public void setStatusID(String statusID) {
	itsWebServiceBean.setStatusID(statusID);
    }

    public List getParameterValues() {
	return itsWebServiceBean.getParameterValues();
    }

    public void setParameterValues(List parameterValues) {
	// Refills the bean's existing list in place, so anyone holding that list sees the new values.
	// The argument must not be that same list, because clearing it first would leave it empty.
	List aListWebServiceParameterValues = itsWebServiceBean.getParameterValues();
	aListWebServiceParameterValues.clear();
	aListWebServiceParameterValues.addAll(parameterValues);
    }

    @Override
    public boolean equals(Object obj) {
	if (null == obj || !(obj instanceof UIStatusUpdateOption)) {
	    return false;
	}
	if (this == obj) {
	    return true;
	}
	// Without a status id, equality falls back to identity; an instance without an id never equals
	// one that has an id.
	if (null == this.getStatusID()) {
	    return super.equals(obj);
	}
	/**
	 * Two status objects with a status id are equal only if their status
	 * ids are equal.
	 */
	return this.getStatusID().equals(((UIStatusUpdateOption) obj).getStatusID());
    }

    @Override
    public int hashCode() {
	// without a status id, equality is identity
	if (null == this.getStatusID()) {
	    return super.hashCode();
	}
	int oddPrime = 37;
	// an arbitrary value used to start the hash
	int result = 17;
	// Uses only the status id, matching equals; for an id whose hash is h, the result is 17 * 37 +
	// h = 629 + h.
	result = (result * oddPrime) + this.getStatusID().hashCode();
	return result;
    }

}
