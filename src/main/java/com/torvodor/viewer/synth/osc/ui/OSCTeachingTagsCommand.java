/*
 * Opens the study tagging dialog with the server URL from the study locator, together with patient
 * and study fields from the summary.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.TeachingTagsDlg;

public class OSCTeachingTagsCommand extends  OSCActionCommand
{

	private static final long serialVersionUID = 1L;

	public OSCTeachingTagsCommand(OSCStudySummary theStudySummary)
	{
		super(theStudySummary);
	}
	

	public String getIconTemplateFilename()
	{
		return "patdashboard/TeachingTags.svgt";	}

	

	public String getToolTipText()
	{
		return "Study Tagging";
	}

	

	@Override
	public void executeCommand(Object theSource) throws Exception
	{
		OSCStudySummary aStudySummary = getStudySummary();
		// A null summary does nothing and throws no exception; the superclass executeCommand is
		// not called.
		if ( aStudySummary != null )
		{
			// Patient fields come first (name, ID, issuer, formatted birth date, sex, age), then
			// study fields (date and time, accession, modalities, description, UID). The locator
			// must be non-null to supply the server URL.
			TeachingTagsDlg.showDialog(aStudySummary.getStudyLocator().getServerURL(),
		                               aStudySummary.getPatientName(),
		                               aStudySummary.getPatientID(),
		                               aStudySummary.getPtIDIssuer(),
		                               aStudySummary.getPatientBirthDateFormatted(),
		                               aStudySummary.getPatientSex(),
		                               aStudySummary.getPatientAge(),
		                               aStudySummary.getStudyDateAndTime(), 
		                               aStudySummary.getAccessionNumber(),
		                               aStudySummary.getSeriesModalitiesString(),
		                               aStudySummary.getStudyDescription(),
		                               aStudySummary.getStudyInstanceUID());
		}
	}
}
