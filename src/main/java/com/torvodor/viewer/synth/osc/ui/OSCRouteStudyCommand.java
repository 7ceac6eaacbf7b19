/*
 * Routes the summary's study by passing its server URL, its UID and a RetrievableExam built from
 * its fields to RouteStudyCommand.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.study.model.RetrievableExam;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.RouteStudyCommand;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

public class OSCRouteStudyCommand extends OSCActionCommand
{

	private static final long serialVersionUID = 1L;

	public OSCRouteStudyCommand(OSCStudySummary theSummary)
	{
		super(theSummary);
	}
	
	@Override
	protected void init()
	{
		// The command is enabled only for a non-null summary with a non-empty study UID; the
		// superclass init is not called.
		setEnabled((itsStudySummary != null) && (! StringUtils.isNullOrEmpty(itsStudySummary.getStudyInstanceUID())));
	}


	@Override
	public String getIconTemplateFilename()
	{
		return "patdashboard/OSCRouteStudy.svgt";
	}


	public String getToolTipText()
	{
		return "Route study";
	}

	@Override
	public void executeCommand(Object theSource) throws Exception
	{
		super.executeCommand(theSource);
		
		OSCStudySummary aStudySummary = getStudySummary();
		// A missing summary or locator throws instead of routing, because the server URL comes
		// from the locator.
		if ( (aStudySummary != null) && (aStudySummary.getStudyLocator() != null) )
		{
			RouteStudyCommand aRouteCommand = new RouteStudyCommand();
			
			// The exam takes the UID, study date and time, accession number, patient name as text,
			// patient ID, issuer and availability status, in that constructor order.
			RetrievableExam retreivableExam = new RetrievableExam(aStudySummary.getStudyInstanceUID(), 
																  aStudySummary.getStudyDateAndTime(),
																  aStudySummary.getAccessionNumber(), 
																  aStudySummary.getDICOMPatientName().toString(), 
																  aStudySummary.getPatientID(), 
																  aStudySummary.getPtIDIssuer(),
																  aStudySummary.getAvailabilityStatus());

			aRouteCommand.execute(aStudySummary.getStudyLocator().getServerURL(), 
								  aStudySummary.getStudyInstanceUID(), 
								  retreivableExam);
		}
		else
		{
			throw new Exception("Invalid study summary object found.");
		}
	}
}
