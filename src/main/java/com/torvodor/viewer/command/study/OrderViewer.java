/*
 * Opens the document viewer for a study's orders, either from a study window or from a worklist
 * entry or study summary when there is no window. With a window, the UID given at construction, or
 * the window's study UID, selects the locator, and the parent frame depends on browser visibility
 * and monitor count. Without a window, a new StudyLocator is built from the preferred server URL,
 * the authenticated user and the source's patient ID, issuer and accession number. A supplied
 * order-detail list is handed to the dialog and skips resetting the cached patient orders.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ViewerApplicationState;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.documentviewer.DocumentViewerManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class OrderViewer extends StudyWindowCommandAdapter {

	/**
	 * Null means the study window's own study is used; the window-less path passes it on
	 * unchanged, even when null.
	 */
	private String itsStudyInstanceUID;
	private boolean itsSpecialViewer;

	/**
	 * Set only by the three-argument constructor; when non-null, cached patient orders are not
	 * reset and the list goes straight to the dialog.
	 */
	private List<SrvReq> itsListOfOrderDetails;
	
	private static Logger itsLogger = Logger.getLogger(OrderViewer.class);
	
	public OrderViewer() {
		this(null, false);
	}

	public OrderViewer(String theStudyInstanceUid) {
		this(theStudyInstanceUid, false);
	}

	public OrderViewer(String theStudyInstanceUid, boolean theSpecialViewer, List<SrvReq> theListOfOrderDetails) {
		this(theStudyInstanceUid, theSpecialViewer);
		itsListOfOrderDetails = theListOfOrderDetails;
	}

	public OrderViewer(String theStudyInstanceUid, boolean theSpecialViewer) {
		itsStudyInstanceUID = theStudyInstanceUid;
		itsSpecialViewer = theSpecialViewer;
	}
	
	/**
	 * @see com.torvodor.viewer.command.StudyWindowCommandAdapter#execute(java.lang.Object)
	 */
	@Override
	public void execute(Object theSource) {
		StudyWindow studyWindow = findStudyWindow(theSource);

		if (studyWindow != null) {

			Study aStudy = studyWindow.getStudy();			
			String aStudyInstanceUID = itsStudyInstanceUID;
			if(aStudyInstanceUID == null)
				aStudyInstanceUID = aStudy.getStudyInstanceUID();
			StudyManager aStudyManager = studyWindow.getStudyManager();
			StudyLocator aStudyLocator = aStudyManager.getStudyLocator(aStudyInstanceUID);
			// The parent defaults to the current frame; it becomes the primary browser only when
			// that browser is visible and either more than one monitor is configured or the source
			// is the patient dashboard.
			JFrame aParent = studyWindow.getImageViewerContainer().getCurrentFrame();
			if (studyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser().isVisible())
				if (MonitorConfigurationInfo.getMonitorGraphicsConfiguration().length > 1 || theSource instanceof PatientDashboard)
					aParent = studyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser();
			
			// The reset uses the window study's patient ID, issuer and accession number, even when
			// a different UID was given at construction.
			if(itsListOfOrderDetails == null)	
				// reset list of patient orders
				StudyManager.resetPatientOrders(aStudy.getPatientID(), aStudy.getPtIDIssuer(), aStudy.getAccessionNumber());

			DocumentViewerManager.showDialog(aParent, aStudyInstanceUID, null, null, null, aStudyLocator, 0, aStudyManager, itsSpecialViewer, itsListOfOrderDetails, false);
		} else {
			// Without a study window, the parent is the active viewer's primary browser; sources
			// other than WorklistEntry and OSCStudySummary show nothing.
			String serverURL = PreferenceManager.getInstance().getServerURL();
			ImageViewerContainer imageViewerContainer = ViewerApplicationState.getActiveViewer();
			WorklistLauncher aWorklistLauncher = imageViewerContainer.getWorklistLauncher();
			JFrame aParent = imageViewerContainer.getPrimaryTorvodorBrowser();
			StudyManager studyManager = aWorklistLauncher.getImageViewerContainer().getStudyManager();
			if (theSource instanceof WorklistEntry) {
				WorklistEntry aWorklistEntry = (WorklistEntry)theSource;
				execute(aParent, serverURL, itsStudyInstanceUID, studyManager, aWorklistEntry.getPatientID(), aWorklistEntry.getPtIDIssuer(), aWorklistEntry.getAccessionNumber());
			} else if (theSource instanceof OSCStudySummary) {
			    OSCStudySummary aServerStudySummary = (OSCStudySummary)theSource;
				execute(aParent, serverURL, itsStudyInstanceUID, studyManager, aServerStudySummary.getPatientID(), aServerStudySummary.getPtIDIssuer(), aServerStudySummary.getAccessionNumber());
			}
		}
	}
	
	/**
     * This method displays the document viewer.
     * @param parent
     * @param theServerRootURL
     * @param theStudyInstanceUID
     * @param theStudyManager
     * @param patientID
     * @param thePtIdIssuer
     * @param accessionNumber
     */
    public void execute(JFrame parent, String theServerRootURL, String theStudyInstanceUID, StudyManager theStudyManager, String patientID, String thePtIdIssuer, String accessionNumber) {
        // The locator carries patient ID, issuer and accession number, so the dialog can work
        // without a study UID; no order-detail list is passed here.
        try {
            final StudyLocator studyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "", patientID, thePtIdIssuer, accessionNumber);
            DocumentViewerManager.showDialog(parent, theStudyInstanceUID, null, null, null, studyLocator, 0, theStudyManager, itsSpecialViewer);
        } catch (UnknownHostException | MalformedURLException theException) {
            // If the authenticated user name can't be obtained, the error is logged and no dialog
            // is shown.
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        }
    }

	@Override
	public boolean isEnabled(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet) {
	        // The base class's enabled state must hold and the user also needs the
	        // patient/study/series info-view privilege.
	        boolean enabled = super.isEnabled(theStudyManager, theStudy, theImageSet);
	        return enabled && BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege();
	 }
	 	    
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
		
		final StudyLocator aStudyLocator = theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID());
		// Not offered for studies whose locator is a file URL.
		return !aStudyLocator.isFileURL();
	}
    @Override
    public boolean isAvailable() {
		
		return PreferenceManager.getInstance().hasPrivilege( "vw.access.order.viewer" );
	}
}
