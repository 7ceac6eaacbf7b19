/*
 * Opens an operator work panel dialog for a study, or, if no study UID is given, for an order
 * identified by patient ID, issuer and accession number. The study-window entry point reads the
 * server URL and identifiers from the active window and passes them to the six-argument execute.
 * That method builds a StudyLocator for the authenticated user, loads the study or order data, and
 * gathers order details, physician info and patient reports before showing OperatorUIViewer. Open
 * panels are tracked in a static map keyed by study UID or order key, and any panel already under
 * the key is disposed before a new one is shown.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.Radiologist;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.ui.OperatorUIViewer;
import com.torvodor.viewer.synth.ui.radstream.RadStreamPhysicianInfo;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class OperatorViewer extends StudyWindowCommandAdapter 
{
	private static Logger itsLogger = Logger.getLogger(OperatorViewer.class);
	
	/**
	 * Shared by every instance and every caller; keys are study instance UIDs or order keys, and
	 * values are the open panels for them.
	 */
	private static Map<String, OperatorUIViewer> communicationPanelMap = new HashMap<String, OperatorUIViewer>(5);

	public OperatorViewer() 
	{
		
	}

	@Override
	public void execute(Object source)
	{
		// The source must resolve to a study window: the locator comes from the manager's primary
		// study, while the identifiers come from the window's own study, and no parent frame is
		// passed.
		StudyWindow aStudyWindow = findStudyWindow(source);
		final StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aStudyWindow.getStudyManager().getPrimaryStudyUID());
		Study aStudy = aStudyWindow.getStudy();
		execute(null, aStudyLocator.getServerURL(), aStudy.getStudyInstanceUID(), aStudy.getPatientID(), aStudy.getPtIDIssuer(), aStudy.getAccessionNumber());
	}

	/**
	 * Passes empty patient ID, issuer and accession number, so only the study-UID branch can show
	 * a dialog; with an empty UID the call does nothing.
	 */
	public void execute(final JFrame theParentComponent, String theServerRootURL, String theStudyInstanceUID) {
		execute(theParentComponent, theServerRootURL, theStudyInstanceUID, "", "", "");
	}

	/**
	 * A non-empty study UID takes precedence: the identifiers passed in are then ignored and read
	 * from the loaded study instead. Only when the UID is null or empty must all three of patient
	 * ID, issuer and accession be non-empty to load the order exam info. If the host is unknown or
	 * the URL is malformed, the exception is logged and no dialog appears.
	 */
	public void execute(final JFrame theParentComponent, String theServerRootURL, String theStudyInstanceUID, String thePatientID, String thePtIdIssuer, String theAccessionNumber)
	{
		StudyInfo studyInfo = null;
        try
		{
			final StudyLocator aStudyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
			if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) 
			{
				// Kept in the outer variable so the finally block can free it whether or not the
				// later service calls succeed.
				studyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);
				if(studyInfo != null) 
				{
					Study aStudy = studyInfo.getStudy();
					final OrderQueryServiceClient orderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(theServerRootURL);
					final List<SrvReq> reqProcs = orderClient.getOrderDetails(aStudy.getPatientID(), aStudy.getPtIDIssuer(), aStudy.getAccessionNumber());
					final RadStreamPhysicianInfo physicianInfo = new RadStreamPhysicianInfo(theServerRootURL, 
											aStudy.getPatientID(), aStudy.getPtIDIssuer(), aStudy.getAccessionNumber(), theStudyInstanceUID);
					// A radiologist is looked up by study UID only in this branch; the order
					// branch passes null in its place.
					final Radiologist radiologist = WebServiceClientCache.getInstance().getProviderServiceClient(theServerRootURL).getRadiologist(theStudyInstanceUID);
					final List<NonImageModel> reports = ReportInstanceFactory.getPatientReports(aStudy.getPatientID(), aStudy.getPtIDIssuer(), 
							aStudy.getAccessionNumber(), aStudy.getStudyInstanceUID());
					// Disposes and unregisters any panel already open for this study UID before
					// showing a fresh dialog.
					removeCommunicationPanel(theStudyInstanceUID);
					OperatorUIViewer.showDialog(theParentComponent, theServerRootURL, aStudy, physicianInfo, radiologist, reqProcs, reports);

				} else {
					itsLogger.warn("Unable to find the StudyInfo for the given Study Instance UID :" + theStudyInstanceUID);
				}
				
			} else if(!StringUtils.isNullOrEmpty(thePatientID) && !StringUtils.isNullOrEmpty(thePtIdIssuer) && !StringUtils.isNullOrEmpty(theAccessionNumber)) {
				//Load the order exam info
				OrderExamInfo orderExamInfo = LoadExamUtils.loadOrderExamInfo(aStudyLocator, thePatientID, 
						thePtIdIssuer, theAccessionNumber);

				if(orderExamInfo != null) 
				{
					final OrderQueryServiceClient orderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(theServerRootURL);
					final List<SrvReq> reqProcs = orderClient.getOrderDetails(thePatientID, thePtIdIssuer, theAccessionNumber);
					final RadStreamPhysicianInfo physicianInfo = new RadStreamPhysicianInfo(theServerRootURL,
							thePatientID, thePtIdIssuer, theAccessionNumber, theStudyInstanceUID);
					final List<NonImageModel> reports = ReportInstanceFactory.getPatientReports(thePatientID, thePtIdIssuer, 
							theAccessionNumber, theStudyInstanceUID);
					// In the order branch the map is keyed by the order key, not a study UID.
					removeCommunicationPanel(orderExamInfo.getOrderKey());
					OperatorUIViewer.showDialog(theParentComponent, theServerRootURL, orderExamInfo, physicianInfo, null, reqProcs, reports);
				} else {
					itsLogger.warn("Unable to find the OrderExamInfo for the given PID/IPID/AccessionNumber :" + thePatientID+"/"+thePtIdIssuer+"/"+theAccessionNumber);
				}
			}
			
		} catch (UnknownHostException theException) {
			itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
		} catch (MalformedURLException theException) {
			itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
			
		} finally {
			
			//Release the loaded study-info instance
			if(studyInfo != null) {
				// Runs on every path once the study info has been loaded, including when a later
				// service call throws; the order branch never sets it.
				studyInfo.freeInstance();
			}
		}
	}
	
	/**
	 * Disposes the panel registered under the old primary study's UID, but unlike
	 * removeCommunicationPanel it leaves the entry in the map.
	 */
	public static void removeDocumentViewer(Study oldPrimaryStudy) {
		// Close the communication panel of the study, if it's open
		if (communicationPanelMap.containsKey(oldPrimaryStudy.getStudyInstanceUID()))
			communicationPanelMap.get(oldPrimaryStudy.getStudyInstanceUID()).dispose();
	}
	
	public static synchronized void removeCommunicationPanel(String key) {
		if (communicationPanelMap.containsKey(key)) {
			// remove returns the entry it removes, which is then disposed; a key that is absent is
			// ignored.
			communicationPanelMap.remove(key).dispose();
		}
	}
	
	public static synchronized void addCommunicationPanel(String suid, OperatorUIViewer operatorUIViewer) {
		// A second put for the same key replaces the earlier viewer without disposing it.
		communicationPanelMap.put(suid, operatorUIViewer);
	}
	
	@Override
	public boolean isSupported(StudyManager theStudyManager, Study theStudy,
					ReadOnlyImageSet theImageSet, int theElementIndex) {
		
		final StudyLocator aStudyLocator = theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID());
		// The command is offered only when the study's locator is not a file URL.
		return !aStudyLocator.isFileURL();
	}
	
	@Override
	public boolean isAvailable()
	{
		// Requires both the operator work panel privilege and RadStream being enabled in the
		// server configuration.
		return PreferenceManager.getInstance().hasPrivilege( "vw.access.operator.workpanel" ) && PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled();
	}
}
