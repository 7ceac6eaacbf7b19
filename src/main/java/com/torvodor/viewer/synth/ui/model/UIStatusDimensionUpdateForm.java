package com.torvodor.viewer.synth.ui.model;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.StatusUpdateOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * UI bean which contains a number of status updates belonging to the same
 * dimension.
 */
public class UIStatusDimensionUpdateForm {
    public static final String DIAGNOSTIC = "Diagnostic";

    /** The wrapped web service bean */
    private StatusDimensionUpdateForm itsWebServiceBean;

    // These variables are only for UI use.
    private List<UIStatusUpdateOption> itsUIStatuses;

    /** The valid list of parameters for the current status */
    private List<String> itsParameterList;

    /** The currently changed status for this dimension */
    private UIStatusUpdateOption itsChangedStatus = null;
    /** Has the user given the initial selection for this dimension already */
    private boolean itsHasGivenInitialSelection = false;

    /**
     * This constructor leaves the status list null, so the lookup and ordering methods fail until
     * setStatuses supplies a list.
     */
    public UIStatusDimensionUpdateForm() {
	itsWebServiceBean = new StatusDimensionUpdateForm();
	// The other constructor leaves this map null; setParameter creates it on first use.
	itsStatusParameter = new HashMap<String, String>(5);
    }

    /**
     * Statuses are wrapped in the web service order, and that order defines before and after for
     * the comparison methods. Each wrapper shares its web service status, so setters on a wrapper
     * change the wrapped bean.
     */
    public UIStatusDimensionUpdateForm(StatusDimensionUpdateForm aWebServiceBean) {
	itsWebServiceBean = aWebServiceBean;
	// create the status update bean which wraps the WebService bean.
	itsUIStatuses = new ArrayList<UIStatusUpdateOption>();
	List<StatusUpdateOption> aListWebServiceStatuses = aWebServiceBean.getStatuses();
	Iterator<StatusUpdateOption> anIteratorWebServiceStatuses = aListWebServiceStatuses.iterator();
	while (anIteratorWebServiceStatuses.hasNext()) {
	    StatusUpdateOption eachStatusUpdateOption = anIteratorWebServiceStatuses.next();
	    UIStatusUpdateOption aUIStatus = new UIStatusUpdateOption(eachStatusUpdateOption);
	    itsUIStatuses.add(aUIStatus);
	}
    }

    public StatusDimensionUpdateForm getWebServiceBean() {
	return itsWebServiceBean;
    }

    /**
     * Replaces the wrapped bean, but the status list built from the previous bean stays as it is.
     */
    public void getWebServiceBean(StatusDimensionUpdateForm aWebServiceBean) {
	this.itsWebServiceBean = aWebServiceBean;
    }

    /**
     * Returns the first status whose id matches, or null when none does.
     */
    public UIStatusUpdateOption getStatusUpdateOption(String theStatusId) {
	Iterator<UIStatusUpdateOption> anIteratorUIStatuses = itsUIStatuses.iterator();
	while (anIteratorUIStatuses.hasNext()) {
	    UIStatusUpdateOption thisStatusUpdateOption = anIteratorUIStatuses.next();
	    if (StringUtils.equals(thisStatusUpdateOption.getStatusID(), theStatusId)) {
		return thisStatusUpdateOption;
	    }
	}
	return null;
    }

    /**
     * Compares list positions, not the strings; both ids must be in this dimension or
     * IllegalArgumentException is thrown.
     */
    public boolean isStatusID(String theGivenStatusID, String theStatusIDToCheckAgainst) {
	int anIndexOfGivenStatusID = indexOfStatusID(theGivenStatusID);
	int anIndexOfStatusIDToCheckAgainst = indexOfStatusID(theStatusIDToCheckAgainst);
	return anIndexOfGivenStatusID == anIndexOfStatusIDToCheckAgainst;
    }

