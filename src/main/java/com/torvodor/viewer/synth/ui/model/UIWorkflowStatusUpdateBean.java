/*
 * Adapts a web-service workflow status update for the UI. The constructor wraps each dimension
 * form in a UIStatusDimensionUpdateForm and keeps the wrappers in a list. It leaves out the
 * assignment dimension when the user lacks the "vw.canassignstudy" privilege. Dimension lookups
 * scan only that filtered list, so a dimension that was left out reads as null. The other
 * accessors delegate directly to the wrapped bean, so any change lands on the object that was
 * passed in.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.service.ViewerApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * UI bean which wraps a workflow status update and its status dimensions.
 */
public class UIWorkflowStatusUpdateBean {
	/** The wrapped web service bean. */
	private WorkflowStatusUpdateBean itsWebServiceBean;

	// This list is only for UI use.
	private List<UIStatusDimensionUpdateForm> itsUIDimensions;

	public UIWorkflowStatusUpdateBean(WorkflowStatusUpdateBean aWebServiceBean) {
		// The privilege and the assignment dimension id are each read once, before the loop,
		// rather than once per dimension.
		boolean isUserHasPrivilegeToAssign = PreferenceManager.getInstance()
				.hasPrivilege("vw.canassignstudy");
		// The id of the assignment dimension is not fixed here; it is looked up for the current
		// server root URL.
		int aAssignmentDimID = WorkflowStatusConstants.getAssignmentDimensionID(ViewerApplication.getServerRootURL());
		itsWebServiceBean = aWebServiceBean;
		// create the UIStatusDimensionUpdateForm bean which wraps the
		// WebService bean; the assignment dimension is skipped without the privilege.
		itsUIDimensions = new ArrayList<UIStatusDimensionUpdateForm>();
		// The server's dimension order is kept, so the UI list is that order with only the
		// filtered entries missing.
		List<StatusDimensionUpdateForm> aListWebServiceDimensions = aWebServiceBean.getDimensions();
		Iterator<StatusDimensionUpdateForm> anIteratorWebServiceDimensions = aListWebServiceDimensions.iterator();
		while (anIteratorWebServiceDimensions.hasNext()) {
			StatusDimensionUpdateForm eachStatusDimensionUpdateForm = anIteratorWebServiceDimensions.next();
			// Wrapping a form also wraps each of its status options, which sets up the status
			// order used by the before/after checks.
			UIStatusDimensionUpdateForm aUIDimension = new UIStatusDimensionUpdateForm(eachStatusDimensionUpdateForm);
			int aDimID = aUIDimension.getDimID();
			// For example, if the assignment id is 3 and the user has no privilege, the form with
			// id 3 is skipped; with the privilege, every form is kept.
			if ((aDimID == aAssignmentDimID) && !isUserHasPrivilegeToAssign) {
				continue;
			}
			itsUIDimensions.add(aUIDimension);
		}
	}

	public WorkflowStatusUpdateBean getWebServiceBean() {
		return itsWebServiceBean;
	}

	/**
	 * Looks the dimension up by the fixed id 0, not by its name as isDimensionDiagnostic does, and
	 * returns null if no dimension has that id.
	 */
	public UIStatusDimensionUpdateForm getDiagnosticDimension() {
		return getDimension(0);
	}

	/**
	 * Uses the fixed id 5 and returns null when that dimension is absent.
	 */
	public UIStatusDimensionUpdateForm getStudyLockingDimension() {
		return getDimension(5);
	}

	/**
	 * Linear scan in list order: if two forms share an id, the first one wins, and a missing id
	 * gives null, so callers must check the result.
	 */
	public UIStatusDimensionUpdateForm getDimension(int theDimId) {
		UIStatusDimensionUpdateForm aForm = null;
		Iterator<UIStatusDimensionUpdateForm> aFormsIterator = itsUIDimensions.iterator();
		while (aFormsIterator.hasNext()) {
			UIStatusDimensionUpdateForm eachForm = aFormsIterator.next();
			if (theDimId == eachForm.getDimID()) {
				aForm = eachForm;
				break;
			}
		}
		return aForm;
	}

	//
	// method to support the "WebService" Declared Variables
	//
	public String getAccessionNumber() {
		return itsWebServiceBean.getAccessionNumber();
	}

	public void setAccessionNumber(String accessionNumber) {
		itsWebServiceBean.setAccessionNumber(accessionNumber);
	}

	public String getAccType() {
		return itsWebServiceBean.getAccType();
	}

	public void setAccType(String accType) {
		itsWebServiceBean.setAccType(accType);
	}

	public String getPatientID() {
		return itsWebServiceBean.getPatientID();
	}

	public void setPatientID(String patientID) {
		itsWebServiceBean.setPatientID(patientID);
	}

	public String getStudyInstanceUID() {
		return itsWebServiceBean.getStudyInstanceUID();
	}

	public void setStudyInstanceUID(String studyInstanceUID) {
		itsWebServiceBean.setStudyInstanceUID(studyInstanceUID);
	}

	public String getWorklistID() {
		return itsWebServiceBean.getWorklistID();
	}

	public void setWorklistID(String worklistID) {
		itsWebServiceBean.setWorklistID(worklistID);
	}

	public List<UIStatusDimensionUpdateForm> getDimensions() {
		// Returns the live list, so changes the caller makes to it also change what getDimension
		// searches.
		return itsUIDimensions;
	}

	public void setDimensions(List<UIStatusDimensionUpdateForm> dimensions) {
		// Replaces only the UI list; the wrapped bean's own dimension list is left unchanged.
		itsUIDimensions = dimensions;
	}

	public String getFontSize() {
		return itsWebServiceBean.getFontSize();
	}

	public void setFontSize(String fontSize) {
		itsWebServiceBean.setFontSize(fontSize);
	}

	public String getScheme() {
		return itsWebServiceBean.getScheme();
	}

	public void setScheme(String scheme) {
		itsWebServiceBean.setScheme(scheme);
	}

	public String getPatientName() {
		return itsWebServiceBean.getPatientName();
	}

	public void setPatientName(String patientName) {
		itsWebServiceBean.setPatientName(patientName);
	}

	public String getRequesterAddress() {
		return itsWebServiceBean.getRequesterAddress();
	}

	public void setRequesterAddress(String requesterAddress) {
		itsWebServiceBean.setRequesterAddress(requesterAddress);
	}

	public String getRequesterLogin() {
		return itsWebServiceBean.getRequesterLogin();
	}

	public void setRequesterLogin(String requesterLogin) {
		itsWebServiceBean.setRequesterLogin(requesterLogin);
	}

	public String getUnsetDropDownText() {
		return itsWebServiceBean.getUnsetDropDownText();
	}

	public void setUnsetDropDownText(String unsetDropDownText) {
		itsWebServiceBean.setUnsetDropDownText(unsetDropDownText);
	}

	public String getExamDescription() {
		return itsWebServiceBean.getExamDescription();
	}

	public void setExamDescription(String examDescription) {
		itsWebServiceBean.setExamDescription(examDescription);
	}

	public String getModality() {
		return itsWebServiceBean.getModality();
	}

	public void setModality(String modality) {
		itsWebServiceBean.setModality(modality);
	}

	public String getPatientDob() {
		return itsWebServiceBean.getPatientDob();
	}

	public void setPatientDob(String patientDob) {
		itsWebServiceBean.setPatientDob(patientDob);
	}

	public String getPatientSex() {
		return itsWebServiceBean.getPatientSex();
	}

	public void setPatientSex(String patientSex) {
		itsWebServiceBean.setPatientSex(patientSex);
	}
}
