/*
 * Drives the viewer side of an exam's life cycle for the workflow layer. validateStudyInfo decides
 * whether a server study may open by running an availability check. preLaunchCheck and launch then
 * hand the exam to the shared StudyManager, and preCloseCheck decides whether the study may close
 * after asking the user about new images, changes by other users or unviewed images. The exam
 * context and workflow mode inherited from LaunchableAppManager are read throughout, and
 * setExamContext forwards the same context to the StudyManager so both work on one exam. Most
 * other public methods delegate straight to that StudyManager.
 */
package com.zennerel.workflow;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.NativeDebugging;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;

import java.awt.Component;
import java.awt.Window;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Control class for the MergePACSViewer.  MergePACSViewerManager controls the initialization, launching and the closing of 
 * the MergePACSViewer.
 */
public class MergePACSViewerManager extends LaunchableAppManager
{
    private static final Logger itsLogger = Logger.getLogger(MergePACSViewerManager.class);
    
    /**
     * Owner window for the close-time option dialogs; it stays null until setParentComponent is
     * called, and JOptionPane then falls back to its default frame.
     */
    private java.awt.Window parentComponent = null;
    /**
     * Upper bound handed to each preStudyLaunchCheck call for how long to wait for an availability
     * status.
     */
    private final static long maximumTimeToWaitForStatus = 5000;//Time in milliseconds
    
    /**
     * Label of the first option in the unviewed-images dialog when the user cannot set status; the
     * chosen label is compared against it to let the close proceed at once.
     */
    private static final String CLOSE_STUDY = "Close Study";
    
    /**
     * Shared with the viewer UI; getViewerContainer finds the matching container by comparing each
     * container's StudyManager to this one with equals.
     */
    private final StudyManager studyManager;
    
  /**
   * Constructor
   * 
   * @param workflowManager Reference to the WorkflowManager
   * @param theStudyManager Reference to the StudyManager that controls the Viewer UI
   */
    public MergePACSViewerManager(WorkflowManager workflowManager, StudyManager theStudyManager)
    {
        super(workflowManager);
        studyManager = theStudyManager;
    }

    @Override
    public void setExamContext(LaunchedExamContext examContext)
    {
        super.setExamContext(examContext);
        // Forwarded so the StudyManager works on the same exam context that the inherited checks
        // read.
        studyManager.setExamContext(examContext);
    }
    
