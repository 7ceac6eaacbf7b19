package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.event.TorvodorEvent;
import com.torvodor.event.TorvodorEventData;
import com.torvodor.event.Event;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.DICOMDirDialog;
import com.torvodor.viewer.synth.ui.RequestFromArchiveDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Exports the Study into DICOM Files and optionally into CD/DVD. 
 */

public class CreateDICOMDir extends StudyWindowCommandAdapter implements  DICOMDirDialog.CDBurnOperationNotifier {
		
	// ------------------------------------------------------------------------------
	// 		[ Class level fields ]
	// ------------------------------------------------------------------------------
	//
	
	private static Logger itsLogger = Logger.getLogger(CreateDICOMDir.class);
	/**
	 * Source label passed to every CD burn audit event this class logs.
	 */
	private static final String EVENT_SOURCE = "CD-BURN";

	
	//This refers to the menu items in the contextual menu
	private JMenuItem[] menuItems;
	
	/**
	 * Study Locator Instance.
	 */
	private StudyLocator itsStudyLocator = null;
	
	/**
	 * Represents the study Instance UID which the user has clicked.
	 */
	private String itsStudyInstanceUID = null;
	
	/**
	 * Listener that checks for availability status change.s
	 */
	private DicomDirAvailabilityListener itsStudyAvailabilityListener ;
	
	/**
	 * Study Synopsis
	 */
	private StudySynopsis itsStudy = null;

	/**
	 * Whether itsStudy was given to the constructor.
	 */
	private boolean itsStudyGiven = false;

	/**
	 * Constructor
	 */
	public CreateDICOMDir() {
		super();
	}

	/**
	 * @param theStudy
	 */
	public CreateDICOMDir(StudySynopsis theStudy) {
		// A study given here is kept, and execute(Object) then skips looking up the synopsis from
		// the study window.
		this.itsStudy = theStudy;
		this.itsStudyGiven = theStudy != null;
	}
	
