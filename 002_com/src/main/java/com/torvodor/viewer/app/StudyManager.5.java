package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.presentation.KOManager;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.LoadExamUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Comprises the complete collection of information known about a set of primary and associated
 * comparison studies. Provides access to this information as well as to cached images.
 *
 */
public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener, EventListener<ImageTransferEventObject> {

    private static final Logger itsLogger = Logger.getLogger(StudyManager.class);

    /**
     * Exception for MG study missing for presentation(FP) images
     *
     */
    public static class NoForPresentationMGImagesException extends Exception {
        private static final long serialVersionUID = -7050421459490093298L;

        public NoForPresentationMGImagesException(String theMessage) {
            super(theMessage);
        }
    }

    private final List<ForeignStudyAddedListener> itsForeignStudyAddedListeners = new ArrayList<>(5);
    private final Set<PriorsAddedListener> itsPriorsAddedListeners = new HashSet<>();

    private Map<String, KOManager> itsKOManager = new HashMap<>(10);

    private ScrollMGPriorMap itsScrollPriorsMap;
    {
        itsScrollPriorsMap = new ScrollMGPriorMap(this);
    }

    private final Object itsStudyDataModelMapLock = new Object();
    private final Map<String, StudyManagerStudyDataModel> itsPrivateStudyModelMap = new HashMap<>(8);

    private List<Study> itsForeignStudiesList;
    private final Map<String, ComparisonStudyHolder> itsForeignStudiesMap = new HashMap<>();
    private ThumbnailManager itsThumbnailManager;

    private ImageLoadHandler itsImageLoadHandler;
    private StudyManager itsPrimaryStudyManager = null;

    private Map<String, Study> itsNewlyCreatedStudyMap = new HashMap<>(10);
    private Set<Study> itsComparisonStudiesInReport = new HashSet<>();

    private LaunchedExamContext itsLaunchedExamContext;

    private volatile boolean itsComparisonStudyLoadingTerminated;

    /**
     * Clears primary and comparison studies
     */
    public synchronized void clearStudies() {

        synchronized (itsStudyDataModelMapLock) {

            // Loops over a snapshot of the UIDs, so the loop is unaffected if removeStudy changes
            // the map.
            Object[] theUIDs = itsPrivateStudyModelMap.keySet().toArray();

            for (Object theUID : theUIDs) {
                String studyInstanceUID = (String) theUID;

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("removeAllStudies before removeStudy: " + studyInstanceUID);
                }

                // A failure is logged per study, so one bad study does not stop the rest from
                // being removed.
                try {
                    ImageCacheManager.getInstance().removeFromCache(studyInstanceUID, false);

                    removeStudy(studyInstanceUID);
                } catch (Exception aException) {
                    itsLogger.warn("Failed to remove study:" + studyInstanceUID, aException);
                }

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("setPrimaryStudy: ImageFrameCache analysis follows:");
                    ImageFrameCache.getInstance().analyzeCache(true);
                    itsLogger.debug("setPrimaryStudy: after analyzeCache");
                }
            }
        }
    }

    /**
     * Removes the cached images and all studies, releases the listeners and handlers,
     * and lets the secondary cache continue caching afterwards.
     *
     */
    protected synchronized void dispose() {
        // The listener is removed and the flag is set before anything is torn down, so no transfer
        // events or comparison loading act on a half-disposed manager.
        ImageTransferManager.removeListener(this);

        // Volatile because other threads read it without holding this object's monitor.
        itsComparisonStudyLoadingTerminated = true;

        // Caching stays paused while the cache entries and studies are removed, and resumes only
        // at the end of this method.
        ImageCacheManager.getInstance().pauseCaching();

        // Read before removeAllStudies, while the launched exam context still describes the loaded
        // exam.
        String primaryStudyInstanceUID = getPrimaryStudyUID();

        if (primaryStudyInstanceUID != null) {
            itsLogger.info("setPrimaryStudy: before removeFromCache()");
            // With scrollable MG priors, every scrollable study is evicted, not only the primary
            // study.
            if (isScrollMGPriorsSupport()) {
                ImageCacheManager.getInstance().removeFromCache(getScrollableStudyInstanceUIDsList(true));
            } else {
                ImageCacheManager.getInstance().removeFromCache(primaryStudyInstanceUID, false);
            }

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("setPrimaryStudy: ImageFrameCache analysis follows:");
                ImageFrameCache.getInstance().analyzeCache(true);
                itsLogger.debug("setPrimaryStudy: after analyzeCache");
            }
        }

        removeAllStudies();
        itsScrollPriorsMap.dispose();

        if (itsThumbnailManager != null) {
            itsThumbnailManager.freeInstance();
            itsThumbnailManager = null;
        }

        itsForeignStudyAddedListeners.clear();
        itsPriorsAddedListeners.clear();
        itsForeignStudiesList = null;

        if (itsImageLoadHandler != null) {
            itsImageLoadHandler.dispose();
            itsImageLoadHandler = null;
        }

        ImageCacheManager.getInstance().continueCaching();

        // After dispose this set is null. addComparisonStudyInReport recreates it, and
        // getListOfComparisonStudiesInReport returns null until then.
        itsComparisonStudiesInReport = null;
    }

    /**
     * Add the Comparison study in the report, if it is not present in the list
     *
     * @param theStudy Study
     */
    public synchronized void addComparisonStudyInReport(Study theStudy) {
        // Created lazily because dispose sets the set to null.
        if (itsComparisonStudiesInReport == null) {
            itsComparisonStudiesInReport = new HashSet<>();
        }
        itsComparisonStudiesInReport.add(theStudy);
    }

    /**
     * Returns the list of the comparison studies
     * that are attached in the report
     *
     * @return Set<Study>
     */
    public synchronized Set<Study> getListOfComparisonStudiesInReport() {
        // Returns the live set, not a copy, and returns null after dispose.
        return itsComparisonStudiesInReport;
    }

    /**
     * Requests loading of the specified Image through the image load handler.
     *
     * @param image
     * @param frameNumber
     * @param studyEventListener
     */
    public void loadImage(Image image, int frameNumber, ImageRequestListener studyEventListener) {
        loadImage(image, frameNumber, studyEventListener, false);
    }

    /**
     * Requests loading of the specified Image through the image load handler.
     *
     * @param image
     * @param frameNumber
     * @param studyEventListener
     * @param isRequestFrameIndexChange
     */
    public void loadImage(Image image, int frameNumber, ImageRequestListener studyEventListener, boolean isRequestFrameIndexChange) {

        // When no handler is available the request is dropped, and the listener is not called.
        ImageLoadHandler aImageLoadHandler = getImageLoadHandler();

        if (aImageLoadHandler != null) {
            aImageLoadHandler.loadImage(image, frameNumber, studyEventListener, isRequestFrameIndexChange);
        }
    }

    /**
     * Requests loading of the thumbnail image for the specified Image through the image load handler.
     *
     * @param image              Image
     * @param frameNumber        int
     * @param studyEventListener ImageRequestListener
     */
    public void loadThumbnailImage(Image image, int frameNumber,
            ImageRequestListener studyEventListener) {
        ImageLoadHandler aImageLoadHandler = getImageLoadHandler();

        if (aImageLoadHandler != null) {
            aImageLoadHandler.loadThumbnailImage(image, frameNumber, studyEventListener);
        }
    }

    /**
     * May be null if no primary study instance uid, or if no study is loaded
     */
    public String getPrimaryStudyUID() {
        // Returns null, not an exception, when no exam context is set.
        return itsLaunchedExamContext == null ? null : itsLaunchedExamContext.getPrimaryStudyUID();
    }

    public Study getPrimaryStudy() {
        synchronized (this) {
            if (itsLaunchedExamContext == null || itsLaunchedExamContext.getPrimaryStudyUID() == null) {
                itsLogger.info("getPrimaryStudy(), no study loaded");
                return null;
            }

            return itsLaunchedExamContext.getPrimaryStudy();
        }
    }

    /**
     * Retrieves the Study with the specified StudyInstanceUID if available;
     * otherwise loads the study.
     *
     * @param theStudyInstanceUID The StudyInstanceUID
     * @return Study may be null if not available or uid is empty or null
     */
    public Study getStudy(String theStudyInstanceUID) {

        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
            itsLogger.warn("getStudy: The study instance uid is null");
            return null;
        }

        Study aStudy = null;

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            aStudy = aStudyDataModel.getStudy();
        }

        // An entry in itsNewlyCreatedStudyMap takes precedence over the study held by the data
        // model.
        if (itsNewlyCreatedStudyMap != null && !itsNewlyCreatedStudyMap.isEmpty()
                && itsNewlyCreatedStudyMap.containsKey(theStudyInstanceUID)) {
            aStudy = itsNewlyCreatedStudyMap.get(theStudyInstanceUID);
        }

        if (aStudy == null) {

            if (itsLogger.isInfoEnabled()) {
                itsLogger.info("getStudy(): was not able to find StudyModel for [" + theStudyInstanceUID + "], loading...");
            }

            // Falls back to loading only when neither map supplied a study.
            aStudy = getStudyLoadIfNeeded(theStudyInstanceUID);

            if (aStudy == null) {
                itsLogger.warn("getStudy(): was not able to load StudyModel for [" + theStudyInstanceUID + "].");
            }
        }

        return aStudy;
    }

    /**
     * Loads the study information for the StudyInstanceUIDs provided from the server
     *
     * @param theStudyInstanceUIDList
     * @return List of the loaded StudyInfo, or null if the list is null or empty
     */
    public List<StudyInfo> getStudies(List<String> theStudyInstanceUIDList) {

        // Stays null for a null or empty input list. Otherwise it holds every StudyInfo the server
        // returned, including those that were not registered.
        List<StudyInfo> aStudyInfoList = null;

        if (theStudyInstanceUIDList != null && !theStudyInstanceUIDList.isEmpty()) {
            aStudyInfoList = new ArrayList<>(theStudyInstanceUIDList.size());

            // The list text is reformatted to one UID per line. For example, [a, b] becomes "a"
            // and " b" on separate lines, each prefixed by a space.
            itsLogger.info("getStudies(): unable to find StudyModel(s) for [\n " + theStudyInstanceUIDList.toString().replace("[", "").replace("]", "").replace(",", "\n") + "\n], loading...");

            // load the Study objects
            List<StudyInfo> aStudyDtoList = LoadExamUtils.loadStudyInfoFromServer(this.getBaseUrl(), theStudyInstanceUIDList);

            if (aStudyDtoList != null && !aStudyDtoList.isEmpty()) {
                for (StudyInfo aStudyInfo : aStudyDtoList) {
                    aStudyInfoList.add(aStudyInfo);

                    StudyManagerStudyDataModel aPrimaryModel;
                    // The primary model is looked up for each loaded study, under the map lock
                    // only. This requires itsLaunchedExamContext to be set.
                    synchronized (itsStudyDataModelMapLock) {
                        aPrimaryModel = this.itsPrivateStudyModelMap.get(this.itsLaunchedExamContext.getPrimaryStudyUID());
                    }

                    // Without a primary model the study is returned but not cached, indexed or
                    // registered.
                    if (aPrimaryModel != null) {
                        // the primary study's locator is used for the loaded study
                        StudyLocator theStudyLocator = aPrimaryModel.getStudyLocator();
                        // The closest servers are picked relative to the primary study's server.
                        final List<ServerInfo> closestServerInfo = ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(theStudyLocator.getServerURL(), theStudyLocator.isFileURL());

                        // Cache and index the study.
                        StudyManagerStudyDataModel aStudyDataModel = new StudyManagerStudyDataModel(aStudyInfo,
                                closestServerInfo.toArray(new ServerInfo[closestServerInfo.size()]), theStudyLocator);

                        addManagedStudyDataModel(aStudyDataModel);
                        this.itsLaunchedExamContext.addLocatorToCache(aStudyInfo.getStudy().getStudyInstanceUID(), theStudyLocator);

                        this.registerStudyInfo(aStudyInfo);
                    }
                }
            } else {
                itsLogger.warn("getStudies(): unable to load StudyModel for [\n " + theStudyInstanceUIDList.toString().replace("[", "").replace("]", "").replace(",", "\n") + "\n].");
            }
        } else {
            itsLogger.warn("getStudies(): The Study instance uid list is null or empty");
        }

        return aStudyInfoList;
    }


    /**
     * Retrieves the Study with the specified StudyInstanceUID if available;
     * otherwise loads the study.
     *
     * @param theStudyInstanceUID The StudyInstanceUID
     * @return Study may be null if not available or uid is empty or null
     */
    public Study getStudyLoadIfNeeded(String theStudyInstanceUID) {

        // Rejects null and empty UIDs before any loading is attempted.
        if (theStudyInstanceUID == null || "".equals(theStudyInstanceUID)) {
            itsLogger.warn("getStudy: null StudyInstanceUID");
            return null;
        }

        Study aStudy = null;

        StudyManagerStudyDataModel aStudyDataModel = loadStudyIfNeededAndGetStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            aStudy = aStudyDataModel.getStudy();
        }
        if (aStudy == null) {
            itsLogger.warn("getStudy(): unable to find StudyModel for " + theStudyInstanceUID);
        }

        return aStudy;
    }

    /**
     * Returns all ImageSets of the study as they are held by its data model.
     *
     * @param theStudyInstanceUID String
     * @return List
     */
    public List<ImageSet> getImageSetsRaw(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        // An unknown study yields an empty list. A known study yields the data model's own list.
        List<ImageSet> anImageSetList = new ArrayList<>(0);

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            anImageSetList = aStudyDataModel.getImageSets();
        }

        return anImageSetList;
    }

    /**
     * Returns the ImageSets of the study, loading them first if none are present.
     *
     * @param theStudyInstanceUID String
     * @return ImageSet[]
     */
    public ImageSet[] getImageSets(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        // Stays null when the study is unknown. A known study without image sets gives an empty
        // array.
        ImageSet[] aReturn = null;

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            List<ImageSet> anImageSetList = aStudyDataModel.getImageSets();

            // Image sets are loaded lazily, on the first request that finds none.
            if (anImageSetList.isEmpty()) {
                try {
                    aStudyDataModel.loadImageSets(this);
                } catch (NoForPresentationMGImagesException e) {
                    // An MG study without for-presentation images is logged, and whatever image
                    // sets exist are returned.
                    itsLogger.warn("MG study " + theStudyInstanceUID + " doesn't have for presentation images");
                }

                anImageSetList = aStudyDataModel.getImageSets();
            }

            aReturn = new ImageSet[anImageSetList.size()];

            if (!anImageSetList.isEmpty()) {
                aReturn = anImageSetList.toArray(aReturn);
            }
        }

        return aReturn;
    }

    /**
     * Returns the ImageSet of the Series, as held by the StudyManager.
     *
     * @param theSeries Series
     * @return ImageSet the ImageSet of the Series
     */
    public ImageSet getImageSet(Series theSeries) {
        ImageSet anImageSet = null;

        if (theSeries == null) {
            return anImageSet;
        }

        String aSeriesInstanceUID = theSeries.getTorvodorSeriesUID();

        // This may trigger loading of the study's image sets through getImageSets.
        ImageSet[] theImageSets = getImageSets(theSeries.getStudyInstanceUID());

        if (theImageSets != null) {
            for (ImageSet imageSet : theImageSets) {
                // Each image set is matched by the series of its first element, so every image set
                // must have at least one element.
                String iSeriesUID = imageSet.getImageSetElement(0).getImage().getOwner().getTorvodorSeriesUID();

                if (iSeriesUID != null && iSeriesUID.equals(aSeriesInstanceUID)) {
                    anImageSet = imageSet;
                    break;
                }
            }
        }

        return anImageSet;
    }

    /**
     * Used to get the ImageSet that contains the element of frame with theImageSetSOPInstanceUID
     *
     * @param theStudyInstanceUID       String
     * @param theImageSetSOPInstanceUID String
     * @return ImageSet
     */
    public ImageSet getImageSet(String theStudyInstanceUID, String theImageSetSOPInstanceUID) {

        ImageSet anImageSet = null;
        List<ImageSet> aImageSetsRaw = getImageSetsRaw(theStudyInstanceUID);

        ImageSetElement anImageSetElement;
        String aServerIndependentSOPInstanceUID;

        for (ImageSet anAImageSetsRaw : aImageSetsRaw) {
            anImageSet = anAImageSetsRaw;

            for (Iterator<ImageSetElement> anImageSetIterator = anImageSet.iterator(); anImageSetIterator.hasNext(); ) {
                anImageSetElement = anImageSetIterator.next();

                aServerIndependentSOPInstanceUID = anImageSetElement.getImage().getServerIndependentSOPInstanceUID();

                // case-insensitive comparison
                if (theImageSetSOPInstanceUID.equalsIgnoreCase(aServerIndependentSOPInstanceUID)) {
                    return anImageSet;
                }
            }
        }

        return anImageSet;
    }

    /**
     * Returns all Secondary Capture Key ImageSets by theStudyInstanceUID.
     *
     * @param theStudyInstanceUID String
     * @return ImageSet[]
     */
    public ImageSet[] getSecondaryCaptureKeyImageSets(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        ImageSet[] aReturn = null;

        // The array is built while holding the map lock.
        synchronized (itsStudyDataModelMapLock) {
            StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

            if (aStudyDataModel != null) {
                List<ImageSet> aSecondaryCaptureImageSetList = aStudyDataModel.getSecondaryCaptureKeyImageSet();

                // A null list from the data model leaves the result null, just as an unknown study
                // does.
                if (aSecondaryCaptureImageSetList != null) {
                    aReturn = new ImageSet[aSecondaryCaptureImageSetList.size()];
                    aReturn = aSecondaryCaptureImageSetList.toArray(aReturn);
                }
            }
        }
        return aReturn;
    }

    /**
     * Returns whether the demo file loading of the study has completed; false if the study is unknown.
     *
     * @param theStudyInstanceUID String
     * @return boolean
     */
    public boolean isDemoFileLoadingCompleted(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study counts as not completed.
        if (aContainer == null) {
            return false;
        }
        return aContainer.isDemoFileLoadingCompleted();
    }

    /**
     * Waits until the cached DEMO files are loaded
     *
     * @param theStudyInstanceUID String
     */
    public void waitForDemoFileLoadingCompleted(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        long startTime = System.currentTimeMillis();

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study returns at once with a warning instead of waiting.
        if (aContainer == null) {
            itsLogger.warn("waitForDemoFileLoadingCompleted(); unable to find StudyModel for " + theStudyInstanceUID);
        } else {
            aContainer.waitForDemoFileLoadingCompleted();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        // Only waits longer than 5 ms are logged.
        if (totalTime > 5) {
            itsLogger.info("PROFILE: waitForDemoFileLoadingCompleted: total time " + totalTime + "ms");
        }
    }

    /**
     * Waits until the high priority loading of the study has completed
     *
     * @param theStudyInstanceUID String
     */
    public void waitForHighPriorityLoadingToComplete(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);
        long startTime = System.currentTimeMillis();

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study returns at once with a warning instead of waiting.
        if (aContainer == null) {
            itsLogger.warn("waitForHighPriorityLoadingToComplete(); unable to find StudyModel for " + theStudyInstanceUID);
        } else {
            aContainer.waitForHighPriorityLoadingCompleted();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        if (totalTime > 5) {
            itsLogger.info("PROFILE: waitForHighPriorityLoadingToComplete: total time " + totalTime + "ms");
        }
    }

    /**
     * Waits until non-image files are loaded
     *
     * @param theStudyInstanceUID String
     */
    public void waitForNonImageFileLoadingCompleted(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);
        long startTime = System.currentTimeMillis();

        StudyManagerStudyDataModel aContainer = getStudyDataModel(theStudyInstanceUID);

        // An unknown study returns at once with a warning instead of waiting.
        if (aContainer == null) {
            itsLogger.warn("waitForNonImageFileLoadingCompleted(): unable to find StudyModel for " + theStudyInstanceUID);
        } else {
            aContainer.waitForNonImageFileLoadingCompleted();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        if (totalTime > 5) {
            itsLogger.info("PROFILE: waitForNonImageFileLoadingCompleted: total time " + totalTime + "ms");
        }
    }

    public String getUserName() {
        return "";
    }

    /**
     * Gets the study level information
     *
     * @param theStudyInstanceUID String
     * @return StudyInfo
     */
    public StudyInfo getStudyInfo(String theStudyInstanceUID) {
        assert (theStudyInstanceUID != null);

        StudyInfo aStudyInfo = null;

        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);

        if (aStudyDataModel != null) {
            aStudyInfo = aStudyDataModel.getStudyInfo();
        }

        return aStudyInfo;
    }


    /**
     * Gets the prior sequence number of a study.
     * The primary study gets 1, or the primary study manager's number in linked secondary viewer mode;
     * -1 if the study is not found.
     *
     * @param theStudyInstanceUid String
     * @return int
     */
    public int getPriorSequenceNumber(String theStudyInstanceUid) {
        int thePriorSequenceNumber = -1;

        // Requires itsLaunchedExamContext to be set.
        if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUid)) {

            // Linked secondary viewers take their number from the primary study manager, which
            // must be set in that mode.
            if (!isSecondaryViewerMode() || !isSecondaryViewerLinkFlagMode()) {
                thePriorSequenceNumber = 1;
            } else {

                String primaryStudyInstanceUID = getPrimaryStudyUID();
                thePriorSequenceNumber = itsPrimaryStudyManager.getPriorSequenceNumber(primaryStudyInstanceUID);
            }

        } else {
            // Priors from the exam context are checked before foreign comparison studies.
            ComparisonStudyHolder comparisonStudyHolder = itsLaunchedExamContext.getPriorStudyHolder(theStudyInstanceUid);

            if (comparisonStudyHolder != null) {
                thePriorSequenceNumber = comparisonStudyHolder.getPriorSequenceNumber();

            } else {
                comparisonStudyHolder = getForeignComparisonStudyHolder(theStudyInstanceUid);

                if (comparisonStudyHolder != null) {
                    thePriorSequenceNumber = comparisonStudyHolder.getPriorSequenceNumber();
                } else {
                    itsLogger.warn("Could not find the study in the priors(and foreignStudies) map. suid: " + theStudyInstanceUid);
                }

            }

        }

        return thePriorSequenceNumber;
    }

    /**
     * Returns the synopsis of the requested study from the launched exam context
     * or the foreign studies, or null if it is not found.
     */
    public synchronized StudySynopsis getStudySynopsis(String theStudyInstanceUid) {

        // The launched exam context is consulted first; the foreign studies map is only checked
        // when it has no synopsis.
        StudySynopsis aStudySynopsis = itsLaunchedExamContext.getStudySynopsis(theStudyInstanceUid);

        if (aStudySynopsis == null) {
            // Maybe it's a foreign study
            if (itsForeignStudiesMap.containsKey(theStudyInstanceUid)) {
                aStudySynopsis = itsForeignStudiesMap.get(theStudyInstanceUid).getSynopsis();
            }
        }

        return aStudySynopsis;
    }

    /**
     * Returns the summary of the requested primary, prior or foreign study,
     * or null if it is not found.
     */
    public synchronized StudySummary getStudySummary(String theStudyInstanceUid) {

        itsLogger.debug("getStudySummary() : called.");

        StudySummary aStudySummary = null;

        if (itsLaunchedExamContext.isPrimaryStudyInstanceUID(theStudyInstanceUid)) {
            aStudySummary = itsLaunchedExamContext.getPrimaryStudySummary();

        } else if (itsLaunchedExamContext.isPrior(theStudyInstanceUid)) {
            final ComparisonStudyHolder aPrior = itsLaunchedExamContext.getPriorStudyHolder(theStudyInstanceUid);

            aStudySummary = aPrior == null ? null : aPrior.getSummary();

            // When a prior has no summary, one is built from its synopsis, but only while the
            // primary study has a data model.
            if (aStudySummary == null) {
                final StudyManagerStudyDataModel aPrimaryDataModel = getStudyDataModel(getPrimaryStudyUID());

                if (aPrimaryDataModel != null) {
                    final StudySynopsis aStudySynopsis = aPrior.getSynopsis();

                    if (aStudySynopsis != null) {
                        aStudySummary = LoadExamUtils.makeStudySummary(aStudySynopsis);
                    }
                    // Stores the result on the prior holder, so later calls return it directly. A
                    // null result is also stored, and it is rebuilt on the next call.
                    aPrior.setSummary(aStudySummary);
                }
            }
        } else {
            // Neither primary nor prior, so the study can only be a foreign study. The result is
            // null if it is not in the map.
            if (itsForeignStudiesMap.containsKey(theStudyInstanceUid)) {
                aStudySummary = itsForeignStudiesMap.get(theStudyInstanceUid).getSummary();
            }
        }

        itsLogger.debug("getStudySummary() : Exit");

        return aStudySummary;
    }

    /**
     * Returns the KOManager of the requested study, creating it after the non image
     * instances are loaded. Returns null if the study is not found.
     *
     * @param theStudyInstanceUid
     * @return KOManager
     */
    public synchronized KOManager getKOManager(String theStudyInstanceUid) {
        StopWatch aStopWatch = new StopWatch("PROFILE: KOManager: ");
        aStopWatch.start();

        KOManager aKOManager = itsKOManager.get(theStudyInstanceUid);

        // KOManagers are cached per study UID. Only successful creations are cached, so a study
        // that is not found is looked up again on the next call.
        if (aKOManager == null) {

            Study aStudy = getStudy(theStudyInstanceUid);
            if (aStudy == null) {
                // Foreign studies are matched by exact, case-sensitive UID.
                if (itsForeignStudiesList != null) {
                    for (Study aForeignStudy : itsForeignStudiesList) {
                        if (aForeignStudy.getStudyInstanceUID().equals(theStudyInstanceUid)) {
                            aStudy = aForeignStudy;
                            break;
                        }
                    }
                }
            }

            if (aStudy != null) {
                itsLogger.debug("getKOManager(): waiting for non image instances  to be loaded");
                // Ensure the non image instances are loaded in cache
                requestLoadingNonImageDICOMInstance(theStudyInstanceUid);
                waitForNonImageFileLoadingCompleted(theStudyInstanceUid);

                itsLogger.debug(aStopWatch.formatLapTime("loading non image instances"));
                aKOManager = new KOManager(this, aStudy);
                itsKOManager.put(theStudyInstanceUid, aKOManager);
            }
        }

        itsLogger.info(aStopWatch.formatLapTime("total time for " + theStudyInstanceUid));

        return aKOManager;
    }

}