    /**
     * Returns true when the primary study may be shown. For a server exam the availability check
     * uses details from the list entry, from the PDE service when no list info exists, or from the
     * retrievable exam for an offline study with a data source name. PROCEED passes directly, and
     * so does QC_MAY_PROCEED for an exam from an external volume. A non-server exam passes only
     * with list info. On failure listeners get a null primary study; on success the primary study
     * window model is set.
     */
    @Override
    public boolean validateStudyInfo() throws Exception
    {
       boolean launchStudy = true;
       String theStudyInstanceUID = examContext.getPrimaryStudyUID();
       StudyInfo theStudyInfo = examContext.getPrimaryStudyInfo();
       StudyLocator theNewStudyLocator = examContext.getPrimaryStudyLocator();
       RetrievableExam theExam = examContext.getRetrievableExam();
       String exceptionMessage = null;
       boolean isQCEditor = WorkflowMode.isInQCViewing(workflowMode);
            
       // Starts as undeterminable, so a failed PDE lookup, which skips the check, ends in the
       // rejecting branch below.
       AvailabilityStatusManager.LaunchCheckResult launchCheckResult = AvailabilityStatusManager.LaunchCheckResult.AVAILABILITY_UNDETERMINABLE;
        
       if (examContext.isServerExam())
       {
            boolean isOfflineStudy = AvailabilityStatusManager.isOfflineStudy(theStudyInstanceUID);
            String dataSourceName = theExam !=null ? theExam.getDataSourceName() : null;
            // An offline study with a data source name is checked through the retrievable exam
            // itself; an offline study whose name is empty still goes through PDE.
            boolean extendedNodeOfflineStudy = isOfflineStudy && !
                                                    StringUtils.isNullOrEmpty(dataSourceName);

            if (theStudyInfo == null) //when we don't have list info, need to get full study info.
            {
                if (!extendedNodeOfflineStudy)
                {
                    com.torvodor.viewer.remote.client.StudyInfo pdeStudyInfo = null;
                    // The PDE client comes from a shared cache keyed by the server root URL.
                    PDEServiceClient pDEClient = WebServiceClientCache.getInstance().getPDEServiceClient(ViewerApplication.getServerRootURL());
                    
                    try
                    {
                        pdeStudyInfo = pDEClient.getStudy(theStudyInstanceUID);
                    }
                    catch (Exception exception)
                    {
                        itsLogger.warn("Error while getting the study info for the study " + theStudyInstanceUID + "Exception: " + exception);
                        // Kept so the not-found case below can be told apart by its message text.
                        exceptionMessage = exception.getMessage();
                    }

                    if (pdeStudyInfo != null)
                    {
                        launchCheckResult = AvailabilityStatusManager.preStudyLaunchCheck(
                                getViewerContainer() != null ? getViewerContainer().getCurrentFrame() : null,
                                pdeStudyInfo.getStudyInstanceUid(),
                                pdeStudyInfo.getAccession(),
                                pdeStudyInfo.getPatientId(),
                                pdeStudyInfo.getPtIdIssuer(),
                                pdeStudyInfo.getPatientName(),
                                pdeStudyInfo.getStudyDate(),
                                pdeStudyInfo.getStudyTime(),
                                maximumTimeToWaitForStatus,
                                isQCEditor);
                    }
                    else
                    {
                        itsLogger.error("validateStudyInfo: StudyInfo could not be retrieved from the server. StudyInstanceUID may be invalid: " + theStudyInstanceUID + ", Study Locator: " + theNewStudyLocator);
                        // Only a message containing the exact "Study <uid> is not found." text
                        // gives the not-found warning; any other failure, including a null result
                        // with no exception, shows the generic error dialog.
                        if ((!StringUtils.isNullOrEmpty(exceptionMessage))
                             && exceptionMessage.contains("Study " + theStudyInstanceUID + " is not found."))
                        {
                            StudyManager.warnStudyIsNotFound();
                        }
                        else
                        {
                            SynthDialog.showMessageDialogInEventThread("Study information could not be retrieved from the server.   \nPlease contact your administrator for assistance.",
                                     "Study Load Exception", JOptionPane.ERROR_MESSAGE, true);
                        }
                       
                    }
                }
                else
                {
                    // Reached only for an offline study with a data source name, so theExam is
                    // non-null here because that name came from it.
                    launchCheckResult = AvailabilityStatusManager.preStudyLaunchCheck(
                            getViewerContainer() != null ? getViewerContainer().getCurrentFrame() : null,
                            theExam,
                            maximumTimeToWaitForStatus,
                            isQCEditor);
                }
            }
            else
            {
                Study study = theStudyInfo.getStudy();

                // With list info present, the check takes its details from the Study held by that
                // StudyInfo.
                launchCheckResult = AvailabilityStatusManager.preStudyLaunchCheck(
                        getViewerContainer() != null ? getViewerContainer().getCurrentFrame() : null,
                        study.getStudyInstanceUID(),
                        study.getAccessionNumber(),
                        study.getPatientID(),
                        study.getPtIDIssuer(),
                        study.getPatientName(),
                        study.getStudyDate(),
                        study.getStudyTime(),
                        maximumTimeToWaitForStatus,
                        isQCEditor);        
            }

            boolean isPrimaryViewer = WorkflowMode.isInPrimaryReading(workflowMode);
            // QC_MAY_PROCEED passes here only for external-volume exams; otherwise it falls to the
            // QC branch below, which also ends in launching.
            if ((launchCheckResult == AvailabilityStatusManager.LaunchCheckResult.PROCEED) || ((launchCheckResult == AvailabilityStatusManager.LaunchCheckResult.QC_MAY_PROCEED) && examContext.isExamFromExternalVolume()))
            {
                // A successful primary launch clears any remembered retrieve-triggering UID.
                if (isPrimaryViewer) AvailabilityStatusManager.clearLastLaunchInPrimarySUIDToTriggerRetrieve();
            }
            else
            {
                launchStudy = false;
            
                // A triggered retrieve keeps the study closed; primary reading remembers the UID,
                // and other modes report it as a secondary launch that just triggered a retrieve.
                if (launchCheckResult == AvailabilityStatusManager.LaunchCheckResult.RETRIEVE_TRIGGERED)
                {
                    if (isPrimaryViewer) AvailabilityStatusManager.setLastLaunchInPrimarySUIDToTriggerRetrieve(theStudyInstanceUID);
                    else AvailabilityStatusManager.launchInSecondaryJustTriggeredRetrieve(theStudyInstanceUID);
                }
                else if (launchCheckResult == AvailabilityStatusManager.LaunchCheckResult.QC_MAY_PROCEED)
                {
                   // QC path: the study is fetched through QCRequestManager from the locator's
                   // server, and its owning StudyInfo becomes the primary study info, which turns
                   // the result back into a launch.
                   Study aStudy = QCRequestManager.getStudy(theNewStudyLocator.getServerURL(), theStudyInstanceUID);
                   theStudyInfo = aStudy.getOwner();

                    launchCheckResult = AvailabilityStatusManager.LaunchCheckResult.PROCEED;
                    launchStudy = true;
                    examContext.setPrimaryStudyInfo(theStudyInfo);
                    getStudyManager().setPrimaryStudyWindowModel();
                }
            }
        }
        else if (theStudyInfo == null)
        {
            // A non-server exam without list info cannot be shown.
            launchStudy = false;
        }
      
        if (!launchStudy)
        {
            getStudyManager().notifyPrimaryStudyChangeListeners(null);
            // Only a study still without info is dropped from the recently viewed list; a rejected
            // study that has list info stays listed.
            if (theStudyInfo == null) RecentStudiesHolder.getInstance().removeFromRecentlyViewedStudiesList(theStudyInstanceUID, true);
        }
        else
        {
            // Set here for every accepted path; the QC branch has already set it once before
            // reaching this point.
            getStudyManager().setPrimaryStudyWindowModel();
        }
        
        return launchStudy;
    }
    
