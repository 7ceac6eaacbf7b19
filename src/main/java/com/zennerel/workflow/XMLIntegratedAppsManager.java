/*
 * Connects the viewer's exam workflow to third-party desktop applications by publishing XML
 * study-context events (open, close, switch) through the StudyContextPublisher singleton.
 * validateStudyInfo can fill in the exam context's StudyInfo from the server, launch() runs the
 * open handling and close() runs the close handling. The open and close handlers decide whether
 * the exam may publish at all and keep the sync button's state in step. The static
 * publishStudyContext is the one path into the publisher. It reads and updates the "active study
 * in sync" held by the ThirdPartySyncButtonManager singleton, which is the state shared across
 * calls and exams. examContext, workflowMode and workflowManager are read by most methods but are
 * not declared here, so they come from LaunchableAppManager.
 */
package com.zennerel.workflow;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.integration.voicelink.VoiceLinkController;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.performance.PerformanceMetrics;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The XMLIntegratedAppsManager class handles the synchronization of XML integrated
 * third-party apps with the studies of patient exams.
 */
public class XMLIntegratedAppsManager extends LaunchableAppManager
{
   //Create an instance of the class logger
   private static final Logger itsLogger = Logger.getLogger(XMLIntegratedAppsManager.class);
   
   /**
    * Only hands the workflow manager to the base class; the exam context and workflow mode read
    * below are set outside this constructor.
    */
   public XMLIntegratedAppsManager(WorkflowManager workflowManager) 
   {
      super(workflowManager); 
   }
   
   /**
    * Perform extra validation steps to check if a study info exists for the exam context.
    * If no study info exists, it will try to retrieve it from the server.
    * 
    * @return true if studyInfo exists for a server exam, false otherwise
    */
   @Override
   public boolean validateStudyInfo() throws Exception
   {
      // Unlike the other methods, which log and return on a null context, validation treats it as
      // an error and throws.
      if (examContext == null) {
         throw new Exception("Invalid exam context");
      }
      
      // Starts as true, so a context that already has StudyInfo passes. So does a server exam that
      // has neither StudyInfo nor a primary locator, because no branch below matches it.
      boolean launchStudy = true;   
      StudyInfo aStudyInfo = examContext.getPrimaryStudyInfo();   
 
      // A local exam cannot be looked up on a server, so missing StudyInfo ends validation with
      // false.
      if (examContext.isLocalExam() && aStudyInfo == null) {
         launchStudy = false;
      } else if (aStudyInfo == null && examContext.getPrimaryStudyLocator() != null) {
         // Fetches the study by primary UID from the primary locator's server. Its owner is stored
         // as the primary StudyInfo so that later getPrimaryStudyInfo calls find it without
         // another request.
         Study aStudy = QCRequestManager.getStudy(examContext.getPrimaryStudyLocator().getServerURL(), examContext.getPrimaryStudyUID());
         if (aStudy != null && aStudy.getOwner() != null) {
            examContext.setPrimaryStudyInfo(aStudy.getOwner()); // set the context with primary current study
         } else {
            // Either the server returned no study or the study has no owner; in both cases the
            // launch is refused.
            launchStudy = false;
         }
      }

      return launchStudy;
   }

   // nothing to check, return true
   @Override   
   public boolean preLaunchCheck() 
   {
      return true; 
   }

   /**
    * Handle study open event
    */
   @Override   
   public boolean launch() 
   {
      // Always reports success; outcomes of the open handling show only in the sync button state,
      // the logs or an error dialog, never in this return value.
      handleStudyOpenEvent();    
      return true; 
   }

   // nothing to check, return true
   @Override
   public StudyManager.StudyChangeState preCloseCheck() 
   {
      // Closing is never blocked by this manager.
      return StudyManager.StudyChangeState.StudyChangedRequestSucceeded;
   }  

