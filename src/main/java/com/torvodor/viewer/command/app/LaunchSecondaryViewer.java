package com.torvodor.viewer.command.app;

import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.WorklistPanel;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.WorkflowManager;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * Encapsulates the behavior associated with launching a secondary imageviewer.  This will
 * always launch though out may fail to show  which study is shown per the studyLocator
 * 
 * @stereotype factory
 * @stereotype Command
 */
public class LaunchSecondaryViewer extends AppWindowCommandAdapter {

	private static final Logger itsLogger = Logger.getLogger(LaunchSecondaryViewer.class);
	private String itsStudyInstanceUID;
	private StudyLocator	itsStudyLocator;
	/**
	 * When true, a successful launch makes the new viewer a child of the shared primary container.
	 */
	private boolean itsLinkToParentPatientRecord=false;
	private boolean isOpenInSameWindow = false;	//replace existing study in primary viewer

	 
	/* study summary used to build the retrievable exam */
 	private OSCStudySummary itsStudySummary = null;
	
 	/* study synopsis used to build the retrievable exam */
	private StudySynopsis itsStudySynopsis = null;
	
       /* primary imageViewerContainer that linked secondary viewers are attached to */
	private static ImageViewerContainer itsPrimaryImageViewerContainer=null;
	
	/**
	 * Basic constructor.
	 * 
	 * @param theStudyInstanceUID
	 *            the UID of the study to be launched
	 * @param theStudyLocator	
	 *            studyLocator showing status of study request
	 */
	public LaunchSecondaryViewer(String theStudyInstanceUID, StudyLocator theStudyLocator, boolean theLinkToParentPatientRecord) {
		// The cast selects the study-summary constructor, so the exam is built from the UID alone
		// unless another source is given.
		this(theStudyInstanceUID, theStudyLocator, theLinkToParentPatientRecord, (OSCStudySummary) null);
	}

	/**
	 * Constructor taking a study synopsis.
	 * 
	 * @param studySynopsis
	 * @param theStudyLocator
	 * @param theLinkToParentPatientRecord
	 */
	public LaunchSecondaryViewer(StudySynopsis studySynopsis,
			StudyLocator theStudyLocator, boolean theLinkToParentPatientRecord) {
		itsStudySynopsis = studySynopsis;
		itsStudyLocator = theStudyLocator;
		itsLinkToParentPatientRecord = theLinkToParentPatientRecord;
		// The synopsis must not be null here, because the study UID is read from it.
		itsStudyInstanceUID = studySynopsis.getStudyInstanceUid();
					
	}

	/**
	 * Basic constructor with the option to open in the same window.
	 * 
	 * @param theStudyInstanceUID
	 *            the UID of the study to be launched
	 * @param theStudyLocator	
	 *            studyLocator showing status of study request
	 */
	public LaunchSecondaryViewer(String theStudyInstanceUID, StudyLocator theStudyLocator, 
								boolean theLinkToParentPatientRecord, boolean theIsOpenInSameWindow) {
		itsStudyLocator = theStudyLocator;
		itsStudyInstanceUID = theStudyInstanceUID;
		itsLinkToParentPatientRecord = theLinkToParentPatientRecord;
		isOpenInSameWindow = theIsOpenInSameWindow;
	}	
	
	/**
	 * Constructor taking a study summary.
	 * 
	 * @param theStudyInstanceUID
	 *            the UID of the study to be launched
	 * @param theStudyLocator
	 *            studyLocator showing status of study request
	 * @param theStudySummary
	 */
	public LaunchSecondaryViewer(String theStudyInstanceUID,StudyLocator theStudyLocator,
	           boolean theLinkToParentPatientRecord, OSCStudySummary theStudySummary) {
		itsStudyLocator = theStudyLocator;
		itsStudyInstanceUID = theStudyInstanceUID;
		itsLinkToParentPatientRecord = theLinkToParentPatientRecord;
		itsStudySummary = theStudySummary;
	}