    /**
     * With statuses [A, B, C], C is at or after B and B is at or after B, but A is not.
     */
    public boolean isStatusIDAtOrAfterStatusID(String theGivenStatusID, String theStatusIDToCheckAgainst) {
	int anIndexOfGivenStatusID = indexOfStatusID(theGivenStatusID);
	int anIndexOfStatusIDToCheckAgainst = indexOfStatusID(theStatusIDToCheckAgainst);
	return anIndexOfGivenStatusID >= anIndexOfStatusIDToCheckAgainst;
    }

    public boolean isStatusIDBeforeStatusID(String theGivenStatusID, String theStatusIDToCheckAgainst) {
	int anIndexOfGivenStatusID = indexOfStatusID(theGivenStatusID);
	int anIndexOfStatusIDToCheckAgainst = indexOfStatusID(theStatusIDToCheckAgainst);
	return anIndexOfGivenStatusID < anIndexOfStatusIDToCheckAgainst;
    }

    private int indexOfStatusID(String theStatusID) {
	// An unknown id gives a null lookup; a list built by the constructor holds no null, so indexOf
	// returns -1 and the exception follows.
	int anIndexStatusID = itsUIStatuses.indexOf(getStatusUpdateOption(theStatusID));
	if (anIndexStatusID < 0) {
	    throw new IllegalArgumentException("Dimension " + itsWebServiceBean.getDimID() + " does not contain status " + theStatusID);
	}
	return anIndexStatusID;
    }

    /**
     * Returns the status after the match. If the match is last, the match itself is returned; with
     * no match, the last status; with an empty list, null.
     */
    public UIStatusUpdateOption getNextStatusUpdateOption(String theStatusId) {
	UIStatusUpdateOption aStatusUpdateOption = null;
	Iterator<UIStatusUpdateOption> anIteratorUIStatuses = itsUIStatuses.iterator();
	while (anIteratorUIStatuses.hasNext()) {
	    aStatusUpdateOption = anIteratorUIStatuses.next();
	    if (StringUtils.equals(aStatusUpdateOption.getStatusID(), theStatusId)) {
		break;
	    }
	}
	if (anIteratorUIStatuses.hasNext()) {
	    aStatusUpdateOption = anIteratorUIStatuses.next();
	}
	return aStatusUpdateOption;
    }

    public UIStatusUpdateOption getUnReadStatusUpdateOption() {
	for (UIStatusUpdateOption aStatusUpdateOption : itsUIStatuses) {
	    // Matches the literal id "UR" exactly; returns null when no status has it.
	    if ("UR".equals(aStatusUpdateOption.getStatusID())) {
		return aStatusUpdateOption;
	    }
	}
	return null;
    }

    /**
     * @return true if the user has already made a selection for this dimension.
     */
    public boolean hasGivenInitialSelection() {
	return itsHasGivenInitialSelection;
    }

    /**
     * One-way flag; nothing here resets it to false.
     */
    public void setHasGivenInitialSelection() {
	itsHasGivenInitialSelection = true;
    }

    /**
     * @return the valid list of parameters for the current status
     */
    public List<String> getParameterList() {
	return itsParameterList;
    }

    public void setParameterList(List<String> theParameterList) {
	itsParameterList = theParameterList;
    }

    public String toString() {
	return itsWebServiceBean.getName();
    }

    /**
     * Get the currently changed status for this dimension
     * 
     * @return the currently changed status for this dimension
     */
    public UIStatusUpdateOption getChangedStatus() {
	return itsChangedStatus;
    }

    /**
     * Set the currently changed status for this dimension
     * 
     * @param theChangedStatus
     *            The new changed status for this dimension
     */
    public void setChangedStatus(UIStatusUpdateOption theChangedStatus) {
	itsChangedStatus = theChangedStatus;
    }

    //
    // method to support the "WebService" Declared Variables
    //
    public String getCurrentStatusID() {
	return itsWebServiceBean.getCurrentStatusID();
    }

    public void setCurrentStatusID(String currentStatusID) {
	itsWebServiceBean.setCurrentStatusID(currentStatusID);
    }

    public int getDimID() {
	return itsWebServiceBean.getDimID();
    }

    public void setDimID(int dimID) {
	itsWebServiceBean.setDimID(dimID);
    }

    public String getName() {
	return itsWebServiceBean.getName();
    }