    /**
     * Runs the pre-launch checks in order and stops at the first failure. The context must hold
     * both primary study info and a primary study; then a server exam outside QC viewing must have
     * images, the user must hold a lossless or lossy privilege, and the StudyManager's own
     * initialization must succeed. The entry heap check runs whatever the outcome and only logs.
     */
    @Override
    public boolean preLaunchCheck()
    {
        boolean success = examContext.getPrimaryStudyInfo() != null && examContext.getPrimaryStudy() != null;     
        performNativeMemoryValidation(true);
        
        if (success) success = allowNonImageLaunch();
        if (success) success = canAccessImages();
        if (success) success = getStudyManager().preLaunchInitialization();
         
        return success;
    }

    /**
     * Returns true only when launchExam completes. Any Throwable is logged, shown to the user and
     * reported to listeners as a null primary study. The finally block runs the exit heap check on
     * both paths, pairing with the entry check in preLaunchCheck.
     */
    @Override
    public boolean launch()
    {
        boolean launchResult = false;
        
        try
        {
            studyManager.launchExam();
            launchResult = true;
        }
        catch (Throwable aThrowable)
        {
            itsLogger.fatal("launch: fatal exception when launchging an exam; unknown error", aThrowable);
            SynthDialog.showMessageDialogInEventThread("Error while loading study",
                "Study Load Exception", JOptionPane.ERROR_MESSAGE, true);
            
            studyManager.notifyPrimaryStudyChangeListeners(null);
            return launchResult;
        }
        finally
        {
            performNativeMemoryValidation(false);
        }
        
        return launchResult; 
    }
    
