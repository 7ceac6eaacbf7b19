/*
 * Requests retrieval of the summary's study from the archive and disables itself once the request
 * is accepted.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

public class OSCRetrieveFromArchiveCommand extends OSCActionCommand 
{

	private static final long serialVersionUID = -7887171246288610695L;

	public OSCRetrieveFromArchiveCommand(OSCStudySummary studySummary) 
	{
	    super(studySummary);
    }
	
	@Override
	protected void init()
	{
		// Replaces the superclass init without calling it: the command is enabled only for a
		// non-null summary with a non-empty study UID.
		setEnabled((itsStudySummary != null) && (! StringUtils.isNullOrEmpty(itsStudySummary.getStudyInstanceUID())));
	}

	@Override
	public String getIconTemplateFilename() 
	{
		return "patdashboard/RetrieveFromArchive.svgt";		
	}

	@Override
	public String getToolTipText() 
	{
		return "Retrieve";
	}

	@Override
	public void executeCommand(Object source) throws Exception 
	{
		// The command is disabled only when the request returns true; a false result leaves it
		// enabled so it can be tried again.
		if (RetrieveManager.getInstance().requestDearchive(new RetrievableExam(itsStudySummary)))
		{
			setEnabled(false);
		}
	}
}
