package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Study;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageState;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.hangingprotocol.SaveHangingProtocolDialog;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.studypresentation.SaveStudyPresentationDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.WorkflowManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener, EventListener<ImageTransferEventObject>

{
    private static final Logger itsLogger = Logger.getLogger(StudyManager.class);

    /**
     * Set only by the duplicate study warning. It is never reset, even by closeStudy.
     */
    private boolean isWarnedOnDuplicateStudies;
    private final Object itsStudySPLock = new Object();

    /**
     * Keyed by study instance UID. All access goes through itsStudySPLock.
     */
    private final Map<String, StudyPresentationSteps> itsStudyPresentationSteps = new HashMap<String, StudyPresentationSteps>(5); // small

    private ScrollMGPriorMap itsScrollPriorsMap = new ScrollMGPriorMap(this);
    private final Map<String, ComparisonStudyHolder> itsForeignStudiesMap = new HashMap<String, ComparisonStudyHolder>();

    private Set<String> itsDisplayedStudies = new HashSet<String>();

    private PRSeries newlyCreatedLocalPRSeries;

    private ThumbnailManager itsThumbnailManager;

    private ImageLoadHandler itsImageLoadHandler;

    /**
     * Volatile so that reads from other threads see the latest value without locking.
     */
    private volatile boolean itsAppendPriorsToMGStack = false;

    private List<ReadOnlyImageSet> itsImageSetsViewed = new ArrayList<ReadOnlyImageSet>();
    private List<ReadOnlyImageSet> itsImageSetsCached = new ArrayList<ReadOnlyImageSet>();
    private final List<Image> itsUnviewedMgImages = new ArrayList<Image>();

    private ClientSideRuleContext itsRuleContext = null;

    private volatile boolean itsComparisonStudyLoadingTerminated;

    public class ImageWithState
    {
        private Image itsImage;
        private int itsImageFrameNumber;
        private ImageState itsState;

        public ImageWithState(Image theImage, int theImageFrameNumber, ImageState theState)
        {
            itsImage = theImage;
            itsImageFrameNumber = theImageFrameNumber;
            itsState = theState;
        }

        public Image getImage()
        {
            return itsImage;
        }

        public void setImage(Image theImage)
        {
            itsImage = theImage;
        }

        public int getImageFrameNumber()
        {
            return itsImageFrameNumber;
        }

        public void setImageFrameNumber(int theImageFrameNumber)
        {
            itsImageFrameNumber = theImageFrameNumber;
        }

        public ImageState getState()
        {
            return itsState;
        }

        public void setState(ImageState theState)
        {
            itsState = theState;
        }
    }


    private LaunchedExamContext itsLaunchedExamContext;

    private WorkflowManager itsWorkflowManager;

    private RegistrationManager itsRegistrationManager;

    /** Deleted instances of the current study; hasNewInstance works on a copy of this list. */
    private final List<String> itsCurrentStudyDeletedInstances = new ArrayList<String>();

    private void launch3DBackgroundLoaderIfNeeded(String theStudyInstanceUID)
    {
        // A null or empty UID returns at once, before any image sets are looked up.
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {return;}

        ImageSet[] imageSets = getImageSets(theStudyInstanceUID);
        if (imageSets == null || imageSets.length == 0)
            return;

        String aCacheRoot = null;
        try
        {
            aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
        }
        catch (FileNotFoundException fnf)
        {
           // When the image cache directory cannot be found, no cached files can be checked. No 3D
           // context is started and nothing is logged.
           return;
        }
        itsLogger.info("launch3DBackgroundLoaderIfNeeded iteration on image sets started");
        StudyLocator aStudyLocator = getStudyLocator(theStudyInstanceUID);
        for (ImageSet anImageSet : imageSets)
        {
            if (anImageSet.isBTOImageSet() && anImageSet.isValidFor3d())
            {
                boolean allPreCached = true;
                int totalFrames = anImageSet.getImageFrameCount();
                // The loop stops at the first frame whose renderable file is not in the cache.
                // With zero frames it never runs and allPreCached stays true, so the 3D context is
                // still started.
                for (int imageNumber = 0; allPreCached && imageNumber < totalFrames; imageNumber++)
                {
                    Image anImage = anImageSet.getImageSetElement(imageNumber).getImage();
                    // When no StudyLocator exists for the study, an empty server URL is passed
                    // instead of null.
                    FileLocator aLocator = new FileLocator(anImage, aCacheRoot, (aStudyLocator == null ? "" : aStudyLocator.getServerURL()), null, true, imageNumber);
                    File aRenderableFile = aLocator.getCachedRenderableFile();
                    allPreCached = aRenderableFile.exists();
                }
                if (allPreCached)
                {
                    // EDT safe
                    Runnable aRunnable = () -> getViewerContainer().getThreeDServer().startGeneratingRenderingContext(anImageSet);
                    SwingUtilities.invokeLater(aRunnable);
                }
            }
        }
        itsLogger.info("launch3DBackgroundLoaderIfNeeded iteration on image sets done");
    }

    public boolean isStudyStatusMatch(String studyInstanceUID, String matchingStudyStatusID) {
    	UIWorkflowStatusUpdateBean aStatusUpdateBean = getStatusUpdateBean(studyInstanceUID);
    	String aCurrentStudyStatusID = aStatusUpdateBean.getDiagnosticDimension().getCurrentStatusID();
    	return aCurrentStudyStatusID.equalsIgnoreCase(matchingStudyStatusID);
    }

    public void removeUnusedImageFrames(Image theImage)
    {
         ImageFrameCache.getInstance().removeUnusedImageFrames(theImage);
    }

    public boolean hasModificationsFromOtherUsers(String theStudyInstanceUID, Date theOldModifiedDate)
    {
        boolean isModified = false;
        try
        {
            String anOldModifiedDateFormattedString = null;
            if (theOldModifiedDate != null)
            {
                // The old date is sent with a 24-hour clock and no time zone, so the JVM default
                // time zone applies. A null date is sent as a null string.
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                anOldModifiedDateFormattedString = format.format(theOldModifiedDate);
            }
            ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(ViewerApplication.getServerRootURL());
            isModified = aExamServiceClient.hasModificationsFromOtherUsers(theStudyInstanceUID, anOldModifiedDateFormattedString);
        }
        catch (Exception exception)
        {
            itsLogger.error("Exception caught while trying to see if there are any modifications made by users other than the current user" +
                    " for the study " + theStudyInstanceUID + ", since the time study has been locked.", exception);
        }
        return isModified;
    }

    public Set<String> getDisplayedStudies()
    {
        return itsDisplayedStudies;
    }

    public void clearDisplayedStudies()
    {
        itsDisplayedStudies.clear();
    }

    public ComparisonStudyHolder getForeignComparisonStudyHolder(String theStudyInstanceUID)
    {
        synchronized (itsForeignStudiesMap)
        {
            if (itsForeignStudiesMap.isEmpty())
            {
                return null;
            }
            return itsForeignStudiesMap.get(theStudyInstanceUID);
        }
    }

    public boolean getappendToMGStackIfRequired()
    {
        return itsAppendPriorsToMGStack;
    }

    public void saveUnsavedPresentations(String theStudyInstanceUID, boolean isFromSetPrimaryStudy)
    {
        try {
            StudyPresentationSteps aStudyPresentationList;
            // The lock is held only while the map is read or written. It is not held during
            // savePresentation, which can show a confirm dialog and wait for the user.
            synchronized (itsStudySPLock)
            {
                aStudyPresentationList = itsStudyPresentationSteps.get(theStudyInstanceUID);
            }
            if (aStudyPresentationList != null)
            {
                if (isFromSetPrimaryStudy)
                {
                    savePresentation(aStudyPresentationList, theStudyInstanceUID);
                }
                // The entry is removed whether or not it was saved. When isFromSetPrimaryStudy is
                // false, the steps are dropped from the map unsaved.
                synchronized (itsStudySPLock)
                {
                   itsStudyPresentationSteps.remove(theStudyInstanceUID);
                }
            }
        }
        catch (Exception e)
        {
            itsLogger.error("removeStudy: failed gettingSPList" ,e);
        }
    }

    /**
     *  Saves the study presentation unless the user has the annotation save privilege;
     *  in QC editor mode the default QC presentation is saved.
     */
    private void savePresentation(StudyPresentationSteps theStudyPresentationSteps, String theStudyInstanceUID) throws IOException
    {
        itsLogger.debug("savePresentation() : Called.");
        boolean allowAnnotationSaveButton = PreferenceManager.getInstance().hasPrivilege("vw.saveviewerannotations");
        // with automaticallySaveAnnotationsOnExit set the annotations are saved without asking;
        // otherwise the user is asked if there are changes
        boolean isSPSaved = false;
        // In QC editor mode the privilege and the preference are ignored and the default QC
        // presentation is always saved. isSPSaved stays false there, so no PR series is kept for a
        // reload.
        if (!isQCEditor())
        {
            if (!allowAnnotationSaveButton)
            {
                // This defaults to true, so unless it is turned off the annotations are saved
                // without asking.
                boolean saveAnnotationChanges = PreferenceManager.getInstance().getPreferenceAsBoolean("automaticallySaveAnnotationsOnExit", true);
                if (!saveAnnotationChanges)
                {
                    // With automatic saving off, the user is asked only when the steps changed.
                    // Any answer but Yes, including closing the dialog, skips the save.
                    saveAnnotationChanges = theStudyPresentationSteps.isStudyPresentationStepsChanged();
                    // The confirm dialog is shown under the Synth look and feel. The system look
                    // and feel is restored afterwards.
                    LookAndFeelManager.setSynthLookAndFeel();
                    {
                        if (saveAnnotationChanges)
                        {
                            int n = JOptionPane.showConfirmDialog(null, "Do you want to save the annotation changes?", "Update Annotation State", JOptionPane.YES_NO_OPTION);
                            if (n != JOptionPane.YES_OPTION)
                            {
                                saveAnnotationChanges = false;
                            }
                        }
                    }
                    LookAndFeelManager.resetSystemLookAndFeel();
                }
                if (saveAnnotationChanges)
                {
                    isSPSaved = theStudyPresentationSteps.saveStudyPresentation();
                }
            }
        }
        else
        {
            theStudyPresentationSteps.saveDefaultQCPresentation();
        }

        //CloseSave dialog if it is open
        SaveStudyPresentationDialog.closeOpenedInstance();
        updatedLocalPRSeries(theStudyPresentationSteps, theStudyInstanceUID, isSPSaved);
    }

    private void updatedLocalPRSeries(StudyPresentationSteps theStudyPresentationSteps, String theStudyInstanceUID, boolean isSPSaved) throws IOException
    {
       // This is cleared first so that a PR series from an earlier study never carries over. It is
       // set again only when a reload is requested and the save succeeded.
       newlyCreatedLocalPRSeries = null;
       boolean isReloadRequested = getWorkflowManager().isReloadRequested();
       if (isReloadRequested && isSPSaved) //Keep it only if it is saved. If not, leave it.
       {
           newlyCreatedLocalPRSeries = theStudyPresentationSteps.getMasterPRSeries();
       }
       // The master PR series is read above, before the steps are freed.
       theStudyPresentationSteps.freeInstance();
       //Don't delete the local copy of the new PR, if we're going to reuse it
       if (!isReloadRequested)
       {
           // When a reload is pending, the new PR is reused, so its local cache is kept.
           StudyPresentationUtil.deleteLocalSPChache(theStudyInstanceUID);
       }
    }

    /**
     * Returns whether the updated study holds instances that were neither stored by us nor deleted.
     *
     * @return - boolean flag
     */
    public boolean hasNewInstance(Study theOriginalStudy, Study theUpdatedStudy)
    {
        // work on a copy of the deleted instances list
        List<String> deletedInstances = new ArrayList<String>(itsCurrentStudyDeletedInstances.size());
        deletedInstances.addAll(itsCurrentStudyDeletedInstances);

        List<DICOMInstance> aNewInstanceList = getNewDICOMInstancesNotStoredByUs(theOriginalStudy, theUpdatedStudy, getTransferredImageSOPInstanceUIDS(), deletedInstances);

        // If any new instances were added, return true otherwise false.
        return !aNewInstanceList.isEmpty();
    }

    public void setExamContext(LaunchedExamContext examContext)
    {
       // The listener is detached from the previous context before it is replaced, so that context
       // no longer triggers header updates. A null context simply clears it.
       if (itsLaunchedExamContext != null)
          itsLaunchedExamContext.setPriorReplacedListener(null);
       itsLaunchedExamContext = examContext;
       if (itsLaunchedExamContext != null)
          itsLaunchedExamContext.setPriorReplacedListener(s->notifyThumbnailHeaderUpdate(s));
    }

    public WorkflowManager getWorkflowManager()
    {
       return itsWorkflowManager;
    }

    public void setWorkflowManager(WorkflowManager wfManager)
    {
       itsWorkflowManager = wfManager;
    }

    public LaunchedExamContext getLaunchedExamContext()
    {
       return itsLaunchedExamContext;
    }

    public ImageLoadHandler getImageLoadHandler()
    {
        return itsImageLoadHandler;
    }

    public RegistrationManager getRegistrationManager()
    {
       return itsRegistrationManager;
    }

    /**
     * Returns false only when a step inside the try block fails. An exception from stopCaching or
     * clearImageStateCache above propagates to the caller instead.
     */
    public synchronized boolean closeStudy()
    {
        boolean result = true;

        // reset unviewed mg images list
        StopWatch aStopWatch = new StopWatch("PROFILE: closeStudy: ");
        itsImageSetsViewed.clear();
        itsImageSetsCached.clear();
        itsUnviewedMgImages.clear();
        itsRuleContext = null;

        //CloseHP dialog if it is open
        SaveHangingProtocolDialog.closeOpenedInstance();

        //Close the save presentation dialog if it is open
        SaveStudyPresentationDialog.closeOpenedInstance();

        if(getPrimaryStudyUID() != null)
        {
            itsLogger.info("closeStudy: before ImageCacheManager.getInstance().stopCaching() and clearImageStateCache()");
            ImageCacheManager.getInstance().stopCaching();
            clearImageStateCache();
            if (itsLogger.isDebugEnabled())
                itsLogger.debug(aStopWatch.formatLapTime("ImageCacheManager.getInstance().stopCaching() and clearImageStateCache()"));
        }

        try
        {
            if(getPrimaryStudyUID() != null)
            {
                itsLogger.info("closeStudy: before removeFromCache()");
                // With scrollable MG priors, every scrollable study is removed from the cache, not
                // only the primary one.
                if (isScrollMGPriorsSupport())
                {
                    ImageCacheManager.getInstance().removeFromCache(getScrollableStudyInstanceUIDsList(false));
                }
                else
                {
                    ImageCacheManager.getInstance().removeFromCache(getPrimaryStudyUID(), false);
                }
                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("closeStudy: ImageFrameCache analysis follows:");
                    ImageFrameCache.getInstance().analyzeCache(true);
                    itsLogger.debug("closeStudy: after analyzeCache");
                    itsLogger.debug(aStopWatch.formatLapTime("removeFromCache()"));
                }
            }
            if (itsLogger.isDebugEnabled())
                itsLogger.debug(aStopWatch.formatLapTime("closeStudy: before removeAllStudies()"));
            // The lap is reset so that the next lap time covers only removeAllStudies.
            aStopWatch.resetLapTime();

            // This is set before the studies are removed so that comparison loading sees the
            // termination while the removal runs. It is volatile so other threads see the change,
            // and it is not reset in this method.
            itsComparisonStudyLoadingTerminated = true;

            removeAllStudies();
            // Null tells the listeners that there is no primary study any more.
            notifyPrimaryStudyChangeListeners(null);

            itsLogger.info(aStopWatch.formatLapTime("removeAllStudies()"));
            // The image load handler is disposed only after all studies have been removed.
            if (itsImageLoadHandler != null)
            {
                itsImageLoadHandler.dispose();
                itsImageLoadHandler = null;
            }
        } catch (Throwable aThrowable)
        {
            itsLogger.error("removeAllStudies failed", aThrowable);
            result = false;
        }

        return result;
    }

    public boolean filterPrior(String theStudyInstanceUID)
    {
        // True means the prior is filtered out. Unknown, unavailable and non-MG studies are never
        // filtered here.
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) return false;
        StudySynopsis studySynopsis = getStudySynopsis(theStudyInstanceUID);
        if (studySynopsis == null)
            return false;

        // skip studies that are not available
        if (!AvailabilityStatusManager.isStudyAvailable(theStudyInstanceUID)) return false;

        boolean loadForProcessingImages = PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("loadForProcessingImages", "MG", false);
        String modality = studySynopsis.getModality();
        // The modality is matched as a substring, so a combined modality string that includes MG
        // also counts. Filtering applies only while the loadForProcessingImages preference is off.
        if (modality != null && modality.contains("MG") && loadForProcessingImages == false)
        {
            return studyContainsOnlyForProcessingMGImages(theStudyInstanceUID);
        }

        return false;
    }

    public boolean primaryStudyContainsOnlyForProcessingMGImages()
    {
        Study aPrimaryStudy = getPrimaryStudy();
        if (aPrimaryStudy != null && MammoUtils.isModalityMG(aPrimaryStudy.getSeriesModalities()))
        {
            String studyInstanceUID = aPrimaryStudy.getStudyInstanceUID();
            return studyContainsOnlyForProcessingMGImages(studyInstanceUID);
        }
        return false;
    }

    private void notifyThumbnailHeaderUpdate(String suid)
    {
        // This runs on the event dispatch thread. Any Throwable is logged so that it does not
        // escape into the event queue.
        Runnable updater = ()->
        {
            try
            {
                ReadOnlyImageSet[] anImageSets = getImageSets(suid);
                if (anImageSets != null)
                {
                    // Only the first image of the first image set is used to update the header. An
                    // empty image set array is skipped.
                    Image aImage = ((anImageSets.length > 0) ? anImageSets[0].getImageSetElement(0).getImage() : null);
                    if (aImage != null)
                        itsThumbnailManager.notifyToUpdateThumbnailHeader(aImage);
                }
            }
            catch (Throwable ex)
            {
                itsLogger.error("Error while updating thumbnail header info(removing + for SOP) failed for study:  " + suid, ex);
            }
        };
        SwingUtilities.invokeLater(updater);
    }

    public void checkAndWarnForDuplicateStudies()
    {
        // The warning is shown at most once per StudyManager. The flag is set only after the
        // dialog has closed without an exception.
        if (isNeedToWarnOnDuplicateStudies())
        {
            if (itsLaunchedExamContext.isDuplicateStudiesFound())
            {
                showWarningForDuplicateStudies();
            }
        }
    }

    public void setPriorSearchComplete(boolean complete)
    {
        itsScrollPriorsMap.setPriorSearchComplete(complete);
    }

    private void showWarningForDuplicateStudies()
    {
        Runnable aRunnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    LookAndFeelManager.setSynthLookAndFeel();

                    JDialog dialog = SynthDialog.createWarningDialog(getViewerContainer() != null
                            ? getViewerContainer().getCurrentFrame() : null,
                            "The IPID, MRN, and accession number of this study match at least one other study in the system.\n" +
                        	"Reading this study could also cause status changes and/or reports to be generated for those matching studies. \n\n" +
                        	"Please consider additional QC before proceeding with the diagnostic read, or consider also reviewing the\n" +
                        	"matching studies while reading this study.", "Open Study");
                    // A one-thread scheduler hides the dialog after 5 seconds. Its task then shuts
                    // the scheduler down, so the thread does not outlive the dialog.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(new Runnable() {
                      public void run() {
                          dialog.setVisible(false);
                          scheduler.shutdownNow();
                      }
                    }, 5, TimeUnit.SECONDS);
                    dialog.pack();
                    dialog.setVisible(true);
                    // After setVisible returns, the dialog is disposed and the warning is marked
                    // as shown.
                    dialog.dispose();

                    isWarnedOnDuplicateStudies = true;
                    LookAndFeelManager.resetSystemLookAndFeel();
                }
                catch (Exception exp)
                {
                    itsLogger.error(exp.getMessage());
                }
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    private boolean isNeedToWarnOnDuplicateStudies()
    {
        boolean needToWarn = false;
        boolean isCheckAndWarnForDuplicateStudies = PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Pacs.Viewer.CheckAndWarnForDuplicateStudies",true);
        boolean lockAndUpdateStatus = PreferenceManager.getInstance().getPreferenceAsBoolean("lockAndUpdateStudyStatusInSecondaryViewer", false);
        // Warn only when the server setting is on (it defaults to true) and the primary study's
        // status is still before read. The viewer must also be either a secondary viewer set to
        // lock and update status, or a normal viewer that is not in link flag, QC editor or export
        // mode.
        if (isCheckAndWarnForDuplicateStudies
            && ((isSecondaryViewerMode() && lockAndUpdateStatus) ||
                    !isSecondaryViewerMode() && !isSecondaryViewerLinkFlagMode() && !isQCEditor() && !isExportStudy())
            && isStudyStatusSequenceBeforeRead(getPrimaryStudyUID()))
        {
            needToWarn = true;
        }
        // Once the warning has been shown, this always returns false.
        return (needToWarn && !isWarnedOnDuplicateStudies);
    }

    public boolean studyContainsOnlyForProcessingMGImages(String theStudyInstanceUID)
    {
        StudyManagerStudyDataModel dataModel = getStudyDataModel(theStudyInstanceUID);
        // When no data model is cached, the study is loaded to get one. If there is still none,
        // the study is treated as not for-processing only.
        if (dataModel == null)
        {
            dataModel = loadStudyIfNeededAndGetStudyDataModel(theStudyInstanceUID);
        }
        if (dataModel != null)
        {
            return dataModel.isMGWithOnlyForProcessingImages();
        }
        return false;
    }


    /**
     * A task that will be run after all the patient records have been loaded.
     */
    public static interface PatientRecordLoadingCompletionCallback
    {
         public void completeLoading();
    }

    public static interface PrimaryStudyChangedListener
    {
        public void primaryStudyChanged(Study thePrimaryStudy);
    }
    public static interface WorklistStatusChangedListener
    {
        public void worklistStatusChanged(String theStudyInstanceUID, int theWorklistStatus, UIWorkflowStatusUpdateBean theStatusBean);
    }

    public static interface ImageStateChangedListener
    {
        public void imageStateChanged(ImageWithState[] theImageStates);

        public void resetImageSet(ReadOnlyImageSet theImageSet);
    }

    public static interface ImageSetsLoadedListener
    {
        public void imageSetLoaded(String theStudyInstanceUID);
    }

    public static interface PriorsAddedListener
    {
        public void priorsAdded(String theStudyInstanceUID, boolean fromSearch);
    }

    public static interface CurrentHangingProtocolChangeListener
    {
        public void currentHangingProtocolChanged();
    }

    public static interface StudyLockedListener
    {
        public void studyLocked(String theStudyInstanceUID);
    }

    /**
     * This interface is implemented by classes who want to receive notifications about a foreign study being added.
     */
    public static interface ForeignStudyAddedListener
    {
        public void foreignStudyAdded(StudySummary theStudySummary);
    }

    /**
     * Notified when the flagged state of a study changes.
     */
    public static interface FlaggedStateChangedListener
    {
        public void flaggedStateChanged(String theStudyInstanceUID);
    }

    /** Action to be done at various steps of displaying info on title bar. */
    public static interface TitleLoadedAction
    {
        /** Executes code to load title and updates ui.
         * @param theTitle - title to display
         */
        public void titleLoaded(final String theTitle);
    }
}
