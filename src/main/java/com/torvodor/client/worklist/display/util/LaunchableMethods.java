/*
 * Turns worklist clicks and context-menu actions into viewer launches, dialogs and workflow
 * commands, all resolved through the WorklistLauncher set by setWorklistLauncher, which nearly
 * every method dereferences and so must be set first. The launchViewer and launchViewer2 paths
 * check for a pending QC request, stop when the study is already open in the primary browser or in
 * the QC editor, then post an open-study request and a LaunchableExam launch to SwingInvoker.
 * Other launch methods build a command object from the worklist's string fields and execute it,
 * often after converting dates and starting automation-mode timings. Static performance counters,
 * active only when render-time measuring was on at class load, record step durations under text
 * labels.
 */
package com.torvodor.client.worklist.display.util;

import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.widget.ViewManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.SaveSeries;
import com.torvodor.viewer.command.study.Anonymization;
import com.torvodor.viewer.command.study.AssociateWorklist;
import com.torvodor.viewer.command.study.CreateDICOMDir;
import com.torvodor.viewer.command.study.ERViewer;
import com.torvodor.viewer.command.study.GrantAccess;
import com.torvodor.viewer.command.study.OperatorViewer;
import com.torvodor.viewer.command.study.OrderViewer;
import com.torvodor.viewer.command.study.ReportViewer;
import com.torvodor.viewer.command.study.RouteStudyCommand;
import com.torvodor.viewer.command.study.StudyAssignment;
import com.torvodor.viewer.command.study.StudyDemographicsViewer;
import com.torvodor.viewer.command.study.TeachingTags;
import com.torvodor.viewer.command.study.TechnologistViewer;
import com.torvodor.viewer.command.study.VoiceClip;
import com.torvodor.viewer.command.study.VoiceLink;
import com.torvodor.viewer.command.study.WorkflowStatus;
import com.torvodor.viewer.command.worklist.WorkflowStatusSet;
import com.torvodor.viewer.integration.ortholink.OrthoLinkController;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.DocumentViewerManager;
import com.torvodor.viewer.synth.ui.ActivityLogDialog;
import com.torvodor.viewer.synth.ui.RestoreComparisonStudiesDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.performance.ViewerPerformanceMetricsDlg;
import com.zennerel.util.PatientIDPair;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.worklist.definition.WorklistBlockLink;

import java.awt.Frame;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/** 
 * Methods for launching various views, events, etc from a worklist study or patient icon as well as context menus, associated to a 
 * RetrievableExam.
 * 
 * @see com.torvodor.client.worklist.display.WorklistLauncher, com.torvodor.study.model.RetrievableExam
 */
public class LaunchableMethods {

	
	// here for launch timing 
	private static RenderingPerformanceDataCollector.PerformanceCounter itsLaunchableMethodsCounter;
	/**
	 * Measures one full launchViewer call from its first startTimer to the "Total Method Time"
	 * label, while the counter above is reset and stopped around each step inside it.
	 */
	private static RenderingPerformanceDataCollector.PerformanceCounter itsLaunchableMethodsGlobalCounter;
	/**
	 * Stays null unless HeavyweightRenderWindow.MEASURE_EXECUTION_TIME was true when the class
	 * loaded, and stopTimer and the two static performance methods skip their work while it is
	 * null.
	 */
	private static RenderingPerformanceDataCollector itsDataCollector;
	/**
	 * Set true by every startTimer call, even when the counters are null, and set false only by
	 * clearPerformanceLog.
	 */
	public static boolean isPerformanceCounterExecuted = false;
	
	/**
	 * Null until setWorklistLauncher runs; most methods read the server URL, user name or image
	 * viewer container through it without a null check.
	 */
	private WorklistLauncher itsWorklistLauncher = null;
	private static Logger itsLogger;
	
	static {
	    // The three collector objects are made once at class load, so changing the measure flag
	    // later does not turn timing on or off for this class.
	    if(HeavyweightRenderWindow.MEASURE_EXECUTION_TIME){
	        itsDataCollector = RenderingPerformanceDataCollector.getInstance();
	        itsLaunchableMethodsCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
	        itsLaunchableMethodsGlobalCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
	    }
	    
	    itsLogger = Logger.getLogger(LaunchableMethods.class);
	}
	
	
    /**
     * Launches a study through the given container's workflow manager and reacts to the returned
     * StudyChangeState on the Swing dispatcher. The only caller here, launchViewer2, passes false
     * for thePrimaryViewer, so the worklist-launcher hookup branch below is never reached from
     * this file.
     */
    private void setPrimaryStudy(final boolean thePrimaryViewer, final ImageViewerContainer theImageViewerContainer, final StudyLocator theStudyLocator, final RetrievableExam theExam, final boolean isNextPrevious, final StudyManager theStudyManager)
    {
    	// Traversing is set before the launch runs and cleared below for every state other than
    	// StudyChangedRequestSucceeded, so a failed launch does not leave the container looking
    	// busy; launchViewer2 reads this flag to ignore repeat requests.
    	theImageViewerContainer.setTraversing(true);

		// call workflow manager
		Runnable aRunnable = new Runnable() {
			public void run() {
				LaunchableExam aExam = new LaunchableExam(theExam.getStudyInstanceUID(), theStudyLocator);
				// The states are tested by separate if statements rather than one chain, so each
				// block below checks the same result on its own.
				StudyManager.StudyChangeState aState = theStudyManager.getWorkflowManager().launchExam(aExam);
				if (aState != StudyManager.StudyChangeState.StudyChangedRequestSucceeded){
				    theImageViewerContainer.setTraversing(false);
				}
				if (aState == StudyManager.StudyChangeState.StudyChangeRequestFailed){
					// A plain request failure or a navigation failure closes the current frame at
					// once, whereas an unaccessible study is given two tries first.
					theImageViewerContainer.closeInstance(theImageViewerContainer.getCurrentFrame());
				} 
				if (aState == StudyManager.StudyChangeState.StudyUnaccessible) {
					// The fail count is static on ImageViewerContainer, so it is shared across
					// containers. Traced: counts 0 and 1 pass the test, are raised to 1 and 2 and
					// record the UID as unaccessible; at count 2 the third unaccessible result
					// closes the current frame instead.
					int failCount = ImageViewerContainer.getNextPrevFailedCount();
					if (failCount < 2) {
						ImageViewerContainer.setNextPrevFailedCount(failCount + 1);
						ImageViewerContainer.addUnaccessibleStudy(theExam.getStudyInstanceUID());
					} else {
						theImageViewerContainer.closeInstance(theImageViewerContainer.getCurrentFrame());
					}
				}
				if (aState == StudyManager.StudyChangeState.StudyChangeNavigationFailed) {
					theImageViewerContainer.closeInstance(theImageViewerContainer.getCurrentFrame());
				}
				// The dashboard privilege is read after the launch finishes, and only a primary
				// viewer without that privilege gets the worklist launcher attached.
				boolean aCanAccessPatientDashboard = PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard");		    
			    if (aState == StudyManager.StudyChangeState.StudyChangedRequestSucceeded) {
					if (thePrimaryViewer && (aCanAccessPatientDashboard == false)) {
						theImageViewerContainer.setWorklistLauncher(itsWorklistLauncher);
					}
			    }
			    
				// The precedence preference defaults to NEXT, so unless it is set to NONE, and a
				// worklist display exists, the cached exam list of every block's view manager is
				// reset by passing null, so that next or previous navigation works from fresh
				// data.
				String nextStudyByPrecedenceVal = PreferenceManager.getInstance().getPreference("nextStudyByPrecedence",
						EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence());
	    		if(!nextStudyByPrecedenceVal.equals(EnumPreferenceTypes.GotoNextStudyPrecedence.NONE.getNextStudyPrecedence()) &&
		    	itsWorklistLauncher.getWorklistDisplay() != null){
		    		WorklistBlockLink[] aBlocks = itsWorklistLauncher.getWorklistDisplay().getDisplayInfo().getWorklistDefinition().getBlocks();
        	    	for (WorklistBlockLink aBlock: aBlocks) {
        	    		ViewManager viewMgr = itsWorklistLauncher.getWorklistDisplay().getViewManager(aBlock.getBlockID());
        	    		// Blocks whose ID has no view manager are skipped rather than failing the
        	    		// loop.
        	    		if(viewMgr != null){
        	    			viewMgr.updateCachedExamList(null);
        	    		}
					}
	    		}
			}

		};
		// The whole state handling runs inside this runnable, so the caller receives no result and
		// sees only the side effects on the container.
		SwingInvoker.runInEventDispatcher(aRunnable, true);   	

    }
    