    @Override
    public StudyManager.StudyChangeState preCloseCheck()
    {   
       // All the work is in checkForNewImages, which may show dialogs or start a reload before it
       // answers.
       StudyManager.StudyChangeState result = checkForNewImages();
       
       return result;
    }
    
    @Override
    public boolean close()
    {
        return studyManager.closeStudy();
    }
    
    @Override
    public void processHPSummaryList(List<HangingProtocolSummary> hpSummaryList)
    {
        getStudyManager().setupHangingProtocols(hpSummaryList);
    }
    
    @Override
    public void processAddedPriors(String priorSearchResult, boolean complete)
    {
        getStudyManager().notifyPriorsAdded(priorSearchResult, complete);
    }

    /**
     * Sets the parent window for the Viewer UI dialogs.
     */
    public void setParentComponent(java.awt.Window parentComponent)
    {
        this.parentComponent = parentComponent;
    }
    
    private boolean allowNonImageLaunch()
    {
        boolean result = true;
        
        // QC viewing and non-server exams may open without images; a server study with zero view
        // images in primary reading is refused with a dialog.
        if ((workflowMode != WorkflowMode.QCVIEWING) && (examContext.isServerExam()))
        {
            if (examContext.getPrimaryStudy().getNStudyViewImages() < 1)
            {
                result = false;
                itsLogger.warn("preLaunchCheck: attempting to load a study with no images");       
                SynthDialog.showMessageDialogInEventThread("Selected Study does not contain any images.",
                                          "Study Load Exception", JOptionPane.ERROR_MESSAGE, true);

            }
        }
        
        return result;
    }
    
    private boolean canAccessImages()
    {
        boolean canAccessLL = com.torvodor.preferences.PreferenceManager.getInstance().hasPrivilege("vw.canviewlossless");
        boolean canAccessLossy = com.torvodor.preferences.PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy");
        // Either privilege is enough; the error dialog appears only when both are missing.
        boolean result = canAccessLL || canAccessLossy;
        if (!result)
        {
            String aWarningMessage = "Insufficient user privilege to access Lossless images and to access Lossy images.";
            JOptionPane.showMessageDialog(null, aWarningMessage, "Study Viewer Failed", JOptionPane.ERROR_MESSAGE);
            itsLogger.warn(aWarningMessage);
        }
        
        return result;
    }
    
    /**
     * Returns the first registered container whose StudyManager equals this manager's, or null
     * when no containers exist or none match.
     */
    private ImageViewerContainer getViewerContainer()
    {
        List<ImageViewerContainer> containers = ImageViewerContainer.getImageViewerContainerList();
        if (containers.size() == 0) return null;
        
        for (ImageViewerContainer aContainer : containers)
        {
            if (aContainer.getStudyManager().equals(getStudyManager()))
            {
                //this is a match.
                return aContainer;
            }
        }
        
        return null;
    }
    
    /**
     * Gets the Study Instance UIDs of each of the studies displayed in the Viewer UI.
     * 
     * @return a list of Study Instance UIDs
     */
    public Set<String> getDisplayedStudies()
    {
        return getStudyManager().getDisplayedStudies();
    }
    

  /**
   * Clears the list of displayed Study Instance UIDs.  Because the Viewer never closes or opens and also the Add Prior operation is additive,
   * this list contains all displayed Prior studies since the viewer was last opened.
   */
    public void clearDisplayedStudies()
    {
        getStudyManager().clearDisplayedStudies();
    }
    
  /**
   * Sets the current CD Viewer comparison studies list.  Query server for all the comparison studies from the current primary study and then
   * create study panels for each.
   * 
   * @param thePrimaryStudyInstanceUid  StudyInstanceUID of the primary Study
   * 
   * @return void
   */
    public void setCDViewerComparisonStudySummaries(String thePrimaryStudyInstanceUid)
    {
        getStudyManager().setCDViewerComparisonStudySummaries(thePrimaryStudyInstanceUid);
    }
    