    public void setName(String name) {
	itsWebServiceBean.setName(name);
    }

    public String getNote() {
	return itsWebServiceBean.getNote();
    }

    public void setNote(String note) {
	itsWebServiceBean.setNote(note);
    }

    public List<UIStatusUpdateOption> getStatuses() {
	return itsUIStatuses;
    }

    public void setStatuses(List<UIStatusUpdateOption> statuses) {
	itsUIStatuses = statuses;
    }

    public String getCurrentParameter() {
	return itsWebServiceBean.getCurrentParameter();
    }

    public void setCurrentParameter(String currentParameter) {
	itsWebServiceBean.setCurrentParameter(currentParameter);
    }

    /**
     * Held apart from the per-status map used by setParameter and getParameter; neither pair reads
     * the other's value.
     */
    private String itsChangedParameter = null;

    public void setChangedParameter(String theChangedParameter) {
	itsChangedParameter = theChangedParameter;
    }

    public String getChangedParameter() {
	return itsChangedParameter;
    }

    public String getUserLoginName() {
	return itsWebServiceBean.getUserLoginName();
    }

    public void setUserLoginName(String userLoginName) {
	itsWebServiceBean.setUserLoginName(userLoginName);
    }

    public String getInitialParameter() {
	return itsWebServiceBean.getInitialParameter();
    }

    public void setInitialParameter(String initialParameter) {
	itsWebServiceBean.setInitialParameter(initialParameter);
    }

    public String getInitialStatusID() {
	return itsWebServiceBean.getInitialStatusID();
    }

    public void setInitialStatusID(String initialStatusID) {
	itsWebServiceBean.setInitialStatusID(initialStatusID);
    }

    public boolean isUnsetDimensionForbidden() {
	return itsWebServiceBean.isUnsetDimensionForbidden();
    }

    public void setUnsetDimensionForbidden(boolean isUnsetDimensionForbidden) {
	itsWebServiceBean.setUnsetDimensionForbidden(isUnsetDimensionForbidden);
    }

    public String getNonDefParameter() {
	return itsWebServiceBean.getNonDefParameter();
    }

    public void setNonDefParameter(String nonDefParameter) {
	itsWebServiceBean.setNonDefParameter(nonDefParameter);
    }

    /**
     * @return a list of related studies as a list of Strings (each one being a
     *         study UID)
     */
    public List<String> getRelatedStudies() {
	return itsWebServiceBean.getRelatedStudies();
    }

    /** The parameter per status display name for this dimension */
    private HashMap<String, String> itsStatusParameter;

    /**
     * Set the parameter corresponding to the changed status.<br>
     * The parameter is used in the case where the changed status has
     * parameters.
     * 
     * @param theParameter
     *            the selected parameter
     */
    public void setParameter(String theParameter) {
	// Keyed by the changed status's display name, so statuses sharing a display name share one
	// parameter. With no changed status the value is dropped.
	UIStatusUpdateOption aStatus = getChangedStatus();
	if (itsStatusParameter == null) {
	    itsStatusParameter = new HashMap<String, String>(5);
	}
	if (aStatus != null) {
	    itsStatusParameter.put(aStatus.getDisplayName(), theParameter);
	}
    }

    /**
     * Get the parameter for the changed status.<br>
     * 
     * @return the currently selected parameter
     */
    public String getParameter() {
	// Null when no status is changed or no parameter was stored for its display name.
	String aString = null;
	UIStatusUpdateOption aStatus = getChangedStatus();
	if (itsStatusParameter != null) {
	    if (aStatus != null) {
		aString = itsStatusParameter.get(aStatus.getDisplayName());
	    }
	}
	return aString;
    }

    /**
     * Find if the dimension is diagnostic or not
     * 
     * @return true if the dimension is diagnostic
     */
    public boolean isDimensionDiagnostic() {
	// Case-insensitive, so "diagnostic" also matches; a null name makes compareToIgnoreCase throw
	// NullPointerException.
	return DIAGNOSTIC.compareToIgnoreCase(getName()) == 0;
    }

}