	/**
	 * Convert the String Date and Time to date Object using DateFormat.
	 */
    private Date getFormatedDate(String studyDateTime) {
	    // Stays null for a null or empty string and for text the default format cannot parse; the
	    // RetrievableExam built by the callers then simply carries no study date.
	    Date dateTime = null;
		if(!StringUtils.isNullOrEmpty(studyDateTime)){	    
		    try {
				// The format comes from UIUtilities at each call, so the accepted text layout is
				// whatever that shared default is, not a pattern fixed in this class.
				dateTime = UIUtilities.getDefaultDateFormat().parse(studyDateTime);
				
			} catch (ParseException e) {				
				// Parse failures are logged and swallowed, so a bad worklist date never stops a
				// launch.
				itsLogger.error("Exception occured while parsing the incoming String Date and Time from Worklist Entry : ", e);
			}
		}
		return dateTime;
	}

	/**
	 * Called to launch TorvodorViewer for a given studyInstanceUID
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 */
	public void launchViewer(final String theRootURL, String theStudyInstanceUID, Object theStudyContext)
	{
		// Passes null for all demographic fields and false for isNextPrevious, so in automation
		// mode the metrics dialog text becomes "null, null".
		launchViewer(theRootURL, theStudyInstanceUID, null, null, null, null, null, null, null, theStudyContext, false);
	}

	public void launchViewer(final String theRootURL, String theStudyInstanceUID, Object theStudyContext, final boolean isNextPrevious)
	{
		// Same as the three-argument form, but lets navigation code mark the request as next or
		// previous so the full method closes or repaints windows on early exits.
		launchViewer(theRootURL, theStudyInstanceUID, null, null, null, null, null, null, null, theStudyContext, isNextPrevious);
	}