    public int getPrimaryStudyViewedImageCount()
    {
        // Counts are looked up by StudyManager, so this reports only this viewer's primary study.
        return ImageViewerContainer.getPrimaryStudyViewedImageCountByStudyManager(getStudyManager());
    }
    
    private boolean mustWarnUser()
    {
        // True when the user's privileges require every image to be viewed before status is set.
        return PreferenceManager.getInstance().hasPrivilege("vw.mustViewAllImages");
    }
    
    private boolean didReadAllImages()
    {
        // Returns true when at least one unviewed image set remains; checkForNewImages shows its
        // warning exactly in that case.
        return getStudyManager().getUnviewedImageSets().size() > 0;
    }
    
    /**
     * Decides at close time whether the study may close. It reloads study info without images and
     * asks the user to reload or update status when new instances arrived or another user changed
     * the study. Then, when viewing all images is required or the study is mammography, outside QC
     * viewing and while the status sequence is before read, it asks about unviewed images.
     * UserCancelledRequest stops the close; a user who cannot set status gets
     * StudyChangedRequestSucceeded unless a dialog cancels.
     */
    private StudyManager.StudyChangeState checkForNewImages()
    {
        StudyManager.StudyChangeState aState = StudyManager.StudyChangeState.StudyChangedRequestSucceeded;
        StopWatch aStopWatch = new StopWatch("PROFILE: checkForNewImages:");
        aStopWatch.start();

        itsLogger.debug("checkForNewImages() : Called.");
        itsLogger.debug("checkForNewImages(): before loadStudyInfo()");
        String thePrimaryStudyInstanceUID = examContext.getPrimaryStudyUID();
        // get updated study info without images to see if new instances have been added, etc.
        StudyInfo anUpdatedStudyInfo =
           LoadExamUtils.loadStudyInfo(examContext.getPrimaryStudyLocator(), thePrimaryStudyInstanceUID, WorkflowMode.isInJailedViewing(workflowMode));
           if (anUpdatedStudyInfo != null) {
           // We may not want to keep newly added members of the same series we originally loaded
           List<String> anAllowedSeriesInstanceUIDs = examContext.getAllowedSeriesInstanceUIDs();
           if (anAllowedSeriesInstanceUIDs != null && !anAllowedSeriesInstanceUIDs.isEmpty()) {
              // Series outside the allowed list are stripped so they are not counted as new
              // instances in the comparison below.
              LaunchedExamContext.removeAllOtherSeries(anUpdatedStudyInfo, anAllowedSeriesInstanceUIDs);
           }
        }
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(aStopWatch.formatLapTime("Total time taken for loadStudyInfo() : "));
            itsLogger.debug("checkForNewImages(): before getStudyInfo()");
         }