	/**
	 * Builds the menu item for this command adapter
	 * @param source 
	 * 
	 * @return Array of JMenuItems
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		// Without the privilege, callers get null rather than an empty array.
		if(!this.isAvailable()) {
			return null;
		}
		// The field is replaced on every call, so later enable and disable calls reach only the
		// most recently built item.
		menuItems = new JMenuItem[1];
		menuItems[0] = new JMenuItem("Export Study To...");
		menuItems[0].addActionListener(createActionListenerWithSource(source));
		/**
		 * If source object is null, unable to build the menu.
		 * Log this and return null.
		 */
		if(source == null) {
			infoLogIt("Source object is null");
			return null;
		}
		StudyWindow aStudyWindow = this.findStudyWindow(source);
		if(aStudyWindow != null){
			// Enabled only when canEnableBurnCDButton accepts the study's availability status,
			// which must be 101 or -5.
			menuItems[0].setEnabled(canEnableBurnCDButton(aStudyWindow.getStudy().getStudyInstanceUID()));			
		}
		return menuItems;
	}

	/**
	 * Determines whether this command is 
	 * available for the given user
	 */
	@Override
	public boolean isAvailable() {
		return PreferenceManager.getInstance().hasPrivilege("vw.access.dicomdir.cds");
	}
	
	/**
	 * @param theServerRootURL
	 * @param retrievableExam
	 * @param patientDOB
	 * @param patientSex
	 * @param patientAge
	 */
	public void execute(String theServerRootURL,
			RetrievableExam retrievableExam, String patientDOB, String patientSex, String patientAge) {
		
		if (!this.isAvailable()){
			infoLogIt("User does not have CD/DVD Burning Privilege");
			return;
		}
		
		// retrievableExam must not be null. Its UID is stored before validation, so even a
		// rejected call overwrites the field.
		this.itsStudyInstanceUID = retrievableExam.getStudyInstanceUID();
		
		if (theServerRootURL != null && theServerRootURL.trim().length() != 0
				&& itsStudyInstanceUID != null && itsStudyInstanceUID.trim().length() != 0) {
			
			try{
				this.itsStudyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
				execute(this.itsStudyLocator, retrievableExam, patientDOB, patientSex, patientAge);
			}catch (UnknownHostException theException) {
				// Either failure is only logged; no dialog or message reaches the user.
				itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
			}catch (MalformedURLException theException) {
				itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
			}
			
			return;
		}
		else{
			infoLogIt("One or more of Server Root URL or Study Instance UID is invalid");
			return;
		}
	}

	/**
	 * Launches the CD Burn Interface. 
	 * 
	 * @param theStudySummary
	 */
	public void execute(OSCStudySummary theStudySummary){
		
		if (!this.isAvailable()){
			infoLogIt("User does not have CD/DVD Burning Privilege");
			return;
		}
		
		try{
			// Every field used below must be present and non-blank. Any exception from building
			// the exam or launching is caught and only logged.
			if (theStudySummary != null 
					&& theStudySummary.getStudyInstanceUID() != null 
						&& theStudySummary.getStudyInstanceUID().trim().length( ) != 0
					&& theStudySummary.getStudyLocator() != null 
						&& theStudySummary.getStudyLocator().getServerURL() != null 
							&& theStudySummary.getStudyLocator().getServerURL().trim().length() != 0){

				itsStudyInstanceUID = theStudySummary.getStudyInstanceUID();
				RetrievableExam exam = new RetrievableExam(theStudySummary);
				execute(theStudySummary.getStudyLocator(),exam,theStudySummary.getPatientBirthDateFormatted(),theStudySummary.getPatientSex(),
						theStudySummary.getPatientAge());
			}else{
				infoLogIt("One or more of StudySummary, Study Instance UID, StudyLocator is invalid");
			}
		}catch(Exception e){
			itsLogger.error("Exception while getting study locator from StudySummary:" + e.getMessage());
		}
	
	}

	/**
	 * Launches the CD Burn Interface for the study shown in the study window of the given source.
	 * 
	 * @param source
	 */
	@Override
	public void execute(Object source) {
		if(!this.isAvailable()) {
			infoLogIt("User does not have CD/DVD Burning Privilege");
			return;
		}
		
		if(source == null) {
			infoLogIt("Source object is null");
			return;
		}
		
		StudyWindow studyWindow = this.findStudyWindow(source);
		if(studyWindow == null) {
			infoLogIt("Study Window object is null");
			return;
		}
		
		StudyManager aStudyManager = studyWindow.getStudyManager();
		if(aStudyManager == null) {
			infoLogIt("StudyManager in provided StudyWindow is null");
			return;
		}
		// Once set by the constructor, itsStudy is reused on later calls; otherwise it is looked up
		// from the window on every call.
		if(!itsStudyGiven){
			Study aStudy = studyWindow.getStudy();
			if(aStudy == null) {
				infoLogIt("Study Object is null");
				return;
			}

			if(StringUtils.isNullOrEmpty(aStudy.getStudyInstanceUID())) {
				infoLogIt("Invalid study instance uid");
				return;
			}
			
			itsStudy = aStudyManager.getStudySynopsis( aStudy.getStudyInstanceUID());
		}
		
		itsStudyInstanceUID = itsStudy.getStudyInstanceUid();
		if(StringUtils.isNullOrEmpty(itsStudyInstanceUID)){
			infoLogIt("Invalid study instance uid");
			return;			
		}
		
		// The item stays disabled until CDBurnStart, CDBurnFailed or CDBurnCompleted re-enables
		// it.
		if(menuItems!=null && menuItems.length > 0 && menuItems[0] != null) {
			menuItems[0].setEnabled(false);
		}
		
		Date time = null;
		if(itsStudy.getStudyDateTime() !=null){
			time = itsStudy.getStudyDateTime();
		}
		
		this.itsStudyLocator = aStudyManager.getStudyLocator(itsStudyInstanceUID);
		if(this.itsStudyLocator == null) {
			infoLogIt("Study locator in Study manager in provider Study Widow is null");
		} else {
			// Prefer the DICOM patient name, and fall back to the display name when it is null or
			// empty.
			String patientName =  StringUtils.isNullOrEmpty(itsStudy.getDicomPatientName()) ? itsStudy.getPatientName() : itsStudy.getDicomPatientName() ;
			RetrievableExam retreivableExam = new RetrievableExam(itsStudy.getStudyInstanceUid(),itsStudy.getDataSource(),time, itsStudy.getAccessionNumber(),
					patientName, itsStudy.getPatientId(), itsStudy.getPtIdIssuer(), itsStudy.getRetrieveAETitles()); 
			if(!this.itsStudyLocator.isFileURL()){
				
				AvailabilityStatusClient.AvailabilityStatusContainer status ;
				// Only studies not loaded from a file are asked for their availability status.
				status = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(itsStudy.getStudyInstanceUid(), true, 0L);
				retreivableExam.setAvailabilityStatus(status.getAvailabilityStatus());
			}else{
				// a study from a file is always available
				retreivableExam.setAvailabilityStatus(101);
			}
			execute(this.itsStudyLocator,retreivableExam,itsStudy.getPatientBirthDate(),itsStudy.getPatientSex(),itsStudy.getPatientAge());
		}
	}
	
	/**
	 * Launches the DICOMDir Dialog
	 * @param studyLocator
	 * @param patientAge 
	 * @param patientSex 
	 * @param patientDOB 
	 */
	private void execute(StudyLocator studyLocator, RetrievableExam retreivableExam, String patientDOB, String patientSex, String patientAge) {
		
		this.itsStudyLocator = studyLocator;
		// Repeated here because the other public entry points reach this method without passing
		// through execute(Object).
		if (menuItems!=null && menuItems.length > 0 && menuItems[0] != null)
		{	menuItems[0].setEnabled(false);
		}
		
		
		// Uses the itsStudyInstanceUID field, which every public entry point sets before calling
		// in.
		if (canLaunchCDBurn(itsStudyLocator.getServerURL(),itsStudyInstanceUID)){
        	
    		// For status -5 no dialog opens now. A listener opens it once this study's status
    		// becomes 101.
    		if(retreivableExam.getAvailabilityStatus() == -5){
    			//Show AWH progress dialog.
    			//Have a availability listener that would show the DICOM Dir Dialog
    			this.itsStudyAvailabilityListener = new DicomDirAvailabilityListener(this, retreivableExam.getPatientID(),
        				retreivableExam.getPtIDIssuer(),
        				retreivableExam.getPatientName(), patientSex, patientDOB,
        				DICOMDateFormat.format(retreivableExam.getStudyDateAndTime()), patientAge);
    			     // launch the study availability request progress dialog
    			AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(itsStudyAvailabilityListener);
    			
    			// The archive request dialog is shown on the Swing event thread.
    			SwingInvoker.runInEventDispatcher(new Runnable() {
    				@Override
    				public void run() {
    					RequestFromArchiveDialog.showDialog(retreivableExam, 5000);
    				} }, true);		
    		}else{
	        	//Launch the CD Burn Screen.
	        	DICOMDirDialog.showDialog(null, new JPanel(),itsStudyInstanceUID, this.itsStudyLocator, 
	        			retreivableExam.getPatientID(), 
	        			retreivableExam.getPtIDIssuer(),
	        			retreivableExam.getPatientName(), patientDOB,patientSex,this, DICOMDateFormat.format(retreivableExam.getStudyDateAndTime()), patientAge);
    		}
        }else{
        	// Reached when canLaunchCDBurn refuses, including for deleted studies, despite the
        	// wording.
        	JOptionPane.showMessageDialog(null, "User have no privilege to burn lossy or lossless images.", "Burn CD/DVD Failed", JOptionPane.ERROR_MESSAGE);
        }
	}
	
	/**
	 * Checks whether the CD Burn screen can be launched depending on privileges
	 * associated with the image modality and the user.
	 * 
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * @return
	 */
	private boolean canLaunchCDBurn(String theServerURL, String theStudyInstanceUID) {
		// Rules: file studies always pass. An empty status list passes with either privilege. A
		// first entry of "DELETED_C" fails. Both privileges pass. With one privilege, it passes if
		// the second entry is "O" (case-insensitive) or the user has lossy access. Example:
		// lossless only with ["L","O"] passes; lossless only with ["L","L"] fails.
		boolean showCDBurnWindow = false;

		/**
		 * Get the privileges.
		 */
		boolean canAccessLossless = PreferenceManager.getInstance().hasPrivilege("vw.canviewlossless");
		boolean canAccessLossy = PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy");
		
		
	
		// The file check reads the itsStudyLocator field, not theServerURL.
		if(!this.itsStudyLocator.isFileURL()){
			
			//Check for Lossy Only, Lossless Only or Lossy and Lossless
			ExamServiceClient anExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
			// The service client and its returned list must not be null; neither is checked.
			List<String> aStudyStatusList = anExamServiceClient.getLosslessStatus(theStudyInstanceUID);
	
			if(!aStudyStatusList.isEmpty()){
				// If teh study is deleted, no need to burn.
				if(!"DELETED_C".equals(aStudyStatusList.get(0))){
					//If the user has privileges on both lossy and lossless then allow
					if(canAccessLossless && canAccessLossy){
					    showCDBurnWindow = true;
					}else if(canAccessLossless || canAccessLossy){
						//If the user does not have the privileges then show burn window only if Original state is set
						//otherwise set lossy alone.
						//Check to see if Original is available.
						if((aStudyStatusList.size() > 1 && aStudyStatusList.get(1) != null && aStudyStatusList.get(1).equalsIgnoreCase("O")) ||
								canAccessLossy){
							showCDBurnWindow = true;
						}
					}
				}
			}else{
				//If there is no original or lossy state then allow export
				if(canAccessLossless || canAccessLossy){
					showCDBurnWindow = true;
				}
			}
		}else{
		//If it is an export from File Import then ALLOW CD BURN	
		showCDBurnWindow = true;
		}
		return showCDBurnWindow;
	}
	/**
	 * Logs any information using the application logger.
	 * 
	 * @param aMessage
	 *            The information message to be logged.
	 */
	private void infoLogIt(String aMessage) {
		if (itsLogger.isInfoEnabled()) {
			itsLogger.info(aMessage);
		}
	}

	/**
	 * Changes the DICOM Button's state to Enable Mode
	 * Logs the CD Burn Failed Event
	 * 
	 * @param study 
	 */
	@Override
	public void CDBurnFailed(List<Study> study) {
		// The list must not be null. An empty list only re-enables the item and logs no event.
		if (menuItems!=null && menuItems.length > 0 && menuItems[0] != null) {
			menuItems[0].setEnabled(true);
		}
		// One event object is built, then logged once per study with the "failed" outcome.
		TorvodorEvent torvodorEvent = new TorvodorEvent(5866, Event.Events.CDBurnFailEvent.getEventName(), Event.Events.CDBurnFailEvent.getEventName(), "Study", EVENT_SOURCE, 
				ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()), ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
		for(Study aStudy:study){
			torvodorEvent.logCDBurnEvent(getTorvodorEventData(aStudy),"failed");
		}
	}

	/**
	 * Changes the DICOM Button's state to Enable Mode
	 * Logs the CD Burn Start Event
	 * @param study 
	 */
	@Override
	public void CDBurnStart(List<Study> study) {
		if (menuItems!=null && menuItems.length > 0 && menuItems[0] != null) {
			menuItems[0].setEnabled(true);
		}
		// Start, like Failed and Completed, re-enables the menu item.
		TorvodorEvent torvodorEvent = new TorvodorEvent(5864, Event.Events.CDBurnStartEvent.getEventName(), Event.Events.CDBurnStartEvent.getEventName(), "Study", EVENT_SOURCE, 
				ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()), ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
		for(Study aStudy:study){
			torvodorEvent.logCDBurnEvent(getTorvodorEventData(aStudy),null);
		}
	}

	/**
	 * Changes the DICOM Button's state to Enable Mode
	 * Logs the CD Burn Completed Event
	 * 
	 * @param study
	 */
	@Override
	public void CDBurnCompleted(List<Study> study) {
		if (menuItems!=null && menuItems.length > 0 && menuItems[0] != null) {
			menuItems[0].setEnabled(true);
		}
		TorvodorEvent torvodorEvent = new TorvodorEvent(5865, Event.Events.CDBurnCompleteEvent.getEventName(), Event.Events.CDBurnCompleteEvent.getEventName(), "Study", EVENT_SOURCE, 
				ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()), ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
		for(Study aStudy:study){
			torvodorEvent.logCDBurnEvent(getTorvodorEventData(aStudy),null);
		}
	}
	
	/**
	 * A null study still yields an event entry, with empty data.
	 */
	private TorvodorEventData getTorvodorEventData(Study study){
		TorvodorEventData anEventData = new TorvodorEventData();
		if(study != null) {
			anEventData.setAccessionNumber(study.getAccessionNumber());
			anEventData.setPatientID(study.getPatientID());
			anEventData.setPatientName(study.getPatientName());
			anEventData.setPtIDIssuer(study.getPtIDIssuer());
			anEventData.setStudyInstanceUID(study.getStudyInstanceUID());
		}
		return anEventData;
	}
	
	/**
	 * Patient fields, the study UID and the locator are copied when the listener is created.
	 */
	private class DicomDirAvailabilityListener implements AvailabilityStatusChangeListener{
	
		private DICOMDirDialog.CDBurnOperationNotifier itsCDBurnNotifier;
		private String itsPatientID;
		private String itsPatientIDIssuer;
		private String itsPatientName;
		private String itsPatientSex;
		private String itsPatientAge;
		private String itsPatientDOB;
		private String itsStudyDate; 
		private String itsListenerStudyUID = itsStudyInstanceUID;
		private StudyLocator itsListenerStudyLocator = itsStudyLocator;
	
		public DicomDirAvailabilityListener(DICOMDirDialog.CDBurnOperationNotifier theCDBurnNotifier, String thePatientID, String thePatientIDIssuer,
				String thePatientName, String thePatientSex, String thePatientDOB,  String theStudyDate, String thePatientAge) {
			itsCDBurnNotifier = theCDBurnNotifier;
			itsPatientID = thePatientID;
			itsPatientIDIssuer = thePatientIDIssuer;
			itsPatientName = thePatientName;
			itsPatientSex = thePatientSex;
			itsPatientDOB = thePatientDOB;
			itsStudyDate = theStudyDate;
			itsPatientAge = thePatientAge;
		}
	
		@Override
		public void handleAvailabilityStatusChangeEvent(
				AvailabilityStatusChangeEvent event) {
			// Events for other studies are ignored. The listener stays registered until this study
			// reaches 101.
			if(event.getUnmodifiableStatusMap().get(itsListenerStudyUID) != null){
				int tStatus = event.getUnmodifiableStatusMap().get(itsListenerStudyUID).getAvailabilityStatus();
				if(101  == tStatus){
					// Removed before the dialog opens, so later status events cannot open a second
					// dialog.
					AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(this);
		        	//Launch the CD Burn Screen.
		        	DICOMDirDialog.showDialog(null, new JPanel(),itsListenerStudyUID, itsListenerStudyLocator, 
		        			itsPatientID, 
		        			itsPatientIDIssuer,
		        			itsPatientName, itsPatientDOB,itsPatientSex,itsCDBurnNotifier, itsStudyDate, itsPatientAge);
				}
			}
		}	
	}
	
	/**
	 * checks if the study is available or aleady an order has been placed for an unavailable study.
	 * @param theStudyInstanceUID - 
	 * @return if it can enable CD Burn Button
	 */
	public static boolean canEnableBurnCDButton(String theStudyInstanceUID){
		boolean canEnableCDBurnButton = false;
		
		// The status is fetched twice, once for each accepted value.
		if(QCViewerUtil.getAvailabilityStatus(theStudyInstanceUID) == 101 || 
				QCViewerUtil.getAvailabilityStatus(theStudyInstanceUID) == -5){
			canEnableCDBurnButton = true;
		}
		return canEnableCDBurnButton;
	}
}
