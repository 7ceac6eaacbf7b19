package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.KOManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.URLInfo;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.command.amicasbrowser.CleanupChildWindows;
import com.torvodor.viewer.command.image.MarktationManager;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.command.study.OperatorViewer;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageState;
import com.torvodor.viewer.model.OrderReportKey;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.DocumentViewerManager;
import com.torvodor.viewer.synth.documentviewer.ReportViewerDialog;
import com.torvodor.viewer.synth.ui.ERViewer;
import com.torvodor.viewer.synth.ui.RouteStudyDialog;
import com.torvodor.viewer.synth.ui.VoiceClipDialog;
import com.torvodor.viewer.synth.ui.radstream.TechUIMainPanel;
import com.torvodor.viewer.ui.CompoundWindowModel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.pacs.services.TeachingFileWorkflowService;
import com.zennerel.workflow.LaunchedExamContext;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener, EventListener<ImageTransferEventObject> {

    private static final Logger itsLogger = Logger.getLogger(StudyManager.class);

    public interface ImageStateChangedListener {

        /**
         * This method is called when the state of a group of images changes.
         *
         * @param theImageStates image states to be updated
         */
        void imageStateChanged(ImageWithState[] theImageStates);

        /**
         * Reset all the image states to their current value for a given image set.
         *
         * @param theImageSet - image set to reset
         */
        void resetImageSet(ReadOnlyImageSet theImageSet);
    }

    // List of ImageState change listeners
    private final List<ImageStateChangedListener> itsImageStateChangedListeners = new ArrayList<>(5);

    private CompoundWindowModel itsPrimaryStudyWindowModel = null;

    private final Object itsStudyIPSLock = new Object();
    private Map<String, StudyIPS> itsStudyIPSs = new HashMap<>(10);

    private Map<String, KeyImageManager> itsKeyImageManagers = new HashMap<>(10);
    private Map<String, KOManager> itsKOManager = new HashMap<>(10);

    /**
     * This is static and weakly keyed. Entries live only while the study UID string is referenced
     * elsewhere.
     */
    private static final Map<String, VoiceClipsInstance> itsVoiceClipsInstance = new WeakHashMap<>(10);

    private ScrollMGPriorMap itsScrollPriorsMap = new ScrollMGPriorMap(this);

    private static final Object itsPatientOrdersLock = new Object();

    /**
     * This is static and shared by every StudyManager, and guarded by itsPatientOrdersLock.
     */
    private static Map<OrderReportKey, List<SrvReq>> itsPatientOrders = new HashMap<>(5);
    private final Object itsStudyDataModelMapLock = new Object();
    private final Map<String, StudyManagerStudyDataModel> itsPrivateStudyModelMap = new HashMap<>(8);

    private List<Study> itsForeignStudiesList;
    private final Map<String, ComparisonStudyHolder> itsForeignStudiesMap = new HashMap<>();
    private final Object itsHPLock = new Object();
    private List<HangingProtocolSummary> itsHangingProtocolList = null;
    private ThumbnailManager itsThumbnailManager;
    private int itsWindowModelCtr = 1;
    /**
     * This is static, so the lossy setting affects precache checks for all StudyManagers.
     */
    private static boolean itsViewerLossyState = false;
    private Map<String, Study> itsNewlyCreatedStudyMap = new HashMap<>(10);
    private Set<String> itsUserHasBeenWarnedThatAnnotationsWillNotBeSaved = new HashSet<>();
    private List<ReadOnlyImageSet> itsImageSetsViewed = new ArrayList<>();
    private final List<Image> itsUnviewedMgImages = new ArrayList<>();
    private Set<Study> itsComparisonStudiesInReport = new HashSet<>();
    private LaunchedExamContext itsLaunchedExamContext;
    private final List<String> itsCurrentStudyDeletedInstances = new ArrayList<>();


    public List<ImageSet> getUnviewedImageSets() {

        List<ImageSet> anImageSetList = new ArrayList<>();

        // Only image sets of the primary study are considered. The result is empty when that study
        // has no data model.
        String primaryStudyInstanceUID = getPrimaryStudyUID();

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(primaryStudyInstanceUID);

        if (aStudyDataModel != null) {
            for (ImageSet anImageSet : aStudyDataModel.getImageSets()) {
                // Membership uses equals on ImageSet and does a linear scan of the viewed list.
                if (!itsImageSetsViewed.contains(anImageSet)) {
                    anImageSetList.add(anImageSet);
                }
            }

        }

        return anImageSetList;
    }

    public List<Image> getUnviewedMgImages() {
        synchronized (itsUnviewedMgImages) {
            // Callers get the same list that setUnviewedMgImages refills and setImageViewed
            // removes from, not a copy.
            return itsUnviewedMgImages;
        }
    }

    public void setUnviewedMgImages(List<Image> unviewedImages) {
        synchronized (itsUnviewedMgImages) {
            itsUnviewedMgImages.clear();
            // Passing null or an empty list leaves the unviewed list empty.
            if (unviewedImages != null && !unviewedImages.isEmpty()) {
                itsUnviewedMgImages.addAll(unviewedImages);
            }
        }
    }

    public void setImageThumbnailLoaded(Image theImage, ImageFrame theImageFrame) {
        // Frames reported through this overload are always marked inMemoryDecompressed.
        setImageThumbnailLoaded(theImage, theImageFrame.getFrameNumber(), ImageState.PreCacheState.inMemoryDecompressed);
    }

    /**
     * When the image thumbnail is loaded then set the thumbnail is cached so the button will appear enabled
     *
     * @param theImage - the image with the frame that has loaded.
     * @param theFrameNumber - the frame number of the thumbnail
     * @param theState - the pre-cached state of image
     */
    public void setImageThumbnailLoaded(Image theImage, int theFrameNumber, ImageState.PreCacheState theState) {

        // A thumbnail load never marks the image as viewed; the viewed flag stays false.
        ImageState newImageState = new ImageState(theState, false);
        notifyImageStateChangedListeners(theImage, theFrameNumber, newImageState);
    }
    // State when viewing images
    private static ImageState itsViewImageState = new ImageState(ImageState.PreCacheState.inMemoryDecompressed, true);

    /**
     * When viewing an image then set the state to viewed so that the button will appear with the shadow.
     *
     * @param image Image
     * @param imageFrame Image Frame
     */
    public void setImageViewed(Image image, ImageFrame imageFrame) {

// check for nulls
        if (image != null && imageFrame != null) {
// Remove from unviewed mg
            if (getPrimaryStudy() != null && MammoUtils.isModalityMG(getPrimaryStudy().getSeriesModalities())) {
                // Images are dropped from the unviewed list only when the primary study is
                // mammography.
                itsUnviewedMgImages.remove(image);
            }
            notifyImageStateChangedListeners(image, imageFrame.getFrameNumber(), itsViewImageState);
        } else {
            itsLogger.debug("setImageViewed: object is null");
        }
    }

    public void notifyImageSetClearedFromCache(ReadOnlyImageSet theReadOnlyImageSet) {
        synchronized (itsImageStateChangedListeners) {
            for (ImageStateChangedListener listener : itsImageStateChangedListeners) {
                // Each listener's exception is caught so the remaining listeners are still reset.
                try {
                    listener.resetImageSet(theReadOnlyImageSet);
                } catch (Exception e) {
                    itsLogger.warn("notifyImageClearedFromCache exception thrown: " + e, e);
                }
            }
        }
    }

    /**
     * Create an array of initial states for the given image set based on the pre-cached state of the image set.
     *
     * @param theSet the image set which will need to have its state updated.
     *
     * @return the state
     */
    public ImageState[] getInitialStatesForSet(ReadOnlyImageSet theSet) {

        // The array has one state per image set element, indexed by element position rather than
        // frame number.
        int totalFrames = theSet.getImageFrameCount();
        ImageState[] states = new ImageState[totalFrames];
        String aCacheRoot;
        try {
            aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
        } catch (FileNotFoundException anException) {
            itsLogger.warn("Cache directory is undefined, unable to determine precache values", anException);
            // The method returns null rather than an array when the image cache directory is
            // undefined, so callers must handle null.
            return null;
        }

        boolean isMg = MammoUtils.isModalityMG(theSet.getStudy().getSeriesModalities());
        // Mammography sets always use lossless files. Other sets use lossless unless the shared
        // viewer lossy flag is set.
        boolean getLossless = (isMg || !itsViewerLossyState);

        // Without a locator, an empty server URL is passed to FileLocator.
        StudyLocator aStudyLocator = getStudyLocator(theSet.getStudy().getStudyInstanceUID());
        for (int imageNumber = 0; imageNumber < totalFrames; imageNumber++) {
            Image anImage = theSet.getImageSetElement(imageNumber).getImage();
            int frameNumber = theSet.getImageSetElement(imageNumber).getImageFrameNumber();
            ImageState imageState;

            // A null image gets unAvailable and is re-evaluated only when its state is later
            // updated.
            if (anImage != null) { // Null image indicates importing in progress
                FileLocator aLocator = new FileLocator(
                        anImage,
                        aCacheRoot, aStudyLocator == null ? "" : aStudyLocator.getServerURL(),
                        null, getLossless, frameNumber);
                File aRenderableFile = aLocator.getCachedRenderableFile();

                // Only the on-disk cache is checked. No element starts as in-memory or viewed.
                if (aRenderableFile.exists()) {
                    imageState = new ImageState(ImageState.PreCacheState.onDiskDecompressed, false);
                } else {
                    imageState = new ImageState(ImageState.PreCacheState.onServer, false);
                }
            } else {
                imageState = new ImageState(ImageState.PreCacheState.unAvailable, false);
                itsLogger.warn("Image has not yet completed its import.");
            }

            states[imageNumber] = imageState;
        }
        return states;
    }

    /**
     * Remove all the data associated with this study.
     *
     * @param theStudyInstanceUID to be removed
     */
    public synchronized void removeStudy(String theStudyInstanceUID) {
        // In secondary viewer link mode isFromSetPrimaryStudy is false, and the shared report
        // viewer dialog is left open.
        boolean isSecondaryViewerLinkMode = isSecondaryViewerMode();
        removeStudy(theStudyInstanceUID, !isSecondaryViewerLinkMode);
    }

    public synchronized void removeStudy(String theStudyInstanceUID, boolean isFromSetPrimaryStudy) {
        synchronized (itsStudyDataModelMapLock) {
            // This is checked only when assertions are enabled. Otherwise a missing study is
            // caught by the null Study check below.
            assert (getStudyDataModel(theStudyInstanceUID) != null);
            itsLogger.debug("removeStudy: enter");
            try {
                Study studyToRemove = getStudy(theStudyInstanceUID);

                if (studyToRemove == null) {
                    itsLogger.warn("unable to removeStudy: " + theStudyInstanceUID + " not found");
                    return;
                }

                {
                    KOManager aKOManager = itsKOManager.remove(theStudyInstanceUID);

                    if (aKOManager != null) {
                        aKOManager.freeInstance();
                    }

                }

                {
                    KeyImageManager keyImageManager = itsKeyImageManagers.get(theStudyInstanceUID);

                    // The order matters. The montage is saved first, and sendKeyImages looks the
                    // manager up in itsKeyImageManagers, so the manager must still be in the map
                    // when it runs. It is freed and removed only afterwards.
                    if (keyImageManager != null) {
                        // Force save of key image montage before removing the study or
                        // its images.
                        keyImageManager.forceSaveOfKeyImageMontage();

                        // Dispatch key image sending
                        sendKeyImages(theStudyInstanceUID);

                        keyImageManager.freeInstance();

                        // Remove the manager instance
                        itsKeyImageManagers.remove(theStudyInstanceUID);
                    }
                }

                {
                    // itsLaunchedExamContext must be set before a study is removed. The report
                    // instance is freed only when online and the locator is not a file URL.
                    StudyLocator studyLocator = itsLaunchedExamContext.getStudyLocator(theStudyInstanceUID);

                    if (PreferenceManager.getInstance().isOnline()) {
                        if (studyLocator != null && !studyLocator.isFileURL()) {
                            ReportInstance anSRManager = ReportInstanceFactory.remove(theStudyInstanceUID);

                            if (anSRManager != null) {
                                anSRManager.freeInstance();
                            }
                        }
                    }
                }

                VoiceClipDialog aVoiceClipDialogInstance = VoiceClipDialog.getExistingVoiceClipDialogInstance();

                // Make cleanup for voice clip dialog

                if (aVoiceClipDialogInstance != null) {
                    // The voice clip dialog is shared. It is closed and disposed whichever study
                    // is removed.
                    aVoiceClipDialogInstance.closeOutStudy();

                    // Hide and dispose the dialog
                    aVoiceClipDialogInstance.setVisible(false);
                    aVoiceClipDialogInstance.dispose();
                }

                //Close ChildWindow if the current study is removed
                AddStudyComments.removeStudyComments(theStudyInstanceUID);
                RouteStudyDialog aRouteStudyDialog = RouteStudyDialog.getRouteStudyDialog(theStudyInstanceUID);
                if (aRouteStudyDialog != null) {
                    aRouteStudyDialog.dispose();
                }
                disposeWorkFlowStatusDialog();

// Save any unsaved presentations
                saveUnsavedPresentations(theStudyInstanceUID, true);

                StudyInfo studyInfo = getStudyInfo(theStudyInstanceUID);
                unRegisterStudyInfo(studyInfo);
                itsLogger.debug("removeStudy: before studyInfo.freeInstance");
                // Any Throwable is caught here so the IPS, image sets and map entries are still
                // cleaned up.
                try {
                    studyInfo.freeInstance();
                } catch (Throwable t) {
                    itsLogger.warn("removeStudy: unknown exception", t);
                }
                itsLogger.debug("removeStudy: after studyInfo.freeInstance");

                StudyIPS studyIPS = getStudyIPS(theStudyInstanceUID, false);
                itsLogger.debug("removeStudy: before studyIPS.freeInstance");
                if (studyIPS != null) {
                    studyIPS.freeInstance();
                }
                itsLogger.debug("removeStudy: after studyIPS.freeInstance");
                // Thumbnails are removed before each image set is disposed.
                List<ImageSet> anImageSetList = getStudyDataModel(theStudyInstanceUID).getImageSets();
                for (ImageSet anImageSet : anImageSetList) {
                    if (itsThumbnailManager.hasThumbnail(anImageSet)) {
                        itsThumbnailManager.removeThumbnail(anImageSet);
                    }
                    anImageSet.dispose();
                }
// Clear up SC Key Image SeriesImageSet cache
                List<ImageSet> aSecondaryCaptureKeyImageSetList = getStudyDataModel(theStudyInstanceUID).getSecondaryCaptureKeyImageSet();
                if (aSecondaryCaptureKeyImageSetList != null) {
                    for (ImageSet anImageSet : aSecondaryCaptureKeyImageSetList) {
                        anImageSet.dispose();
                    }
                }

                itsLogger.debug("removeStudy: after imageSets.get(i).dispose");

                itsLaunchedExamContext.removeLocatorFromCache(theStudyInstanceUID);

                // The IPS is freed above and dropped from the map here, under the same lock that
                // removeStudyIPS uses.
                synchronized (itsStudyIPSLock) {
                    itsStudyIPSs.remove(theStudyInstanceUID);
                }
                // The primary window model and the foreign study list and map are reset only when
                // the primary study is removed.
                if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUID)) {
                    itsPrimaryStudyWindowModel = null;
                    itsForeignStudiesList = null;
                    synchronized (itsForeignStudiesMap) {
                        itsForeignStudiesMap.clear();
                    }
                }

                // Viewers are removed per study UID, but OperatorViewer uses whatever primary
                // study remains at this point.
                DocumentViewerManager.removeDocumentViewer(theStudyInstanceUID);
                if (getPrimaryStudy() != null) {
                    OperatorViewer.removeDocumentViewer(getPrimaryStudy());
                }
                TechUIMainPanel.removeTechViewer(theStudyInstanceUID);
                ERViewer.removeERViewer(theStudyInstanceUID);
                if (isFromSetPrimaryStudy) {
                    ReportViewerDialog.removeReportViewer();
                }
                // itsPatientOrders is static, so removing any one study clears orders held for
                // every StudyManager.
                synchronized (itsPatientOrdersLock) {
                    itsPatientOrders.clear();
                }
                // The hanging protocol state is reset as one unit under itsHPLock.
                synchronized (itsHPLock) {
                    itsHangingProtocolList = null;
                    setSelectedHangingProtocol(null);
                    setCurrentPrSeriesInstanceUid(null);
                    clearSelectedForeignPresentations();
                }

            } finally {
                // The comparison study set is dropped on every removal, primary or not, including
                // the early return.
                if (itsComparisonStudiesInReport != null) {
                    itsComparisonStudiesInReport = null;
                }
                // This runs in the finally block, so the data model is unregistered even when the
                // study is not found or a cleanup step throws. It must stay registered until this
                // point because the image set disposal above still reads it through
                // getStudyDataModel.
                removeManagedStudyDataModel(theStudyInstanceUID);
            }

            // The native renderer is told only about the primary study. If the try block above
            // throws, the exception propagates and this notification is skipped. Fatal renderer
            // errors are handed to the renderer's handler; everything else is only logged.
            if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUID)) {
                // Notify the native renderer in removeStudy
                try {
                    TorvodorNativeRenderer.studyRemoved(theStudyInstanceUID);
                } catch (RendererFatalException anException) {
                    itsLogger.fatal("removeStudy : Caught Renderer Fatal Exception", anException);
                    TorvodorNativeRenderer.handleFatalException(anException);
                } catch (RendererException anException) {
                    itsLogger.error("removeStudy : Caught Renderer Exception", anException);
                } catch (Exception theException) {
                    itsLogger.info("removeStudy: failed to notify the native side", theException);
                }
            }

            itsLogger.debug("removeStudy: exiting");
        }
    }

    // Dispose the workflow status dialog

    private void disposeWorkFlowStatusDialog() {
        // The child window is identified by the name "WORKFLOW_STATUS_DIALOG".
        CleanupChildWindows aCleanupChildWindows = new CleanupChildWindows();
        aCleanupChildWindows.cleanupChildWindow("WORKFLOW_STATUS_DIALOG");
    }
    // The information about which studies to send key images to is stored here

    private static final Set<KeyImageManager.SendKeyImagesInfo> itsEntriesForKeyImageSending = new HashSet<>();

    /**
     * This method drives the "send key images to..." behavior.
     *
     * The key images of the study are sent to each destination registered for it. Destinations whose name starts
     * with "PACS Server" get one SopUID list, all other destinations get the original SopUID list.
     *
     * @param theStudyInstanceUID - The StudyInstanceUID which is to be checked for
     * key image sending parameters and required behavior
     */
    private void sendKeyImages(String theStudyInstanceUID) {
// For each target we should send notifications individually.

        Set<String> aTargetsForCurrentStudy = new HashSet<>(3);

// Find the targets that needs the notification and gather them together.
        synchronized (itsEntriesForKeyImageSending) {
            // Matching entries are collected and then removed with removeAll, because removing
            // while iterating the set would throw ConcurrentModificationException. Entries for
            // this study are consumed even if nothing is sent later (offline, file URL, no key
            // image manager, or no key images).
            Set<KeyImageManager.SendKeyImagesInfo> anEntriesToBeRemoved = new HashSet<>();

            for (KeyImageManager.SendKeyImagesInfo anEntry : itsEntriesForKeyImageSending) {
                String aStudyInstanceUID = anEntry.getStudyInstanceUID();

                if (aStudyInstanceUID.equals(theStudyInstanceUID)) {
                    aTargetsForCurrentStudy.add(anEntry.getDestination());
                    anEntriesToBeRemoved.add(anEntry);
                }
            }

// remove the entries
            itsEntriesForKeyImageSending.removeAll(anEntriesToBeRemoved);
        }
//Send the key images for the study to only manager which are being used.
        KeyImageManager aKeyImageManager = itsKeyImageManagers.get(theStudyInstanceUID);

        if (aKeyImageManager != null) {
            StudyLocator studyLocator = itsLaunchedExamContext.getStudyLocator(theStudyInstanceUID);

            if (PreferenceManager.getInstance().isOnline()) {
                if (studyLocator != null && !studyLocator.isFileURL()) {

                    if (!aTargetsForCurrentStudy.isEmpty()) {

// Get the SopUIDs for the images that are required.
                        Map<String, List<String>> aKeyImageSopUIDList = aKeyImageManager.getKeyImageSopUIDs(false);
                        Map<String, List<String>> aKeyImageOrgSopUIDList = aKeyImageManager.getKeyImageSopUIDs(true);

                        if (!aKeyImageSopUIDList.isEmpty()) {

                            for (String atarget : aTargetsForCurrentStudy) {

                                Map<String, List<String>> aTempKeyImageSopUIDList;

                                // Destinations whose name starts with "PACS Server" get the list
                                // from getKeyImageSopUIDs(false). Every other destination gets the
                                // list from getKeyImageSopUIDs(true). Only the first list is
                                // checked for emptiness above.
                                if (atarget.startsWith("PACS Server")) {
                                    aTempKeyImageSopUIDList = aKeyImageSopUIDList;

                                } else {
                                    aTempKeyImageSopUIDList = aKeyImageOrgSopUIDList;
                                }
// Send the notification to the destination
                                sendKeyImagesRequest(theStudyInstanceUID, atarget, aTempKeyImageSopUIDList);
                            }
                        } else {
                            itsLogger.info("The requested study with study instance uid: " + theStudyInstanceUID + " has no key images to be sent");
                        }
                    }
                }
            }
        }
    }

    /**
     * This method sends the key image notification to the target.
     *
     * @param theStudyInstanceUID the study whose key images are sent
     * @param theTargetDevice the destination
     * @param aSopUIDList the SopUIDs to send, keyed by study instance UID
     */
    private void sendKeyImagesRequest(String theStudyInstanceUID, String theTargetDevice, Map<String, List<String>> aSopUIDList) {
        try {
//Code to Create a Web Service Connection with Server
            URLInfo aServerURLInfo = new URLInfo(ViewerApplication.getServerRootURL());
            String aServerURL = aServerURLInfo.toString();
            if (!aServerURL.endsWith("/")) {
                aServerURL = (aServerURL + "/");
            }

            TeachingFileWorkflowService aTeachingFileWorkflowService = WebServiceClientCache.getInstance().getTeachingFileWorkflowService(aServerURL);
            String aUserName = PreferenceManager.getInstance().getUserLoginName(aServerURL);

            Set<String> aStudyInstanceUIDList = aSopUIDList.keySet();
            if (!aStudyInstanceUIDList.isEmpty()) {

                for (String aStudyUID : aStudyInstanceUIDList) {
                    // There is one request per map key, but each call passes theStudyInstanceUID
                    // rather than the key. A failure on one key stops the remaining keys, and the
                    // catch below swallows it.
                    aTeachingFileWorkflowService.sendKeyImageInstances(theStudyInstanceUID, theTargetDevice, aUserName, aSopUIDList.get(aStudyUID));
                }
            } else {
                itsLogger.info("The requested study with study instance uid: " + theStudyInstanceUID + " has no key images to be sent");
            }
        } catch (Exception anException) {
            itsLogger.error("Exception occured while initializing the DicomSendService", anException);

        }

    }

    /**
     * Remove voice clip instance cached by study manager
     *
     * @param theStudyInstanceUID - the study for which voice clip is removed
     */
    public static synchronized void removeVoiceClipsInstance(String theStudyInstanceUID) {
        // The map is a static WeakHashMap shared by all StudyManagers, and the method locks on the
        // class. An entry can disappear once its key is no longer referenced, which is why the
        // removed value is checked for null.
        if (itsVoiceClipsInstance.containsKey(theStudyInstanceUID)) {
            VoiceClipsInstance aVoiceClipsInstance = itsVoiceClipsInstance.remove(theStudyInstanceUID);
            if (aVoiceClipsInstance != null) {
                aVoiceClipsInstance.freeInstance();
            }
        }
    }

    /**
     * Remove the StudyIPS object associated with the specified study
     *
     * @param theStudyInstanceUID - the study for which StudyIPS object is being removed
     */
    public void removeStudyIPS(String theStudyInstanceUID) {
        StudyIPS aStudyIPS;
        synchronized (itsStudyIPSLock) {
            aStudyIPS = itsStudyIPSs.remove(theStudyInstanceUID);
        }
        if (aStudyIPS != null) {
            aStudyIPS.freeInstance();
        }
    }

    /**
     * cleanup all children and remove all studies.
     */
    private synchronized void removeAllStudies() {
        itsUserHasBeenWarnedThatAnnotationsWillNotBeSaved.clear();

        itsLogger.debug("removeAllStudies before obtaining lock: ");
        synchronized (itsStudyDataModelMapLock) {
            // The keys are copied to an array first because removeStudy removes entries from
            // itsPrivateStudyModelMap while the loop runs.
            Object[] theUIDs = itsPrivateStudyModelMap.keySet().toArray();
            for (Object theUID1 : theUIDs) {
                String studyInstanceUID = (String) theUID1;
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("removeAllStudies before removeStudy: " + studyInstanceUID);
                }
                // ensure the study local cache of marktations is flushed
                Study study = null;

                try {
                    // The Study is fetched before removeStudy because it can no longer be found
                    // afterwards. The marktation cache is still cleared when removeStudy throws,
                    // as long as the lookup succeeded.
                    study = getStudy(studyInstanceUID);
                    // The single-argument overload is used, so whether the report viewer is closed
                    // depends on secondary viewer link mode.
                    removeStudy(studyInstanceUID);
                } catch (Exception aException) {
                    itsLogger.warn("Failed to remove study:" + studyInstanceUID, aException);
                }

                if (study != null) {
                    try {
                        MarktationManager.getInstance().clearCacheForStudy(study);
                    } catch (Exception aException) {
                        itsLogger.warn("Failed to clear marktation cache for study:" + study.getStudyInstanceUID(), aException);
                    }
                }

            }
            // Studies left over are only logged. Nothing here removes them.
            if (itsPrivateStudyModelMap.size() > 0) {
                itsLogger.warn("removeAllStudies did not remove all studies from study manager; calling dispose to cleanup");
            }
        }

        itsLogger.debug("removeAllStudies before purge3DData: ");
        purge3DData();
        itsLogger.debug("removeAllStudies after purge3DData: ");

        // The window model counter starts again from 1 for the next study.
        itsWindowModelCtr = 1;

        itsScrollPriorsMap.clear();

        if (itsThumbnailManager != null) {
            itsThumbnailManager.clear();
        }

        // The newly created study map is null after this point, not empty.
        itsNewlyCreatedStudyMap = null;

        if (!itsCurrentStudyDeletedInstances.isEmpty()) {
            itsLogger.warn("itsCurrentStudyDeletedInstances is not null nor empty");
            synchronized (itsCurrentStudyDeletedInstances) {
                itsCurrentStudyDeletedInstances.clear();
            }
        }

        if (itsComparisonStudiesInReport != null) {
            itsComparisonStudiesInReport = null;
        }
    }

    /**
     * Purge 3D data; currently does nothing.
     */
    private void purge3DData() {

    }

    /**
     * Return the ImageViewerContainer that contains this StudyManager.
     *
     * @return - the container that contains this StudyManager, or null if none
     */
    private ImageViewerContainer getViewerContainer() {
        List<ImageViewerContainer> containers = ImageViewerContainer.getImageViewerContainerList();

        if (containers.size() == 0) {
            return null;
        }

        for (ImageViewerContainer aContainer : containers) {
            // The first container whose manager equals this one is returned.
            if (aContainer.getStudyManager().equals(this)) {
                return aContainer;
            }
        }

        return null;
    }

}
