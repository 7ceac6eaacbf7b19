package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.ui.TeachingTagsDlg;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LoadExamUtils;

import java.util.Date;

import javax.swing.JMenuItem;

/**
 * Opens the Study Tagging dialog. Only offered to users with the teaching privilege and for
 * studies whose locator is not a file URL.
 */
public class TeachingTags extends StudyWindowCommandAdapter
{
	public TeachingTags()
	{
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
	 */
	public void execute(Object theSource)
	{
		StudyWindow aStudyWindow = findStudyWindow(theSource);
		// With no study window found, the command does nothing.
		if (aStudyWindow != null)
		{
			// The summary's UID selects the locator whose server URL the dialog is given.
			StudySummary aStudySummary = LoadExamUtils.makeStudySummary(aStudyWindow.getStudy());
			String aStudyInstanceUID = aStudySummary.getStudyInstanceUid();
			StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aStudyInstanceUID);
			// The study date/time is converted from its calendar form to a java.util.Date when the
			// summary has one; otherwise no date is passed.
			TeachingTagsDlg.showDialog(aStudyLocator.getServerURL(), aStudySummary.getPatientName(),
							aStudySummary.getPatientId(), aStudySummary.getPtIdIssuer(), aStudySummary.getPatientBirthDate(),
							aStudySummary.getPatientSex(), aStudySummary.getPatientAge(),
							aStudySummary.getStudyDateTime() == null ? null : aStudySummary.getStudyDateTime().toGregorianCalendar().getTime(), aStudySummary.getAccessionNumber(),
							aStudySummary.getModality(), aStudySummary.getStudyDescription(), aStudySummary.getStudyInstanceUid());
		}
	}

/**
 * This overloaded method is provided so that the Study Tagging Dialog can be shown
 * from classes which do not extend the StudyWindowCommandAdapter and have no
 * StudyWindow instance, such as dashboards.
 * 
 * @param theServerRootURL The ServerRootURL hostname and context.
 * @param thePatientName The patient name of the study.
 * @param thePatientID The PatientId of the study.
 */
	public void execute(String theServerRootURL, String thePatientName, String thePatientID,
							   String thePtIDIssuer, String thePatientBirthDate, String thePatientSex,
							   String thePatientAge, java.util.Date theStudyDateTime,
							   String theAccessionNumber, String theModality,
							   String theStudyDescription, String theStudyInstanceUID)
	{
		TeachingTagsDlg.showDialog(theServerRootURL, thePatientName, thePatientID, thePtIDIssuer,
										  thePatientBirthDate, thePatientSex, thePatientAge, theStudyDateTime,
										  theAccessionNumber, theModality, theStudyDescription, theStudyInstanceUID);
	}

	public boolean isSupported(StudyManager theStudyManager, Study theStudy,
							   ReadOnlyImageSet theImageSet, int theElementIndex)
	{
		// Unsupported when the study's locator is a file URL.
		return !(theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL());
	}

	public boolean isAvailable()
	{
		PreferenceManager aPrefMgr = PreferenceManager.getInstance();
		return aPrefMgr.hasPrivilege("teaching.global");
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.command.Command#getMenuItem(java.lang.Object)
	 */
	public JMenuItem[] getMenuItem(Object theSource)
	{
		// The menu item is created on the first call and reused afterwards; its listener stays
		// bound to the source of that first call.
		if (itsMenuItem[0] == null)
		{
			itsMenuItem[0] = new JMenuItem("Study Tagging...");
			itsMenuItem[0].addActionListener(createActionListenerWithSource(theSource));
			itsMenuItem[0].setEnabled(true);
		}
		return itsMenuItem;
	}

	private JMenuItem[] itsMenuItem = new JMenuItem[1];

}