	@Override
	public void execute(Object theSource) {	
		
		ImageViewerContentPane anAppWindow = findAppWindow(theSource);
		StudyManager aStudyManager = anAppWindow.getOwner().getStudyManager();
		
		//**********************************************************************
		//if the study is opened in primary viewer, show it and return.
		//**********************************************************************
		TorvodorBrowser primaryTorvodorBrowser = anAppWindow.getOwner().getPrimaryTorvodorBrowser();
		// The component shown for the primary study decides which source object goes with the open
		// request below.
		Object aBottomComponent = primaryTorvodorBrowser.getStudySelectionComponent(aStudyManager.getPrimaryStudyUID());
		//this is the bottom component of the browser in the primary imagviewer Frame from which this request came.
		Object aBottomComponentSource = null;
		
		//make viewer visible if the study is already opened in primary viewer
		if(primaryTorvodorBrowser!=null && 
				primaryTorvodorBrowser.isStudyOpened(itsStudyInstanceUID) ) {
			// When the study is already open, its dashboard is brought forward and no new viewer
			// is created.
			primaryTorvodorBrowser.selectPatientDashboard(itsStudyInstanceUID);
			itsLogger.warn("Study with study instance UID " + itsStudyInstanceUID + " is already opened in the viewer");
			return;
		} else if (aBottomComponent instanceof OSCQueryPageSearchPanel) {
			OSCQueryPageSearchPanel anOSCQuerySearch = (OSCQueryPageSearchPanel) aBottomComponent;
			aBottomComponentSource = anOSCQuerySearch;
		} else if (aBottomComponent instanceof OSCFileSystemQueryPanel) {
			OSCFileSystemQueryPanel anOSCFileSystemQueryPanel = (OSCFileSystemQueryPanel) aBottomComponent;
			aBottomComponentSource = anOSCFileSystemQueryPanel;
		} else if (aBottomComponent instanceof WorklistPanel) {
			// For a worklist panel, the launcher comes from the browser and may be null, leaving
			// the source null.
			WorklistLauncher aWorklistLauncher = primaryTorvodorBrowser.getWorklistLauncher(aStudyManager.getPrimaryStudyUID()); 
			if (aWorklistLauncher != null)
				aBottomComponentSource = aWorklistLauncher;
		} else if(aBottomComponent instanceof RealTimeStudyListPanel){
			WorklistLauncher aWorklistLauncher = ((RealTimeStudyListPanel)aBottomComponent).getLauncher();
			aBottomComponentSource = aWorklistLauncher;
		} else if (aBottomComponent instanceof RealTimeStudyListMainPanel) {
			// The instanceof test also skips a null panel, so the source stays null in that case.
			RealTimeStudyListPanel aRealTimeStudyListPanel = ((RealTimeStudyListMainPanel) aBottomComponent).getRTSLPanel();
			if (aRealTimeStudyListPanel instanceof RealTimeStudyListPanel) {
				WorklistLauncher aWorklistLauncher = aRealTimeStudyListPanel.getLauncher();
				aBottomComponentSource = aWorklistLauncher;
			}
		} else if (aBottomComponent instanceof RecentlyViewedStudiesPanel){
			RecentlyViewedStudiesPanel aRecentlyViewedStudiesPanel = (RecentlyViewedStudiesPanel)aBottomComponent;
			aBottomComponentSource = aRecentlyViewedStudiesPanel;
		}
		//send the same fake request to primaryViewer
		primaryTorvodorBrowser.studyOpenRequestPlaced(null, itsStudyInstanceUID, aBottomComponentSource, false);
		
		
		// The open request above may have opened the study in the primary viewer itself. This
		// second check stops before a secondary viewer is also created.
		if(primaryTorvodorBrowser!=null && //make viewer visible if the study is already opened in primary viewer
				primaryTorvodorBrowser.isStudyOpened(itsStudyInstanceUID) ) {
			primaryTorvodorBrowser.selectPatientDashboard(itsStudyInstanceUID);
			itsLogger.warn("Study with study instance UID " + itsStudyInstanceUID + " is already opened in the viewer");
			return;
		}
		
				//************************************************************************************/
		//If qc like functionality is on and study is already open in jailed viewer, show it and return.
		/************************************************************************************/
		if (ImageViewerContainer.isOpenedInQC(itsStudyInstanceUID)) {
			ImageViewerContainer aQCViewerContainer = ImageViewerContainer.getQCContainter();

			// A study open as the QC primary is only shown again.
			if (ImageViewerContainer.isStudyOpenedInQCAsPrimary(itsStudyInstanceUID)) {
				aQCViewerContainer.getCurrentFrame().setVisible(true);
				return;
			}
		
			else if (PreferenceManager.getInstance().getPreferenceAsBoolean("lockAndUpdateStudyStatusInSecondaryViewer",false)) {
				// With this preference on, a study open in QC but not as its primary is refused,
				// and the message names the user holding the lock.
				String aLockedUser = QCRequestManager.getLockedUser(aQCViewerContainer.getStudyManager().getBaseUrl(),
						itsStudyInstanceUID);
				Study aStudy = aQCViewerContainer.getStudyManager().getStudy(itsStudyInstanceUID);
				String aMessage = "the exam being locked by user "+aLockedUser;
				WorkflowManager.showStudyCannotOpenMessage(aStudy.getStudyDescription(),aStudy.getAccessionNumber(),aMessage);
				
				return;
			}
		}

		// A missing locator falls back to the primary study's locator. The field keeps it, so
		// later runs of this command reuse it.
		if (itsStudyLocator == null) {
			itsLogger.debug("launchSecondaryViewer: invalid study locator, useing primary study authentication");
			itsStudyLocator = aStudyManager.getStudyLocator(aStudyManager.getPrimaryStudyUID());
		}
		
		// Zero means the start time is unset, so only the first launch records it.
		if(ViewerApplication.getStartMillis()==0) {//set the start time if it has not been set yet
			ViewerApplication.setStartMillis(System.currentTimeMillis());
		}
		// Holding Ctrl or choosing open-in-same-window replaces the study in the calling viewer.
		// Otherwise a new viewer is opened.
		if (((getModifiers() & ActionEvent.CTRL_MASK) == 0) && (isOpenInSameWindow == false)) {
			
			 boolean aSuppressPrimaryTorvodorBrowser =false;
   			// Suppression is copied from the primary container. A null browser or null container
   			// leaves the browser shown.
   			if( primaryTorvodorBrowser != null && primaryTorvodorBrowser.getPrimaryImageViewerContainer() != null && primaryTorvodorBrowser.getPrimaryImageViewerContainer().isSuppressTorvodorBrowser()){
   				aSuppressPrimaryTorvodorBrowser = true; 
   			}
   			
			//**********************************************************************
			// open study in a new imageViewer
			//**********************************************************************
			ImageViewerContainer aSecondaryViewerFrame = new ImageViewerContainer(itsStudyLocator,
					itsLinkToParentPatientRecord, true, true, false, aSuppressPrimaryTorvodorBrowser, false, false);
			
			//link the secondary study manager to the primary one
			if(itsLinkToParentPatientRecord || ViewerApplication.isViewerLaunchedFromCD()){
				// Secondary viewers are also tied to the caller's study manager when the
				// application was launched from CD, even if they are not linked.
				aSecondaryViewerFrame.getStudyManager().setPrimaryStudyManager(aStudyManager);
			}
			
			RetrievableExam retrievableExam = null;
            // A study summary takes precedence over a synopsis. With neither, the retrievable exam
            // stays null and is still set on the launchable exam.
            if (itsStudySummary != null ) {
            	retrievableExam = new RetrievableExam(itsStudySummary);
            }
            else if (itsStudySynopsis != null) {
            	// A missing study date is passed through as null.
            	Date time =null;;
            	if(itsStudySynopsis.getStudyDateTime()!=null)
            		time = itsStudySynopsis.getStudyDateTime();
            	retrievableExam = new RetrievableExam( itsStudyInstanceUID, 
            			itsStudySynopsis.getDataSource(), 
            			time, 
            			itsStudySynopsis.getAccessionNumber(), 
            			itsStudySynopsis.getPatientName(), 
            			itsStudySynopsis.getPatientId(),  
            			itsStudySynopsis.getPtIdIssuer(), 
            			itsStudySynopsis.getRetrieveAETitles());
            }
			LaunchableExam launchableExam = new LaunchableExam(itsStudyInstanceUID, itsStudyLocator);
		    launchableExam.setRetrievableExam(retrievableExam);
			
				StudyManager.StudyChangeState aState = aSecondaryViewerFrame.getWorkflowManager().launchExam(
						launchableExam);
				
			// On failure the new frame is closed, so no empty secondary window remains.
			if (aState == StudyManager.StudyChangeState.StudyChangeRequestFailed) {
				aSecondaryViewerFrame.closeInstance(aSecondaryViewerFrame.getCurrentFrame());
			} else {
				if(itsLinkToParentPatientRecord)
				{
				// The primary container is static and shared by all instances. The first linked
				// launch captures the caller's container, and later linked launches attach to that
				// same one.
				if(itsPrimaryImageViewerContainer == null)
					itsPrimaryImageViewerContainer = anAppWindow.getOwner();
				aSecondaryViewerFrame.setParentImageViewerContainer(itsPrimaryImageViewerContainer);
				itsPrimaryImageViewerContainer.addChildImageViewerContainer(aSecondaryViewerFrame);
				// Shows the child and returns it to normal state even if frames are minimized or
				// maximized.
				aSecondaryViewerFrame.getCurrentFrame().setVisible(true);
				aSecondaryViewerFrame.getCurrentFrame().setExtendedState(JFrame.NORMAL);
				}
				else {
					// Any successful unlinked launch clears the shared primary, so the next linked
					// launch captures its own caller again.
					itsPrimaryImageViewerContainer = null;
				}
			}

		} else {
			//**********************************************************************
			// open study in existing imageViewer
			//**********************************************************************
			itsLogger.info("launchSecondaryViewer: replacing study in primary viewer");
			
			LaunchableExam launchableExam = new LaunchableExam(itsStudyInstanceUID, itsStudyLocator);
			// In this branch the launch result is not checked, because no new frame exists that
			// would need closing.
			aStudyManager.getWorkflowManager().launchExam(launchableExam);
		}
	}
}
