package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.ui.StudyInformation;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Shows the Study Demographics dialog, either for a study window's study or for a server root URL
 * and study UID.
 */
public class StudyDemographicsViewer extends StudyWindowCommandAdapter	
{
	private static Logger itsLogger = Logger.getLogger(StudyDemographicsViewer.class);
	
	/**
	 * When this is null, execute(Object) makes a synopsis from the window's study on each run
	 * without keeping it, so each run uses its own window's study.
	 */
	private StudySynopsis itsStudy;

// constructors
	public StudyDemographicsViewer()
	{
		
	}
	
	public StudyDemographicsViewer(StudySynopsis theStudy)
	{
		itsStudy = theStudy;
	}
// public methods
	/**
	 * Execute the Study Demographics command.  If no study was supplied, a synopsis is made
	 * from the StudyWindow's study.  The StudyLocator for its StudyInstanceUID is obtained from
	 * the StudyManager, and the data is presented in the Study Demographics panel.
	 */
	public void execute(Object theSource)
	{		
		String aStudyInstanceUID;
		StudyWindow aStudyWindow;
		StudyLocator aStudyLocator;

			aStudyWindow = findStudyWindow(theSource);
			StudySynopsis aStudy = itsStudy;
			if (aStudy == null)
			{
				aStudy = LoadExamUtils.makeStudySynopsis(aStudyWindow.getStudy());
			}
			aStudyInstanceUID = aStudy.getStudyInstanceUid();
			// The locator is looked up by the synopsis UID, which need not be the window's study
			// when a synopsis was passed to the constructor.
			aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aStudyInstanceUID);
			StudyInformation.showDialog(aStudyInstanceUID, aStudyWindow.getStudyManager().getBaseUrl(), aStudyLocator);
	}

	/**
	 * Execute the Study Demographics command without a StudyWindow.  A StudyLocator is built
	 * for the server and the authenticated user, the StudyInfo is obtained via loadStudyInfo,
	 * and the data is presented in the Study Demographics panel.
	 */
	public void execute(String theServerRootURL, String theStudyInstanceUID)
	{
		StudyInfo		aStudyInfo = null;
		StudyLocator	aStudyLocator = null;
		try
		{
			itsLogger.info("execute: before enter");
			// The locator is built for the user currently authenticated on that server.
			aStudyLocator =
				new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
			aStudyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);
			// A null result shows an error dialog on the event thread and logs the UID; no
			// demographics dialog opens.
			if (aStudyInfo == null)
			{
                SynthDialog.showMessageDialogInEventThread("Unable to display the Study Demographics dialog because study information could not be obtained.\nPlease contact your PACS Administrator.",
                                                           "Study Information Exception", JOptionPane.ERROR_MESSAGE);
                itsLogger.error("Could not obtain study info for uid = "
				                + theStudyInstanceUID + ".");
			}
			else
			{
				itsLogger.info("execute: after loadStudyInfo");
				Study	aStudy = aStudyInfo.getStudy();
				itsLogger.info("execute: before showDialog");
				StudyInformation.showDialog(aStudy.getStudyInstanceUID(), theServerRootURL, aStudyLocator);
				itsLogger.info("execute: after showDialog");
			}
		}
		catch (UnknownHostException ex)
		{
			// Host and URL failures are only logged, with no dialog for the user; any other
			// exception propagates after the finally block.
			itsLogger.error("Exception while getting an Authenticated user name :" + ex.getMessage());
		}
		catch (MalformedURLException ex)
		{
			itsLogger.error("Exception while getting an Authenticated user name :" + ex.getMessage());
		}
		finally
		{
			// Once loaded, the StudyInfo is released on every path, including after the dialog
			// call has returned.
			if (aStudyInfo != null)
			{
				aStudyInfo.freeInstance();
			}
		}
	}
}
