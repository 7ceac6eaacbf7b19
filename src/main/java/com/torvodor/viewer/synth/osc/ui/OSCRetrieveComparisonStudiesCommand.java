/*
 * Requests de-archiving for the summary's patient, identified by ID, issuer and name, then shows
 * the restore dialog for the same patient.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.RestoreComparisonStudiesDialog;

public class OSCRetrieveComparisonStudiesCommand extends OSCActionCommand
{

	private static final long serialVersionUID = 1L;

	
	public OSCRetrieveComparisonStudiesCommand(OSCStudySummary studySummary)
	{
	    super(studySummary);
    }
	
	@Override
	public String getIconTemplateFilename()
	{
		return "patdashboard/RetrieveComparisonStudies.svgt";
	}

	@Override
	public String getToolTipText()
	{
		return "Retrieve Comparison Studies";
	}

	@Override
	public void executeCommand(Object source) throws Exception
	{
		// The superclass executeCommand is not called here, and the de-archive request is sent
		// before the dialog is shown.
		final String patientId = itsStudySummary.getPatientID();
		final String ptIdIssuer = itsStudySummary.getPtIDIssuer();
		final String patientName = itsStudySummary.getDICOMPatientName().toString();
		RetrieveManager.getInstance().requestDearchive(patientId, ptIdIssuer, patientName);
		RestoreComparisonStudiesDialog.showDialog(patientId, ptIdIssuer, patientName, -1);
	}

}