	public void launchViewer(final String theRootURL, String theStudyInstanceUID, String patientID, String ptIDIssuer, String accessionNumber, String patientName, String studyDateTime, String dataSource, String retrieveAETitles, Object theStudyContext)
	{
		// Keeps the demographic fields but always launches as a normal, non next or previous
		// request.
		launchViewer(theRootURL, theStudyInstanceUID, patientID, ptIDIssuer, accessionNumber, patientName, studyDateTime, dataSource, retrieveAETitles, theStudyContext, false);
	}


	
	/**
	 * Called to launch TorvodorViewer for a given studyInstanceUID
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 * @param patientID
	 * @param ptIDIssuer
	 * @param accessionNumber
	 * @param patientName
	 * @param studyDateTime
	 * @param dataSource
	 * @param retrieveAETitles
	 * @param theStudyContext
	 * @param isNextPrevious
	 */
	public synchronized void launchViewer(final String theRootURL, String theStudyInstanceUID, String patientID, String ptIDIssuer, String accessionNumber, String patientName, String studyDateTime, String dataSource, String retrieveAETitles, Object theStudyContext, final boolean isNextPrevious)
	{
	    // first check for Automation mode....clear the current performance dialog
	    // and create the new one. The idea here is to have only one dialog
	    // on the screen. this will enable responsiveness of the application

	    if(ViewerApplication.isArgumentPresent("automationMode")==true)	    
	    {
	          // In automation mode, the current metrics dialog is removed before a new one is
	          // added, so only one is shown; the string is built with String.valueOf, so a null
	          // patient ID prints as "null" rather than failing.
	          ImageViewerContainer anImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
	          anImageViewerContainer.removePerformanceMetricsDlg();

	          JFrame aParent = anImageViewerContainer.getPrimaryTorvodorBrowser();
	          StringBuilder demographics = new StringBuilder(String.valueOf(patientID)).append(", ").append(accessionNumber);
	          itsLogger.info("Performance metrics for study " + theStudyInstanceUID + " "+demographics.toString());
	          ViewerPerformanceMetricsDlg dlg = new ViewerPerformanceMetricsDlg(aParent,theStudyInstanceUID,demographics.toString() );
              dlg.setVisible(true);
		      anImageViewerContainer.addPerformanceMetricsDlg(dlg);

		      // Two timings start here: one keyed by the encoded exam key of UID, patient ID,
		      // accession and issuer, and a study-launch timing keyed by the separate fields.
		      String key = ThirdPartyIntegrationManager.getEncodedExamKeyStr(theStudyInstanceUID, patientID, accessionNumber, ptIDIssuer);
		      PerformanceMetrics.getInstance().startTiming(key, System.currentTimeMillis());
		      PerformanceMetrics.getInstance().studyLaunchStartTiming(theStudyInstanceUID, patientID, accessionNumber, System.currentTimeMillis());
	    }
	    // The start time is recorded on every call, including those that end early because no
	    // container is attached.
	    ViewerApplication.setStartMillis(System.currentTimeMillis());

	    // Three paths follow: no container only logs a warning; an empty UID launches by order
	    // from patient ID and accession; otherwise the study is launched by UID after the QC and
	    // already-open checks.
	    if(itsWorklistLauncher.getImageViewerContainer() == null) {
			itsLogger.warn("Worklist is not associated with a Diagnostic Workframe. Cannot launch voicelink");
	    }
		// if no study is selected, launch by order (patient id and accession number)
		else if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
		
		    startTimer(itsLaunchableMethodsCounter);
            startTimer(itsLaunchableMethodsGlobalCounter);
			ImageViewerContainer anImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
            // Launching by order is allowed only while the workflow manager is in primary reading;
            // otherwise the request is logged and dropped before the macro or launch runs.
            if(!anImageViewerContainer.getWorkflowManager().isInPrimaryReading()){
                itsLogger.error("Study Instance UID is null. The study can't be launched. Acc#: "+accessionNumber);
                return;
            }
    		// Copies into final locals so the anonymous runnable below can capture them.
    		final String aAccessionNumber = accessionNumber;
    		final String aPatientID = patientID;
    		final String aPtIDIssuer = ptIDIssuer;
    		final ImageViewerContainer aImageViewerContainer = anImageViewerContainer;
    		// The macro for the study context runs on the calling thread before the launch is
    		// handed to the dispatcher.
    		MacroManager.getInstance().executeMacro(theStudyContext);
    		Runnable aRunnable = new Runnable() {
    			public void run() {		    			
    				String aServerURL = itsWorklistLauncher.getServerURL();
    				String aUserName = itsWorklistLauncher.getUserName();
    		    	// A new StudyLocator is made from the launcher's current server URL and user
    		    	// name inside the runnable, so it reflects their values when the runnable
    		    	// runs.
    		    	StudyLocator aStudyLocator = new StudyLocator(aServerURL, aUserName, null);
    		    	LaunchableExam aExam = new LaunchableExam(aPatientID, aPtIDIssuer, aAccessionNumber, aStudyLocator);

    		    	aImageViewerContainer.getWorkflowManager().launchExam(aExam);
    			}

    		};
    		// The order-based LaunchableExam carries no study UID; finding the study is left to
    		// the workflow manager.
    		SwingInvoker.runInEventDispatcher(aRunnable, true);
		} else {
		    startTimer(itsLaunchableMethodsCounter);
	        startTimer(itsLaunchableMethodsGlobalCounter);
			// Instantiate everything necessary for launching
			ImageViewerContainer anImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
			// Final copy of the container for capture by the launch runnable further down.
			final ImageViewerContainer aImageViewerContainer = anImageViewerContainer;

			String aServerURL = itsWorklistLauncher.getServerURL();
			String aUserName = itsWorklistLauncher.getUserName();
			
			itsLogger.info("Checking if the Study is under QC.");
			// Each stopTimer records the time since the last startTimer of this counter under its
			// label, so the pairs around each step split the launch into timed phases.
			stopTimer(itsLaunchableMethodsCounter,"beforeCheckingStudyunderQC");		

		    startTimer(itsLaunchableMethodsCounter);
			//get QCRequest Reason from the Service
			String aQCWarningMessage = QCRequestManager.getPendingQCReason(anImageViewerContainer.getStudyLocator().getServerURL(), theStudyInstanceUID);
			// A pending QC request only produces a warning dialog and a log entry; the launch
			// still goes on.
			if(!aQCWarningMessage.isEmpty()) {			   
			    itsLogger.warn(aQCWarningMessage + theStudyInstanceUID);
			    // Set the Warning Message
				SynthDialog.showMessageDialogAndDispose(
						null, aQCWarningMessage, "Merge PACS Workstation",
						JOptionPane.WARNING_MESSAGE,
						2000);
			}			
			stopTimer(itsLaunchableMethodsCounter,"afterCheckingStudyunderQC");		

            startTimer(itsLaunchableMethodsCounter);
	        TorvodorBrowser primaryTorvodorBrowser = anImageViewerContainer.getPrimaryTorvodorBrowser();
	        // Because && binds tighter than ||, the study counts as already open if the primary
	        // browser has it open, or if it is locked in this session and is also the current
	        // primary study.
	        if (primaryTorvodorBrowser != null && primaryTorvodorBrowser.isStudyOpened(theStudyInstanceUID) ||
	        		(ImageViewerContainer.isStudyLockedInCurrentSession(theStudyInstanceUID) && 
	        		 theStudyInstanceUID.equals(itsWorklistLauncher.getImageViewerContainer().getStudyManager().getPrimaryStudyUID())))
	        {	        		
	        	// When closing the secondary viewer succeeds the method falls through and
	        	// relaunches the study; only a false result stops here.
	        	if (!ImageViewerContainer.closeSecondaryImageViewerByShowingWarning(theStudyInstanceUID, false, isNextPrevious))	        	
	        	{
					// Unable to close a secondary workflow, or in secondary reading, 
					// instead, just bring the patient dashboard to the front
					anImageViewerContainer.setTraversing(false);
					// callback to update buttons
					if (primaryTorvodorBrowser != null) {
						// Brings the existing patient dashboard for the study forward instead of
						// opening it again.
						primaryTorvodorBrowser.selectPatientDashboard(theStudyInstanceUID);
					}
					itsLogger.warn("Study with study instance UID " + theStudyInstanceUID + " is already opened in the viewer");
					// For next or previous navigation the frame that asked for the move is closed
					// and the study window manager is revalidated and repainted, so the layout
					// updates after the frame goes away.
					if(isNextPrevious){
						anImageViewerContainer.closeInstance(anImageViewerContainer.getCurrentFrame());
						anImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().revalidate();
						anImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().repaint();
					}
					// Returns before the global counter is stopped, so no "Total Method Time"
					// entry is recorded for this call.
					return;			
	        	}
	        } else if (ImageViewerContainer.isOpenedInQC(theStudyInstanceUID)){
	            // A study open in the QC editor is never launched here: as the QC primary its
	            // frame is shown, otherwise a cannot-open message is shown.
	            ImageViewerContainer aQCViewerContainer = ImageViewerContainer.getQCContainter();
	            if (ImageViewerContainer.isStudyOpenedInQCAsPrimary(theStudyInstanceUID)){
	                // bring to front
	                aQCViewerContainer.getCurrentFrame().setVisible(true);
	                if(isNextPrevious){
	                	// With next or previous, the primary study window of this container is
	                	// closed so the move does not leave it on the old study.
	                	anImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow().closeWindow();
	                }	                
	                return;
	            } else {
	                // bring warning and not launch
	                Study aStudy = aQCViewerContainer.getStudyManager().getStudy(theStudyInstanceUID);
	                // The message text is passed with the study's description and accession number
	                // to the shared WorkflowManager dialog.
	                String message = "the exam is opened in current QC Editor session ";
	                WorkflowManager.showStudyCannotOpenMessage(aStudy.getStudyDescription(),
	                        aStudy.getAccessionNumber(), message);
	                if(isNextPrevious){
	                	anImageViewerContainer.getImageViewerContentPane().getStudyWindowManager().getPrimaryStudyWindow().closeWindow();
	                }
	                return;
	            }	      		            
	        }	        
			// The label is recorded after the QC and already-open checks, so this phase covers
			// those checks rather than the locator creation.
			stopTimer(itsLaunchableMethodsCounter,"Before StudyLocator");		

			startTimer(itsLaunchableMethodsCounter);
	    	// The third argument is null in every StudyLocator built in this class.
	    	StudyLocator aStudyLocator = new StudyLocator(aServerURL, aUserName, null);

			stopTimer(itsLaunchableMethodsCounter,"After StudyLocator");		
			startTimer(itsLaunchableMethodsCounter);
			// Unlike the order path, the macro here is run only in primary reading; in any other
			// reading mode the study still launches, just without the macro.
			if(anImageViewerContainer.getWorkflowManager().isInPrimaryReading()){
				MacroManager.getInstance().executeMacro(theStudyContext);
			}
	    	// fire an open study request to torvodor launch
			fireOpenStudyRequest(itsWorklistLauncher.getImageViewerContainer(), theStudyInstanceUID, true);
			
			// The open-study request is posted through the dispatcher first, ahead of the launch
			// runnable below; the primary flag is true here and false in launchViewer2.
			stopTimer(itsLaunchableMethodsCounter,"After fireOpenStudyRequest");		
			startTimer(itsLaunchableMethodsCounter);
			
			// Convert to proper time-date representation
			Date studyDateAndTime = getFormatedDate(studyDateTime);			

			// Unlike the status-carrying form used by the route and CD commands, this
			// RetrievableExam takes the data source and retrieve AE titles as passed in, any of
			// which may be null from the shorter overloads.
			final RetrievableExam retrievableExam = new RetrievableExam(theStudyInstanceUID, dataSource, studyDateAndTime, accessionNumber, patientName, patientID, ptIDIssuer, retrieveAETitles);
			// call workflow manager
			Runnable aRunnable = new Runnable() {
				public void run() {
					// The exam and the locator made above are bundled into one LaunchableExam for
					// the workflow manager.
					LaunchableExam aExam = new LaunchableExam(retrievableExam, aStudyLocator);

					aImageViewerContainer.getWorkflowManager().launchExam(aExam);
				}

			};
			SwingInvoker.runInEventDispatcher(aRunnable, true);   	
			// Measures only handing the launch to SwingInvoker, together with whatever of the
			// launch runs before that call returns.
			stopTimer(itsLaunchableMethodsCounter,"After launchExam");		

		   
		}