   /**
    * Handle study close event
    */
   @Override   
   public boolean close() 
   {
      // In automation mode, start timing when the user closes the exam
      if (ViewerApplication.isArgumentPresent("automationMode")){
          // The key combines study UID, patient ID, accession number and issuer, so the timing
          // started here can be matched to this exam by whoever reads PerformanceMetrics with the
          // same encoded key.
          Study primaryStudy = examContext.getPrimaryStudy();
          String key = ThirdPartyIntegrationManager.getEncodedExamKeyStr(primaryStudy.getStudyInstanceUID(),
              primaryStudy.getPatientID(), primaryStudy.getAccessionNumber(),primaryStudy.getPtIDIssuer());
          // The start time is taken before handleStudyCloseEvent, so the measured span includes
          // publishing the StudyClose context.
          PerformanceMetrics.getInstance().startTiming(key, System.currentTimeMillis());
      }  
      
      handleStudyCloseEvent();
      return true; 
   }

    /**
     * Returns true if study open/close events can be published for the current exam.
     */
   private boolean canHandleStudyOpenOrCloseEvent()
   {
      if (examContext == null) {
         itsLogger.error("canHandleStudyOpenEvent: Invalid exam context");
         return false;
      }
      
      // All three conditions must hold. For example, a server exam opened in PRIMARYCDVIEWING
      // gives false, as does any exam that is not a server exam.
      return !WorkflowMode.isInJailedViewing(workflowMode) && 
             (workflowMode != WorkflowMode.PRIMARYCDVIEWING) && 
             examContext.isServerExam();
   }
   
   /**
    * Handles the study open event by synchronizing the primary study with the
    * third-party applications and updating the sync button state.
    */
   private void handleStudyOpenEvent()
   {
      if (examContext == null) {
         itsLogger.error("handleStudyOpenEvent: Invalid exam context");
         return;
      }
      
      // With no primary study, or in QC viewing, the handler returns without touching the sync
      // button at all.
      Study aStudy = examContext.getPrimaryStudy();	  
	  if(aStudy == null){
	     return;
	  }
	  
	  if(WorkflowMode.isInQCViewing(workflowMode)){
	  	 return;
	  }
	  
 	  String aStudyInstanceUID = aStudy.getStudyInstanceUID();	  
	  // The locator for the primary study's UID supplies both the publish target and, below, the
	  // server URL for the voice report.
	  StudyLocator theNewStudyLocator = examContext.getStudyLocator(aStudy.getStudyInstanceUID());
      if (canHandleStudyOpenOrCloseEvent())
      {
         itsLogger.info("handleStudyOpenEvent: before StudyContextPublisher.getInstance().publish(StudyOpen)");
         // Publish and synchronize only when the exam is locked; otherwise stay in review mode.
         if (workflowManager.isExamLocked(examContext.getPrimaryExamKey())) {
            // Auto-publish and edit mode are set before the StudyOpen context is published for the
            // locked exam.
            ThirdPartySyncButtonManager.getInstance().setAutoPublishStudyContext(true);
            ThirdPartySyncButtonManager.getInstance().setStudyMode(ThirdPartySyncButtonManager.SyncMode.EDIT_MODE);

            // launch external apps
            boolean isDisplayingErrorMessage = true; 
            // Associated accessions are passed as null here. If another study is still active in
            // sync, publishStudyContext sends a StudyClose for it first.
            publishStudyContext(StudyContextPublisher.EventType.StudyOpen, aStudy, null, theNewStudyLocator, isDisplayingErrorMessage);	
            String aServerURL = theNewStudyLocator.getServerURL();       

            // All four must hold: the user has the lock privilege and the exam is a non-jailed
            // server exam with a primary study, the "lockAndUpdateStudyStatusInSecondaryViewer"
            // preference is on, the locator supports VoiceLink, and auto-sync is enabled for
            // "voicelink".
            if(isVoiceLinkAvailable() && isUseVoiceLinkInViewer() && 
               ThirdPartySyncButtonManager.isVoiceLinkAvailable(theNewStudyLocator) &&   
               ThirdPartySyncButtonManager.isAutoSyncThirdPartyApp("voicelink"))
            {
                    itsLogger.info("handleStudyOpenEvent: before VoiceLinkController.getInstance().openReport()");
                    // The image viewer container for this study is handed to the controller before
                    // the report is opened.
                    VoiceLinkController.getInstance().setImageViewerContainer(ImageViewerContainer.getImageViewerContainer(aStudy.getStudyInstanceUID()));
                    VoiceLinkController.getInstance().openReport(aServerURL, aStudy.getAccessionNumber(), aStudy.getPatientID());
                    // The study is marked active and the button set to OWNS_SYNC only when the
                    // report really opened; otherwise the button keeps the state
                    // publishStudyContext gave it.
                    if(VoiceLinkController.getInstance().isReportOpened()){
                       ThirdPartySyncButtonManager.getInstance().setActiveStudyInSyncWithThirdPartyApplication(aStudy);
                       ThirdPartySyncButtonManager.getInstance().changeThirdPartySyncButtonState(aStudyInstanceUID, ThirdPartySyncButtonManager.ThirdPartySyncState.OWNS_SYNC);
                    }
                    itsLogger.info("handleStudyOpenEvent: after VoiceLinkController.getInstance().openReport()");
             }
         } else {
            // An unlocked exam is only reviewed: nothing is published and the button shows that
            // this study does not own the sync.
            ThirdPartySyncButtonManager.getInstance().setStudyMode(ThirdPartySyncButtonManager.SyncMode.REVIEW_MODE);
            ThirdPartySyncButtonManager.getInstance().changeThirdPartySyncButtonState(aStudyInstanceUID, ThirdPartySyncButtonManager.ThirdPartySyncState.DOES_NOT_OWN_SYNC);
         }      
      }
      else
      {
         // Reached for jailed viewing, primary CD viewing or non-server exams. A file-URL locator
         // disables the button; any other locator leaves it at DOES_NOT_OWN_SYNC in review mode.
         StudyLocator aStudyLocator = examContext.getStudyLocator(aStudyInstanceUID);
	     if(aStudyLocator.isFileURL()){	    
	        ThirdPartySyncButtonManager.getInstance().changeThirdPartySyncButtonState(aStudyInstanceUID, ThirdPartySyncButtonManager.ThirdPartySyncState.DISABLED);
	     }else{
            ThirdPartySyncButtonManager.getInstance().changeThirdPartySyncButtonState(aStudyInstanceUID, ThirdPartySyncButtonManager.ThirdPartySyncState.DOES_NOT_OWN_SYNC);
            ThirdPartySyncButtonManager.getInstance().setStudyMode(ThirdPartySyncButtonManager.SyncMode.REVIEW_MODE);

            boolean isViewerXMLConfigured = 
             StudyContextPublisher.getInstance().isViewerXMLConfigured(aStudyLocator, aStudyLocator.getUsername());
             // Only when no viewer XML is configured for this locator and user does the VoiceLink
             // compliance rule decide the final button state.
             if (!isViewerXMLConfigured)
             {
                 ThirdPartySyncButtonManager.getInstance().changeSyncStatewithVoiceLinkCompliance(aStudy, aStudyLocator);
             }
	    }
      }
      
   }   
   
