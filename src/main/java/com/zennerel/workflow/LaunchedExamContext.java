package com.zennerel.workflow;

import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.models.ExamKey;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.AssociatedExamsHolder;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.client.OpenStudyDetails;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.notifications.OpenStudyQueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Class representing data associated with an opened Exam.
 *
 *
 */
public class LaunchedExamContext
{
    private static final Logger itsLogger = Logger.getLogger(LaunchedExamContext.class);

    private LaunchableExam itsLaunchableExam;
    private ExamKey itsPrimaryExamKey;
    private String itsPrimaryStudyInstanceUID;
    private StudyLocator itsPrimaryStudyLocator;
    private StudyInfo itsPrimaryStudyInfo;
    private Study itsPrimaryStudy;
    private StudySummary itsPrimaryStudySummary;
    /**
     * Keyed by exam key, and not synchronized. Lookups that miss fall back to the primary locator.
     */
    private Map<ExamKey, StudyLocator> itsStudyLocators = new HashMap<ExamKey, StudyLocator>( 10 );
    /**
     * Guarded by synchronizing on the map itself, not on the priors lock. A key can map to null
     * after a failed fetch.
     */
    private Map<ExamKey, UIWorkflowStatusUpdateBean> itsExamStatuses = new HashMap<ExamKey, UIWorkflowStatusUpdateBean>( 10 );

    // Priors are stored in unsorted map keyed by study instance UID 
    // as well as in an enumerated set of Lists representing (loosely) their read/relevant state.
    private final Object itsPriorsMapSyncLock = new Object();
    /**
     * Every holder in a category list is also in this map under its study UID. The map can hold
     * extra entries added by addPrior or by the QC setup, which appear in ALL but are not
     * navigable. All of these collections are guarded by itsPriorsMapSyncLock.
     */
    protected final Map<String, ComparisonStudyHolder> itsPriorsMap = new HashMap<String, ComparisonStudyHolder>();
    protected final SortableArrayList<ComparisonStudyHolder> itsPriorsAsOtherPrimaryStudies = new SortableArrayList<ComparisonStudyHolder>();
    protected final SortableArrayList<ComparisonStudyHolder> itsUnreadRelevantPriors = new SortableArrayList<ComparisonStudyHolder>();
    protected final SortableArrayList<ComparisonStudyHolder> itsOtherRelevantPriors = new SortableArrayList<ComparisonStudyHolder>();
    protected final SortableArrayList<ComparisonStudyHolder> itsUnreadNonRelevantPriors = new SortableArrayList<ComparisonStudyHolder>();
    protected final SortableArrayList<ComparisonStudyHolder> itsOtherNonRelevantPriors = new SortableArrayList<ComparisonStudyHolder>();

    /**
     * This map is static and public, so every context shares it. It is filled at most once per
     * empty state by getStudyStatusString.
     */
    public static Map<String, String> itsDiagnosticStatusDisplayNameMap = new HashMap<String, String>();
    private AssociatedExamsHolder itsAssociatedExamsHolder = new AssociatedExamsHolder();

    /** Object containing PCS,SOP,MPI matched list */
    private List<String> itsPCSMatchedPriorStudyList;
    private List<Vector<String>> itsMPIMatchedPriorStudyList;
    private List<Vector<String>> itsSOPMatchedPriorStudyList;
    private Map<String, PatientInfo> itsConsolidatedPatientInfoBasedOnPCS;
    private List<com.torvodor.viewer.remote.client.StudyInfo> itsPriorStudyInfo;

    /**
     * True only between a completed setStudyDetailsForQCEditor and the next clear.
     */
    private boolean itsPriorsDataReadyForQC;

    /** Listener interface declaration supporting listener for prior replace action in a launch sequence */
    public interface PriorReplacedListener
    {
        public void priorReplaced(String thePriorStudyInstanceUid);
    }

    private PriorReplacedListener itsPriorReplacedListener = null;
    
    /**
     * Constructor
     * @param aDefinitionHolder the exam being launched
     */
    public LaunchedExamContext(LaunchableExam aDefinitionHolder) {
    	itsLaunchableExam = aDefinitionHolder;
        this.itsPrimaryExamKey = itsLaunchableExam.getExamKey();
        this.itsPrimaryStudyInstanceUID = itsLaunchableExam.getStudyInstanceUID();
        this.itsPrimaryStudyLocator = itsLaunchableExam.getStudyLocator();
        // Registering the primary locator lets getStudyLocator find it by key. It stays cached
        // even after cleanUpPrimaryStudyInfo.
        addLocatorToCache(itsPrimaryExamKey, itsPrimaryStudyLocator);
    }

    /** Set a listener to be called when a prior is replaced during a launch sequence */
    public void setPriorReplacedListener(PriorReplacedListener theListener) {
        itsPriorReplacedListener = theListener;
    }

    /**
     * Returns the primary study, if available.
     */
    public Study getPrimaryStudy()
    {
        return itsPrimaryStudy;
    }

    /**
     * Returns the local or remote study instance UID.
     */
    public String getPrimaryStudyUID()
    {
        return this.itsPrimaryStudyInstanceUID;
    }

    /**
     * Return primary study summary.
     * @return primary study summary
     */
    public StudySummary getPrimaryStudySummary()
    {
        return itsPrimaryStudySummary;
    }

    /**
     * Set primary study summary.
     * @param primaryStudySummary primary study summary
     */
    public void setPrimaryStudySummary(StudySummary primaryStudySummary) {
        this.itsPrimaryStudySummary = primaryStudySummary;
        
        // Having received the primary study's metadata, we now know which 
        // studies, if any, are actually being treated as priors and can
        // update our relevant data accordingly.
        identifyPriorsWithSameAccessionAsPrimary();
    }

    /**
     * Get the StudyLocator for the given ExamKey from the cache, falling back to the primary study locator.
     * @param theExamKey the ExamKey for which the locator is requesting
     * @return StudyLocator (reference) if available, null otherwise.
     */
    public StudyLocator getStudyLocator(ExamKey theExamKey)
    {
        // Unknown keys get the primary locator. Null is returned only when the primary locator is
        // null as well, for example after cleanup.
        StudyLocator aStudyLocator = itsStudyLocators.get(theExamKey);
        if (aStudyLocator == null) {
            aStudyLocator = itsPrimaryStudyLocator;
        }
        if (aStudyLocator == null) {
            itsLogger.warn("unable to find studyLocator for the exam"+theExamKey);
        }
        return aStudyLocator;
    }

    /** Return a study locator for the specified study */
    public StudyLocator getStudyLocator(String theStudyInstanceUid) {
        return getStudyLocator(new ExamKey(theStudyInstanceUid));
    }
    
    /**
     * Returns primary study exam key.
     * @return primary study exam key
     */
    public ExamKey getPrimaryExamKey()
    {
        return this.itsPrimaryExamKey;
    }

    /**
     * Add the study locator to map for a given studyInstanceUID into the cache.
     * @param theStudyInstanceUID the study instance uid to set against the locator
     * @param theStudyLocator the study locator
     */
    public void addLocatorToCache(String theStudyInstanceUID, StudyLocator theStudyLocator)
    {
        addLocatorToCache(new ExamKey(theStudyInstanceUID), theStudyLocator);
    }

    /**
     * Remove the StudyLocator for a given studyInstanceUID from the cache.
     * @param theStudyInstanceUID the study instance uid of the StudyLocator
     */
    public void removeLocatorFromCache(String theStudyInstanceUID)
    {
        removeLocatorFromCache(new ExamKey(theStudyInstanceUID));
    }