        // Reached by the no-container and normal paths, but not by the early returns above.
        stopTimer(itsLaunchableMethodsGlobalCounter,"Total Method Time");
	}
	
	/**
	 * Synchronized on this instance, so calls made from within the synchronized launch methods
	 * reenter the same monitor. The counter's elapsed value is added under the label only when
	 * both the counter and the collector exist.
	 */
	private synchronized void stopTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter,
            String theMethodName){
        if(theCounter != null && itsDataCollector != null){
            itsDataCollector.addInfo(theMethodName, theCounter.stop());
        }
    }

    /**
     * Resets the counter so the next stop measures from here; the flag is set even with timing
     * off, so it marks that a timed method ran, not that data was collected.
     */
    private synchronized void startTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter) {
        if(theCounter != null){
            theCounter.reset();
        }
        isPerformanceCounterExecuted = true;
    }

    //get the perf data for launch
    public static String getPerformanceInfo(){
        // Returns null when timing was off at class load, so callers must handle a missing report.
        String logInfo = null;
        if(itsDataCollector != null){
            logInfo = itsDataCollector.getInfoAsHTML("LaunchableMethods(Class)");
        }
        return logInfo;
    }

    /**
     * Clears the collector's log when one exists and always resets the executed flag, so the next
     * startTimer marks a fresh run.
     */
    public static void clearPerformanceLog(){
        if(itsDataCollector != null){
            itsDataCollector.clearPerformanceLog();
        }
        isPerformanceCounterExecuted = false;
    }

	/**
	 * Called to launch TorvodorViewer for a given studyInstanceUID asynchronously in secondary viewer.
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 * @param theStudyContext
	 */
	public void launchViewer2(final String theRootURL, String theStudyInstanceUID, Object theStudyContext)
	{
		// Uses null for all demographic fields and false for moveToBackUponLaunch.
		launchViewer2(theRootURL,theStudyInstanceUID, null, null, null, null, null, null, null, false, theStudyContext);
	}
	
	/**
	 * Launches the study in the secondary viewer; moveToBackUponLaunch is passed to the
	 * ImageViewerContainer constructor to keep it in the background upon launch.
	 * 
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 * @param moveToBackUponLaunch
	 * @param theStudyContext
	 */
	public void launchViewer2(final String theRootURL, String theStudyInstanceUID, boolean moveToBackUponLaunch, Object theStudyContext)
	{
		// Lets the caller keep the new secondary frame behind others while still passing null
		// demographics.
		launchViewer2(theRootURL,theStudyInstanceUID,null, null, null, null, null, null, null, moveToBackUponLaunch, theStudyContext);
	}
		
	public void launchViewer2(final String theRootURL, String theStudyInstanceUID, String patientID, String ptIDIssuer, String accessionNumber, String patientName, String studyDateTime, String dataSource, String retrieveAETitles, Object theStudyContext)
	{	
		// Keeps the demographics and always brings the new frame up normally.
		launchViewer2(theRootURL, theStudyInstanceUID, patientID, ptIDIssuer, accessionNumber, patientName, studyDateTime, dataSource, retrieveAETitles, false, theStudyContext);	
	}	
		
	/**
	 * Called to launch TorvodorViewer for a given studyInstanceUID asynchronously in secondary viewer.
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 * @param patientID
	 * @param ptIDIssuer
	 * @param accessionNumber
	 * @param patientName
	 * @param studyDateTime
	 * @param dataSource
	 * @param retrieveAETitles
	 * @param moveToBackUponLaunch
	 * @param theStudyContext
	 */
	public synchronized void launchViewer2(final String theRootURL, String theStudyInstanceUID, String patientID, String ptIDIssuer, String accessionNumber, String patientName, String studyDateTime, String dataSource, String retrieveAETitles, boolean moveToBackUponLaunch, Object theStudyContext)
	{						
		// If a container already holds this study and is traversing, the request is dropped, so
		// repeated clicks during a load do not open duplicate secondary viewers.
		ImageViewerContainer studyImageViewerContainer = ImageViewerContainer.getImageViewerContainer(theStudyInstanceUID);
    	if(studyImageViewerContainer != null &&  studyImageViewerContainer.isTraversing()){
    		itsLogger.info("The study: " + theStudyInstanceUID + " is currently loading, the lauchViewer2(secondary viewer) request is ignored.");
            return;
        }
	    // The start time is recorded only after the traversing check, so ignored requests leave it
	    // unchanged.
	    ViewerApplication.setStartMillis(System.currentTimeMillis());
		//Check for lock and update status flag necessary for launching studies from the viewer
		boolean lockAndUpdateStatus = PreferenceManager.getInstance().getPreferenceAsBoolean(
		    "lockAndUpdateStudyStatusInSecondaryViewer", false);
		  
		// Instantiate everything necessary for launching
		ImageViewerContainer anImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
		
		// Without a worklist container the QC check and the open checks are skipped, and a new
		// secondary frame is still made below.
		if (anImageViewerContainer != null) {
			itsLogger.info("Checking if the Study is under QC.");
			//get QCRequest Reason from the Service
			String aQCWarningMessage = QCRequestManager.getPendingQCReason(anImageViewerContainer.getStudyLocator().getServerURL(), theStudyInstanceUID);
			if(!aQCWarningMessage.isEmpty()) {			   
			    itsLogger.warn(aQCWarningMessage + theStudyInstanceUID);
			    // Set the Warning Message
				SynthDialog.showMessageDialogAndDispose(
						null, aQCWarningMessage, 
						"Merge PACS Workstation",
						JOptionPane.WARNING_MESSAGE,
						2000);			
			}
		}
		
		if (anImageViewerContainer != null) {
			// When there is no primary study, the loop below takes the first opened study whose
			// priors list holds this UID and keeps its UID in aPrimaryStudyInstanceUID.
			String aPrimaryStudyInstanceUID = anImageViewerContainer.getStudyManager().getPrimaryStudyUID();
			TorvodorBrowser primaryTorvodorBrowser = anImageViewerContainer.getPrimaryTorvodorBrowser();			
			
			// Without a primary study, look through the opened studies for one whose priors include this study.
			if (aPrimaryStudyInstanceUID == null && primaryTorvodorBrowser != null 
					&& TorvodorBrowser.getDashboardAndStudySelectionViewList() != null 
					&& !TorvodorBrowser.getDashboardAndStudySelectionViewList().isEmpty())
			{
				// The keys of the static dashboard and study selection map are the UIDs of studies
				// that have views, and each is looked up as its own container.
				Set<String> aStudyUIDList = TorvodorBrowser.getDashboardAndStudySelectionViewList().keySet();
				for (String aStudyUID : aStudyUIDList) {
					ImageViewerContainer aOpenedImageViewerContainer = ImageViewerContainer.getImageViewerContainer(aStudyUID);
					List<String> aPriorStudyList = Arrays.asList(aOpenedImageViewerContainer.getStudyManager().getPriorsStudyInstanceUids());
					
					if (aPriorStudyList != null && aPriorStudyList.contains(theStudyInstanceUID)) {
						aPrimaryStudyInstanceUID = aStudyUID;
						// Stops at the first match; the order depends on the map's key set
						// iteration.
						break;
					}
				}
			
			}			
			
			// A study already open in the primary browser is only brought forward, never launched
			// again in a secondary viewer.
			if (primaryTorvodorBrowser != null && primaryTorvodorBrowser.isStudyOpened(theStudyInstanceUID)){
				// callback to update buttons
				primaryTorvodorBrowser.selectPatientDashboard(theStudyInstanceUID);
				itsLogger.warn("Study with study instance UID " + theStudyInstanceUID + " is already opened in the viewer");
				return;
			} else if (ImageViewerContainer.isOpenedInQC(theStudyInstanceUID)){
				ImageViewerContainer aQCViewerContainer = ImageViewerContainer.getQCContainter();
				if (ImageViewerContainer.isStudyOpenedInQCAsPrimary(theStudyInstanceUID)){
					// bring to front
					aQCViewerContainer.getCurrentFrame().setVisible(true);
					// A study that is the QC editor's primary is shown by making its frame
					// visible, and nothing else happens.
					return;
				} else {
				    // If the Study is opened in QC as Secondary, it is only refused when lock and update status is set.
				    if(lockAndUpdateStatus){
				        // bring warning and not launch
	                    Study aStudy = aQCViewerContainer.getStudyManager().getStudy(theStudyInstanceUID);
	                    String message = "the exam is opened in current QC Editor session ";
	                    WorkflowManager.showStudyCannotOpenMessage(aStudy.getStudyDescription(),
	                            aStudy.getAccessionNumber(), message);
	                    return;
	                }
				}
			}
		}
		
    	// The locator is built from the worklist launcher, not from the container, so it works
    	// even when no container is attached.
    	StudyLocator aStudyLocator = new StudyLocator(itsWorklistLauncher.getServerURL(), itsWorklistLauncher.getUserName(), null);
    	 
    	boolean aSuppressPrimaryTorvodorBrowser = false;
    	// The new frame copies the worklist container's suppress setting; with no container it is
    	// false.
    	if (anImageViewerContainer != null && anImageViewerContainer.isSuppressTorvodorBrowser())
    		aSuppressPrimaryTorvodorBrowser = true;
    	// Each launch makes a new container, and the only constructor argument named in the docs
    	// here is moveToBackUponLaunch, which is passed last.
    	ImageViewerContainer aSecondaryViewerFrame = new ImageViewerContainer(aStudyLocator, false, true, true, false, aSuppressPrimaryTorvodorBrowser, false, moveToBackUponLaunch);
    	 
		// Open-study request for the new frame with primary false, posted before setPrimaryStudy
		// queues the actual launch.
		fireOpenStudyRequest(aSecondaryViewerFrame, theStudyInstanceUID, false);
		
		Date studyDateAndTime = getFormatedDate(studyDateTime);
		RetrievableExam retreivableExam = new RetrievableExam(theStudyInstanceUID, dataSource, studyDateAndTime, accessionNumber, patientName, patientID, ptIDIssuer, retrieveAETitles);
		// setPrimaryStudy runs the launch in the new frame and handles failures there, including
		// closing that frame.
		setPrimaryStudy(false, aSecondaryViewerFrame, aStudyLocator, retreivableExam, false, aSecondaryViewerFrame.getStudyManager());
		
	}
		
	/**
	 * Called to launch VoiceLink for a given studyInstanceUID
	 * @param theRootURL - the server url
	 * @param theStudyInstanceUID - the study instance uid
	 * @param theAccession - the accession number
	 * @param thePatientId - the patient id
	 * @param thePtIdIssuer - the patient id issuer
	 * @param theStudyContext
	 */
	public void launchVoiceLink(String theRootURL, String theStudyInstanceUID, String theAccession, String thePatientId, String thePtIdIssuer, Object theStudyContext)
	{
		// Instantiate everything necessary for launching
		if(itsWorklistLauncher.getImageViewerContainer() == null) {
			// Without a container nothing is launched, neither the viewer nor the voice link
			// command.
			itsLogger.warn("Worklist is not associated with a Diagnostic Workframe. Cannot launch voicelink");
		}
		else {
			String aCurrentStudyUID = itsWorklistLauncher.getImageViewerContainer().getStudyManager().getPrimaryStudyUID();
			// The viewer is launched only when the study differs from the current primary, and
			// through the short overload, so in automation mode its metrics dialog gets null
			// demographics; the voice link command below runs either way.
			if(!theStudyInstanceUID.equals(aCurrentStudyUID)) {
				launchViewer(theRootURL, theStudyInstanceUID, theStudyContext);
			}
			final VoiceLink aVoiceLinkCommand = new VoiceLink();
			// Only the root URL, accession and patient ID reach the command; the UID and issuer
			// are not passed to it.
			aVoiceLinkCommand.launchFromRTWL(theRootURL, theAccession, thePatientId,
					itsWorklistLauncher.getImageViewerContainer());
		}
	}
	
	/**
	 * Call Study Tagging dialog
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 * @param thePatientID
	 * @param thePtIDIssuer
	 * @param theAccessionNumber
	 * @param thePatientName
	 * @param thePatientBirthDate
	 * @param thePatientSex
	 * @param thePatientAge
	 * @param theModality
	 * @param theDate
	 */
	public void launchStudyTagging(String theRootURL, String theStudyInstanceUID, String thePatientID,
			String thePtIDIssuer, String theAccessionNumber, String thePatientName,
			String thePatientBirthDate, String thePatientSex, String thePatientAge,
			String theModality, String theDate)
	{
		TeachingTags aTeachingTagsCommand = new TeachingTags();
		// The date string is taken as milliseconds and converted with getConvertedDate, so a
		// non-numeric value reaches the command as a null date; the null argument stands for a
		// field this method does not fill.
		aTeachingTagsCommand.execute(theRootURL, thePatientName, thePatientID, thePtIDIssuer, thePatientBirthDate, thePatientSex, thePatientAge, getConvertedDate(theDate), theAccessionNumber, theModality, null, theStudyInstanceUID);
	}
	
	/**
	 * This method is called to launch OrthoLink
	 * @param theRootURL - the server url
	 * @param theStudyInstanceUID - the study instance uid
	 */
	public void launchOrthoLink(String theRootURL, String theStudyInstanceUID)
	{
		// The dialog's parent is whatever frame contains the worklist panel.
		final Frame frame =
			com.torvodor.viewer.util.SwingUtils.findParentFrame(itsWorklistLauncher.getWorklistPanel());
		OrthoLinkController.OrthoLinkEntry(frame, theRootURL, theStudyInstanceUID);	
	}

	/**
	 * Adds the exam to the given worklist.
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 */
	public void launchAddToDefaultTWL(String theRootURL, String thePatientId,
			String thePtIdIssuer, String theStudyInstanceUID, String theAccessionNumber,
			String theAccType, String worklistId)
	{
		// The final false selects adding in executeQuickAddRemove, as the remove method below
		// passes true for the same call.
		AssociateWorklist aAssociate = new AssociateWorklist();
		aAssociate.executeQuickAddRemove(theRootURL, thePatientId, thePtIdIssuer,
				theStudyInstanceUID, theAccessionNumber, theAccType, worklistId, false);
	}
	
	
	/**
	 * Removes the exam from the given worklist.
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 */
	public void launchRemoveFromCurrentWL(String theRootURL, String thePatientId,
			String thePtIdIssuer, String theStudyInstanceUID, String theAccessionNumber,
			String theAccType, String worklistId)
	{
		// Same call as the quick add, with true so the exam is removed from the given worklist.
		AssociateWorklist aRemove = new AssociateWorklist();
		aRemove.executeQuickAddRemove(theRootURL, thePatientId, thePtIdIssuer,
				theStudyInstanceUID, theAccessionNumber, theAccType, worklistId, true);
	}
	
	/**
	 * Call Associate/Dissociate to Talking worklist dialog
	 * @param theRootURL
	 * @param thePatientId
	 * @param thePtIdIssuer
	 * @param theStudyInstanceUID
	 * @param theAccessionNumber
	 * @param theAccType
	 */
	public void launchAssociate(String theRootURL, String thePatientId, String thePtIdIssuer, 
			String theStudyInstanceUID, String theAccessionNumber, String theAccType)
	{

		AssociateWorklist aAssocitateWorklist = new AssociateWorklist();
		// The false flag and the "-1" worklist ID form the associate form of execute; the
		// dissociate method passes true with a real worklist ID.
		aAssocitateWorklist.execute(theRootURL, thePatientId, thePtIdIssuer,
			theStudyInstanceUID, theAccessionNumber, theAccType, false, "-1");
	}

	public void launchDissociate(String theRootURL, String thePatientId, String thePtIdIssuer,
			String theStudyInstanceUID, String theAccessionNumber,
			String theAccType, String theWorklistId)
	{

		AssociateWorklist aAssocitateWorklist = new AssociateWorklist();
		// True requests dissociation from the worklist given by theWorklistId.
		aAssocitateWorklist.execute(theRootURL, thePatientId, thePtIdIssuer,
			theStudyInstanceUID, theAccessionNumber, theAccType, true, theWorklistId);
	}

	/**
	 * Runs the grant access command for a given studyInstanceUID
	 */
	public void launchGrantAccess(String theRootURL, String theStudyInstanceUID)
	{

		GrantAccess aGrantAccessCommand = new GrantAccess();
		// The URL and UID are passed straight to the command, with no checks here.
		aGrantAccessCommand.execute(theRootURL, theStudyInstanceUID);
	}

	/*   Runs the route study command for the given exam.
	 */
	
	public void launchRouteStudies(String theRootURL, String theStudyInstanceUID,
			String theStudyDateTime, String theAccessionNumber,
			String thePatientName, String thePatientID, String thePtIDIssuer,
			String theStrStatus)
	{
		// The status must be a decimal integer string; null or other text makes parseInt throw,
		// and the broad catch logs it, so the route command is never run. For example "3" becomes
		// status 3.
		try{
            // parse the incoming status to int value
            int aStatus = Integer.parseInt(theStrStatus);

			// Convert to Proper time-date representation
			Date studyDateAndTime = getFormatedDate(theStudyDateTime);			
	
			// Create proper RetrieveExam Object  with all other parameters
			final RetrievableExam retreivableExam = new RetrievableExam(theStudyInstanceUID, studyDateAndTime, theAccessionNumber, thePatientName, thePatientID, thePtIDIssuer, aStatus);
			
			// The date may be null here when getFormatedDate could not parse the text.
			RouteStudyCommand aRouteStudiesCommand = new RouteStudyCommand();
			aRouteStudiesCommand.execute(theRootURL, theStudyInstanceUID, retreivableExam);
            
		}catch(Exception anException){
		  itsLogger.error(anException.getMessage(), anException);
		}	
	}
	
	/**
	 * Opens the study demographics viewer for a given studyInstanceUID
	 */
	public void launchStudyDemographicsViewer(String theRootURL, String theStudyInstanceUID)
	{
	    // Locking is checked against the QC service for the given root URL; a null or empty locked
	    // user means the study is not locked.
	    String lockedUser = QCRequestManager.getLockedUser(theRootURL, theStudyInstanceUID);
	    String currentUser = PreferenceManager.getInstance().getUserLoginName();	    
	    //If the QC Editor is opened with the study, only the user who opened the QC Editor can access study demographics.
	    if (!StringUtils.isNullOrEmpty(lockedUser) && !lockedUser.equalsIgnoreCase(currentUser)) {
	        String aMessage = "The study is locked by user " + lockedUser +
	                ". The requested operation is not allowed.";
	        // The error dialog replaces the viewer for any other user and the method returns
	        // without running the command.
	        SynthDialog.showMessageDialogAndDispose(null, aMessage,
	                "Study Locking Not Available", JOptionPane.ERROR_MESSAGE, 5000);
	        return;
	    }
		StudyDemographicsViewer studyDemographicsCommand = new StudyDemographicsViewer();
		studyDemographicsCommand.execute(theRootURL, theStudyInstanceUID);
	}
	
	/**
	 * Runs the voice clip command for a given studyInstanceUID
	 */
	public void launchVoiceClip(String theRootURL, String theStudyInstanceUID)
	{

		// Runs the voice clip command with no checks on the URL or UID here.
		VoiceClip voiceClipCommand = new VoiceClip();
		voiceClipCommand.execute(theRootURL, theStudyInstanceUID);
	}
	
	/**
	 * Starts automation timings before the status is parsed, so a bad status string still leaves a
	 * metrics dialog and timing in place even though the command is never run.
	 */
	public void launchBurnCD(String theRootURL, String theStudyInstanceUID,
			String patientID, String ptIDIssuer, String accessionNumber,
			String patientName, String studyDateTime, String strStatus, String patientDOB, String patientSex, String patientAge)
	{
		// perfromance metrics
		addStartTiming(theStudyInstanceUID, patientID, accessionNumber, ptIDIssuer);
		
		// The command is made before the date and status are parsed; a parse failure stops only
		// its execution.
		CreateDICOMDir burnCDCommand = new CreateDICOMDir();
		
		// Convert to Proper Time-Date Representation
	    Date studyDateAndTime = getFormatedDate(studyDateTime);

	    // The status must parse as an integer or the catch below logs the exception and the CD
	    // command is skipped; for example "x" ends the method here.
	    try {	        
            // parse the incoming status to int value
            int aStatus = Integer.parseInt(strStatus);
	
			// Create proper RetrieveExam Object  with all other parameters
			final RetrievableExam retreivableExam = new RetrievableExam(theStudyInstanceUID, studyDateAndTime, accessionNumber, patientName, patientID, ptIDIssuer, aStatus);
			
			// Birth date, sex and age go to the command as the raw worklist strings, unlike the
			// study date which was parsed.
			burnCDCommand.execute(theRootURL, retreivableExam, patientDOB, patientSex, patientAge);

	    } catch(Exception anException) {
	        itsLogger.error(anException.getMessage(), anException);
	    }
	}
	
	/**
	 * launch Anonymization dialog
	 * @param theRootURL
	 * @param theStudyInstanceUID
	 * @param theWorklistId
	 * @param thePatientName
	 * @param user
	 */
	public void launchAnonymization(String theRootURL, String theStudyInstanceUID, String theWorklistId, String thePatientName, String user)
	{
		// Anonymization is called as a static method with the frame that holds the worklist panel
		// as its parent.
		final Frame frame =
			com.torvodor.viewer.util.SwingUtils.findParentFrame(itsWorklistLauncher.getWorklistPanel());
		
		// The worklist ID and user are passed through unchanged to the dialog.
		Anonymization.execute(frame, theRootURL, theStudyInstanceUID, theWorklistId, thePatientName, user);
	}
	
	public void launchOrderViewer(String theRootURL, String theStudyInstanceUID,
				String thePatientID, String thePtIdIssuer, String theAccessionNumber)
	{
	    // Cached orders for the patient and accession are reset before the viewer opens, so it
	    // reads them again.
	    StudyManager.resetPatientOrders(thePatientID, thePtIdIssuer, theAccessionNumber);
	    // An order with no study UID, whether null or "", gets the special viewer mode.
	    boolean specialViewer = (theStudyInstanceUID == null) || (theStudyInstanceUID.equals(""));
	    addStartTiming(theStudyInstanceUID, thePatientID, theAccessionNumber, thePtIdIssuer);
	    OrderViewer ov = new OrderViewer(theStudyInstanceUID, specialViewer);
		// Needs the worklist container to be attached; its primary browser is the parent and its
		// study manager is passed along.
		ov.execute(itsWorklistLauncher.getImageViewerContainer().getPrimaryTorvodorBrowser(),
			theRootURL, theStudyInstanceUID, itsWorklistLauncher.getImageViewerContainer().getStudyManager(),
			thePatientID, thePtIdIssuer, theAccessionNumber);
	}
	
	public void launchOrderViewer(String theRootURL, String theStudyInstanceUID,
	            String thePatientID, String thePtIdIssuer)
	{
	    // Short form with "" for the accession, which still counts as a value, unlike null.
	    launchOrderViewer(theRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, "");
	}
	
	public void launchReportViewer(String theRootURL, String theStudyInstanceUID,
				String thePatientID, String thePtIdIssuer, String theAccessionNumber,
				String thePatientName, String thePatientBirthdate, String thePatientSex,String thePatientAge,
				String theModality, String theStudyDescription, String theStudyDate)
	{
		ReportViewer rv = new ReportViewer();
        // The study date arrives as milliseconds text; getConvertedDate turns a bad or empty value
        // into null, and the synopsis then has no date.
        Date aStudyDate = getConvertedDate(theStudyDate);
        StudySynopsis studySynopsis = new StudySynopsis(theStudyInstanceUID, thePatientName, thePatientID, thePtIdIssuer, thePatientBirthdate, thePatientSex,
                theAccessionNumber, aStudyDate, theModality, theStudyDescription, null, null, null, null, false, false, null, null, Integer.valueOf(-1), false);
        // The MPI match flag and the age are set after construction, since the constructor call
        // here does not carry them.
        studySynopsis.setMPIMatch(false);
        studySynopsis.setPatientAge(thePatientAge);
        // Automation timings start only after the synopsis is built, just before the viewer runs.
        addStartTiming(theStudyInstanceUID, thePatientID, theAccessionNumber, thePtIdIssuer);
		rv.execute(itsWorklistLauncher.getImageViewerContainer().getPrimaryTorvodorBrowser(),
			theRootURL, studySynopsis);
	}
	public void launchERViewer(String theRootURL, String theStudyInstanceUID,
			String thePatientID, String thePtIdIssuer, String theAccessionNumber)
	{
		ERViewer ev = new ERViewer();
		// Opens the viewer with the primary browser of the worklist container as parent, without
		// automation timings.
		ev.execute(itsWorklistLauncher.getImageViewerContainer().getPrimaryTorvodorBrowser(),
			theRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, theAccessionNumber);
	}
	
	public void launchERViewer(String theRootURL, String theStudyInstanceUID,
        String thePatientID, String thePtIdIssuer)
	{
        // Same viewer with "" in place of the accession number.
        launchERViewer(theRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, "");
    }
		
	public void launchOperatorViewer(String theRootURL, String theStudyInstanceUID,
		String thePatientID, String thePtIdIssuer, String theAccessionNumber)
	{
		OperatorViewer ov = new OperatorViewer();
		// As with the ER viewer, no automation timing is started for this viewer.
		ov.execute(itsWorklistLauncher.getImageViewerContainer().getPrimaryTorvodorBrowser(),
		theRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, theAccessionNumber);
	}
	
	 public void launchOperatorViewer(String theRootURL, String theStudyInstanceUID,
	            String thePatientID, String thePtIdIssuer)
    {
        // Same viewer with "" in place of the accession number.
        launchOperatorViewer(theRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, "");
    }
		
	public void launchTechnologistViewer(String theRootURL, String theStudyInstanceUID,
			String thePatientID, String thePtIDIssuer, String theAccessionNumber,
			String thePatientName, String thePatientBirthdate, String thePatientSex,
			String theModality, String theDate, String thePatientAge)
	{
		// Both strings stay "" when the date is missing or bad, so the viewer gets empty date and
		// time fields rather than null.
		String aDateString = "";
		String aTimeString = "";
		// Timestamp text is turned into a Date shifted to the server time zone before formatting.
		Date aDate = getConvertedDate(theDate);
		if (aDate != null) {
			// Each call makes a new SimpleDateFormat; an instant at 14:05:09 server time gives the
			// time string "140509", and the date string uses the yyyyMMdd pattern.
			aDateString = new SimpleDateFormat("yyyyMMdd").format(aDate);
			aTimeString = new SimpleDateFormat("HHmmss").format(aDate);	
		}
        addStartTiming(theStudyInstanceUID, thePatientID, theAccessionNumber, thePtIDIssuer);
		TechnologistViewer tv = new TechnologistViewer();
		tv.execute(itsWorklistLauncher.getImageViewerContainer().getPrimaryTorvodorBrowser(),
			theRootURL, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber,
			thePatientName, thePatientBirthdate, thePatientSex, null, theModality, aDateString, aTimeString, thePatientAge);
	}
	
	public void launchTechnologistViewer(String theRootURL, String theStudyInstanceUID,
            String thePatientID, String thePtIdIssuer)
    {
        // Uses "" for every other field, so the date yields "" date and time strings and no
        // demographics reach the viewer.
        launchTechnologistViewer(theRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, "", "", "", "", "", "","");
    }

	public void launchWorkflowStatus(String theRootURL, String theStudyInstanceUID, String thePatientID, String thePtIdIssuer, String theAccessionNumber, String theWorklistID)
	{
	    // if STudyUID & Order ID are NULL/Empty, the status dialog should not be launched.
	    if((theStudyInstanceUID == null || theStudyInstanceUID.isEmpty()) && (thePatientID == null || thePatientID.isEmpty() || theAccessionNumber == null || theAccessionNumber.isEmpty())) {
	        // The message is passed to WorklistLauncher.logMessage with the number 30000 and this
	        // class's logger.
	        WorklistLauncher.logMessage("Change Status Dialog not Launched. Both Study UID and Order ID (PatientID and AccessionNumber) is empty.", 30000, itsLogger);
	    } else { 
    		WorkflowStatus wfs = new WorkflowStatus();
    		// Timings start only on the launch branch, so skipped requests make no metrics dialog.
    		addStartTiming(theStudyInstanceUID, thePatientID, theAccessionNumber, thePtIdIssuer);
    		wfs.execute(theRootURL, theStudyInstanceUID, thePatientID, thePtIdIssuer, theAccessionNumber, theWorklistID);
	    }
	}
	
	public void launchChangeStatusConveyResults(String theRootURL, String theStudyInstanceUID)
	{
		// The status command works against the worklist container's study manager and passes true
		// as its last flag.
		WorkflowStatusSet wfss = new WorkflowStatusSet();
		StudyManager aStudyManager = itsWorklistLauncher.getImageViewerContainer().getStudyManager();
		wfss.executeConveyResults(aStudyManager, theRootURL, theStudyInstanceUID, true);
	}
	
	public void launchChangeStatusMDConnected(String theRootURL, String theStudyInstanceUID, String thePatientID, String thePtIDIssuer, String theAccessionNumber)
	{
	    // The five-argument forms pass "" as the user to the six-argument forms.
	    launchChangeStatusMDConnected(theRootURL, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, "");
	}
	public void launchChangeStatusTalkToMD(String theRootURL, String theStudyInstanceUID, String thePatientID, String thePtIDIssuer, String theAccessionNumber)
    {
        // Same as the MD-connected overload, passing "" as the user.
        launchChangeStatusTalkToMD(theRootURL, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, "");
    }
	
	public void launchChangeStatusMDConnected(String theRootURL, String theStudyInstanceUID, String thePatientID, String thePtIDIssuer, String theAccessionNumber, String theUser)
	{
		WorkflowStatusSet wfss = new WorkflowStatusSet();
		StudyManager aStudyManager = itsWorklistLauncher.getImageViewerContainer().getStudyManager();
		// Passes true as the flag before the user, as the talk-to-MD call below also does.
		wfss.executeSetMDConnected(aStudyManager, theRootURL, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, true, theUser);
	}
	
	public void launchChangeStatusTalkToMD(String theRootURL, String theStudyInstanceUID, String thePatientID, String thePtIDIssuer, String theAccessionNumber, String theUser)
    {
        WorkflowStatusSet wfss = new WorkflowStatusSet();
        StudyManager aStudyManager = itsWorklistLauncher.getImageViewerContainer().getStudyManager();
        // Shares the study manager lookup and true flag pattern of the MD-connected method.
        wfss.executeSetTalkToMD(aStudyManager, theRootURL, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, true, theUser);
    }
	
	public void launchReservation(String theRootURL, String theStudyInstanceUID,
			String thePatientID, String thePtIDIssuer, String theAccessionNumber, String user, String status)
	{
		WorkflowStatusSet wfss = new WorkflowStatusSet();
		// Unlike the other status changes, reservation needs no study manager or container.
		wfss.executeReservationForMe(theRootURL, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, user, status);
	}
	
	public void launchAssignment(String theRootURL, String theStudyInstanceUID,
			String thePatientID, String thePtIDIssuer, String theAccessionNumber,
			String user, String status)
	{
	    // Assignment needs the "vw.canassignstudy" privilege; without it only a warning is logged
	    // and nothing is shown to the user.
	    boolean isUserHasPrivilegeToAssign = PreferenceManager.getInstance().hasPrivilege("vw.canassignstudy");
	    
	    if (isUserHasPrivilegeToAssign) 
	    {
    		StudyAssignment aStudyAssignmentCommand = new StudyAssignment();
    		addStartTiming(theStudyInstanceUID, thePatientID, theAccessionNumber, thePtIDIssuer);
    		// The user and status strings go to the command unchanged, with the primary browser as
    		// parent.
    		aStudyAssignmentCommand.execute(itsWorklistLauncher.getImageViewerContainer().getPrimaryTorvodorBrowser(), theRootURL, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, user, status);
	    }
	    else
	    {
	        itsLogger.warn("The user '"+user+"' has no privilege to assign Study. Please contact system administrator for more details");
	    }
		
	}
	
	public void retrieveFromArchive(String studyInstanceUID)
	{
		// Asks the shared RetrieveManager to restore one study by UID.
		RetrieveManager.getInstance().requestDearchive(studyInstanceUID);
	}
	
	public void retrieveComparisonStudies(String patientId, String ptIdIssuer, String patientName) {
		// The restore request for the patient's studies is sent first, then the dialog is shown
		// with -1 as its last argument.
		RetrieveManager.getInstance().requestDearchive(patientId, ptIdIssuer, patientName);
		RestoreComparisonStudiesDialog.showDialog(patientId, ptIdIssuer, patientName, -1);
	}
    
    
    protected void setWorklistLauncher(WorklistLauncher theLauncher) {
        // Must be called before any launch method, since nearly all of them dereference this
        // field.
        itsWorklistLauncher = theLauncher;
    }
    
    public void doAutoStatusUpdate(String theStudyInstanceUID) {
        try {
            // Both the auto-status list from WorkflowManager and the user preference, default
            // false, must be set for any status change to happen.
            List<String> autoStatusPrefs = WorkflowManager.parseAutoStatusPrefs();
            Boolean userPrefEnabled = PreferenceManager.getInstance().getPreferenceAsBoolean("updateStatusOnIcaLaunch",false);
            if (autoStatusPrefs.size() > 0 && userPrefEnabled) {
                String serverURL = itsWorklistLauncher.getServerURL();
                // The status client is taken from the shared cache for the launcher's server URL,
                // and all status dimensions of the study are read into the bean before the update.
                WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(serverURL);
                UIWorkflowStatusUpdateBean aWorkflowStatusUpdateBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getAllStatusDimensionsForStudy(theStudyInstanceUID));
                WorkflowManager.doAutoStatusUpdate(theStudyInstanceUID, autoStatusPrefs, serverURL, aWorkflowStatusUpdateBean);
            }
        } catch (Exception ex) {
            // Any failure, including from the service call, is logged with its message only and
            // not thrown on.
            itsLogger.error("LaunchableMethods.doAutoStatusUpdate failed. " + ex.getMessage());
        }
    }
	
	/**
	 * Wraps the launcher's open-study request in a runnable so exceptions from it are logged
	 * inside the runnable rather than passed to SwingInvoker.
	 */
	private void fireOpenStudyRequest(
	        final ImageViewerContainer theImageViewerContainer,
	        final String theStudyInstanceUID,
	        final boolean thePrimary){
	    Runnable aRunnable = new Runnable(){
	        public void run() {
    	        try{	            
                    itsWorklistLauncher.fireOpenStudyRequest(theImageViewerContainer, theStudyInstanceUID, thePrimary);
                }catch(Exception anException){
                    itsLogger.error(anException.getMessage(), anException);
                }
	        }
	    };
	    // Both launch paths call this before queueing the exam launch, so the open request is
	    // always posted first.
	    SwingInvoker.runInEventDispatcher(aRunnable, true);

	}
	
	public void launchQCEditor(String theRootURL, String theStudyInstanceUID) {
        // The start time is set before the container lookup, so it is recorded even if the QC
        // editor then fails to open.
        ViewerApplication.setStartMillis(System.currentTimeMillis());

		try {
			// A null container makes the call below throw, and the broad catch logs it.
			ImageViewerContainer aImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
			// perfromance metrics
			addStartTiming(theStudyInstanceUID, theStudyInstanceUID, "", theStudyInstanceUID);			
			
			// The editor opens with the container's own locator; theRootURL is not used.
			aImageViewerContainer.launchQCEditor(aImageViewerContainer.getStudyLocator(), theStudyInstanceUID);
					
		} catch(Exception anException){
          itsLogger.error(anException.getMessage(), anException);
        }
	}
	
	public void launchCommentsViewer(String theRootURL, String theStudyInstanceUID, String theCommentsViewerEnabled,
			String thePatientID, String thePtIDIssuer, String theAccessionNumber) {
		// Without the notes viewer privilege only an info message is logged.
		boolean canAccessViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.notes.viewer");
		if (canAccessViewer) {
			try {
				// Any failure here, such as no container, is caught and logged, so the worklist
				// sees no exception.
				ImageViewerContainer anImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
				StudyManager aStudyManager = anImageViewerContainer.getStudyManager();
				StudyLocator aStudyLocator = anImageViewerContainer.getStudyLocator();
				JFrame aParent = anImageViewerContainer.getPrimaryTorvodorBrowser();
				// perfromance metrics
				addStartTiming(theStudyInstanceUID, thePatientID, theAccessionNumber, thePtIDIssuer);
				
				// The arguments 2 and false are passed to DocumentViewerManager.showDialog as
				// given, with the primary browser as parent.
				DocumentViewerManager.showDialog(aParent, theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, aStudyLocator, 2, aStudyManager, false);
			} catch(Exception anException){
	          itsLogger.error(anException.getMessage(), anException);
	        }
		} else {
			itsLogger.info("The current PACS user does not have the privilege to view comments.  The Comments Viewer will not open.");
		}
	}
	
	public void launchSaveSeries(String theRootURL, String theStudyInstanceUID) {
		SaveSeries aSaveSeries = new SaveSeries();
		// Runs the save series command with no checks here.
		aSaveSeries.execute(theRootURL, theStudyInstanceUID);
	}
	
	public void launchActivityLog(String theRootURL, String theStudyInstanceUID, String patientName, String patientId, String ptidIssuer, 
			String patientBirthDate, String patientSex, String patientAge, String studyDate, String modality,
			String studyDescription, String accessionNumber) {
		
		// Needs the worklist container, since the dialog uses its locator; there is no null check
		// here.
		ImageViewerContainer anImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
		StudyLocator aStudyLocator = anImageViewerContainer.getStudyLocator();
		
		String aDateString = "";
		String aTimeString = "";
		// Same millisecond conversion and formatting as the technologist viewer, so a bad date
		// gives "" date and time strings.
		Date aDate = getConvertedDate(studyDate);
		if (aDate != null) {
			aDateString = new SimpleDateFormat("yyyyMMdd").format(aDate);
			aTimeString = new SimpleDateFormat("HHmmss").format(aDate);	
		}

		// The root URL and the container's locator both go to the dialog, along with the formatted
		// date and time strings.
		ActivityLogDialog.showDialog(theRootURL, aStudyLocator, theStudyInstanceUID, patientName, patientId, ptidIssuer, 
				patientBirthDate, patientSex, patientAge, aDateString, aTimeString, modality, studyDescription, accessionNumber);
	}

	/**
	 * Converts the string data to a java.util.date value
	 * @param theDate - the string to be converted
	 * @return the converted date, or null if it cannot be converted
	 */
	private Date getConvertedDate(String theDate) {
		// Stays null for null or empty text, for non-numeric text, and for the Long.MIN_VALUE and
		// Long.MAX_VALUE bounds, which are treated as having no date.
		Date aDate = null;
		if (!StringUtils.isNullOrEmpty(theDate)) {
			try {
				// The text must be milliseconds since the epoch, so "1000" is an instant one
				// second after it, then shifted to the server time zone; a formatted date string
				// throws and is logged.
				long aDateLong = Long.parseLong(theDate);
				if(aDateLong != Long.MIN_VALUE && aDateLong != Long.MAX_VALUE){
					// converted using the server timezone
					aDate = UIUtilities.getConvertedDateUsingServerTimezone(new Date(aDateLong));
				}
			} catch (NumberFormatException anException) {
				itsLogger.error("Exception parsing the date string: " + theDate, anException);
			}
		}
		return aDate;
	}

    /**
     * The start timing for the study launch is started here
     * @param studyInstanceUID
     * @param patientID
     * @param accessionNumber
     * @param patientIdIssuer
     */
    private void addStartTiming (String studyInstanceUID, String patientID, String accessionNumber, String patientIdIssuer){
        // Does nothing outside automation mode, so all these timing calls cost nothing in normal
        // use.
        if (ViewerApplication.isArgumentPresent("automationMode") == true) {
            ImageViewerContainer anImageViewerContainer = itsWorklistLauncher.getImageViewerContainer();
            // The current dialog is removed first, so only one metrics dialog shows at a time.
            anImageViewerContainer.removePerformanceMetricsDlg();

            JFrame aParent = anImageViewerContainer.getPrimaryTorvodorBrowser();
            // Unlike launchViewer, the patient ID goes straight into the StringBuilder
            // constructor.
            StringBuilder demographics = new StringBuilder(patientID).append(", ").append(accessionNumber);
            itsLogger.info("Performance metrics for study " + studyInstanceUID + " "+demographics.toString());
            ViewerPerformanceMetricsDlg dlg = new ViewerPerformanceMetricsDlg(aParent,studyInstanceUID,demographics.toString() );
            dlg.setVisible(true);
            anImageViewerContainer.addPerformanceMetricsDlg(dlg);

            PerformanceMetrics.getInstance().studyLaunchStartTiming(studyInstanceUID, patientID, accessionNumber, System.currentTimeMillis());
            PatientIDPair sourcePair = new PatientIDPair(patientID,patientIdIssuer);
            // Empty or null patient IDs fall back to the UID as the master ID timing key;
            // otherwise the key is the PatientIDPair text of the patient ID and issuer.
            String key = StringUtils.isNullOrEmpty(patientID) ? studyInstanceUID : sourcePair.toString();
            // This master ID timing is started only here, not in the launchViewer automation
            // block, which starts an encoded exam key timing instead.
            PerformanceMetrics.getInstance().masterIDStartTiming(key, System.currentTimeMillis());
        }
    }
}