   private boolean isVoiceLinkAvailable()
   {
      // Same guards as the publish check, except CD viewing is not excluded here. In addition, the
      // user must hold "vw.canlockstudy" and the context must have a primary study.
      if (examContext == null) {
         itsLogger.error("isVoiceLinkAvailable: Invalid exam context");
         return false;
      }
      
      // canlockstudy is used to identify whether user can access voicelink.
      boolean aUserCanLockStudy = PreferenceManager.getInstance().hasPrivilege("vw.canlockstudy");
      return !WorkflowMode.isInJailedViewing(workflowMode) && aUserCanLockStudy && 
              (examContext.getPrimaryStudy() != null) && examContext.isServerExam(); 
   }  
   
   private boolean isUseVoiceLinkInViewer()
   {
      // Defaults to false when the preference is not set.
      return PreferenceManager.getInstance().getPreferenceAsBoolean("lockAndUpdateStudyStatusInSecondaryViewer", false);
   }

   /**
    * Use the study publisher singleton to publish the study context.
    * @param theStudyEvent - the study event to publish
    * @param theStudy - DICOM study
    * @param theAssociatedAccessions - accession numbers of the associated exams
    * @param theStudyLocator - study location bean
    * @param isDisplayMessageBox - boolean flag to display message box if XML integration failure occurs
    */
   public static void publishStudyContext(final StudyContextPublisher.EventType theStudyEvent, 
                                          final Study theStudy,                                     
                                          final List<String> theAssociatedAccessions,                                            
                                          final StudyLocator theStudyLocator,
                                          final boolean isDisplayMessageBox)                                           
   {

       // Without this privilege nothing is published; only the VoiceLink-compliant button state is
       // applied.
       boolean aUserHasAccessToXMLIntegration = PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
       if (aUserHasAccessToXMLIntegration)
       {
            // One handler serves every publish call made in this invocation. It captures this
            // call's locator and display flag, so a failure even on the prior active study's
            // StudyClose resets the state against theStudyLocator. It acts only on failure;
            // success needs no work here.
            StudyContextPublisher.CompletionHandler aHandler = new StudyContextPublisher.CompletionHandler()
            {    
               @Override
               public void handleCompletion(final Study theStudy, final Throwable theThrowable)
               {                 
                   ThirdPartySyncButtonManager aThirdPartySynchronizationInstance = ThirdPartySyncButtonManager.getInstance();
                   if (theThrowable != null)
                   { 
                     // The sync state is reset before any message is built, so the button is
                     // corrected whether or not a dialog is shown.
                     aThirdPartySynchronizationInstance.changeSyncStatewithVoiceLinkCompliance(theStudy, theStudyLocator);
                     
                     final String aNewLine = System.getProperty("line.separator");
                     final String anErrorMessage = "An error occurred during XML Generation for 3rd Party Synchronization" + 
                                   aNewLine + "The application was not able to generate one or more XML files.";
                     // The throwable is logged only when debug logging is enabled.
                     if (itsLogger.isDebugEnabled())
                     {
                         itsLogger.error("publishStudyContext: Study context publication completed with error: ", theThrowable);
                     }             

                     if (isDisplayMessageBox)
                     {
                        // The dialog names the patient and study that failed so the user can tell
                        // which exam lost its third-party sync.
                        SynthDialog.showMessageDialogInEventThread(anErrorMessage + aNewLine + aNewLine +
                                                            "Patient Name: " + ClientDisplayUtils.formatDICOMPersonName(theStudy.getPatientName()) + aNewLine +
                                                            "MRN: " + UIUtilities.formatString(theStudy.getPatientID()) + aNewLine +  
                                                            "IPID: " + UIUtilities.formatString(theStudy.getPtIDIssuer()) + aNewLine + 
                                                            "Accession Number: "  + UIUtilities.formatString(theStudy.getAccessionNumber()) + aNewLine + 
                                                            "Study Date: "            + UIUtilities.formatDate(theStudy.getStudyDate()) + aNewLine + 
                                                            "Study Description: " + UIUtilities.formatString(theStudy.getStudyDescription()), 
                                                            "XML Desktop Integration Failure", 2);
                     }
                     else
                     {
                        // Reached when the caller asked for no dialog, as the instance overload
                        // below always does.
                        itsLogger.debug("Auto Log Out.  Skipping user error message.");                    
                     }
                   }
               }
            };

            Study aCurrentlyOpenedStudy = ThirdPartySyncButtonManager.getInstance().getActiveStudyInSyncWithThirdPartyApplication();
            StudyContextPublisher aStudyContextPublisher = StudyContextPublisher.getInstance();   
            // The close-then-open pairing applies only to a StudyOpen while some study is still
            // marked active.
            if (aCurrentlyOpenedStudy != null && theStudyEvent == StudyContextPublisher.EventType.StudyOpen)
            {
                    // The active study's close is sent with a fresh locator built from the new
                    // study's server URL and credentials, not the locator it was opened with.
                    StudyLocator anActiveStudyLocator = new StudyLocator(theStudyLocator.getServerURL(),
                                                                         theStudyLocator.getUsername(),
                                                                         theStudyLocator.getPassword());
                    // compare UIDs
                    if (aCurrentlyOpenedStudy.getStudyInstanceUID().compareToIgnoreCase(theStudy.getStudyInstanceUID()) != 0){
                        // UIDs compare case-insensitively. For example, with "1.2.3" active and
                        // "1.2.4" opening, a StudyClose for "1.2.3" goes out and then a StudyOpen
                        // for "1.2.4". If both were "1.2.3", only one StudyOpen would be
                        // republished, for the active Study object.
                        itsLogger.debug("The Active study is desynchronized using Study Close event and current study is synched using Study Open event");                        
                        aStudyContextPublisher.publish(StudyContextPublisher.EventType.StudyClose, aCurrentlyOpenedStudy, anActiveStudyLocator, 
                                                       ThirdPartySyncButtonManager.getInstance().getAssociatedAccessions(), anActiveStudyLocator.getUsername(), aHandler);                    

                        // also send studyopen event now for theStudy because StudyClose and StudyOpen is a pair
                        aStudyContextPublisher.publish(StudyContextPublisher.EventType.StudyOpen, theStudy, theStudyLocator, theAssociatedAccessions, theStudyLocator.getUsername(), aHandler);                   
                    
                    }else{
                        // same study: republish the event for the currently synced study
                        aStudyContextPublisher.publish(theStudyEvent, aCurrentlyOpenedStudy, anActiveStudyLocator, theAssociatedAccessions, anActiveStudyLocator.getUsername(), aHandler);
                    }
            }
            else
            {          
                // publish the event for the given study
                aStudyContextPublisher.publish(theStudyEvent, theStudy, theStudyLocator, theAssociatedAccessions, theStudyLocator.getUsername(), aHandler);
            }

            // Record which study has just been launched/closed so we can close it.
            ThirdPartySyncButtonManager aThirdPartySynchronizationInstance = ThirdPartySyncButtonManager.getInstance();
            // The publish calls take a completion handler, so results arrive there. The active
            // study is updated here from the event: StudyClose clears it, PriorStudyOpen leaves
            // it, any other event sets it to theStudy.
            if(theStudyEvent == StudyContextPublisher.EventType.StudyClose)
            {
                aThirdPartySynchronizationInstance.setActiveStudyInSyncWithThirdPartyApplication(null);
            }
            else
            {
                if (theStudyEvent != StudyContextPublisher.EventType.PriorStudyOpen)
                {
                    aThirdPartySynchronizationInstance.setActiveStudyInSyncWithThirdPartyApplication(theStudy);
                }

                // Optionally also publish a StudySwitch event when a study is opened.
                boolean isStudySwitchEventDuringStudyOpen = com.torvodor.preferences.PreferenceManager.getInstance().getPreferenceAsBoolean("studySwitchEventDuringStudyOpen", false);
                // With the "studySwitchEventDuringStudyOpen" preference on (default false), every
                // StudyOpen is followed by a StudySwitch for the same study.
                if (theStudyEvent == StudyContextPublisher.EventType.StudyOpen && isStudySwitchEventDuringStudyOpen)
                {
                    aStudyContextPublisher.publish(StudyContextPublisher.EventType.StudySwitch, theStudy, theStudyLocator, theAssociatedAccessions, theStudyLocator.getUsername(), aHandler);                   
                }
            }

            // The button state is derived from the event type by the singleton. It is skipped for
            // PriorStudyOpen, so opening a prior never changes the current study's button.
            if (theStudyEvent != StudyContextPublisher.EventType.PriorStudyOpen)
            {           
                ThirdPartySyncButtonManager.ThirdPartySyncState aButtonState = aThirdPartySynchronizationInstance.getButtonState(theStudyEvent);
                aThirdPartySynchronizationInstance.changeThirdPartySyncButtonState(theStudy.getStudyInstanceUID(), aButtonState);
            }
       }
       else
       {
            itsLogger.info("User has No access to XML Integration Privilege.");
            ThirdPartySyncButtonManager aThirdPartySynchronizationInstance = ThirdPartySyncButtonManager.getInstance();
            // Without XML integration, the button falls back to the VoiceLink-compliant state for
            // this study and locator.
            aThirdPartySynchronizationInstance.changeSyncStatewithVoiceLinkCompliance(theStudy, theStudyLocator);
       }
   }   
   