        boolean aIsMG = false;
        // Read before the dialogs because it picks the first option label of the unviewed-images
        // dialog and decides the final return.
        boolean userCanSetStatus = getStudyManager().getWorkflowManager().canUserSetStatus();
        try {
            StudyInfo aCurrentStudyInfo = examContext.getPrimaryStudyInfo();
            if (itsLogger.isDebugEnabled()) {itsLogger.debug(aStopWatch.formatLapTime("Total time taken for getStudyInfo() : "));}
         
            if (anUpdatedStudyInfo != null) {
                // Mammography is judged from the loaded study's series modalities and later forces
                // the unviewed-images warning even without the privilege.
                aIsMG = MammoUtils.isModalityMG(aCurrentStudyInfo.getStudy().getSeriesModalities());  

                // New instances take precedence; the modification-date check runs only when none
                // were found.
                if (getStudyManager().hasNewInstance(aCurrentStudyInfo.getStudy(), anUpdatedStudyInfo.getStudy())) {
                
                   String[] anOptions = {"Reload Study With New Images", "Update Study Status"};
                   String message = "New images have arrived since the study was loaded.  Do you want to reload this  \n" +
                                    "study or Update Study Status and close study?";
            
                   String title = "New images arrived";      

                   // Choosing reload also yields UserCancelledRequest, so the close stops here
                   // while the exam reloads.
                   aState = questionUserForUpdatingStatus(parentComponent, message, title, anOptions, thePrimaryStudyInstanceUID);
                   if (aState == StudyManager.StudyChangeState.UserCancelledRequest)
                   {
                      itsLogger.debug("User cancelled updating the study status request.");
                      return  aState;
                   }

                   if (itsLogger.isInfoEnabled()) {
                      itsLogger.info("checkForNewImages:  number of series and images have changed!");
                      itsLogger.info("CurrentStudyInfo: " + aCurrentStudyInfo + ": series = " + aCurrentStudyInfo.getStudy().getNumStudySeries() + " images = " +
                                     aCurrentStudyInfo.getStudy().getNumStudyImages());
                      itsLogger.info("UpdatedStudyInfo: " + anUpdatedStudyInfo + ": series = " + anUpdatedStudyInfo.getStudy().getNumStudySeries() + " images = " +
                                     anUpdatedStudyInfo.getStudy().getNumStudyImages());
                
                   }
                 }
                 else
                 {
                    //Check if the study modified date is modified
                    Date anOldModifiedDate = aCurrentStudyInfo.getStudy().getModifiedDate();
                    // Compares the modification date captured at load against the server's, to
                    // detect changes made by other users.
                    boolean studyUpdated = getStudyManager().hasModificationsFromOtherUsers(thePrimaryStudyInstanceUID, anOldModifiedDate);
                    if (studyUpdated)
                    {
                        String[] anOptions = {"Reload Study", "Update Study Status"};
                        String message =  "The study or patient information has been updated since the study was loaded.  Do you want to reload this  \n" +
                                          "study or Update Study Status and close study?";

                        String title = "Study Updated";      

                        aState = questionUserForUpdatingStatus(parentComponent, message, title, anOptions, thePrimaryStudyInstanceUID);
                        if (aState == StudyManager.StudyChangeState.UserCancelledRequest)
                          return aState;
                        }
                 }
            }
        }
        finally {
           // The updated info is freed on every path, including the early cancel returns inside
           // the try.
           if (anUpdatedStudyInfo != null) anUpdatedStudyInfo.freeInstance(); 
        }