    /**
     * Add the study locator to map for a given ExamKey into the cache.
     * @param theExamKey the ExamKey of the StudyLocator
     * @param theStudyLocator the study locator
     */
    public void addLocatorToCache(ExamKey theExamKey, StudyLocator theStudyLocator)
    {
        itsStudyLocators.put(theExamKey, theStudyLocator);
    }

    /**
     * Remove the StudyLocator for a given ExamKey from the cache.
     * @param theExamKey theExamKey of the StudyLocator
     */
    public void removeLocatorFromCache(ExamKey theExamKey)
    {
        itsStudyLocators.remove(theExamKey);
    }

    /**
     * Get study synopsis of the requested study.
     * @param theStudyInstanceUid requested study instance UID
     * @return study synopsis or null if not found
     */
    public StudySynopsis getStudySynopsis(String theStudyInstanceUid) {
        StudySynopsis aStudySynopsis = null;
        synchronized (itsPriorsMapSyncLock) {
            final String primaryStudyInstanceUid = itsPrimaryStudyInstanceUID;
            // The primary study is answered from its summary and priors from the map. Any other
            // UID gives null.
            if (primaryStudyInstanceUid != null && primaryStudyInstanceUid.equals(theStudyInstanceUid)) {
                aStudySynopsis = WebServiceClientUtils.getStudySynopsis(itsPrimaryStudySummary);
            }
            else if (itsPriorsMap != null && itsPriorsMap.containsKey(theStudyInstanceUid)) {
                aStudySynopsis = itsPriorsMap.get(theStudyInstanceUid).getSynopsis();
            }
        }
        return aStudySynopsis;
    }

    /**
     * Delegates to the launchable exam, so this cannot be used after cleanUpPrimaryStudyInfo.
     */
    public boolean isLocalExam() {
        return itsLaunchableExam.isLocalExam();
    }

    public boolean isServerExam() {
        return itsLaunchableExam.isServerExam();
    }

    /**
     * Get the workflow status update bean for the requested exam.
     * Uses cache if available.
     * @param theExamKey the exam key whose status update bean is requested
     * @param theForceReload force the cache to reload from the server
     * @return the workflow status update bean
     */
    public UIWorkflowStatusUpdateBean getStatusUpdateBean(ExamKey theExamKey, boolean theForceReload) {
        itsLogger.debug("getStatusUpdateBean: entered");
        if (theExamKey == null) {
            itsLogger.error("getStatusUpdateBean: null theExamKey");
            return null;
        }
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("getStatusUpdateBean(): theExamKey = " + theExamKey + ", theForceReload = " + theForceReload);
        }
        