   private void handleStudyCloseEvent()
   {
      if (examContext == null) {
         itsLogger.error("handleStudyCloseEvent: Invalid exam context");
         return;
      }

      Study itsPrimaryStudy = examContext.getPrimaryStudy();
	  // As with opening, a missing primary study or QC viewing leaves the button untouched.
	  if(itsPrimaryStudy == null){
	     return;
	  }
	  
	  if(WorkflowMode.isInQCViewing(workflowMode)){
	  	 return;
	  }
	  
	  // A local exam is disabled here and again in the final branch below, because a local exam
	  // can never pass the publish check.
	  if(examContext.isLocalExam()){
	    ThirdPartySyncButtonManager.getInstance().changeThirdPartySyncButtonState(itsPrimaryStudy.getStudyInstanceUID(), 
	                                                                              ThirdPartySyncButtonManager.ThirdPartySyncState.DISABLED);
	  }
	  
      // Lap time is logged only at debug level after the StudyClose publication.
      StopWatch aStopWatch = new StopWatch("PROFILE: handleStudyCloseEvent: ");
      aStopWatch.start();      
	  
      // If the primary study is the one currently synchronized with the third-party application
      if (canHandleStudyOpenOrCloseEvent() && ThirdPartySyncButtonManager.getInstance().getActiveStudyInSyncWithThirdPartyApplication() == itsPrimaryStudy)
      {
        // The active study is compared by identity, not UID: only the very Study object that was
        // opened in sync is closed here.
        itsLogger.info("handleStudyCloseEvent: before StudyContextPublisher.getInstance().publish(StudyClose)");  
   
         ThirdPartySyncButtonManager aThirdPartySyncButtonManager = ThirdPartySyncButtonManager.getInstance();
         StudyLocator itsPrimaryStudyLocator = examContext.getStudyLocator(itsPrimaryStudy.getStudyInstanceUID());
         // Auto-publish is turned on before the close is published, as on open.
         aThirdPartySyncButtonManager.setAutoPublishStudyContext(true);

         boolean isDisplayingErrorMessage = true;
         // Sends the active study (the same object as the primary study here) with the accessions
         // held by the singleton. publishStudyContext then clears the active study.
         publishStudyContext(StudyContextPublisher.EventType.StudyClose, 
                             aThirdPartySyncButtonManager.getActiveStudyInSyncWithThirdPartyApplication(),
                             aThirdPartySyncButtonManager.getAssociatedAccessions(),                             
                             itsPrimaryStudyLocator, 
                             isDisplayingErrorMessage);
         if (itsLogger.isDebugEnabled())
         {
            itsLogger.debug(aStopWatch.formatLapTime("StudyContextPublisher.getInstance().publish(StudyClose)"));
         }
      }
       else if (examContext.isLocalExam())
       {
            ThirdPartySyncButtonManager.getInstance().changeThirdPartySyncButtonState(itsPrimaryStudy.getStudyInstanceUID(), ThirdPartySyncButtonManager.ThirdPartySyncState.DISABLED);      
       }
       else 
       {
            // A server exam that cannot publish, or whose primary study is not the one in sync,
            // ends showing DOES_NOT_OWN_SYNC.
            ThirdPartySyncButtonManager.getInstance().changeThirdPartySyncButtonState(itsPrimaryStudy.getStudyInstanceUID(), ThirdPartySyncButtonManager.ThirdPartySyncState.DOES_NOT_OWN_SYNC);
       }
   }

/**
    * Use the study publisher singleton to publish the context of the primary study.
    */
   public void publishStudyContext(final StudyContextPublisher.EventType theStudyEvent)
   {
      // A null context is ignored silently here, without logging.
      if (examContext == null) {
         return;
      }
      
      Study primaryStudy = examContext.getPrimaryStudy();
      if (primaryStudy != null) { 
         // publish the current study context
         StudyLocator aStudyLocator = examContext.getPrimaryStudyLocator();
         // Uses the primary locator and the associated exams' accessions, and passes false so a
         // failure is only logged, never shown in a dialog.
         publishStudyContext(theStudyEvent, primaryStudy, 
                             examContext.getAssociatedExamsHolder().getAssociatedAccessions(),
                             aStudyLocator, false);    
      }
   }
}
