/*
 * Opens the study assignment dialog, taking patient demographics from the study when its UID is
 * given and loads, or from the order service otherwise. If neither source yields data, the user
 * sees an error and the IDs are logged. Every exception is caught and logged, so no exception
 * leaves the method. Study info loaded on the way is released on every exit path.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.synth.ui.StudyAssignmentDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Opens the study assignment dialog.
 */
public class StudyAssignment extends StudyWindowCommandAdapter {

	private static Logger itsLogger = Logger.getLogger(StudyAssignment.class);


	/**
	 * The patient, issuer, accession and user arguments are passed through to the dialog unchanged
	 * on either path.
	 */
	public void execute(
			final JFrame theParentComponent,
			final String theServerRootURL,
			final String theStudyInstanceUID,
			final String thePatientID,
			final String thePtIdIssuer,
			final String theAccessionNumber,
			final String theUser,
			final String theStatus
	) {
		
		// Declared outside the try so the finally block can free it.
		StudyInfo studyInfo = null;
		
		try
		{
			// determine whether a study with the input study instance UID can be loaded;
			// this dictates how we create the study assignment dialog
			
			StudyLocator aStudyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL),"");
			// A null or empty UID skips loading, which sends control to the order path.
			if (!StringUtils.isNullOrEmpty(theStudyInstanceUID))
				studyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);

			// The study path takes the name, birth date, sex, study date and age from the loaded
			// study.
			if (studyInfo != null)
			{
				Study aStudy = studyInfo.getStudy();
				StudyAssignmentDialog.showDialog(theParentComponent, theServerRootURL, 
					theStudyInstanceUID, thePatientID, thePtIdIssuer, theAccessionNumber, 
					aStudy.getPatientName(), aStudy.getPatientBirthDate(), aStudy.getPatientSex(), theUser, aStudy.getStudyDate(), aStudy.getPatientAge());
			}
			else
			{
				// no study available, so get the patient demographics associated with the order
				
				OrderQueryServiceClient anOrderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(theServerRootURL);
				// The order path formats the exam's date and time as a DICOM date and passes an
				// empty age.
				OrderExamInfo anOrderExamInfo = null;
				// This inner try catches failures of the order lookup and dialog, logging them so
				// the outer catches never see them.
				try
				{
					anOrderExamInfo = anOrderClient.getExamInfoForOrder(thePatientID, thePtIdIssuer, theAccessionNumber);
					if (anOrderExamInfo != null)
					{	
						StudyAssignmentDialog.showDialog(theParentComponent, theServerRootURL, theStudyInstanceUID, 
							thePatientID, thePtIdIssuer, theAccessionNumber, anOrderExamInfo.getPatientName(), 
							anOrderExamInfo.getPatientDob(), anOrderExamInfo.getPatientSex(), theUser, DICOMDateFormat.format(anOrderExamInfo.getDateTime().toGregorianCalendar()), ""); 
					}
					else
					{
						// Reached only when the study could not be loaded and the order returned
						// null.
						SynthDialog.showMessageDialogInEventThread(
							"Unable to display the Study Assignment dialog because study information could not be obtained.\nPlease contact your PACS Administrator.", 
							"Study Information Exception", 
							JOptionPane.ERROR_MESSAGE);
						itsLogger.error("Assign WorklistEntry command: study and order both null, patientID " + thePatientID + " patientIDIssuer " + thePtIdIssuer + " Accession Number " + theAccessionNumber);
					}
				}
				catch (Exception anException)
				{
					itsLogger.error("Exception while getting an order exam info for study assignment :" + anException.toString());
				}		
			}
		}
		catch (UnknownHostException theException)
		{
			// These two specific exceptions are caught before the general one; all three handlers
			// only log, so the method returns with no dialog shown.
			itsLogger.error("Unknown Exception while assigning study :" + theException.getMessage());
		}
		catch (MalformedURLException theException)
		{
			itsLogger.error("Exception while getting an Authenticated user name for study assignment :" + theException.getMessage());
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception while assigning a study :" + theException.getMessage());
		}
		finally
		{
			// Frees the loaded study info after any outcome, including after an exception.
			if (studyInfo != null)
				studyInfo.freeInstance();			
		}	
	}
}