        UIWorkflowStatusUpdateBean aStatusUpdateBean = null;
        // Look up the cached bean under the cache lock
        synchronized (itsExamStatuses) {
            aStatusUpdateBean = itsExamStatuses.get(theExamKey);
        }
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("aStatusUpdateBean from cache = " + aStatusUpdateBean);
        }
        
        // On a miss or a forced reload, the server is queried outside the cache lock. Two threads
        // can fetch the same key at once, and the last put wins.
        if (aStatusUpdateBean == null || theForceReload) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("aStatusUpdateBean is null or theForceReload = true");
            }
            // The server URL comes from the exam's locator, falling back to the primary locator.
            // The client is obtained before the try, so a failure here is not caught below.
            WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(getStudyLocator(theExamKey).getServerURL());
            try {
                // Study-type keys are looked up by study UID. All other keys are looked up by
                // patient ID, issuer and accession number.
                if (theExamKey.isStudyType()) {
                    long wsStartTime = System.nanoTime();
                    aStatusUpdateBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getAllStatusDimensionsForStudy(theExamKey.getStudyInstanceUID()));
                    if (itsLogger.isDebugEnabled()) {
                        // nanoTime deltas are in nanoseconds, and multiplying by 1.0E-6 gives
                        // milliseconds, so 2,500,000 ns is logged as 2.5ms.
                        itsLogger.debug("WS Profile: Time taken to get the AllStatusDimensionsForStudy  " + ((System.nanoTime()-wsStartTime)*1.0E-6) + "ms");
                        itsLogger.debug("aStatusUpdateBean fetched from the server = " + aStatusUpdateBean);
                    }
                }
                else {
                    long wsStartTime = System.nanoTime();
                    aStatusUpdateBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getAllStatusDimensionsForOrder(theExamKey.getPatientID(),
                            theExamKey.getIpid(), theExamKey.getAccessionNumber()));
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("WS Profile: Time taken to get the getAllStatusDimensionsForOrder  " + ((System.nanoTime()-wsStartTime)*1.0E-6) + "ms");
                        itsLogger.debug("aStatusUpdateBean fetched from the server = " + aStatusUpdateBean);
                    }
                }
            }
            catch (Exception e) {
                itsLogger.error("Failure in getStatusUpdateBean to get exam statuses for exam key: "+theExamKey, e);
            }
            // The result is stored even when the fetch failed. A failed forced reload therefore
            // replaces a good cached bean with null, and the next call fetches again.
            synchronized (itsExamStatuses) {
                itsExamStatuses.put(theExamKey, aStatusUpdateBean);
            }
        }
        if (aStatusUpdateBean == null) {
            itsLogger.warn("Null workflow status update bean " + (theForceReload ? "after reload " : "") +
                           "in getStatusUpdateBean for exam id: "+theExamKey);
        }
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("getStatusUpdateBean: returning, aStatusUpdateBean = " + aStatusUpdateBean);
        }
        return aStatusUpdateBean;
    }

    /** Remove all status cache for this context. */
    public void clearExamStatuses() {
        synchronized(itsExamStatuses) {
            itsExamStatuses.clear();
        }
    }
    
    /**
     * Remove the workflow statuses for the specified exam.
     * @param examKey Exam key whose statuses are to be removed.
     */
    public void removeExamStatuses(ExamKey examKey) {
        synchronized (itsExamStatuses) {
            itsExamStatuses.remove( examKey );
        }
    }

    /** Return a list of other relevant priors (if any) */
    public SortableArrayList<ComparisonStudyHolder> getOtherRelevantPriors() {
        SortableArrayList<ComparisonStudyHolder> copy = new SortableArrayList<ComparisonStudyHolder>(itsOtherRelevantPriors.size());
        synchronized (itsPriorsMapSyncLock) {
            copy.addAll(itsOtherRelevantPriors);
        }
        return copy;
    }
    
    /** Return a list of all the unread priors (if any) */
    public SortableArrayList<ComparisonStudyHolder> getAllUnreadPriors() {
        // Capacity is read before the lock, so it is only a hint. The copy is taken under the
        // lock, which lets callers iterate it without holding the lock. Unread relevant entries
        // come before unread non-relevant ones.
        SortableArrayList<ComparisonStudyHolder> copy = new SortableArrayList<ComparisonStudyHolder>(itsUnreadRelevantPriors.size() + itsUnreadNonRelevantPriors.size());
        synchronized (itsPriorsMapSyncLock) {
            copy.addAll(itsUnreadRelevantPriors);
            copy.addAll(itsUnreadNonRelevantPriors);
        }
        return copy;
    }
    
    /** Return a list of other non-relevant priors (if any) */
    public SortableArrayList<ComparisonStudyHolder> getOtherNonRelevantPriors() {
        SortableArrayList<ComparisonStudyHolder> copy = new SortableArrayList<ComparisonStudyHolder>(itsOtherNonRelevantPriors.size());
        synchronized (itsPriorsMapSyncLock) {
            copy.addAll(itsOtherNonRelevantPriors);
        }
        return copy;
    }
    
    /** Return a list of priors which were used as other primary studies (if any) */
    public SortableArrayList<ComparisonStudyHolder> getPriorsAsOtherPrimaryStudies() {
        SortableArrayList<ComparisonStudyHolder> copy = new SortableArrayList<ComparisonStudyHolder>(itsPriorsAsOtherPrimaryStudies.size());
        synchronized (itsPriorsMapSyncLock) {
            copy.addAll(itsPriorsAsOtherPrimaryStudies);
        }
        return copy;
    }

    /** Add the specified other relevant prior */
    public void addOtherRelevantPriors(ComparisonStudyHolder theComparisonStudy) {
        // Adds to both the other-relevant list and the map, keeping the map complete.
        synchronized (itsPriorsMapSyncLock) {
            itsOtherRelevantPriors.add(theComparisonStudy);
            itsPriorsMap.put(theComparisonStudy.getStudyInstanceUid(), theComparisonStudy);
        }
    }

    /** Return the number of priors */
    public int getPriorsSize() {
        int size = 0;
        synchronized (itsPriorsMapSyncLock) {
            size = itsPriorsMap.size();
        }
        return size;
    }

    /** Return a list of sorted priors */
    public SortableArrayList<ComparisonStudyHolder> getSortedAllPriors() {
        // Returns null rather than an empty list when there are no priors.
        SortableArrayList<ComparisonStudyHolder> allComparisonstudies = null;
        synchronized (itsPriorsMapSyncLock) {
            int priorSize = itsPriorsMap.size();
            if(priorSize > 0){
                allComparisonstudies = new SortableArrayList<ComparisonStudyHolder>(priorSize);
                allComparisonstudies.addAll(itsPriorsMap.values());
                allComparisonstudies.sort();
            }
        }
        return allComparisonstudies;
    }
    
    /** Add the prior holder */
    public void addPrior(String theStudyInstanceUID, ComparisonStudyHolder theHolder) {
        // We have to synchronize here, as we could be modifying the map entries as we access it          
        synchronized (itsPriorsMapSyncLock) {
            // Only the map is updated, so this prior appears in ALL and in the sorted list but in
            // no category and not in navigation.
            itsPriorsMap.put(theStudyInstanceUID, theHolder);
        }
    }
    
    /**
     * Returns the prior UIDs as "{a,b}", in unspecified HashSet order. Keys are copied under the
     * lock and then formatted without it.
     */
    public String dumpPriors() {        
        Set<String> uids = new HashSet<String>();
        synchronized(itsPriorsMapSyncLock) {
            uids.addAll( itsPriorsMap.keySet() );
        }
        
        StringBuilder sb = new StringBuilder("{");
        String sep = "";
        String separator = ",";
        for (Object uid : uids) {
            sb.append(sep).append(uid.toString());
            sep = separator;
        }
        return sb.append("}").toString();
    }
    
    /** Return true if this is a prior current in the system */
    public boolean isPrior(String theStudyInstanceUID) {
        boolean result = false;
        // Null or empty UIDs return false without taking the lock.
        if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
            // We have to synchronize here, as we could be modifying the map entries as we access it
            synchronized (itsPriorsMapSyncLock) {
                result = itsPriorsMap.containsKey(theStudyInstanceUID);
            }
        }
        return result;
    }

    /**
     * Returns the holder for the UID, or null for an unknown, null or empty UID.
     */
    public ComparisonStudyHolder getPriorStudyHolder(String theStudyInstanceUID){
        ComparisonStudyHolder priorStudyHolder = null;
        if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
            // We have to synchronize here, as we could be modifying the map entries as we access it
            synchronized (itsPriorsMapSyncLock) {
                priorStudyHolder = itsPriorsMap.get(theStudyInstanceUID);
            }
        }
        return priorStudyHolder;
    }
    
    /* Prior related functionality. */

    /** Returns true if the primary exam in the viewer is from external volume. */
    public boolean isExamFromExternalVolume() {
        return this.itsLaunchableExam.isFromExternalVolume();
    }
    
    /**
     * Returns the primary study info, if available.
     */
    public StudyInfo getPrimaryStudyInfo()
    {
        return this.itsPrimaryStudyInfo;
    }

    /**
     * Sets the primary study info.   If non-null, this also takes care of
     * setting the top-level Study object and the primary study UID.
     */
    public void setPrimaryStudyInfo(StudyInfo theStudyInfo)
    {
        this.itsPrimaryStudyInfo = theStudyInfo;
        this.itsPrimaryStudy = theStudyInfo == null ? null : theStudyInfo.getStudy();
        // The UID is adopted from the study only when none was known yet. The launchable exam is
        // updated and the exam key re-derived so both carry the new UID.
        if (this.itsPrimaryStudyInstanceUID == null && this.itsPrimaryStudy != null) {
            this.itsPrimaryStudyInstanceUID = this.itsPrimaryStudy.getStudyInstanceUID();
            this.itsLaunchableExam.setStudyInstanceUID(this.itsPrimaryStudyInstanceUID);
            this.itsPrimaryExamKey = itsLaunchableExam.getExamKey();
        }
    }

    /**
     * Returns the study locator which this context uses to load
     * prior studies.   May yield null if there is no StudyLocator.
     */
    public StudyLocator getPrimaryStudyLocator() {
        return this.itsPrimaryStudyLocator;
    }
    
    /**
     * Returns the LaunchableExam's RetrievableExam.
     */
    public RetrievableExam getRetrievableExam()
    {
        return itsLaunchableExam.getRetrievableExam();
    }

    /** Return the holder of associated exams details */
    public AssociatedExamsHolder getAssociatedExamsHolder() { 
        return itsAssociatedExamsHolder;
    }

    /* To display status for current study and prior list. */
    public boolean isPrimaryStudyInstanceUID(String theStudyInstanceUID) {
        // After cleanup the UID is null, and this returns false.
        if (itsPrimaryStudyInstanceUID != null) {
            return itsPrimaryStudyInstanceUID.equals(theStudyInstanceUID);
        }
        else { // Shouldn't ever happen
            itsLogger.info("itsPrimaryStudyInstanceUID is null");
            return false;
        }
    }

    /**
     * After cleanup the key is null, and this returns false.
     */
    public boolean isPrimaryExam(ExamKey theExamKey) {
        if (itsPrimaryExamKey != null) {
            return itsPrimaryExamKey.equals(theExamKey);
        }
        else { // Shouldn't ever happen
            itsLogger.info("itsPrimaryExamKey is null");
            return false;
        }
    }

    /**
     * Allow tracking of relevant priors state by replacing dynamic notification data during a launch sequence. 
     *  
     * @param queryResult the query result to process
     */
    public boolean setupPriors(OpenStudyQueryResult queryResult) {
        List<StudySynopsis> anUnreadRelevantSynopsisList = queryResult.getUnreadRelevantStudies();
        
        List<StudySynopsis> anOtherRelevantSynopsisList = queryResult.getOtherRelevantStudies();
        List<StudySynopsis> anUnreadNonRelevantSynopsisList = queryResult.getUnreadStudies();
        List<StudySynopsis> anOtherNonRelevantSynopsisList = queryResult.getOtherStudies();
        boolean priorAdded = false;

        synchronized (itsPriorsMapSyncLock) { // Get sole access to the collections
            final List<String> aAllowedSeriesInstanceUIDs = getAllowedSeriesInstanceUIDs();
            // Priors are only rebuilt when the exam has no series restriction. With a restriction,
            // all lists stay untouched and false is returned, although the same-accession check
            // below still runs.
            if (aAllowedSeriesInstanceUIDs == null || aAllowedSeriesInstanceUIDs.isEmpty()) {

                // Process the non-relevant unread priors first, so relevant processing below takes precedence
                if (setupCategorizedPriors(itsUnreadNonRelevantPriors, anUnreadNonRelevantSynopsisList)) {
                    priorAdded = true;
                }

                // Process all unread and other relevant priors
                if (setupCategorizedPriors(itsUnreadRelevantPriors, anUnreadRelevantSynopsisList)) {
                    priorAdded = true;

                    // If we have case with priors in both unreadRelevantPriors and unreadNonRelevantPriors, then remove from unreadNonRelevantPriors not from unreadRelevantPriors.
                    anUnreadRelevantSynopsisList.forEach(prior -> {
                        // Matching is case-insensitive and runs only when the unread relevant list
                        // was non-null and non-empty. It runs after the unread non-relevant
                        // synopses are processed.
                        for (Iterator<ComparisonStudyHolder> it = itsUnreadNonRelevantPriors.iterator(); it.hasNext();) {
                            ComparisonStudyHolder study = it.next();
                            if (study.getStudyInstanceUid().equalsIgnoreCase(prior.getStudyInstanceUid())) {
                                it.remove();
                            }
                        }
                    });
                }
                if (setupCategorizedPriors(itsOtherRelevantPriors, anOtherRelevantSynopsisList)) {
                    priorAdded = true;
                }

                // Process the non-relevant other priors
                if (setupCategorizedPriors(itsOtherNonRelevantPriors, anOtherNonRelevantSynopsisList)) {
                    priorAdded = true;
                }
                
                // Sort all the lists
                itsUnreadNonRelevantPriors.sort();
                itsUnreadRelevantPriors.sort();
                itsOtherRelevantPriors.sort();
                itsOtherNonRelevantPriors.sort();
            }
        }

        // Check the other lists for items which were actually primary studies
        identifyPriorsWithSameAccessionAsPrimary();
        
        itsLogger.info("setupPriors:  Unread Relevant Priors = " + itsUnreadRelevantPriors.size() +
                ", Other Relevent Priors = " + itsOtherRelevantPriors.size() +
                ", Unread Non-Relevant Priors = " + itsUnreadNonRelevantPriors.size() +
                ", Other Non-Relevant Priors = " + itsOtherNonRelevantPriors.size() +
                ", PriorsAsOtherPrimaryStudies = " + itsPriorsAsOtherPrimaryStudies.size());                
        
        return priorAdded;
    }

    /** 
     * Compare the list of priors by accession number to find any matches with the primary study
     * and place them into a separate list for special handling purposes.  
     */
    private void identifyPriorsWithSameAccessionAsPrimary() {
        // This runs only when the primary summary is known and the same-order list is empty. Once
        // that list has entries, later calls add nothing until replacements or removals empty it
        // again.
        synchronized (itsPriorsMapSyncLock) {
            // If primary study summary is available, we now have sufficient data to process the priors found
            if (itsPrimaryStudySummary != null && itsPriorsAsOtherPrimaryStudies.isEmpty()) {
                // Compare the accession number of each comparison study's synopsis with that of the primary
                for (ComparisonStudyHolder comparisonStudy : itsPriorsMap.values()) {
                    final StudySynopsis studySynopsis = comparisonStudy.getSynopsis();
                    if (studySynopsis != null) {
                        // Accession numbers match case-insensitively: "abc12" matches "ABC12". A
                        // null or empty accession on both sides also counts as a match. A
                        // non-empty accession on only one side never matches.
                        if ((StringUtils.isNullOrEmpty(studySynopsis.getAccessionNumber()) 
                                && StringUtils.isNullOrEmpty(itsPrimaryStudySummary.getAccessionNumber())) // Both nulls 
                                || (studySynopsis.getAccessionNumber() != null && // Both non-nulls 
                                studySynopsis.getAccessionNumber().equalsIgnoreCase(itsPrimaryStudySummary.getAccessionNumber()))) {
                            itsPriorsAsOtherPrimaryStudies.add(comparisonStudy);
                        }
                    }
                }
            }
        }        
    }
    
    /** Create a prior holder for each synopsis in the list and add it to this prior list. 
     * This method must be called from inside a synchronized block to prevent modification during use due to sorting. */
    private boolean setupCategorizedPriors(List<ComparisonStudyHolder> priorList, List<StudySynopsis> synopsisList) {
        // Returns true whenever the synopsis list has at least one entry, whether the entries are
        // new or replacements. Null or empty lists return false.
        boolean added = false;
        if (synopsisList != null) {                       
            for (StudySynopsis aStudySynopsis : synopsisList) {                
                // A fresh holder is built for every synopsis. When one already exists, its window
                // model and prior sequence number are carried over so open sessions and numbering
                // survive the replacement.
                final ComparisonStudyHolder comparisonStudy = new ComparisonStudyHolder(aStudySynopsis);
                // The map key is the synopsis UID as given, matched exactly. A replaced entry is
                // first removed from every category list and then added only to priorList, so its
                // category can change on each query.
                final ComparisonStudyHolder existComparisonStudy = itsPriorsMap.get(aStudySynopsis.getStudyInstanceUid());
                if (existComparisonStudy != null) {
                    // Remove the existing entry from all lists before adding its replacement
                    itsPriorsAsOtherPrimaryStudies.remove(existComparisonStudy);
                    itsUnreadRelevantPriors.remove(existComparisonStudy);
                    itsUnreadNonRelevantPriors.remove(existComparisonStudy);
                    itsOtherRelevantPriors.remove(existComparisonStudy);
                    itsOtherNonRelevantPriors.remove(existComparisonStudy);
                    priorList.remove(existComparisonStudy);

                    // Keep existing sessions which may be open 
                    comparisonStudy.setWindowModel(existComparisonStudy.getWindowModel());

                    // Maintain sequence number on old entries
                    comparisonStudy.setPriorSequenceNumber(existComparisonStudy.getPriorSequenceNumber());

                    // The listener runs while the priors lock is held. Its exceptions are logged
                    // and never stop the remaining synopses from being processed.
                    if (itsPriorReplacedListener != null) {
                        try {
                            itsPriorReplacedListener.priorReplaced(existComparisonStudy.getStudyInstanceUid());
                        }
                        catch (Exception e) {
                            itsLogger.error("Exception encountered in prior replace listener.", e);
                        }            
                    }
                }

                // Add to the list and update the master lookup map for the UID
                itsPriorsMap.put(aStudySynopsis.getStudyInstanceUid(), comparisonStudy);
                priorList.add(comparisonStudy);
                added = true;
            }            
        }
        return added;        
    }
    
    /** Returns the study instance UIDs of the priors of the requested type.
     */
    public String[] getPriorsIDList(PriorTypeRequest type)
    {
        String[] priorsIDList = new String[0];
        synchronized ( itsPriorsMapSyncLock ) {
            List<ComparisonStudyHolder> list = new SortableArrayList<ComparisonStudyHolder>();
            switch (type) {
                case ALL:
                    // ALL is a snapshot of the map in unspecified order. The other cases use the
                    // live lists, which is fine because they are read before the lock is released.
                    list = new ArrayList<ComparisonStudyHolder>(itsPriorsMap.values());
                    break;
                case INSAMEORDER:
                    list = itsPriorsAsOtherPrimaryStudies;
                    break;
                case OTHERNONRELEVANT:
                    list = itsOtherNonRelevantPriors;
                    break;
                case OTHERRELEVANT:
                    list = itsOtherRelevantPriors;
                    break;
                // Unread relevant UIDs come first, then unread non-relevant ones, added to the
                // fresh list created above.
                case ALLUNREAD: {
                    list.addAll(itsUnreadRelevantPriors);
                    list.addAll(itsUnreadNonRelevantPriors);
                    break;
                }
                case UNREADNONRELEVANT:
                    list = itsUnreadNonRelevantPriors;
                    break;
                case UNREADRELEVANT:
                    list = itsUnreadRelevantPriors;
                    break;
                default:
                    itsLogger.warn("Unknown prior type: "+type);
                    break;
            }
            // Unknown types leave the empty list, giving a zero-length array.
            priorsIDList = getStudyInstanceUids( list );
        }
        return priorsIDList;
    }
    
    /** Convert a list of ComparisonStudyHolder's into a list of study instance UIDs */
    private String[] getStudyInstanceUids(List<ComparisonStudyHolder> list) {
        // Never returns null: a null or empty list gives a zero-length array.
        if (list != null && list.size() > 0) {
            String[] result = new String[list.size()];
            for (int i = 0 ; i < list.size() ; i++) {
                result[i] = list.get(i).getStudyInstanceUid();
                
            }
            return result;
        }
        return new String[0];
    }
    
    /** Remove a prior from all lookups and cached lists 
     * @param thePriorStudyInstanceUid UID of the prior to remove 
     */
    public void removePrior(String thePriorStudyInstanceUid) {
        // Null, empty or unknown UIDs are ignored. A known prior is dropped from the map and from
        // every list.
        if (!StringUtils.isNullOrEmpty(thePriorStudyInstanceUid)) {
            synchronized (itsPriorsMapSyncLock) { // Get sole access to the collections
                // Remove all knowledge of it
                ComparisonStudyHolder study = itsPriorsMap.remove(thePriorStudyInstanceUid);
                if (study != null) {
                    itsPriorsAsOtherPrimaryStudies.remove(study);
                    itsUnreadRelevantPriors.remove(study);
                    itsOtherRelevantPriors.remove(study);
                    itsUnreadNonRelevantPriors.remove(study);
                    itsOtherNonRelevantPriors.remove(study);
                }
            }            
        }
    }
    
    /**
     * Retrieves the next or previous prior study instance UID from knowledge of all 
     * prior studies being treated relevant to the current study.
     * 
     * @param theCurrentStudyInstanceUID Prior study UID to use as base for operation
     * @param includeUnread Allow moving into other unread prior studies
     * @param theNext If <code>true</code>, retrieve next UID. Otherwise, retrieve previous.
     * @param theIncludeAll If <code>true</code>, include the prior studies which are not relevant
     * 
     * @return Desired prior (UID) if it can be found, else null.
     */
    public String getPrior(String theCurrentStudyInstanceUID, boolean includeUnread, boolean theNext, boolean theIncludeAll)
    {   
        String aNextStudyInstanceUid = null;
        // The order built below is unread relevant, then unread non-relevant (only when
        // includeUnread), then other relevant, then other non-relevant (only when theIncludeAll).
        // A UID held in two lists appears twice, and indexOf finds its first position.
        List<String> allPriors = new ArrayList<String>();
        final SortableArrayList<ComparisonStudyHolder> tempComparisonStudies = new SortableArrayList<ComparisonStudyHolder>();
        synchronized (itsPriorsMapSyncLock) { // Get sole access to the collections

            // Collect the priors to navigate through
            if (includeUnread) {
                for (ComparisonStudyHolder study: itsUnreadRelevantPriors) {
                    allPriors.add(study.getStudyInstanceUid());
                    tempComparisonStudies.add(study);
                }
                for (ComparisonStudyHolder study: itsUnreadNonRelevantPriors) {
                    allPriors.add(study.getStudyInstanceUid());
                    tempComparisonStudies.add(study);
                }
            }
            for (ComparisonStudyHolder study: itsOtherRelevantPriors) {
                allPriors.add(study.getStudyInstanceUid());
                tempComparisonStudies.add(study);
            }
            if (theIncludeAll) {
                for (ComparisonStudyHolder study: itsOtherNonRelevantPriors) {
                    allPriors.add(study.getStudyInstanceUid());
                    tempComparisonStudies.add(study);
                }
            }
        }

        // Sort priors chronologically if configured
        boolean orderPriorsChronologically = PreferenceManager.getInstance().getPreferenceAsBoolean(
                "orderPriorsChronologically", false);
        // Only the local copy is sorted, so the shared category lists keep their order. The
        // preference is read after the lock is released.
        if (orderPriorsChronologically) {
            tempComparisonStudies.sort();
            allPriors.clear();
            for (ComparisonStudyHolder aComparisonStudy : tempComparisonStudies) {
                allPriors.add(aComparisonStudy.getStudyInstanceUid());
            }
        }

        // The logic below wraps the index back to 0 or the end of the list as necessary
        if (allPriors.size() > 0) {
            // A UID that is not in the list gives -1. Moving next then lands on index 0 and moving
            // previous lands on the last entry. With [A,B,C], next from C is A, previous from A is
            // C, and next from an unknown UID is A. A single-entry list returns that entry.
            int anIndex = allPriors.indexOf(theCurrentStudyInstanceUID);
            if (theNext) {
                anIndex++;
                if (anIndex >= allPriors.size()) {
                    anIndex = 0;
                }               
            }
            else {
                if (--anIndex < 0) {
                    anIndex = allPriors.size()-1;
                }                
            }
            aNextStudyInstanceUid = allPriors.get(anIndex);
        }
        
        return aNextStudyInstanceUid;
    }
    
    /**
     * Helper method to calculate diagnostic status given diagnostic status identifier.
     * @param theStatusID String
     * @return String
     */
    public String getStatusStringByID(String theStatusID) {
        // Display names come from the shared map first, with ClientDisplayUtils used for IDs not
        // in it. This lookup never queries the server.
        String aStatusString= theStatusID;
        if(itsDiagnosticStatusDisplayNameMap !=null && itsDiagnosticStatusDisplayNameMap.containsKey(theStatusID)) {
            aStatusString= itsDiagnosticStatusDisplayNameMap.get(theStatusID);
        }
        else {
            aStatusString= ClientDisplayUtils.getStatusName(theStatusID);
        }
        return aStatusString;
    }

    /**
     * Return the display name for the diagnostic status of the study with the StudyInstanceUID="theStudyInstanceUID".
     * This will be called to display the status of prior studies in the prior panel.
     * @param theStudyInstanceUID
     * @return
     */
    public String getStudyStatusString(String theStudyInstanceUID) {
        itsLogger.debug("getStudyStatusString() : Called.");
        String aStatusString= null;
        // Studies whose locator is a file URL never query the server and always show "LOCAL
        // STUDY".
        if(getStudyLocator(theStudyInstanceUID).isFileURL()) {
            aStatusString= "LOCAL STUDY";
        }
        else {
            String aStatusID = null;

            // The synopsis status is used only after the shared display-name map has been filled.
            // Until then, the status service is asked so that the map can be populated.
            StudySynopsis aStudySynopsis= getStudySynopsis(theStudyInstanceUID);

            // If we have the status grouping loaded, take it.
            if(aStudySynopsis != null && aStudySynopsis.getDiagnosticStatus() != null && !itsDiagnosticStatusDisplayNameMap.isEmpty()){
                aStatusID = aStudySynopsis.getDiagnosticStatus();
            }
            else {
                // Fetch the status from the workflow status service
                List<UIStatusUpdateOption> aStatusUpdateOptionList = null;
                // Status dimension 0 supplies the initial status ID. Any failure, including a null
                // bean, shows an error dialog and ends with an empty status string.
                try {                
                    UIWorkflowStatusUpdateBean updateBean = getStatusUpdateBean(new ExamKey(theStudyInstanceUID), false);
                    UIStatusDimensionUpdateForm aForm = updateBean.getDimension(0);
                    aStatusID = aForm.getInitialStatusID();
                    aStatusUpdateOptionList = aForm.getStatuses();
                }
                catch (Exception e) {
                    SynthDialog.showMessageDialogInEventThread("Error Retrieving Study Status from Server", "Study Load Error", 0);
                    itsLogger.warn("getStudyStatusString: Unknown exception while retrieving study. SUID :- "+theStudyInstanceUID, e);
                    aStatusID = null;
                    aStatusUpdateOptionList = null;
                }

                if(aStatusUpdateOptionList != null){
                    synchronized ( itsDiagnosticStatusDisplayNameMap ) {
                        // The shared map is filled only once, from the first successful response,
                        // and later option lists are ignored.
                        if ( itsDiagnosticStatusDisplayNameMap.isEmpty() ) {
                            for(UIStatusUpdateOption anOption : aStatusUpdateOptionList){
                                itsDiagnosticStatusDisplayNameMap.put(anOption.getStatusID(),anOption.getDisplayName());
                            }
                        }
                    }
                }
            }
            // A null or empty status yields "" rather than null.
            if (StringUtils.isNullOrEmpty(aStatusID)) {
                itsLogger.warn("getStudyStatusString: status unavailable");
                aStatusString = "";
            }
            else {
                aStatusString= getStatusStringByID(aStatusID);
            }
        }
        itsLogger.debug("getStudyStatusString() : Exit");
        return aStatusString;
    }

    /**
     * True when the map holds any prior, including ones not in a category list.
     */
    public boolean isPrimaryStudyHasPriors(){
        synchronized ( itsPriorsMapSyncLock ) {
            return !itsPriorsMap.isEmpty();
        }
    }
    
    /**
     * @return the list of relevant prior studies
     */
    public List<StudySynopsis> getRelevantPriorsSynopsisList(){
        // Unread relevant synopses are added first, then other relevant ones, into a new list
        // owned by the caller.
        List<StudySynopsis> aStudySynopsisList = new ArrayList<StudySynopsis>();
        synchronized ( itsPriorsMapSyncLock ) {
            itsUnreadRelevantPriors.forEach(e -> aStudySynopsisList.add( e.getSynopsis() ));
            itsOtherRelevantPriors.forEach(e -> aStudySynopsisList.add( e.getSynopsis() ));
        }
        return aStudySynopsisList;
    }
        
    /**
     * Set prior studies details to audit QC editor as a collections.
     * @param theOpenStudyDetails this contains all prior studies details as a collections.
     */
    public synchronized void setStudyDetailsForQCEditor(OpenStudyDetails theOpenStudyDetails) {
        StopWatch stopWatch = new StopWatch("PROFILE: setStudyDetailsForQCEditor(): ");
        stopWatch.start();
        
        // Each call replaces these collections with fresh ones, so lists returned by earlier
        // getter calls are not updated.
        itsPCSMatchedPriorStudyList = new Vector<String>();
        itsSOPMatchedPriorStudyList = new ArrayList<Vector<String>>();
        itsMPIMatchedPriorStudyList = new ArrayList<Vector<String>>();
        itsConsolidatedPatientInfoBasedOnPCS = new HashMap<String, PatientInfo>();
        itsPriorStudyInfo = new ArrayList<com.torvodor.viewer.remote.client.StudyInfo>();
        
        itsPCSMatchedPriorStudyList.addAll(theOpenStudyDetails.getPcsMatchedPriorsList());
        // Get MPI matched prior list for segregating SOP and MPI matched priors
        List<String> mpiMatchedPriorStudyList = new ArrayList<String>();
        
        for (com.torvodor.viewer.remote.client.StudySynopsis priorStudySynopsis : theOpenStudyDetails.getPriorStudySynopsisList()) {
            String priorStudyInstanceUID=priorStudySynopsis.getStudyInstanceUid();
            // MPI-matched UIDs are collected first so that the tokens below can be split into MPI
            // and SOP groups.
            if (priorStudySynopsis.isMPIMatch()) {
                mpiMatchedPriorStudyList.add(priorStudyInstanceUID);
            }
            // Every study other than the primary is registered as a prior
            if (priorStudyInstanceUID != null && !priorStudyInstanceUID.equals(itsPrimaryStudyInstanceUID)) {
                // Every prior with a UID other than the primary is put into the priors map only,
                // not into any category list. Any existing holder with that UID is replaced
                // without keeping its window model.
                final ComparisonStudyHolder comparisonStudy = new ComparisonStudyHolder(WebServiceClientUtils.convertStudySynopsis(priorStudySynopsis));
                itsPriorsMap.put(priorStudyInstanceUID, comparisonStudy);                
            }
        }
        
        // segregate SOPinstances and MPInstances matching studies.
        List<String> nonPCSMatchedPriorsList = theOpenStudyDetails.getNonPCSMatchedPriorsList();
        if (nonPCSMatchedPriorsList != null) {
            for (String studies : nonPCSMatchedPriorsList) {
                // StringTokenizer treats each character of "#,#" as its own delimiter, so both '#'
                // and ',' split tokens and runs of them collapse. For example "1.2#,#3.4" and
                // "1.2,3.4" both yield "1.2" and "3.4", and no empty tokens are produced.
                StringTokenizer stokenizer = new StringTokenizer(studies, "#,#");
                Vector<String> sopStudies = new Vector<String>(); 
                Vector<String> mpiStudies = new Vector<String>();
                while (stokenizer.hasMoreTokens()) {
                    String suid = stokenizer.nextToken();
                    if (mpiMatchedPriorStudyList.contains(suid)) {
                        mpiStudies.add(suid);                            
                    } else {
                        sopStudies.add(suid);
                    }
                }
                // One vector per input entry is kept for each kind, and empty vectors are skipped.
                if (!sopStudies.isEmpty()) {
                    itsSOPMatchedPriorStudyList.add(sopStudies);
                }
                if (!mpiStudies.isEmpty()) {
                    itsMPIMatchedPriorStudyList.add(mpiStudies);
                }
                                    
            }
        }
        
        // Create PatientInfo Map based on the studies and PatientInfo matched for PCS coz MultiStudy Concept.
        List<PatientInfo> consolidatedPatientInfoBasedOnPCS = theOpenStudyDetails.getConsolidatedPatientInfoBasedOnPCS();
        for (PatientInfo patientInfo : consolidatedPatientInfoBasedOnPCS) {
            PatientInfo newPatInfo = new PatientInfo();
            newPatInfo.setId(patientInfo.getId());
            newPatInfo.setPatientDob(patientInfo.getPatientDob());
            newPatInfo.setPatientId(patientInfo.getPatientId());
            newPatInfo.setPatientName(patientInfo.getPatientName());
            newPatInfo.setPatientSex(patientInfo.getPatientSex());
            newPatInfo.setPtIdIssuer(patientInfo.getPtIdIssuer());
            newPatInfo.setConsolidationRequired(patientInfo.isConsolidationRequired());
            List<String> studiesUIDS = patientInfo.getStudiesUsedForConsolidation();
            // Every study used for consolidation maps to the same copied PatientInfo. A later
            // patient listing the same UID overwrites the earlier one.
            for (String studyUIDs : studiesUIDS) {
                itsConsolidatedPatientInfoBasedOnPCS.put(studyUIDs, newPatInfo);
            }
        }
        
        itsPriorStudyInfo.addAll(theOpenStudyDetails.getPriorStudyInfoList());
        // The ready flag is set last, after every collection has been filled.
        setPriorsDataReadyForQC(true);
        itsLogger.info(stopWatch.formatTime(" >>>End"));
    }

    /**
     * Reports whether the QC prior details are currently loaded.
     */
    public boolean isPriorsDataReadyForQC() {
        return itsPriorsDataReadyForQC;
    }

    private void setPriorsDataReadyForQC(boolean isFreshData) {
        this.itsPriorsDataReadyForQC = isFreshData;
    }

    /**
     * Returns the collections list of prior studies uids which are matched for PCS.
     * @return itsPCSMatchedPriorStudyList matched list of uids.
     */
    public List<String> getPCSMatchedStudyList() {
        return itsPCSMatchedPriorStudyList;
    }

    /**
     * Returns the list of prior studies matching SOP
     * @return itsSOPMatchedPriorStudyList 
     */
    public List<Vector<String>> getSOPMatchedStudyList() {
        return itsSOPMatchedPriorStudyList;
    }

    /**
     * Returns the list of prior studies matching MPI
     * @return itsMPIMatchedPriorStudyList 
     */
    public List<Vector<String>> getMPIMatchedStudyList() {
        return itsMPIMatchedPriorStudyList;
    }


    /**
     * Get the consolitatedPatientInfoBasedOnPCS.
     * @return the consolitatedPatientInfoBasedOnPCS.
     */
    public Map<String, PatientInfo> getConsolitatedPatientInfoBasedOnPCS() {
        return itsConsolidatedPatientInfoBasedOnPCS;
    }

    /**
     * Returns the live list, which is null before the QC setup and after the QC data is cleared.
     */
    public List<com.torvodor.viewer.remote.client.StudyInfo> getPriorStudyInfos() {
        return itsPriorStudyInfo;
    }
        
    /**
     * Cleans the Prior Studies details.
     */
    public void clearPriorsStudyDetailsLoadedForQC() {
        // The flag is cleared first. Clearing also empties any list previously handed out by the
        // getters, and afterwards the getters return null.
        setPriorsDataReadyForQC(false);
        if (itsPCSMatchedPriorStudyList != null) {
            itsPCSMatchedPriorStudyList.clear();
            itsPCSMatchedPriorStudyList = null;
        }
        if (itsSOPMatchedPriorStudyList != null) {
            itsSOPMatchedPriorStudyList.clear();
            itsSOPMatchedPriorStudyList = null;    
        }
        if (itsMPIMatchedPriorStudyList != null) {
            itsMPIMatchedPriorStudyList.clear();
            itsMPIMatchedPriorStudyList = null;    
        }
        if (itsConsolidatedPatientInfoBasedOnPCS != null) {
            itsConsolidatedPatientInfoBasedOnPCS.clear();
            itsConsolidatedPatientInfoBasedOnPCS = null;
        }
        if (itsPriorStudyInfo != null) {
            itsPriorStudyInfo.clear();
            itsPriorStudyInfo = null;
        }
    }
    
    /**
     * Return the allowed series instance UIDs for the primary exam.
     * This could be <code>null</code> or empty if all series are allowed.
     */
    public List<String> getAllowedSeriesInstanceUIDs()
    {
        return this.itsLaunchableExam.getAllowedSeriesUIDs();
    }
    
    /**
     Reset this context other than to clear related UI elements.
     <code>@param freeStudyInfo</code> Set to false to preserve in-memory study data.
     */
    public synchronized void cleanUpPrimaryStudyInfo(boolean freeStudyInfo) {
        // With freeStudyInfo false, the study info is neither freed nor dropped.
        if (itsPrimaryStudyInfo != null && freeStudyInfo) {
            itsPrimaryStudyInfo.freeInstance();
            this.itsPrimaryStudyInfo = null;
        }
        // After this, methods that delegate to the launchable exam cannot be used until a new exam
        // is set. The locator and status caches are left as they are.
        itsLaunchableExam = null;
        itsPrimaryStudyInstanceUID = null;
        itsPrimaryExamKey = null;
        itsPrimaryStudyLocator = null;
        itsPrimaryStudy  = null;
        itsPrimaryStudySummary = null;        
        itsAssociatedExamsHolder.clear();
        
        // Be sure to also clear all prior lists, because they need to be built for the new study 
        itsOtherRelevantPriors.clear();
        // These lists and the map are cleared here without taking itsPriorsMapSyncLock.
        itsUnreadRelevantPriors.clear();
        itsUnreadNonRelevantPriors.clear();
        itsOtherNonRelevantPriors.clear();
        itsPriorsAsOtherPrimaryStudies.clear();
        itsPriorsMap.clear();
    }

    /**
     * Removes every series of the study which is not in the allowed list.
     * @param theStudyInfo
     * @param theAllowedSeriesInstanceUIDs
     */
    public static void removeAllOtherSeries(StudyInfo theStudyInfo
            , List<String> theAllowedSeriesInstanceUIDs
    ) {

        if (theStudyInfo == null) {
            return;
        }
        Study aStudy = theStudyInfo.getStudy();
        if (aStudy == null) {
            return;
        }
        // theAllowedSeriesInstanceUIDs must not be null. An empty list removes every series.
        List<Series> aDicomSeriesList = aStudy.getDICOMSeriesList();
        String aSeriesInstanceUID ;
        for (Series aSeries : aDicomSeriesList) {
            aSeriesInstanceUID = aSeries.getSeriesInstanceUID();
            // Series are removed from the study while its series list is being iterated.
            if (!theAllowedSeriesInstanceUIDs.contains(aSeriesInstanceUID)) {
                aStudy.removeSeries(aSeriesInstanceUID);
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("Removing the series from study : "+aSeriesInstanceUID);
                }
            }
        }
    }
    
    /**
     * This method determines the list of studies to be locked.
     * If the primary study is not FI, unread priors are selected according to the user's
     * privileges (vw.set.status.for.multi.unread.in.one.session, vw.lock.same.exam.studies)
     * and the unread study grouping preference.
     * @return The list of priors to lock.
     */
    public List<ExamKey> getPriorStudyUidsToLock() {
        List<ExamKey> aListOfStudiesToLock = new ArrayList<ExamKey>();
        UIWorkflowStatusUpdateBean primaryUpdateBean = getStatusUpdateBean(itsPrimaryExamKey, false);
        // A primary whose diagnostic status is "FI" never locks priors, so an empty list is
        // returned, as it is when the primary status bean is unavailable.
        if (primaryUpdateBean != null && ! "FI".equals(primaryUpdateBean.getDiagnosticDimension().getInitialStatusID())) {
            PreferenceManager aPrefMgr = PreferenceManager.getInstance();
            boolean userPrivilegeLockAllStudies = aPrefMgr.hasPrivilege("vw.set.status.for.multi.unread.in.one.session");
            boolean userPrivilegeLockAllStudiesOfSameOrder = aPrefMgr.hasPrivilege("vw.lock.same.exam.studies");

            if (userPrivilegeLockAllStudies || userPrivilegeLockAllStudiesOfSameOrder) {   // Check for user privileges                                                                                        
                String prefValue = aPrefMgr.getPreference("unreadStudyGrouping");

                // Defaults to READ_ALL when the preference is missing or invalid
                EnumPreferenceTypes.UnreadStudyGrouping unreadStudyGroupLockingPref = EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL;
                // valueOf throws on a null or unknown name, and both cases fall back to READ_ALL.
                try {
                    unreadStudyGroupLockingPref = EnumPreferenceTypes.UnreadStudyGrouping.valueOf(prefValue);
                }
                catch (Exception e) {
                    unreadStudyGroupLockingPref = EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL;
                }
                
                // Get sole access to the prior list during the locking operation
                synchronized ( itsPriorsMapSyncLock ) {
                    SortableArrayList<ComparisonStudyHolder> allUnreadPriors = new SortableArrayList<ComparisonStudyHolder>();
                    allUnreadPriors.addAll( itsUnreadRelevantPriors );
                    allUnreadPriors.addAll( itsUnreadNonRelevantPriors );
                    for (ComparisonStudyHolder aComparisonStudy : allUnreadPriors) {
                        StudySynopsis aStudySynopsis = aComparisonStudy.getSynopsis();
                        // The alternatives are OR'ed. READ_ALL locks every unread prior. The
                        // same-order privilege alone locks priors whose accession, issuer and
                        // patient ID equal the primary's. READ_RELEVANT locks unread relevant
                        // priors, and READ_SAME_MODALITY locks priors with the same modality.
                        // Without a primary study, or a value of it, these comparisons match nothing.
                        if ( (userPrivilegeLockAllStudies || userPrivilegeLockAllStudiesOfSameOrder) 
                                && ((unreadStudyGroupLockingPref == EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL)
                                    || (    (userPrivilegeLockAllStudiesOfSameOrder)
                                            && ((itsPrimaryStudy != null && itsPrimaryStudy.getAccessionNumber() != null && itsPrimaryStudy.getAccessionNumber().equals(aStudySynopsis.getAccessionNumber()))
                                                    && (itsPrimaryStudy.getPtIDIssuer() != null && itsPrimaryStudy.getPtIDIssuer().equals(aStudySynopsis.getPtIdIssuer()))
                                                    && (itsPrimaryStudy.getPatientID() != null && itsPrimaryStudy.getPatientID().equals(aStudySynopsis.getPatientId()))
                                                )
                                    )
                                    || (    (unreadStudyGroupLockingPref == EnumPreferenceTypes.UnreadStudyGrouping.READ_RELEVANT)
                                            && (itsUnreadRelevantPriors.contains(aComparisonStudy))) 
                                    || (    (unreadStudyGroupLockingPref == EnumPreferenceTypes.UnreadStudyGrouping.READ_SAME_MODALITY)
                                            && (itsPrimaryStudy != null && itsPrimaryStudy.getModality() != null && itsPrimaryStudy.getModality().equals(aStudySynopsis.getModality())))
                                    )) {
                            ExamKey examKey = new ExamKey( aComparisonStudy.getStudyInstanceUid() );
                            if ( ! aListOfStudiesToLock.contains(examKey)) {
                                // Keys already present or already locked in this session are
                                // skipped, so each exam appears at most once.
                                if ( ! ImageViewerContainer.isExamLockedInCurrentSession( examKey ) ) {
                                    aListOfStudiesToLock.add( examKey );
                                }
                            }
                        }
                    }
                }
            }
        }
        return aListOfStudiesToLock;    
    }    
    
    /**
     * Checks whether any prior with the same accession as the primary also belongs to the same patient.
     */
    public boolean isDuplicateStudiesFound() {
        synchronized ( itsPriorsMapSyncLock ) {
            // Summaries are checked before synopses, and either one matching the primary's patient
            // ID and issuer is enough. The primary study must be set.
            if ( itsPriorsAsOtherPrimaryStudies != null ) {
                for ( ComparisonStudyHolder comparisonStudy : itsPriorsAsOtherPrimaryStudies ) {
                    StudySummary comparisonStudySummary = comparisonStudy.getSummary();
                    if ( comparisonStudySummary != null ) {
                        if ( ( getPrimaryStudy().getPatientID() != null )
                                && ( getPrimaryStudy().getPatientID().equals( comparisonStudySummary.getPatientId() ) )
                                && ( getPrimaryStudy().getPtIDIssuer() != null )
                                && ( getPrimaryStudy().getPtIDIssuer().equals( comparisonStudySummary.getPtIdIssuer() ) )
                                ) {
                            return true;
                        }
                    }
                    StudySynopsis comparisonStudySynopsis = comparisonStudy.getSynopsis();
                    if ( comparisonStudySynopsis != null ) {
                        if ( ( getPrimaryStudy().getPatientID() != null )
                                && ( getPrimaryStudy().getPatientID().equals( comparisonStudySynopsis.getPatientId() ) )
                                && ( getPrimaryStudy().getPtIDIssuer() != null )
                                && ( getPrimaryStudy().getPtIDIssuer().equals( comparisonStudySynopsis.getPtIdIssuer() ) )
                                ) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds a stand-alone primary Study for an order without images, taking accession, patient ID
     * and issuer from the primary exam key, which must be set. The study UID stays null and the
     * study info is untouched.
     */
    public void setOrderExamInfo(OrderExamInfo theOrderExamInfo) {
        itsPrimaryStudy = new Study();
        itsPrimaryStudy.setStudyInstanceUID(null);
        itsPrimaryStudy.setAccessionNumber(itsPrimaryExamKey.getAccessionNumber());
        itsPrimaryStudy.setPatientID(itsPrimaryExamKey.getPatientID());
        itsPrimaryStudy.setPtIDIssuer(itsPrimaryExamKey.getIpid());
        itsPrimaryStudy.setStudyDescription(theOrderExamInfo.getDescription());
        itsPrimaryStudy.setModality(theOrderExamInfo.getModality());
        itsPrimaryStudy.setPatientName(theOrderExamInfo.getPatientName());
        itsPrimaryStudy.setPatientSex(theOrderExamInfo.getPatientSex());
        itsPrimaryStudy.setPatientBirthDate(theOrderExamInfo.getPatientDob());
        // A missing order date gives "n/a" for both the date and the time.
        final String aDateString = (theOrderExamInfo.getDateTime() != null) ? UIUtilities.formatDate(theOrderExamInfo.getDateTime()) : "n/a";
        final String aTimeString = (theOrderExamInfo.getDateTime() != null) ? UIUtilities.formatTime(theOrderExamInfo.getDateTime()) : "n/a";
        itsPrimaryStudy.setStudyDate(aDateString);
        itsPrimaryStudy.setStudyTime(aTimeString);
    }
    
    public enum PriorTypeRequest {
        ALL,
        OTHERNONRELEVANT,
        OTHERRELEVANT,
        UNREADNONRELEVANT,
        UNREADRELEVANT,
        /**
         * INSAMEORDER returns the priors whose accession number matched the primary's.
         */
        ALLUNREAD,             // Convenience request that returns both UNREADNONRELEVANT & UNREADRELEVANT together.
        INSAMEORDER;
    }
}