        // A mammography study in primary reading warns even without the privilege, while QC
        // viewing never warns.
        boolean warnUser = (mustWarnUser() || aIsMG) && !WorkflowMode.isInQCViewing(workflowMode);
        if (warnUser && getStudyManager().isStudyStatusSequenceBeforeRead(thePrimaryStudyInstanceUID))
        {
            if (itsLogger.isDebugEnabled()) itsLogger.debug("checkForNewImages:  all images have been viewed: " + didReadAllImages());
            
            if (didReadAllImages())
            {
                // The Synth look and feel wraps only this dialog and is reset right after it.
                LookAndFeelManager.setSynthLookAndFeel();

                Object[] anOptions = {userCanSetStatus ? "Update Study Status" : CLOSE_STUDY, "Review Unviewed Images"};
                int aResponse = JOptionPane.showOptionDialog(parentComponent, "Not all images have been reviewed, do you want to set status anyway \n" +
                        "and close study or continue reviewing unviewed images?", "Not all images reviewed",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, anOptions, anOptions[0]);

                LookAndFeelManager.resetSystemLookAndFeel();
                
                switch (aResponse)
                {                
                    case JOptionPane.YES_OPTION:
                        
                       // When the first option reads Close Study the close proceeds at once; the
                       // Update Study Status label breaks out and later returns aState, since that
                       // label appears only when the user can set status.
                       if (anOptions[0].toString().equalsIgnoreCase(CLOSE_STUDY))
                       {
                           return StudyManager.StudyChangeState.StudyChangedRequestSucceeded;
                       }
                       
                    break;
                    
                    // Review Unviewed Images, like dismissing the dialog, cancels the close.
                    case JOptionPane.NO_OPTION:
                    {
                        return StudyManager.StudyChangeState.UserCancelledRequest;
                    }

                    default:
                        
                     return StudyManager.StudyChangeState.UserCancelledRequest;
                }
            }
        }
        // Without status rights the close proceeds, which also replaces a null aState left by the
        // dialogs.
        if (!userCanSetStatus)
           return StudyManager.StudyChangeState.StudyChangedRequestSucceeded;
        itsLogger.debug("checkForNewImages() : Exit.");
        return aState;
    }

    /**
     * Shows a two-option dialog and maps the choice. The first option marks any matching viewer
     * container as reloading, flags a reload on the workflow manager, reloads the exam and returns
     * UserCancelledRequest. The second option returns null, and dismissing the dialog returns
     * UserCancelledRequest.
     */
    private StudyManager.StudyChangeState questionUserForUpdatingStatus(java.awt.Component parentComponent, String message, String title, String[] anOptions, String aPrimaryStudyInstanceUID)
    { 
       itsLogger.debug("questionUserForUpdatingStatus() : Called.");
       StudyManager.StudyChangeState aReturnState = null;
       
       LookAndFeelManager.setSynthLookAndFeel(); 

       int    aResponse = JOptionPane.showOptionDialog(parentComponent, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, null, anOptions, anOptions[0]);

       LookAndFeelManager.resetSystemLookAndFeel();

       switch (aResponse){
          
          case JOptionPane.YES_OPTION:
          {
             // Reload requested
             ImageViewerContainer viewerContainer = getViewerContainer();
             if (viewerContainer != null)
                viewerContainer.setReloadingStudy(true);
             else
                itsLogger.warn("questionUserForUpdatingStatus: Reloading study without a viewer container.");
             studyManager.getWorkflowManager().setReloadRequested(
                true);
             studyManager.getWorkflowManager().reloadExam();
             //NOTE: UserCancelledRequest here means the close request is cancelled while the exam reloads.
             aReturnState = StudyManager.StudyChangeState.UserCancelledRequest;
          }
          break;

          case JOptionPane.NO_OPTION:
          {
             //allow it to continue on the close routine.
          }
          break;

          default:
          {
              //dialog dismissed: cancel the close request.
              aReturnState = StudyManager.StudyChangeState.UserCancelledRequest;
          }
       }
       itsLogger.debug("questionUserForUpdatingStatus() : Exit");
       
       return aReturnState;
    }
    
  /**
   * Performs duplicate study validation and if a duplicate study is found then prompts the user with an OK/Cancel Dialog. Dialog made up
   * differently based on the type of duplicate study.
   * 
   * @return void
   */
    public void checkAndWarnForDuplicateStudies()
    {
        getStudyManager().checkAndWarnForDuplicateStudies();
    }

    public StudyManager getStudyManager()
    {
        return studyManager;
    }

    public ImageLoadHandler.LoadingErrorTypes loadImageSets(String theStudyInstanceUID)
    {
        return getStudyManager().loadImageSets(theStudyInstanceUID);
    }
    
    /**
     * Does nothing unless native debugging is enabled. Otherwise it validates all native heaps and
     * logs a fatal entry, naming entry or exit from the flag, when the check fails or throws; it
     * never stops the launch.
     */
    private void performNativeMemoryValidation(boolean beforeLaunching)
    {
        String validationPlace = beforeLaunching ? "entry" : "exit";
        
        if (NativeDebugging.isNativeDebuggingEnabled())
        {
            try
            {
                if (!NativeDebugging.validateAllHeaps(true))
                {
                    itsLogger.fatal("performNativeMemoryValidation : upon " + validationPlace + ", native heap is corrupted",
                        new RuntimeException("fatal CRT heap error"));
                }
            }
            catch (Exception anException)
            {
                itsLogger.fatal("performNativeMemoryValidation: upon " + validationPlace + ", native heap is corrupted", anException);
            }
        }
    }   
}
