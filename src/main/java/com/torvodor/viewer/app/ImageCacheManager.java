/*
 * Keeps one daemon thread that pre-loads image frames of open studies into the frame cache before
 * they are viewed. Viewers, their studies and their image sets are tracked as nested cache models.
 * run() picks the next uncached image set, walks its positions outward from a start image and
 * queues one loading request per position on a shared to-do list, which low-priority ImageLoader
 * threads drain. Finished requests come back through addCompletedRequest to a handler thread that
 * marks positions cached and reports 3D progress. Callers change priority from short-lived helper
 * threads that cancel the current set, set the current viewer, study and set, and wake the loop
 * through itsRunningLock; pausing moves queued requests aside until continueCaching restores them.
 */
package com.torvodor.viewer.app;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.CacheImageLoadingRequest;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageLoader;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ImageState;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.preferences.ClosestServerManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * This class manages the pre-caching of images for the viewer
 * It runs by himself in an independent thread that wakes up when the viewer app
 * starts to cache. The precaching sequence of a study can be set, and the currently
 * visible image set can be made the precaching priority by using cacheImageSet(ImageSet, int)
 */
public class ImageCacheManager extends Thread {
    /**
     * logger.
     */
    private final static Logger itsLogger = Logger.getLogger(ImageCacheManager.class);
    /**
     * Guards the lazy creation in getInstance so concurrent first calls build only one manager.
     */
    private final static Object itsInstanceLock = new Object();
    private static ImageCacheManager itsInstance;
    /**
     * Keyed by the primary study UID of each viewer; insertion order decides which uncached viewer
     * findNextViewer returns first. Most access happens under this object's monitor.
     */
    private final LinkedHashMap<String, ViewerCacheModel> itsViewers =
            new LinkedHashMap<String, ViewerCacheModel>();
    /**
     * Current image set, study and viewer are read and written through accessors that hold
     * itsUseCurrentSetLock; findNextImageSetToCache starts its search from them.
     */
    private ImageSetCacheModel itsCurrentImageSet;
    /**
     * Set by setCurrentImageSet only when the chosen set is the one shown in itsActiveWindow;
     * setActiveWindow uses its cached state to decide whether a window change needs re-caching.
     */
    private ImageSetCacheModel itsActiveWindowImageSet;
    private StudyCacheModel itsCurrentStudy;
    private ViewerCacheModel itsCurrentViewer;
    /**
     * run() waits on this monitor while not running, and unlockCaching notifies it after setting
     * the running flag.
     */
    private final Object itsRunningLock = new Object();
    /**
     * Pairs notifyStopCaching with stopCachingAndWaitUntilDone, so a waiter sees the running flag
     * drop.
     */
    private final Object itsImageCachingStoppedLock = new Object();
    /**
     * Held while loader threads are created, started or terminated, and while the thread count and
     * loader array are replaced.
     */
    private final Object itsThreadsRestartLock = new Object();
    /**
     * Held while the cancel flag is set or read and while run() resets it and picks the next set,
     * so a priority change cannot interleave with that pick.
     */
    private final Object itsCancelCurrentSetLock = new Object();
    private final Object itsUseCurrentSetLock = new Object();
    /**
     * Blocking 3D callers wait here until itsPrecaching3D turns false.
     */
    private final Object its3DFinishedLock = new Object();
    /**
     * Held while pending sequence fields are written or applied.
     */
    private final Object itsChangePrecachingSequenceLock = new Object();
    /* fields used to set the precaching sequence */
    private String itsPendingStudyInstanceUid = null;
    /**
     * Pending sequence request, written by setPrecachingSequence and consumed by
     * updatePrecachingSequence on the manager thread.
     */
    private String itsPendingPrecachingStudyInstanceUid = null;
    private ArrayList<ImageSetSequence> itsPendingSequence = null;
    /**
     * True while the run loop is working through image sets; volatile because helper threads, the
     * handler thread and callers read it without a lock.
     */
    private volatile boolean itsRunning = false;
    /**
     * When false, unlockCaching refuses to wake the run loop.
     */
    private volatile boolean itsEnabled = true;
    /**
     * Set by priority changes and stopCaching; doCacheImageSet and cacheImage return as soon as
     * they see it, ending work on the current set.
     */
    private volatile boolean itsCancelCurrentSet = false;    
    /**
     * One slot per loader thread; its length follows itsTotalThreads, and slots are set to null on
     * termination so startImageLoadingThreads builds fresh threads.
     */
    private ImageLoader[] itsCacheImageLoaders;
    private int itsTotalThreads;
    /**
     * The window whose image set drives linked-window caching in run().
     */
    private Series2DWindow itsActiveWindow = null;
    /**
     * Windows linked to the active window; their image sets are cached together with the active
     * set. Guarded by its own monitor.
     */
    private ArrayList<Series2DWindow> itsActiveWindows = new ArrayList<Series2DWindow>();    
    private CompletedRequestHandlerThread itsCompletedRequestHandlerThread;
    /**
     * Queue shared with every ImageLoader; its monitor is also used to wake the loaders and the
     * to-do monitor thread.
     */
    private final LinkedList<DefaultImageLoadingRequest> itsToDoList = new LinkedList<DefaultImageLoadingRequest>();
    /**
     * Completed requests waiting for CompletedRequestHandlerThread; guarded by its own monitor.
     */
    private final Deque<CacheImageLoadingRequest> itsCompletedList = new ArrayDeque<CacheImageLoadingRequest>();
    private final ImageFrameCache itsCache = ImageFrameCache.getInstance();
    /**
     * True while a 3D image set is being pre-cached; most entry points refuse new work while it is
     * set.
     */
    private AtomicBoolean itsPrecaching3D = new AtomicBoolean(false);
    private RenderContext.RenderingContextLoadListener its3DListener = null;
    /**
     * Image set being loaded for 3D rendering, or null.
     */
    private ReadOnlyImageSet its3DImageSet = null;
    /**
     * Set when the 3D set model was reset for a new 3D load; once that model is cached again,
     * findNextImageSetToCache returns null and the cycle ends.
     */
    private AtomicBoolean its3DImageSetUncached = new AtomicBoolean(false);
    private static final boolean DISABLE_PRECACHING_SEQUENCE = false;
    /**
     * Largest jump, in images, within the same window that is followed without re-prioritising the
     * set.
     */
    private static final int PRECACHING_DELTA = 100;
    /**
     * Used when the preference is missing or outside 1..8.
     */
    private static final int DEFAULT_THREAD_COUNT = 2;
    /**
     * Runs delayed continueCaching calls scheduled by timedResumeCaching.
     */
    private final ScheduledExecutorService itsResumeCachingScheduler = Executors.newSingleThreadScheduledExecutor();
    private final Object schedulerLock = new Object();
    /**
     * The one pending delayed resume, or null; guarded by schedulerLock.
     */
    private ScheduledFuture itsResumeCachingTaskFuture;
    /**
     * Holds single-frame requests taken off the to-do list while paused.
     */
    private final LinkedList<DefaultImageLoadingRequest> itsPausedToDoList = new LinkedList<>();
    /**
     * Guarded by itsPausedLock; decides whether new single-frame requests go to the to-do list or
     * the paused list.
     */
    private boolean itsPaused = false;
    private final Object itsPausedLock = new Object();
    private final Object its3DPrecachingLockObject = new Object();
    private final boolean standaloneMode;
    /**
     * In standalone mode, multi-frame requests made while paused wait here instead of going to the
     * MF requests manager.
     */
    private final List<DefaultImageLoadingRequest> itsMFPausedToDoList = new ArrayList<>();
    /**
     * Held by weak reference, so a registered cache that is no longer referenced elsewhere drops
     * out without unregistering.
     */
    private final WeakReferenceLinkedList<PausableCaching> itsPausableCaches = new WeakReferenceLinkedList<>();
    /**
     * Last state sent to the pausable caches; guarded by the itsPausableCaches monitor.
     */
    private boolean itsPausedCaches = false;
    /**
     * Image sets with a linked-window caching request already in flight, so setLinkedWindow starts
     * at most one request per set until the helper thread removes it.
     */
    private List<ImageSet> pendingLinkedWindowRequests = new ArrayList<>();

    /**
     * Implementations are told to pause while cache requests wait on the to-do list and to resume
     * once it is empty.
     */
    public interface PausableCaching {
        void setPaused(boolean thePaused);
    }

    public void registerPausableCaching(final PausableCaching pausable) {
        // Only a weak reference is kept, so the caller must keep its own strong reference for
        // notifications to keep arriving.
        itsPausableCaches.add(pausable);
    }

    public void unRegisterPausableCaching(final PausableCaching pausable) {
        itsPausableCaches.remove(pausable);
    }

    public boolean isPausedCaches() {
        synchronized (itsPausableCaches) {
            return itsPausedCaches;
        }
    }

    /**
     * Notifies only on a change of state, so the monitor thread calling this every second does not
     * flood listeners. A listener that throws is logged and the rest are still called.
     */
    private void setPausableCaches(boolean theState) {
        synchronized (itsPausableCaches) {
            if (itsPausedCaches != theState) {
                itsPausedCaches = theState;
                for (PausableCaching cache : itsPausableCaches.getReferents()) {
                    try {
                        cache.setPaused(theState);
                    } catch (Exception e) {
                        itsLogger.warn("Failed to pause caching.", e);
                    }
                }
            }
        }
    }

    /**
     * Daemon thread that checks each second, or when the to-do list is notified, whether requests
     * are queued, and pauses registered caches while they are.
     */
    private void startTodoMonitor() {
        Thread aThread = new Thread("CachingTodoMonitor") {
            public void run() {
                while (true) {
                    boolean pauseCaches = false;
                    synchronized (itsToDoList) {
                        try {
                            // Woken early by the notifyAll calls in loadImage, clearToDoList and
                            // continueCaching; otherwise it times out after one second and
                            // re-checks.
                            itsToDoList.wait(1000);
                            pauseCaches = itsToDoList.size() > 0;
                        } catch (InterruptedException e) {
                        }
                    }
                    // Called after the to-do lock is released, so listener callbacks never run
                    // while loaders are blocked on that list.
                    setPausableCaches(pauseCaches);
                }
            }
        };
        aThread.setDaemon(true);
        aThread.start();
    }
       
    /**
     * Create a new ImageCacheManager
     */
    private ImageCacheManager() {
        super("ImageCacheManager");
        this.setDaemon(true); // will automatically quit when app quits
        // Thread count comes from a preference; for example a value of 12 or 0 falls back to 2
        // threads, while 4 is kept.
        this.itsTotalThreads = PreferenceManager.getInstance().getPreferenceAsInt("precachingPriority", DEFAULT_THREAD_COUNT);
        if (itsTotalThreads < 1 || itsTotalThreads > 8) {
            itsTotalThreads = DEFAULT_THREAD_COUNT;
        }
        itsLogger.info("ImageCacheManager threadCount is: " + itsTotalThreads);
        itsCacheImageLoaders = new ImageLoader[itsTotalThreads];
        // Read once; standalone mode changes how multi-frame requests behave while paused.
        standaloneMode = PreferenceManager.getInstance().getServerConfiguration().isStandaloneMode();
    }

    /**
     * Get the instance of the ImageCacheManager
     */
    public static ImageCacheManager getInstance() {
        synchronized(itsInstanceLock) {
            if (itsInstance == null) {
                // Construction only reads preferences; the thread does not run until start() is
                // called, and unlockCaching logs an error and does nothing before that.
                itsInstance = new ImageCacheManager();
            }
            return itsInstance;
        }
    }

    /**
     * Start ImageCacheManager. It start a thread that waits for
     * notification to start precaching
     */
    public void start() {
        // The monitor thread is started before the manager thread, so paused caches are tracked
        // from the first queued request.
        startTodoMonitor();
        super.start();
    }

    /**
     * Main ImageCacheManager caching cycle
     */
    public void run() {
        // Keeps the last chosen set across iterations; each outer pass sleeps until woken,
        // restarts loaders, then caches sets until none remain or an error ends the pass.
        ImageSetCacheModel aSet = null;
        while (true) {
            try {
                synchronized (itsRunningLock) {
                    // The loop re-checks the flag so a spurious wakeup does not start caching.
                    while (!isRunning()) {
                        itsLogger.debug("Waiting to be signalled on itsRunningLock");
                        itsRunningLock.wait();
                        itsLogger.debug("Resume running");
                    }
                }
                // Loaders are started again on every wake-up because stopCaching terminates them
                // and clears their slots.
                startImageLoadingThreads();
                while (isRunning()) {
                    aSet = null;
                    synchronized(itsCancelCurrentSetLock) {
                        // Reset under the same lock that priority changes use, so a request
                        // arriving after this line cancels the set about to be cached instead of
                        // being lost.
                        itsCancelCurrentSet = false;
                        aSet = findNextImageSetToCache();
                    }
                    synchronized (itsChangePrecachingSequenceLock) {
                        // Pending sequences are applied between sets so a new order takes effect
                        // on the next pick.
                        updatePrecachingSequence();
                    }
                    if (aSet == null) {
                        // Nothing left in any viewer: the loop returns to waiting until
                        // unlockCaching is called again.
                        setRunning(false);
                        itsLogger.debug("Pre-caching finished.");
                        break;
                    } else {
                        if (itsLogger.isDebugEnabled()) {
                            itsLogger.debug("Found next image set to cache:" + aSet.getRightRange());
                        }
                    }
                    // Compared by identity; when the chosen set is not the one in the active
                    // window, only that set is cached.
                    if (itsActiveWindow == null || (ImageSet)itsActiveWindow.getImageSet() != aSet.getCachedImageSet()) {
                        doCacheImageSet(aSet);
                    } else {
                        // Cache all linked imagesets:
                        if (itsLogger.isDebugEnabled()) {
                            itsLogger.debug("Caching linked imagesets. Total Active Windows:" + itsActiveWindows.size());
                        }
                        // The active set goes first, then each linked window's set is searched for
                        // among the current viewer's studies.
                        ArrayList<ImageSetCacheModel> aSets = new ArrayList<ImageSetCacheModel>();
                        aSets.add(aSet);
                        StudyCacheModel aStudyModel = null;
                        ImageSetCacheModel anImageSet = null;
                        synchronized(itsActiveWindows) {
                            if (itsActiveWindows.size() > 0) {
                                for (Series2DWindow aWindow : itsActiveWindows) {
                                    // loadImageSetCacheModels may load image sets from the study
                                    // manager if a study has none yet.
                                    for (Iterator aStudyIter = getCurrentViewer().getStudies().values().iterator();
                                        aStudyIter.hasNext();) {
                                        aStudyModel = (StudyCacheModel)aStudyIter.next();
                                        for (Iterator anImageSetIter = aStudyModel.loadImageSetCacheModels().iterator();
                                            anImageSetIter.hasNext();) {
                                            anImageSet = (ImageSetCacheModel)anImageSetIter.next();
                                            if ((ImageSet)aWindow.getImageSet() == anImageSet.getCachedImageSet()) {
                                                // Sets already in the list or fully cached are left
                                                // out, so every set is cached at most once per
                                                // round.
                                                if (!aSets.contains(anImageSet) && !anImageSet.isCached()) {
                                                    aSets.add(anImageSet);
                                                    // Each linked set starts from the frame its window
                                                    // shows, so the visible area of every linked window
                                                    // is cached first.
                                                    anImageSet.setStartCachingNumber(aWindow.getCurrentImageFrameIndex());
                                                }
                                                // Only the first matching set in each study is taken
                                                // for a window.
                                                break;
                                            }
                                        }        // End:iterate image sets of current study
                                    }        // End:iterate other study
                                }        // End: iterate windows
                            }        // end sync on active windows
                        }
                        // The sets are cached together, one image from each per round.
                        doCacheImageSet(aSets);
                    }
                }
            } catch (final InterruptedException aException) {
                 // An interrupt, normally from stopCaching, clears the running flag and wakes
                 // stopCachingAndWaitUntilDone; the outer loop then waits for the next unlock.
                 notifyStopCaching();
            } catch (final ThreadDeath aThreadDeath) {
                itsLogger.info("Thread death exception caught");
                notifyStopCaching();
                // ThreadDeath is rethrown after the running flag is cleared, so the thread still
                // ends.
                throw aThreadDeath;
            } catch (final Throwable aThrowable) {
                // Any other error is logged and the loop goes back to waiting rather than letting
                // the thread die.
                itsLogger.error("Caught unhandled exception while caching image set", aThrowable);
                notifyStopCaching();
            }
        }
    }

    /**
     * setPrecachingPriority
     */
    public void setPrecachingPriority(final int thePriority) {
        // Work runs on its own thread because stopping and waiting for the run loop could block a
        // caller such as the UI.
        Runnable aRunnable = new Runnable() {
            public void run() {
                synchronized (itsThreadsRestartLock) {
                    if (itsTotalThreads != thePriority) {
                        itsLogger.info("Request to change priority. Wait for caching to stop");
                        // Loaders must be stopped and the run loop idle before the array is
                        // replaced, otherwise running loaders would lose their slots.
                        stopCachingAndWaitUntilDone();
                        itsLogger.info("Caching stopped");
                        itsTotalThreads = thePriority;
                        // A new, empty array; startImageLoadingThreads, called from resumeCaching,
                        // fills it with the new number of loaders.
                        itsCacheImageLoaders = new ImageLoader[itsTotalThreads];
                        itsLogger.info("Number of pre-caching threads changed to:" + itsTotalThreads);
                        resumeCaching();
                    } else {
                        itsLogger.info("Priority did not change");
                    }
                }
            }
        };

        Thread aThread = new Thread(aRunnable);
        aThread.setDaemon(true);
        aThread.setName("ImageCacheManager-ChangePriority");
        aThread.start();
    }

    public synchronized void addViewer(final StudyManager theStudyManager) {
        itsLogger.info("addViewer primary study " + theStudyManager.getPrimaryStudyUID());
        // Caching is woken before the viewer exists; with no uncached viewer the run loop finds
        // nothing and goes back to waiting.
        resumeCaching();
        String aPrimaryStudyUID = theStudyManager.getPrimaryStudyUID();
        ArrayList<String> aStudyInstanceUIDList = new ArrayList<String>();
        aStudyInstanceUIDList.add(aPrimaryStudyUID);
        // Scrollable MG priors follow the primary study in caching order.
        if (theStudyManager.isScrollMGPriorsSupport()) {
            for (String aStudyUid : theStudyManager.getScrollableStudyInstanceUIDsList(true)) {
                aStudyInstanceUIDList.add(aStudyUid);
                itsLogger.info("addViewer MG scrollable prior " + aStudyUid);
            }
        }
        // At most this many relevant priors are considered, four by default.
        int maxRelevantPriorToCache = PreferenceManager.getInstance().getSitePreferenceAsInt("precachedRelevantPriorsLimit", 4);
        int relevantPriorToCache = 0;
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("precacheRelevantPriors", false)) {
            String[] aStudyUids = theStudyManager.getOtherRelevantPriors();
            if (aStudyUids != null) {
                for (String aStudyUid : aStudyUids) {
                    // The counter grows before the duplicate check, so a prior already in the list
                    // still uses a slot: with a limit of 4 and the first prior a duplicate, only
                    // three new priors are added.
                    if (++relevantPriorToCache > maxRelevantPriorToCache) {
                        break;
                    }
                    if (!aStudyInstanceUIDList.contains(aStudyUid)) {
                        aStudyInstanceUIDList.add(aStudyUid);
                        itsLogger.info("addViewer relevant prior " + aStudyUid);
                    }
                }
            }
        }
        // Unread priors are not limited and are only skipped when already listed.
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("precacheUnread", false)) {
            String[] aStudyUids = theStudyManager.getAllUnreadPriors();
            if (aStudyUids != null) {
                for (String aStudyUid : aStudyUids) {
                    if (!aStudyInstanceUIDList.contains(aStudyUid)) {
                        aStudyInstanceUIDList.add(aStudyUid);
                        itsLogger.info("addViewer unread prior " + aStudyUid);
                    }
                }
            }
        }
        // When a viewer for this primary study already exists, its new studies are merged into it
        // and no second viewer is built.
        if (itsViewers != null && !itsViewers.isEmpty() && !StringUtils.isNullOrEmpty(aPrimaryStudyUID)) {
            ViewerCacheModel theViewer = itsViewers.get(aPrimaryStudyUID);
            if (theViewer != null) {
                aStudyInstanceUIDList.forEach(suid -> {
                    // Offline studies are skipped here even when file based.
                    if (!AvailabilityStatusManager.isOfflineStudy(suid)) {
                        theViewer.addStudy(suid);
                    }
                });
                return;
            }
        }
        LinkedHashMap<String, ImageSet[]> anImageSetMap = new LinkedHashMap<String, ImageSet[]>();
        HashMap<String, StudyLocator> aStudyLocatorMap = new HashMap<String, StudyLocator>();
        for (String aStudyInstanceUID : aStudyInstanceUIDList) {
            StudyLocator studyLocator = theStudyManager.getStudyLocator(aStudyInstanceUID);
            // skip offline studies unless they are file based
            if (AvailabilityStatusManager.isOfflineStudy(aStudyInstanceUID) && !studyLocator.isFileURL()) {
                continue;
            }
            ImageSet[] anImageSets = theStudyManager.getImageSets(aStudyInstanceUID);
            // LinkedHashMap keeps the order built above, which becomes the study caching order of
            // the viewer.
            anImageSetMap.put(aStudyInstanceUID, anImageSets);
            aStudyLocatorMap.put(aStudyInstanceUID, studyLocator);
        }
        ViewerCacheModel aViewer = createViewer(theStudyManager, anImageSetMap, aStudyLocatorMap);
        // createViewer returns null when building the models threw; the viewer is then not
        // tracked.
        if (aViewer == null) {
            itsLogger.warn("addViewer(): unable to create ImageCache references for study");
            return;
        }
        // Guards against a viewer added concurrently for the same key; the existing viewer is
        // kept.
        if (itsViewers.keySet().contains(aViewer.itsPrimaryStudyId)) {
            itsLogger.info("The viewer already in itsViewers map for study " + aViewer.itsPrimaryStudyId);
            aViewer = null;
            return;
        } else {
            itsViewers.put(aViewer.itsPrimaryStudyId, aViewer);
            itsLogger.info("addViewer to itsViewers map for study " + aViewer.itsPrimaryStudyId);
        }
    }

    /**
     * Add a study to the precaching queue for the current viewer
     * and unlock the precaching manager
     */
    public void addStudy(final String theStudyInstanceUID) {
        // Same as addStudy(uid, true): the study is added and caching is woken.
        addStudy(theStudyInstanceUID, true);
    }

    public void addStudy(final String theStudyInstanceUID, boolean theStartCaching) {
        // While a 3D set loads, no studies are added, so the 3D load stays the only work.
        if (itsPrecaching3D.get()) {
            itsLogger.info("3D pre caching in progress; prevent addStudy " + theStudyInstanceUID);
            return;
        }
        // Only the current viewer gains the study; with no current viewer the call only wakes
        // caching.
        if (getCurrentViewer() != null) {
            getCurrentViewer().addStudy(theStudyInstanceUID);
        }
        if (theStartCaching) {
            unlockCaching();
        }
    }

    /**
     * Make a study of the current viewer the precaching priority
     * and unlock the precaching manager
     */
    public void cacheStudy(final String theStudyInstanceUID) {
        // During 3D loading the priority is not changed.
        if (itsPrecaching3D.get()) {
            itsLogger.info("3D pre caching in progress; prevent cacheStudy " + theStudyInstanceUID);
            return;
        }
        ViewerCacheModel aViewer = getCurrentViewer();
        if (aViewer == null) {
            itsLogger.info("cacheStudy no viewer ");
            return;
        }
        StudyCacheModel aStudy = aViewer.getStudies().get(theStudyInstanceUID);
        if (aStudy == null) {
            itsLogger.warn("Requested study:" + theStudyInstanceUID + " not found");
            return;
        }
        itsLogger.info("cacheStudy " + theStudyInstanceUID);
        // Passing a null image set makes the helper thread take the study's next uncached set.
        cacheImageSet(getCurrentViewer(), aStudy, null);
    }

    /**
     * Set an ImageSet as top priority for the precaching queue
     */
    private void cacheImageSet(final ReadOnlyImageSet theImageSet, final int theImageNumber, 
            final int theShiftLeft, final int theShiftRight, final int theReduceAmount) {
        // Finds the viewer, study and set models for the image set and hands them to the
        // helper-thread variant. Each lookup that fails logs a warning and returns.
        if (theImageSet == null) {
            itsLogger.warn("Requested to cache image set null");
            return;
        }
        // The start image must lie inside the set: with 10 frames, 0..9 are accepted and 10 or -1
        // are rejected.
        if (theImageNumber < 0 || theImageNumber > theImageSet.getImageFrameCount() - 1) {
            itsLogger.warn("Requested to cache image set with starting image number not within the set");
            return;
        }
        /* search through ALL viewers since we can have more than one open */
        String aStudyInstanceUID = theImageSet.getStudy().getStudyInstanceUID();

        ViewerCacheModel aUsedViewer = null;
        StudyCacheModel aUsedStudy = null;
        ImageSetCacheModel aUsedImageSet = null;
        // Viewer keys may change through addViewer or removeFromCache, which lock the same
        // monitor.
        synchronized(this) { // protect from changes to itsViewer keys
            for (Iterator aViewerIterator = itsViewers.values().iterator(); aViewerIterator.hasNext();) {
                ViewerCacheModel aViewer = (ViewerCacheModel)aViewerIterator.next();
                aUsedStudy = aViewer.getStudies().get(aStudyInstanceUID);
                if (aUsedStudy != null) {
                    aUsedViewer = aViewer;
                    // The viewer and study are marked uncached so findNextImageSetToCache visits
                    // them again even if they were finished.
                    aUsedViewer.setCached(false);
                    aUsedStudy.setCached(false);
                    break;
                }
            }
        }
        // A study no viewer knows is added to the current viewer, if there is one.
        if (aUsedStudy == null) {
            aUsedViewer = getCurrentViewer();
            if (aUsedViewer != null) {
                aUsedViewer.addStudy(aStudyInstanceUID);
                aUsedStudy = aUsedViewer.getStudies().get(aStudyInstanceUID);
                itsLogger.info("Added study:" + aStudyInstanceUID + " to pre-caching list to the current viewer");
            }
        }
        if (aUsedStudy == null) {
            itsLogger.warn("Failed to add requested study:" + aStudyInstanceUID + " to pre-caching");
            return;
        }
        ArrayList<ImageSetCacheModel> anImageSetCacheModelList = aUsedStudy.loadImageSetCacheModels();
        // Held while searching so setImageSetCacheModels cannot replace the list under the loop.
        synchronized(aUsedStudy) { // protect against changes to itsImageSetCacheModels
            for (Iterator anImageSetIt = anImageSetCacheModelList.iterator(); anImageSetIt.hasNext();) {
                ImageSetCacheModel anImageSetModel = (ImageSetCacheModel)anImageSetIt.next();
                // Matched by equals here, while run() matches window sets by identity.
                if (anImageSetModel.getCachedImageSet().equals(theImageSet)) {
                    aUsedImageSet = anImageSetModel;
                    break;
                }
            }
        }
        // The 3D set may not be one of the study's sets; it then gets its own model, not added to
        // the study's list.
        if (aUsedImageSet == null && its3DImageSet != null) {
            // special case use the 3D image set
            aUsedImageSet = new ImageSetCacheModel(its3DImageSet, aUsedStudy);
        }
        if (aUsedViewer == null || aUsedStudy == null || aUsedImageSet == null) {
            itsLogger.warn("Requested ImageSet:" + aStudyInstanceUID + " not found");
            return;
        }
        aUsedImageSet.setStartCachingNumber(theImageNumber);
        aUsedImageSet.setReduceAmount(theReduceAmount);
        // For 3D the model is reset so every position is requested again, and the flag lets
        // findNextImageSetToCache stop once this set is done.
        if (itsPrecaching3D.get()) {
            aUsedImageSet.setUncached();
            its3DImageSetUncached.set(true);
            itsLogger.info("cacheImageSet set uncached " + aUsedImageSet.getCachedCount());
        }
        cacheImageSet(aUsedViewer, aUsedStudy, aUsedImageSet, theImageNumber, theShiftLeft, theShiftRight, theReduceAmount);
        if (itsLogger.isDebugEnabled() && aUsedImageSet.getCachedImageSet() != null) {
            itsLogger.debug("cacheImageSet " + aUsedImageSet.getCachedImageSet().getImageSetDescription());
        }
    }

    /** 
     * This method does not make sure that the imageSetModel belongs to the viewer or the study
     * Caller should make sure that it is a legit usage of this method
     */
    private void cacheImageSet(final ViewerCacheModel theViewer,
                               final StudyCacheModel theStudy,
                               final ImageSetCacheModel theImageSetModel,
                               final int theImageNumber, final int theShiftLeft, final int theShiftRight, final int theReduceAmount) {
        // Runs on a new thread because it waits for itsCancelCurrentSetLock, which the manager
        // thread holds while it picks a set.
        Runnable aRunnable = new Runnable() {
            public void run() {
            synchronized(itsCancelCurrentSetLock) {
                // Tells doCacheImageSet and cacheImage of the set now being cached to return, so
                // the manager thread moves to the new current set.
                itsCancelCurrentSet = true;
                // Queued requests of the old set are dropped and that set is marked uncached, so
                // it is requested again later.
                clearToDoList();
                // During 3D loading linked windows are dropped so run() caches only the 3D set.
                if (itsPrecaching3D.get()) {
                    synchronized (itsActiveWindows) {
                        itsActiveWindows.clear();
                    }
                    itsActiveWindow = null;
                    itsActiveWindowImageSet = null;
                }
                ImageSetCacheModel anImageSetModel = null;
                int anImageNumber = theImageNumber;
                // Setting the current viewer, study and set under the cancel lock means the next
                // pick in run() starts from them.
                setCurrentViewer(theViewer);
                setCurrentStudy(theStudy);
                if (theImageSetModel != null) {
                    anImageSetModel = theImageSetModel;
                    setCurrentImageSet(theImageSetModel);
                    anImageSetModel.setStartCachingNumber(anImageNumber);
                    anImageSetModel.setReduceAmount(theReduceAmount);
                } else {
                    // With no set given, the study's next uncached set is used; if none, nothing
                    // is woken.
                    anImageSetModel = theStudy.findNextImageSet();
                    if (anImageSetModel == null) {
                        itsLogger.info("No ImageSetModel");
                        return;
                    }
                }
                // -1 means no limit: the range becomes 0 to the frame count, e.g. 0..120 for a
                // 120-frame set.
                if (theShiftLeft!=-1) {
                    anImageSetModel.itsLeftRange=theShiftLeft;
                }
                else {
                    anImageSetModel.itsLeftRange=0;
                }

                if (theShiftRight != -1) {
                    anImageSetModel.setRightRange(theShiftRight);
                }
                else {
                    anImageSetModel.setRightRange(anImageSetModel.getCachedImageSet().getImageFrameCount());
                }
                // Wakes the run loop if it was idle; if it is running it picks up the new current
                // set after the cancel.
                unlockCaching();
            }
            synchronized (pendingLinkedWindowRequests) {
                if (theImageSetModel != null) {
                    // Removing the entry lets setLinkedWindow issue a new request for this set.
                    pendingLinkedWindowRequests.remove((ImageSet)theImageSetModel.getCachedImageSet());
                }
            }
            }
        };

        Thread aThread = new Thread(aRunnable);
        aThread.setDaemon(true);
        aThread.setName("ImageCacheManager-ChangeImageSet");
        aThread.start();
    }

    private void cacheImageSet(final ViewerCacheModel theViewer, final StudyCacheModel theStudy,
                               final ImageSetCacheModel theImageSetModel) {
        // Start at image 0, full range, reduce amount 0, which getNextImagePosition treats as 1.
        cacheImageSet(theViewer, theStudy, theImageSetModel, 0, -1, -1,0);
    }

    public void cacheImageSet(final ImageSet theImageSet, final int theImageNumber) {
        // Ignored during 3D loading so a window change cannot take over the 3D set.
        if (itsPrecaching3D.get()) {
            itsLogger.info("3D pre-caching in progress; prevent cacheImageSet");
            return;
        }
        // Loaders and the run loop are started again in case caching was stopped.
        resumeCaching();
        cacheImageSet(theImageSet, theImageNumber, -1, -1,0);
    }

    public void cacheImageSetFor3D(final ReadOnlyImageSet theImageSet,
            final int theStartImageNumber, RenderContext.RenderingContextLoadListener the3DListener, final int theReduceAmount,
            final boolean theBlocking) {
        synchronized (its3DPrecachingLockObject) {
            // resumeCaching clears itsPrecaching3D, so the flag is set only after it.
            if (!isEnabled() || !isRunning()) {
                setEnabled(true);
                resumeCaching();
            }
            itsPrecaching3D.set(true);
            its3DListener = the3DListener;
            its3DImageSetUncached.set(false);
            its3DImageSet = theImageSet;
            // Calls the private variant directly, which the public cacheImageSet would refuse
            // because 3D loading is now on.
            Runnable aRunnable = () -> {
                cacheImageSet(theImageSet, theStartImageNumber, -1, -1,theReduceAmount);
            };
            Thread aThread = new Thread(aRunnable);
            aThread.setDaemon(true);
            aThread.setName("ImageCacheManager-Change3DImageSet");
            aThread.start();
        }
        // A blocking caller waits until the completion handler or cancelImageSetCachingFor3D
        // clears the flag.
        if (theBlocking) {
            synchronized (its3DFinishedLock) {
                while (itsPrecaching3D.get()) {
                    try {
                        // Waits at most 500 ms per loop, so a missed notify delays the caller but
                        // does not hang it; interrupts are ignored.
                        its3DFinishedLock.wait(500);
                    } catch (InterruptedException aException) {
                        // Do Nothing
                    }
                }
            }
        }
    }

    /**
     * Cancel the 3D pre-caching and wake up any thread waiting for it.
     */
    public void cancelImageSetCachingFor3D() {
        // Cleared before notifying so waiters leave their loop on wake-up.
        itsPrecaching3D.set(false);
        itsLogger.info("Cancelling the 3D Precaching from ini file cancelImageSetCachingFor3D()");
        synchronized (its3DFinishedLock) {
            its3DFinishedLock.notifyAll();
        }
        if (its3DListener != null) {
            // The listener gets a load error with code 1001 and is dropped, so completion cannot
            // also report a finish.
            its3DListener.loadError(1001, "Load Error user abordted ");
            its3DListener = null;
        }
        its3DImageSet = null;
        its3DImageSetUncached.set(false);
    }

    /* Immediately stop the ImageCacheManager thread
     */
    public void stopCaching() {
        // Pending linked requests are dropped so later setLinkedWindow calls can request again.
        synchronized (pendingLinkedWindowRequests) {
            pendingLinkedWindowRequests.clear();
        }
        synchronized (itsCancelCurrentSetLock) {
            // Set first so the set being cached stops before its requests are cleared.
            itsCancelCurrentSet = true;
        }
        itsLogger.info("Stop caching");
        cancelImageSetCachingFor3D();
        clearToDoList();
        // Loaders are asked to end and their slots cleared; startImageLoadingThreads creates new
        // ones on the next resume.
        terminateImageLoadingThreads();
        synchronized (itsCancelCurrentSetLock) {
            // The current set is cleared under the cancel lock so run() cannot be mid-pick while
            // it changes.
            setCurrentImageSet(null);
            itsActiveWindowImageSet = null;
            itsActiveWindow = null;
        }
        // Interrupting makes a wait in the run loop end with InterruptedException, whose handler
        // clears the running flag.
        this.interrupt();
    }

    public void resumeCaching() {
        // Clears the 3D flag, restarts loaders and wakes the loop; a 3D load in progress stops
        // counting as such.
        itsPrecaching3D.set(false);
        startImageLoadingThreads();
        unlockCaching();
    }

    /**
     * Stop caching and block until the ImageCacheManager thread
     * has stopped running. It must be called from a thread other
     * than the ImageCacheManager thread.
     * BEWARE of a deadlock!
     */
    private void stopCachingAndWaitUntilDone() {
        // The running flag is cleared by notifyStopCaching or by run() itself when no set remains.
        stopCaching();
        synchronized (itsImageCachingStoppedLock) {
            while (isRunning()) {
                try {
                    itsLogger.info("stopCachingAndWaitUntilDone");
                    // Waits without timeout; notifyStopCaching notifies this monitor after
                    // clearing the flag.
                    itsImageCachingStoppedLock.wait();
                } catch (InterruptedException aException) {
                    // do nothing
                }
            }
        }
    }

    public boolean is3DPrecachingRunning() {
        return itsPrecaching3D.get();
    }

    /**
     * Remove from cache all the studies of the given viewer
     * and mark them as not cached
     */
    private void clearCache(final String thePrimaryStudyInstanceUID, boolean theNotifyViewer) {
        // Clears every study of the viewer through the per-study clearCache; the viewer stays in
        // itsViewers.
        itsLogger.info("clearCache " + thePrimaryStudyInstanceUID);
        ViewerCacheModel aViewer = itsViewers.get(thePrimaryStudyInstanceUID);
        if (aViewer == null) {
            itsLogger.warn("Cache for viewer:" + thePrimaryStudyInstanceUID + " not cleared. Viewer was not cached.");
            return;
        }
        // The key set is a live view of the viewer's studies.
        Set<String> studyKeys = aViewer.getStudies().keySet();
        for (String aStudyKey : studyKeys) {
            clearCache(thePrimaryStudyInstanceUID, aStudyKey, theNotifyViewer);
        }
        aViewer = null;
    }

    /**
     * Remove the image sets of a study of the given viewer from cache
     * and mark them as not cached
     */
    public synchronized void clearCache(final String thePrimaryStudyInstanceUID, final String theStudyInstanceUID, boolean theNotifyViewer) {
        ViewerCacheModel aViewer = itsViewers.get(thePrimaryStudyInstanceUID);
        if (aViewer == null) {
            itsLogger.warn("Clear cache ignored for viewer:" + thePrimaryStudyInstanceUID);
            return;
        }
        // The viewer is marked uncached before the study is looked up, even if that study is then
        // not found.
        aViewer.setCached(false);
        StudyCacheModel aStudyCacheModel = aViewer.getStudies().get(theStudyInstanceUID);
        if (aStudyCacheModel == null) {
            itsLogger.warn("Clear cache ignored for study:" + theStudyInstanceUID);
            return;
        }
        itsLogger.info("clearCache " + theStudyInstanceUID);
        // Study, then each of its set models, is reset; getImageSetCacheModels returns a copy, so
        // the loop is not disturbed by replacement.
        aStudyCacheModel.setCached(false);
        for (ImageSetCacheModel anImageSetModel : aStudyCacheModel.getImageSetCacheModels()) {
            clearCache(anImageSetModel, theNotifyViewer);
        }
    }

    /**
     * With theNotifyViewer set, the notification goes through the study manager of the viewer
     * that owns the image set.
     */
    private void clearCache(ImageSetCacheModel theImageSetCacheModel, boolean theNotifyViewer) {
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("Removing set from cache:" + theImageSetCacheModel.getCachedImageSet().getImageFrameCount());
        }
        // Per-image flags are cleared too, so every position is requested again when the set is
        // cached later.
        theImageSetCacheModel.setUncachedAll();
        // Frames of the set are dropped from the shared ImageFrameCache.
        itsCache.removeImageSet(theImageSetCacheModel.getCachedImageSet());
        if (theNotifyViewer) {
            // The viewer's study manager is told so it can update what it shows as cached.
            theImageSetCacheModel.getViewer().itsStudyManager.notifyImageSetClearedFromCache(theImageSetCacheModel.getCachedImageSet());
        }
    }

    public synchronized void removeFromCache(final String theStudyInstanceUID, boolean theNotifyViewer) {
        // Only a viewer whose primary study is this UID is removed; an unknown UID does nothing.
        if (itsViewers.keySet().contains(theStudyInstanceUID)) {
            clearCache(theStudyInstanceUID, theNotifyViewer);
            itsViewers.remove(theStudyInstanceUID);
            // Current and pending state are all reset, even if they pointed at another viewer, so
            // the next pick starts from the remaining viewers.
            setCurrentViewer(null);
            setCurrentStudy(null);
            setCurrentImageSet(null);
            itsActiveWindowImageSet = null;
            itsActiveWindow = null;
            itsPendingStudyInstanceUid = null;
            itsPendingPrecachingStudyInstanceUid = null;
            itsPendingSequence = null;
        }
    }

    public void setPrecachingSequence(
            final String theStudyInstanceUID,
            final String thePriorStudyInstanceUID,
            final ArrayList<ImageSetSequence> theSequence) {
        // Null study UIDs are ignored; a null sequence is stored but is never applied by
        // updatePrecachingSequence, which needs all three fields set.
        if (theStudyInstanceUID == null || thePriorStudyInstanceUID == null) {
            return;
        }
        // Only stored here; the manager thread applies it between sets and between images.
        synchronized(itsChangePrecachingSequenceLock) {
            itsPendingStudyInstanceUid = theStudyInstanceUID;
            itsPendingPrecachingStudyInstanceUid = thePriorStudyInstanceUID;
            itsPendingSequence = theSequence;
        }
    }

    public void setActiveWindow(final Series2DWindow theWindow,
        final boolean theStartCaching, final int theStartIndex) {
        // Global stacks, scroll-MG stacks and windows not showing an ImageSet do not drive
        // caching.
        if (theWindow == null || theWindow.isGlobalStack() || theWindow.isScrollMGStack()
            || !(theWindow.getImageSet() instanceof ImageSet)) {
            return;
        }
        boolean aChangeWindow = false;
        final ImageSet anImageSet = (ImageSet)theWindow.getImageSet();
        // For the same window, caching is moved only on a large jump or when the window shows a
        // different set.
        if (Objects.equals(itsActiveWindow, theWindow)) { // same active window
            int aCurrentIndex = findCurrentIndex(anImageSet);
            // With a queued request at image 40, a new index of 150 is 110 away, more than 100, so
            // caching restarts at 150; an index of 120 keeps the current order.
            if (aCurrentIndex != -1) {
                // Check current index:
                if (Math.abs(aCurrentIndex - theStartIndex) > PRECACHING_DELTA) {
                    itsLogger.debug("Jumped more than " + PRECACHING_DELTA + " images:" + aCurrentIndex + "-" + theStartIndex);
                    aChangeWindow = true;
                }
            } else {
                // Check active image set:
                if (!(itsActiveWindowImageSet != null && itsActiveWindowImageSet.isCached()) &&
                    getCurrentImageSet() != null && getCurrentImageSet().getCachedImageSet() != anImageSet) {
                    // No request for this set is queued and the window set is not fully cached,
                    // while another set is current: the window's set takes over.
                    aChangeWindow = true;
                    itsLogger.info("imageSet in the active window changed");
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("old  " + getCurrentImageSet().getCachedImageSet().getImageSetDescription());
                        itsLogger.debug("new  " + anImageSet.getImageSetDescription());
                    }
                }
            }
        } else { // Different active window
            // A different window always takes over caching.
            aChangeWindow = true;
        }
        itsLogger.debug("Change Active window:" + anImageSet.getImageFrameCount() + "-"
            + theStartIndex + " Do Change:" + aChangeWindow);
        if (aChangeWindow) {
            Runnable aRunnable = new Runnable() {
            public void run() {
                // Set on the helper thread, just before the caching request, so run() sees the new
                // window with its set.
                itsActiveWindow = theWindow;
                if (theStartCaching) {
                    // cacheImageSet refuses during 3D loading, but the active window is still
                    // updated.
                    cacheImageSet(anImageSet, theStartIndex);
                }
            }
            };

            Thread aThread = new Thread(aRunnable);
            aThread.setDaemon(true);
            aThread.setName("ImageCacheManager-SetActiveWindow");
            aThread.start();
        }
    }

    public void resetActiveWindows(Series2DWindow theWindow) {
        // Linked windows are kept only while the same active window stays; a different window
        // clears them.
        if (!Objects.equals(theWindow, itsActiveWindow)) {
            synchronized(itsActiveWindows) {
                itsActiveWindows.clear();
                itsLogger.debug("resetActiveWindows");
            }
        }
    }

    public void setLinkedWindow(final Series2DWindow theWindow) {
        synchronized(itsActiveWindows) {
            // A window already linked is not added twice and does not trigger a new request.
            if (!itsActiveWindows.contains(theWindow)) {
                itsActiveWindows.add(theWindow);
                if (itsActiveWindow != null) {
                    // Only one request per active set may be in flight; the helper thread of the
                    // seven-argument cacheImageSet removes the entry when it runs.
                    boolean pendingRequestExists = true;
                    synchronized (pendingLinkedWindowRequests) {
                        if (!pendingLinkedWindowRequests.contains((ImageSet)itsActiveWindow.getImageSet())) {
                            pendingLinkedWindowRequests.add((ImageSet)itsActiveWindow.getImageSet());
                            pendingRequestExists = false;
                        }
                    }
                    if (pendingRequestExists) {
                        return;
                    }

                    Runnable aRunnable = new Runnable(){
                      public void run() {
                          // Re-requests the active set at its current frame, so run() gathers the
                          // linked sets again, now including the new window.
                          cacheImageSet((ImageSet)itsActiveWindow.getImageSet(),
                              itsActiveWindow.getCurrentImageFrameIndex());
                      }
                    };

                    Thread aThread = new Thread(aRunnable);
                    aThread.setDaemon(true);
                    aThread.setName("ImageCacheManager-SetLinkedWindow");
                    itsLogger.debug("Added new Linked Window:" + theWindow.getImageSet().getImageFrameCount());
                    aThread.start();
                }
            }
        }
    }
    public boolean isEnabled() {
        // Held under itsUseCurrentSetLock even though itsEnabled is volatile.
        synchronized(itsUseCurrentSetLock) {
            return itsEnabled;
        }
    }

    public void setEnabled(boolean theEnabled) {
        synchronized(itsUseCurrentSetLock) {
            itsEnabled = theEnabled;
        }
    }

    private ViewerCacheModel createViewer(final StudyManager theStudyManager, final LinkedHashMap<String, ImageSet[]> theImageSetMap,
                                          final HashMap<String, StudyLocator> theStudyLocatorMap) {
        // Any failure while building the models, including from the study manager, is logged and
        // turned into null.
        try {
            ViewerCacheModel vcm = new ViewerCacheModel(theStudyManager);
            vcm.setStudyLocatorMap(theStudyLocatorMap);
            vcm.createStudyModelMap(theImageSetMap);
            return vcm;
        } catch (Throwable t) {
            itsLogger.warn("createViewer(): unable to create ImageCache references for study", t);
            return null;
        }
    }

    private void updatePrecachingSequence() {
        // Skipped during 3D loading; the pending values then stay until a later call. Callers hold
        // itsChangePrecachingSequenceLock.
        if (itsPendingStudyInstanceUid != null && itsPendingPrecachingStudyInstanceUid != null
            && itsPendingSequence != null && !itsPrecaching3D.get()) {
            ViewerCacheModel aViewer = null;
            synchronized (this) {
                // The viewer map is read under this object's monitor, the lock used by addViewer
                // and removeFromCache.
                aViewer = itsViewers.get(itsPendingStudyInstanceUid);
            }
            StudyCacheModel aStudyCacheModel = aViewer == null ? null : aViewer.getStudies().get(
                itsPendingPrecachingStudyInstanceUid);
            if (aStudyCacheModel != null) {
                // The sequence only gives start image numbers to findNextImageSet of that study.
                aStudyCacheModel.setImageSetSequence(itsPendingSequence);
                // When the sequence is for the viewer's primary study itself, that study becomes
                // the priority at once.
                if (itsPendingStudyInstanceUid.equals(itsPendingPrecachingStudyInstanceUid)) {
                    // change priority here and now
                    cacheStudy(itsPendingStudyInstanceUid);
                }
            }
            // Pending fields are cleared whether or not the study was found, so a request for an
            // unknown study is dropped.
            itsPendingStudyInstanceUid = null;
            itsPendingPrecachingStudyInstanceUid = null;
            itsPendingSequence = null;
        }
    }

    private int findCurrentIndex(final ImageSet theImageSet) {
        // Only the first 20 queued requests are searched; a set queued further back is treated as
        // not queued.
        final int MAX_LINKED_WINDOWS = 20;// only the first 20 pending requests are checked
        synchronized (itsPausedLock) {
            LinkedList<DefaultImageLoadingRequest> aList = itsToDoList;
            // While paused, requests sit on the paused list, so that list is searched instead.
            if (itsPaused) {
                aList = itsPausedToDoList;
            }
            synchronized (aList) {
                int aSize = Math.min(aList.size(), MAX_LINKED_WINDOWS);
                for (int anIndex = 0; anIndex < aSize; anIndex ++) {
                    // Every entry is cast to CacheImageLoadingRequest.
                    CacheImageLoadingRequest aRequest = (CacheImageLoadingRequest)aList.get(anIndex);
                    // Compared by identity with the set shown in the window.
                    if (aRequest.getPosition().itsImageSetCacheModel.getCachedImageSet() == theImageSet) {
                        return aRequest.getPosition().getImageNumber();
                    }
                }
                // -1 tells setActiveWindow that no request for this set is queued.
                return -1;
            }
        }
    }

    private void setCurrentImageSet(ImageSetCacheModel theImageSet) {
        synchronized(itsUseCurrentSetLock) {
            itsCurrentImageSet = theImageSet;
            if (theImageSet != null) {
                if (itsActiveWindow != null) {
                    // Identity check: the set model counts as the active window's set only when it
                    // wraps the exact set shown.
                    if (itsActiveWindow.getImageSet() == theImageSet.getCachedImageSet()) {
                        itsActiveWindowImageSet = theImageSet;
                    }
                }
            }
            if (itsLogger.isDebugEnabled()) {
                if (itsCurrentImageSet != null) {
                    itsLogger.info("setCurrentImageSet " + itsCurrentImageSet.getCachedImageSet().getImageSetDescription());
                }
            }
        }
    }

    private ImageSetCacheModel getCurrentImageSet() {
        synchronized(itsUseCurrentSetLock) {
            return itsCurrentImageSet;
        }
    }

    private void setCurrentStudy(StudyCacheModel theStudy) {
        synchronized(itsUseCurrentSetLock) {
            itsCurrentStudy = theStudy;
        }
    }

    private StudyCacheModel getCurrentStudy() {
        synchronized(itsUseCurrentSetLock) {
            return itsCurrentStudy;
        }
    }


    private void setCurrentViewer(ViewerCacheModel theViewer) {
        synchronized(itsUseCurrentSetLock) {
            itsCurrentViewer = theViewer;
        }
    }

    private ViewerCacheModel getCurrentViewer() {
        synchronized(itsUseCurrentSetLock) {
            return itsCurrentViewer;
        }
    }

    private void startImageLoadingThreads() {
        int aLoaderId;
        synchronized (itsThreadsRestartLock) {
            // Each loader takes requests from itsToDoList and puts finished ones on
            // itsCompletedList.
            for (int i = 0; i < itsTotalThreads ; i++) {
                if (itsCacheImageLoaders[i] == null) {
                    // Ids start at 50: with 2 threads the loaders get ids 50 and 51.
                    aLoaderId = 50 + i;
                    itsCacheImageLoaders[i] = new ImageLoader(aLoaderId, itsToDoList, itsCompletedList);
                }
                // A newly built loader is not alive and gets started at minimum priority so
                // pre-caching yields to other work.
                if (!itsCacheImageLoaders[i].isAlive()) {
                    itsCacheImageLoaders[i].start();
                    itsCacheImageLoaders[i].setPriority(Thread.MIN_PRIORITY);
                }
            }
            // The completed-request handler is created and started the same way, since
            // terminateImageLoadingThreads clears it as well.
            if (itsCompletedRequestHandlerThread == null) {
                itsCompletedRequestHandlerThread = new CompletedRequestHandlerThread();
            }
            if (!itsCompletedRequestHandlerThread.isAlive()) {
                itsCompletedRequestHandlerThread.start();
            }
        }
    }

    private void terminateImageLoadingThreads() {
        synchronized (itsThreadsRestartLock) {
            for (int anIndex = 0; anIndex < itsTotalThreads; anIndex ++) {
                // Termination is only requested; the slot is cleared at once, so a new loader can
                // be built while the old one winds down.
                if (itsCacheImageLoaders[anIndex] != null) {
                    itsCacheImageLoaders[anIndex].requestTermination();
                    itsCacheImageLoaders[anIndex] = null;
                }
            }
            if (itsCompletedRequestHandlerThread != null) {
                itsCompletedRequestHandlerThread.requestTermination();
                itsCompletedRequestHandlerThread = null;
            }
        }
    }

    /**
     * find the next ImageSetCacheModel to cache.
     * The current image set is used first if it is not cached yet. Otherwise the current
     * study, or the next uncached study of the viewer, is searched for the next image set to cache.
     * When a study is exhausted it is marked as cached; when a viewer has no more studies
     * to cache it is marked as cached and the next uncached viewer is searched.
     * @return ImageSetCacheModel
     */
    private ImageSetCacheModel findNextImageSetToCache() {
        // Loops until it returns a set with frames or runs out of viewers; each failed study or
        // viewer is marked cached so the loops end.
        while (true) {
            ViewerCacheModel nextViewer = getCurrentViewer();
            // A finished or missing current viewer is replaced by the first uncached viewer in
            // insertion order.
            if (nextViewer == null || nextViewer.isCached()) {
                nextViewer = findNextViewer();
            }
            if (nextViewer == null) {
                return null;
            }
            while (true) {
                StudyCacheModel nextStudy = getCurrentStudy();
                if (nextStudy == null || nextStudy.isCached()) {
                    // The current study is kept while it has work; otherwise the viewer's first
                    // uncached study is taken.
                    nextStudy = nextViewer.findNextStudy();
                }
                if (nextStudy == null) {
                    // The viewer has no uncached study left, so it is marked cached and the outer
                    // loop moves to the next viewer.
                    nextViewer.setCached(true);
                    break;
                }
                ImageSetCacheModel nextImageSet = getCurrentImageSet();
                // During 3D loading, once the reset 3D set is cached again, null is returned so
                // the run loop stops.
                if (itsPrecaching3D.get() && nextImageSet != null && nextImageSet.getCachedImageSet() == its3DImageSet) {
                    if (nextImageSet.isCached() && its3DImageSetUncached.get()) {
                        // 3D Image set is already cached. Check if all images are loaded into memory.
                        // Stop 3D image set loading by returning null
                        if (itsLogger.isDebugEnabled()) {
                            if (!nextImageSet.isAllRequestedImageLoaded()) {
                                itsLogger.debug("Request to load 3D image set skipped."
                                    + "Image set loading request is pending ");
                            }
                        }
                        return null;
                    }
                }
                // Skips cached sets until an uncached one is found or the study has none.
                if (nextImageSet == null || nextImageSet.isCached()) {
                    while (true) {
                        nextImageSet = nextStudy.findNextImageSet();
                        if (nextImageSet == null || !nextImageSet.isCached()) {
                            break;
                        }
                    }
                }
                // A set with no frames is not returned; the study is then marked cached below.
                if (nextImageSet != null && nextImageSet.getCachedImageSet().getImageFrameCount() != 0) {
                    // Storing the choice lets the next call continue with the same viewer, study
                    // and set.
                    setCurrentViewer(nextViewer);
                    setCurrentStudy(nextStudy);
                    setCurrentImageSet(nextImageSet);
                    return nextImageSet;
                }
                /* must mark study complete otherwise it will be requested over and over again */
                nextStudy.setCached(true);
            }
        }
    }

    /**
     * imageSet has been exhausted for the next currently selected viewer
     * Although synchronized, the the viewers could be changed by a new viewer
     * selected while iterating though the viewers
     */
    private synchronized ViewerCacheModel findNextViewer() {
        // First uncached viewer in insertion order; null when all are cached.
        Set<String> theKeys = itsViewers.keySet();
        for (Iterator aKeyIterator = theKeys.iterator(); aKeyIterator.hasNext();) {
            final String aKey = (String)aKeyIterator.next();
            ViewerCacheModel aViewer = itsViewers.get(aKey);
            if (!aViewer.isCached()) {
                return aViewer;
            }
        }
        return null;
    }

    /**
     * Request the images of the given image sets in turn, one image per set per round,
     * until all sets are cached or the current set is cancelled.
     */
    private void doCacheImageSet(ArrayList<ImageSetCacheModel> theImageSetCacheModels) throws InterruptedException {
        // Works round-robin: each pass asks every set for one position, so with sets A and B the
        // order is A, B, A, B and so on until no set yields a position.
        ImageSetCacheModel anImageSetCacheModel = null;
        boolean aHasWork = false;
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("<-----");
            for (Iterator anIterator = theImageSetCacheModels.iterator(); anIterator.hasNext();) {
                anImageSetCacheModel = (ImageSetCacheModel)anIterator.next();
                itsLogger.debug("Pre-caching imageSets:"
                    + anImageSetCacheModel.getRightRange()
                    + " Series: " + anImageSetCacheModel.getCachedImageSet().getImageSetDescription()
                    + " Study " + anImageSetCacheModel.getCachedImageSet().getStudy().getStudyInstanceUID());
            }
            itsLogger.debug("----->");
        }

        do {
            // Cleared every pass; it stays false only when no set produced a position, which ends
            // the loop.
            aHasWork = false;
            for (Iterator anIterator = theImageSetCacheModels.iterator(); anIterator.hasNext();) {
                anImageSetCacheModel = (ImageSetCacheModel)anIterator.next();
                // Fully cached sets are skipped but stay in the list.
                if (anImageSetCacheModel.isCached()) {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("" + anImageSetCacheModel.getCachedImageSet().getImageSetDescription()
                            + " is cached");
                    }
                    continue;
                }
                if (anImageSetCacheModel.getCachedImageSet() instanceof ImageSet) {
                    ImageSet imageSet = (ImageSet)anImageSetCacheModel.getCachedImageSet();
                    // Sets not ready for caching are skipped without counting as work, so if every
                    // set waits the method returns.
                    if (imageSet.getImageFrameCount() > 0 && !imageSet.isReadyForCaching()) {
                        if (itsLogger.isDebugEnabled()) {
                            itsLogger.debug("" + imageSet.getImageSetDescription()
                                + " is not ready for caching");
                        }
                        continue;
                    }
                }

                synchronized (itsCancelCurrentSetLock) {
                    // Checked before each image so a priority change stops this set within one
                    // request.
                    if (itsCancelCurrentSet) {
                        return; // abort this set
                    }
                }
                synchronized(itsChangePrecachingSequenceLock) {
                    // Lets a new sequence take effect between single images, not only between
                    // sets.
                    updatePrecachingSequence();
                }
                int aNextImageNumber;
                aNextImageNumber = anImageSetCacheModel.getNextImagePosition();
                // -1 means both range ends were passed: the set is marked cached and later passes
                // skip it.
                if (aNextImageNumber == -1) {
                    anImageSetCacheModel.setCached();
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("" + anImageSetCacheModel.getCachedImageSet().getImageSetDescription()
                            + " set cached");
                    }
                    continue;
                }
                aHasWork = true;
                // Positions already cached or outside the range count as work but send no request.
                if (anImageSetCacheModel.isCached(aNextImageNumber)) {
                    continue; // go on to the next image if this position is already cached
                }
                cacheImage(anImageSetCacheModel, aNextImageNumber);
            }
        } while (aHasWork);
    }

    private void doCacheImageSet(ImageSetCacheModel theImageSetCacheModel) throws InterruptedException {
        ArrayList<ImageSetCacheModel> aSetList = new ArrayList<ImageSetCacheModel>(1);
        aSetList.add(theImageSetCacheModel);
        doCacheImageSet(aSetList);
    }

    /** This method assumes that the ImageSetCacheModel has been initialized
    before calling this method
    @param theSet ImageSetCacheModel
    @param theIndex int
    */
    private void cacheImage(ImageSetCacheModel theSet, int theIndex) throws InterruptedException {
        try {
            // Cancel is checked again because the set may have changed since doCacheImageSet
            // checked it.
            synchronized (itsCancelCurrentSetLock) {
                if (itsCancelCurrentSet) {
                    itsLogger.info("cacheImage cancelled");
                    return; // abort this set
                }
            }
            boolean a3D = false;
            // Only the current 3D set loaded while 3D mode is on counts as 3D.
            if (its3DImageSet != null && theSet.getCachedImageSet() == its3DImageSet) {
                if (itsPrecaching3D.get()) {
                    a3D = true;
                }
            }
            StudyManager aStudyManager = theSet.getViewer().getStudyManager();
            if (!a3D) {
                // Outside 3D, waits until the viewer's own image loader reports inactive; 3D
                // requests skip this wait.
                aStudyManager.getImageLoadHandler().waitForImageLoaderInActive();
            }
            synchronized (itsCancelCurrentSetLock) {
                ReadOnlyImageSet aCachedImageSet = theSet.getCachedImageSet();
                // An empty set sends no request.
                if (aCachedImageSet.isEmpty()) {
                    itsLogger.info("aCachedImageSet.isEmpty()");
                    return;
                }
                ImageSetElement anElement = theSet.getCachedImageSet().getImageSetElement(theIndex);
                if (itsLogger.isDebugEnabled()) {
                    if (its3DImageSet != null) {
                        itsLogger.info("Loading the image from the 3D image set theSet.itsImageSet.getImageSetElement("
                                + theIndex + ")");
                    }
                }
                Image anImage = anElement.getImage();
                // Single-frame images already queued by the viewer's foreground or background
                // loader are not requested again; multi-frame images and 3D loads always are.
                if (anImage.getNumberOfFrames() > 1 || a3D || (!(aStudyManager.getImageLoadHandler().getImageLoaderWrapper().hasImageInList(anImage.getSOPInstanceUID())
                        || aStudyManager.getImageLoadHandler().getBackgroundImageLoaderWrapper().hasImageInList(anImage.getSOPInstanceUID())))) {
                    int aFrameNumber = anElement.getImageFrameNumber();
                    ImagePosition aPosition = new ImagePosition(theSet, anImage, theIndex, aFrameNumber);
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Request to cache image:" + theIndex
                                + " in set:" + theSet.getCachedImageSet().getImageFrameCount());
                        itsLogger.debug("Request to cache image: Cache Count "
                                + theSet.getCachedCount() + "- Send Count " + theSet.getSentToCacheCount()
                                + " " + aPosition);
                    }
                    loadImage(anImage, aFrameNumber, aPosition, a3D, aStudyManager);
                }
            }
        } catch (Exception ex) {
            // The study UID, when present, is added to the warning; the image is skipped and
            // caching goes on.
            String uid = theSet != null && !StringUtils.isNullOrEmpty(theSet.itsStudyCacheModel.itsStudyInstanceUID)
                ? theSet.itsStudyCacheModel.itsStudyInstanceUID : "<no study UID>";
            itsLogger.warn("Exception while caching an image: " + uid, ex);
        }
    }

    /**
     * Build a cache request for the image frame using the closest servers of the
     * current study. Multi-frame images are passed to the MF requests manager,
     * other images are queued on the to-do list (or the paused list).
     *
     * @param theImage Image
     * @param theFrameNumber int
     * @param thePosition ImagePosition
     */
    private synchronized void loadImage(final Image theImage,
                                        final int theFrameNumber,
                                        final ImagePosition thePosition,
                                        final boolean theIs3D,
                                        final StudyManager theStudyManager) {
        // Synchronized on this object, so it cannot overlap addViewer, clearCache or
        // removeFromCache.
        ViewerCacheModel aCacheModel = getCurrentViewer();
        StudyCacheModel aStudyCacheModel = getCurrentStudy();
        if (aCacheModel == null || aStudyCacheModel == null) {
            itsLogger.info("loadImage no cacheModel");
            return;
        }
        // The locator comes from the current viewer and current study, not from the study that
        // owns the position.
        StudyLocator currentStudyLocator = aCacheModel.getStudyLocator(aStudyCacheModel.itsStudyInstanceUID);
        if (currentStudyLocator == null) {
            itsLogger.info("loadImage no currentStudyLocator");
            return;
        }
        // Servers are ordered by closeness to the study's server; the list is passed to the
        // request.
        List<ServerInfo> closestServerInfo = ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(currentStudyLocator.getServerURL(), currentStudyLocator.isFileURL());
        boolean mfImage = theImage.getNumberOfFrames() > 1;
        // The source is cached only for multi-frame images.
        boolean cacheSource = mfImage;
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(" Image Cache Request Placed " + thePosition);
        }
        DefaultImageLoadingRequest aRequest = new CacheImageLoadingRequest(theImage, theFrameNumber,
                    thePosition, closestServerInfo.toArray(new ServerInfo[closestServerInfo.size()]),
                    1, StudyManager.getLossless(), true,
                    cacheSource, true, true, true, theIs3D);
        // Recorded before queueing, so isAllRequestedImageLoaded counts the request as pending
        // until notifyImageStatusChange marks it cached.
        thePosition.getImageSetCacheModel().addSentToCache(thePosition);
        try {
            if (mfImage) {
                // Multi-frame frames go through the viewer's MF requests manager, tagged as 3D or
                // plain pre-caching.
                String key = MFRequestsManager.getFrameKey(theImage, theFrameNumber);
                itsLogger.debug("ImageCacheManager.loadImage: adding a SF cache request for image " + key + " to the MF requests manager.");
                if (theIs3D) {
                    ((CacheImageLoadingRequest) aRequest).setSourceType(
                        SingleFrameImageLoadingRequest.RequestSourceType.PRE_CACHING_3D);
                } else {
                    ((CacheImageLoadingRequest) aRequest).setSourceType(
                        SingleFrameImageLoadingRequest.RequestSourceType.PRE_CACHING);
                }
                ((CacheImageLoadingRequest) aRequest).setStudyLocator(currentStudyLocator);
                // In standalone mode a paused non-3D multi-frame request is held back until
                // continueCaching passes it on.
                if (standaloneMode && itsPaused && !theIs3D) {
                    synchronized (itsPausedLock) {
                        if (itsLogger.isDebugEnabled()) {
                            itsLogger.debug("pre-caching is paused, add a new request for image " + key + " to the MF paused todo list");
                        }
                        itsMFPausedToDoList.add(aRequest);
                    }
                } else {
                    // The MF requests manager belongs to the study manager passed in, i.e. the
                    // viewer owning the set.
                    MFRequestsManager aRequestManager = theStudyManager.getMFRequestsManager();
                    aRequestManager.processRequest((CacheImageLoadingRequest) aRequest);
                }
            } else {
                // Taken under the pause lock so a request cannot slip onto the to-do list while
                // pauseCaching moves it aside.
                synchronized (itsPausedLock) {
                    if (itsPaused) {
                        itsPausedToDoList.add(aRequest);
                    } else {
                        synchronized (itsToDoList) {
                            itsToDoList.add(aRequest);
                            // Wakes idle loaders and the to-do monitor thread.
                            itsToDoList.notifyAll();
                        }
                    }
                }
            }
        } catch (final Exception anException) {
            itsLogger.error("Exception caught in loadImage", anException);
        }
    }

    private void unlockCaching() {
        // Before start(), the manager thread cannot be woken, so the call only logs.
        if (!isAlive()) {
            itsLogger.error("Invalid call to unlockCaching(): ImageCacheManager thread is not running.");
            return;
        }
        if (!isEnabled()) { // Do not wake up because pre-caching is off
            itsLogger.info("pre caching not enabled");
            return;
        }
        // An already running loop will pick up the new current set itself.
        if (isRunning()) { // no change
            return;
        }
        // The flag is set before notifying, so the waiting loop sees it true when it wakes.
        setRunning(true);
        synchronized(itsRunningLock) {
            itsLogger.debug("unlockCaching ");
            itsRunningLock.notifyAll();
        }
    }

    /* pass a completed request to the completed request handler thread */
    public void addCompletedRequest(CacheImageLoadingRequest request) {
        // Queues a finished request for the handler thread and wakes it; this blocks while the
        // handler is draining the list.
        synchronized(itsCompletedList) {
            itsCompletedList.add(request);
            itsCompletedList.notifyAll();
        }
    }

    private void notifyStopCaching() {
        // Flag and notify share the lock that stopCachingAndWaitUntilDone waits on, so the waiter
        // cannot miss the change.
        synchronized (itsImageCachingStoppedLock) {
            setRunning(false);
            itsImageCachingStoppedLock.notifyAll();
        }
    }

    public boolean isRunning() {
        // Read without a lock; itsRunning is volatile.
        return itsRunning;
    }

    private void setRunning(boolean theRunning) {
        itsRunning = theRunning;
    }

    private void notifyImageStatusChange(ImagePosition thePosition) {
        // A completed request without a position is ignored.
        if (thePosition == null) {
            return; // no mapping for this position
        }
        Image anImage = thePosition.getImage();
        int aFrameNumber = thePosition.getFrameNumber();
        ImageFrame aFrame = anImage.getImageFrame(aFrameNumber);
        ImageSetCacheModel aModel = thePosition.getImageSetCacheModel();
        // The position counts as cached even when its request failed.
        aModel.setCached(thePosition);
        ViewerCacheModel aViewer = aModel.getViewer();
        if (aViewer == null) {
            return;
        }
        // A frame in memory is reported as decompressed in memory; otherwise, only while enabled,
        // as decompressed on disk.
        if (aFrame != null) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("notifyImageStatusChange " + thePosition.toString());
            }
            aViewer.itsStudyManager.setImageThumbnailLoaded(anImage,aFrameNumber,ImageState.PreCacheState.inMemoryDecompressed);
        } else if (isEnabled()) {
            aViewer.itsStudyManager.setImageThumbnailLoaded(anImage,aFrameNumber,ImageState.PreCacheState.onDiskDecompressed);
        }
    }


    private void clearToDoList() {
        // Only the list live for the current pause state is cleared; in standalone mode the paused
        // MF list is cleared too while paused.
        synchronized (itsPausedLock) {
            if (itsPaused) {
                clearList(itsPausedToDoList);
                if (standaloneMode) {
                    clearList(itsMFPausedToDoList);
                }
            } else {
                synchronized (itsToDoList) {
                    clearList(itsToDoList);
                    // Wakes loaders and the to-do monitor so they see the empty list.
                    itsToDoList.notifyAll();
                }
            }
        }
    }

    private void clearList(List<DefaultImageLoadingRequest> theList) {
        // Requests are collected first and removed in a second pass, so the list is not changed
        // while it is being iterated.
        ArrayList<CacheImageLoadingRequest> aRequestsToRemove = new ArrayList<CacheImageLoadingRequest>();
        for (Iterator aRequestIterator = theList.iterator(); aRequestIterator.hasNext();) {
            DefaultImageLoadingRequest aRequest = (DefaultImageLoadingRequest)aRequestIterator.next();
            // Other request types are left in the list.
            if (aRequest instanceof CacheImageLoadingRequest) {
                CacheImageLoadingRequest aCacheRequest = (CacheImageLoadingRequest)aRequest;
                aRequestsToRemove.add(aCacheRequest);
            }
        }
        ArrayList<ImageSetCacheModel> aSetsToClear = new ArrayList<ImageSetCacheModel>();
        for (Iterator aRequestIterator = aRequestsToRemove.iterator(); aRequestIterator.hasNext();) {
            CacheImageLoadingRequest aCacheRequest = (CacheImageLoadingRequest)aRequestIterator.next();
            ImagePosition aPosition = aCacheRequest.getPosition();
            if (!aSetsToClear.contains(aPosition.getImageSetCacheModel())) {
                aSetsToClear.add(aPosition.getImageSetCacheModel());
            }
            theList.remove(aCacheRequest);
            // Each removed request is released after it leaves the list.
            aCacheRequest.freeInstance();
        }
        for (Iterator aSetIterator = aSetsToClear.iterator(); aSetIterator.hasNext();) {
            ImageSetCacheModel aSetToClear = (ImageSetCacheModel)aSetIterator.next();
            // Each set that lost requests is reset to its defaults and marked uncached with its
            // study and viewer, so its positions are requested again.
            aSetToClear.setUncached();
        }
    }

    /**
     * Carries a start image number that findNextImageSet gives to uncached set models.
     */
    public static class ImageSetSequence {
        private int itsStartImageNumber;

        public ImageSetSequence(int theImageSetNumber, int theStartImageNumber) {
            this.itsStartImageNumber = theStartImageNumber;
        }

        private int getStartImageNumber() {
            return itsStartImageNumber;
        }
    }

    /**
     * One open viewer: its studies in caching order, a locator per study and the study manager
     * used to load image sets and report progress.
     */
    private class ViewerCacheModel {
        private LinkedHashMap<String, StudyCacheModel> itsStudies = new LinkedHashMap<String, StudyCacheModel>();
        private HashMap<String, StudyLocator> itsStudyLocators = new HashMap<String, StudyLocator>();
        private String itsPrimaryStudyId;
        /**
         * Volatile because the manager thread and callers set and read it without a common lock.
         */
        private volatile boolean itsCached;
        private final StudyManager itsStudyManager;
        
        public boolean isCached() {
            return itsCached;
        }
        public void setCached(boolean theCached) {
            itsCached = theCached;
        }

        private ViewerCacheModel(StudyManager theStudyManager) {
           itsStudyManager = theStudyManager;
        }

        private void setStudyLocatorMap(HashMap<String, StudyLocator> theStudyLocatorMap) {
           synchronized(this) {
              itsStudyLocators = theStudyLocatorMap;
           }
        }

        /**
         * Null when the study has no locator; loadImage then sends nothing.
         */
        private StudyLocator getStudyLocator(String theStudyInstanceUID) {
           synchronized(this) {
               StudyLocator locator = itsStudyLocators.get(theStudyInstanceUID);
               return locator;
           }
        }

        private StudyManager getStudyManager() {
           return itsStudyManager;
        }

        /**
         * The first key becomes the primary study and viewer key; every key gets a study model in
         * map order.
         */
        private void createStudyModelMap(final HashMap<String, ImageSet[]> theMap) {
            Set<String> aKeySet = theMap.keySet();
            int anIndex = 0;
            for (String aKey : aKeySet) {
                if (anIndex == 0) {
                    /* assume first key is our current/primary study */
                    itsPrimaryStudyId = aKey;
                }
                anIndex ++;
                ImageSet[] anImageSets = theMap.get(aKey);
                addStudy(aKey, anImageSets);
            }
        }

        /**
         * A study already present is not replaced; new studies are cached after the existing ones.
         */
        private synchronized void addStudy(String theStudyInstanceUID) {
            if (itsStudies.get(theStudyInstanceUID) != null) {
                itsLogger.info("Request to add study ingored: study was already added");
                return;
            }
            itsStudyLocators.put(theStudyInstanceUID, itsStudyManager.getStudyLocator(theStudyInstanceUID));
            ImageSet[] anImageSets = itsStudyManager.getImageSets(theStudyInstanceUID);
            addStudy(theStudyInstanceUID, anImageSets);
            // The viewer is marked uncached so findNextImageSetToCache visits it again.
            setCached(false);
        }

        private synchronized void addStudy(String theStudyInstanceUID, ImageSet[] theImageSets) {
            // A null array gives a study with no set models, which setImageSetCacheModels marks
            // cached.
            StudyCacheModel aStudyCacheModel = new StudyCacheModel(theStudyInstanceUID, theImageSets, this);
            aStudyCacheModel.setCached(false);
            itsLogger.info("Added study " + theStudyInstanceUID + " to "
               + "itsStudies with " + (theImageSets == null ? 0 : theImageSets.length) + " imageSets");
            itsStudies.put(theStudyInstanceUID, aStudyCacheModel);
        }
        
        /**
         * findNextStudy
         *
         * @return StudyCacheModel
         */
        synchronized StudyCacheModel findNextStudy() {
            // First uncached study in insertion order, or null when all are cached.
            Set<String> aKeySet = getStudies().keySet();
            for (Iterator aKeyIterator = aKeySet.iterator(); aKeyIterator.hasNext();) {
                final String aKey = (String)aKeyIterator.next();
                StudyCacheModel aStudy = getStudies().get(aKey);
                if (!aStudy.isCached()) {
                    return aStudy;
                }
            }
            return null;
        }

        /**
         * Return the studies of this viewer
         * @return LinkedHashMap
         */
        private synchronized LinkedHashMap<String, StudyCacheModel> getStudies() {
            // The live map is returned; callers outside this monitor see later changes.
            return itsStudies;
        }
    }    

    /**
     * One study of a viewer: its set models in order, whether all are cached, and an optional
     * start-number sequence.
     */
    private class StudyCacheModel {
        /* this list is used by the ImageCacheManager thread without locking */
        private ArrayList<ImageSetCacheModel> itsImageSetCacheModels;
        private final String itsStudyInstanceUID;
        /** True for indication that the study is precached, false otherwise */
        private volatile boolean itsCached;
        private final ViewerCacheModel itsViewerCacheModel;
        /**
         * Null unless updatePrecachingSequence set one.
         */
        private ArrayList<ImageSetSequence> itsImageSetSequence;

        private StudyCacheModel(String theStudyInstanceUID, ImageSet[] theImageSets, ViewerCacheModel theViewer) {
            this.itsStudyInstanceUID = theStudyInstanceUID;
            this.itsViewerCacheModel = theViewer;
            setImageSetCacheModels(theImageSets);
        }

        ViewerCacheModel getViewerCacheModel() {
            return itsViewerCacheModel;
        }

        public boolean isCached() {
            return itsCached;
        }

        public void setCached(boolean theCached) {
            itsCached = theCached;
        }

        /**
         * Find the next ImageSetCacheModel to cache for this study.
         * ImageSet models are cached in the order that they were added.
         * @return ImageSetCacheModel
         */
        ImageSetCacheModel findNextImageSet() {
            // Loads the models first, outside this monitor, since loading may call into the study
            // manager.
            ArrayList<ImageSetCacheModel> aModelList = loadImageSetCacheModels();
            synchronized(this) { // protect against setImageSetCacheModels
                if (aModelList == null || aModelList.isEmpty()) {
                    return null;
                }
                // For each sequence entry the first uncached model gets that entry's start number
                // and is returned, ready or not.
                if (itsImageSetSequence != null) {
                    for (Iterator aSequenceIterator = itsImageSetSequence.iterator(); aSequenceIterator.hasNext();) {
                        ImageSetSequence aSequence = (ImageSetSequence) aSequenceIterator.next();
                        for (Iterator aModelIterator = aModelList.iterator(); aModelIterator.hasNext();) {
                            ImageSetCacheModel aModel = (ImageSetCacheModel) aModelIterator.next();
                            if (aModel.isCached()) {
                                continue;
                            }
                            aModel.setStartCachingNumber(aSequence.getStartImageNumber());
                            return aModel;
                        }
                    }
                }
                // Without a sequence the first uncached set that is ready is returned; sets not
                // ready are passed over for now.
                for (Iterator aModelIterator = aModelList.iterator(); aModelIterator.hasNext();) {
                    ImageSetCacheModel aSet = (ImageSetCacheModel) aModelIterator.next();
                    if (!aSet.isCached()) {
                        if (aSet.getCachedImageSet() instanceof ImageSet) {
                            ImageSet imageSet = (ImageSet)aSet.getCachedImageSet();
                            // Check if imageset is ready for caching:
                            if (!imageSet.isReadyForCaching()) {
                                continue;
                            }
                        }
                        return aSet;
                    }
                }
                return null;
            }
        }

        private synchronized void setImageSetSequence(ArrayList<ImageSetSequence> theSequence) {
            itsImageSetSequence = theSequence;
        }

        /**
         * Returns existing models; an empty list causes the study manager to load the study's
         * image sets and new models to be built.
         */
        private ArrayList<ImageSetCacheModel> loadImageSetCacheModels() {
            synchronized(this) { // protect against setImageSetCacheModels
                if (itsImageSetCacheModels != null && !itsImageSetCacheModels.isEmpty()) {
                    return itsImageSetCacheModels;
                }
            }
            // Called outside the monitor so loading does not block other threads on this study.
            itsViewerCacheModel.getStudyManager().loadImageSets(itsStudyInstanceUID);
            ImageSet[] aSetList = itsViewerCacheModel.getStudyManager().getImageSets(itsStudyInstanceUID);
            return setImageSetCacheModels(aSetList);
        }

        /** Replace the image set models with new models for the given image sets */
        synchronized ArrayList<ImageSetCacheModel> setImageSetCacheModels(ImageSet[] theImageSets) {
            // Every call builds new models, so any caching progress in old models is lost.
            ArrayList<ImageSetCacheModel> anImageSetCacheModelList = new ArrayList<ImageSetCacheModel>();
            if (theImageSets != null) {
                for (ImageSet aSet : theImageSets) {
                    ImageSetCacheModel anImageSetCacheModel = new ImageSetCacheModel(aSet, this);
                    anImageSetCacheModelList.add(anImageSetCacheModel);
                }
            } else {
                itsLogger.info("No ImageSets available yet for study:" + itsStudyInstanceUID);
            }
            itsImageSetCacheModels = anImageSetCacheModelList;
            // A study without sets is marked cached so findNextStudy passes over it.
            if (itsImageSetCacheModels.isEmpty()) {
                itsCached = true;
            }
            return itsImageSetCacheModels;
        }

        /**
         * only return a copy of the imageSets
         * @return ArrayList
         */
        private synchronized ArrayList<ImageSetCacheModel> getImageSetCacheModels() {
            // A copy is returned so callers can iterate while the list is replaced.
            if (itsImageSetCacheModels == null) {
                return new ArrayList<ImageSetCacheModel>(0);
            }
            return new ArrayList<ImageSetCacheModel>(itsImageSetCacheModels);
        }
    }

    /**
     * Caching state of one image set: the start image, range, step, per-image flags and the
     * requests still pending.
     */
    private static class ImageSetCacheModel {
        private final ReadOnlyImageSet itsCachedImageSet;
        private final StudyCacheModel itsStudyCacheModel;
        private int itsStartCachingNumber;
        private int itsLeftRange;
        private int itsRightRange;
        /**
         * Step between requested images; 0 is treated as 1 by getNextImagePosition.
         */
        private int itsReduceAmount = 1;
        private boolean itsReachedRightEnd;
        private boolean itsReachedLeftEnd;
        private int itsCurrentShift,itsSentToCacheCount;
        /**
         * ImagePosition does not override equals or hashCode, so removal only works with the same
         * position object that was added.
         */
        private Set<ImagePosition> itsRequestedImages = new HashSet<ImagePosition>();
        private int itsCachedCount;
        /**
         * One flag per image number, sized from the set when the model is built.
         */
        private boolean[] itsImageCached;
        /**
         * Direction of the next step in getNextImagePosition.
         */
        private boolean itsMovingForward;
        private volatile boolean itsCached;

        public ReadOnlyImageSet getCachedImageSet() {
            return itsCachedImageSet;
        }

        public synchronized boolean isAllRequestedImageLoaded() {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("isAllRequestedImageLoaded(): Send to cache count: "
                    + itsSentToCacheCount + " / Cache Count : " + itsCachedCount
                    + " / Image Loading Request Pending "
                    + itsRequestedImages.size());
            }
            // True when every request sent has been marked cached.
            return itsRequestedImages.isEmpty();
        }

        private ImageSetCacheModel() {
            itsCachedImageSet = null;
            itsStudyCacheModel = null;
        }

        ViewerCacheModel getViewer() {
            return itsStudyCacheModel.getViewerCacheModel();
        }

        private ImageSetCacheModel(ReadOnlyImageSet theSet, StudyCacheModel theStudyModel) {
            this.itsCachedImageSet = theSet;
            setDefaults();
            // Sized by size(), while range defaults also use size().
            itsImageCached = new boolean[theSet.size()];
            itsStudyCacheModel = theStudyModel;
        }

        /** True if the whole image set has been cached, false otherwise */
        boolean isCached() {
            return itsCached;
        }

        /** True if this image is cached for the given image number,
        false otherwise */
        private synchronized boolean isCached(int theImageNumber) {
            // Positions outside the current range count as cached, so doCacheImageSet sends
            // nothing for them.
            if (theImageNumber >= itsLeftRange && theImageNumber < itsRightRange) {
                return itsImageCached[theImageNumber];
            }
            itsLogger.warn("Is cached called with bad image number:" + theImageNumber);
            return true;
        }

        /** reset the caching state to its defaults */
        private synchronized void setDefaults() {
            // Per-image flags in itsImageCached are kept; only setUncachedAll clears them.
            itsStartCachingNumber = 0;
            itsLeftRange = 0;
            itsRightRange = itsCachedImageSet.size();
            itsReachedLeftEnd = false;
            itsReachedRightEnd = false;
            itsCurrentShift = 0;
            itsMovingForward = true;
            itsCached = false;
            itsReduceAmount = 1;
            itsSentToCacheCount = 0;
            itsCachedCount = 0;
            itsRequestedImages.clear();
        }

        /** marks this image set, its study and its viewer as not cached */
        private synchronized void setUncached() {
            // Marking study and viewer uncached lets findNextImageSetToCache reach this set again.
            setDefaults();
            itsStudyCacheModel.setCached(false);
            itsStudyCacheModel.getViewerCacheModel().setCached(false);
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("setUncached " + itsCachedImageSet.getImageSetDescription());
            }
        }

        /** removes all the images cached indicators */
        private synchronized void setUncachedAll() {
            setUncached();
            // After this every position reports uncached, so all images are requested again.
            for (int anIndex = 0; anIndex < itsImageCached.length; anIndex ++) {
                itsImageCached[anIndex] = false;
            }
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("setUncachedAll " + itsCachedImageSet.getImageSetDescription());
            }
        }

        /** marks this image set as cached */
        private void setCached() {
            // Not synchronized; itsCached is volatile.
            itsCached = true;
        }

        /** marks this image as cached */
        private synchronized void setCached(ImagePosition thePosition) {
            // The image number indexes the per-image flags; an image number outside the array
            // throws.
            itsImageCached[thePosition.itsImageNumber] = true;
            itsRequestedImages.remove(thePosition);
            itsCachedCount ++;
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("setCached() : Send to cache count: "
                    + itsSentToCacheCount + " / Cache Count : " + itsCachedCount
                    + " / Image Loaing Request Pending "
                    + itsRequestedImages.size());
            }
        }

        /**
         * Returns the next image number to cache, moving outward from the start
         * position alternately forward and backward by the reduce amount.
         * Returns -1 once both ends of the range have been reached.
         *
         * @return int
         */
        private synchronized int getNextImagePosition() {
            // The first call (shift 0) returns the start position itself. Later calls alternate
            // forward and backward, and itsCurrentShift moves on by the reduce amount after each
            // backward step. Example: with start 5, reduce 2 and range 0..10, the calls give 5, 7,
            // 3, 9, 1. When a step passes one end, the position on the other side of the start is
            // used and the direction stays toward that side. Once that side's end is passed too,
            // -1 is returned.
            boolean aForward = itsMovingForward;
            int aPosition = itsStartCachingNumber;
            int aStart = aPosition;
            int aShift = itsCurrentShift;
            int aRightLimit = itsRightRange;
            int aLeftLimit = itsLeftRange;
            int aReduceAmount = itsReduceAmount;
            // A reduce amount of 0 would repeat the start position forever, so it is treated as 1.
            if (aReduceAmount == 0) {
                aReduceAmount = 1;
            }
            if (aShift == 0) {
                itsMovingForward = true; // set for next round
                itsCurrentShift = aReduceAmount;
                return aPosition;
            }
            if (aForward) {
                aPosition = aStart + aShift;
                // Example with start 8, reduce 1, range 0..10: calls give 8, 9, 7; then 10 passes
                // the right end, so 6 is used, followed by 5, 4, 3, 2, 1, 0, and the next step,
                // -1, also passes the left end and gives -1.
                if (aPosition >= aRightLimit) {
                    itsReachedRightEnd = true;
                    aPosition = aStart - aShift;
                    if (aPosition < aLeftLimit) {
                        itsReachedLeftEnd = true;
                    }
                    if (itsReachedLeftEnd) {
                        return -1;
                    }
                }
            } else {
                aPosition = aStart - aShift;
                // Example with start 1, reduce 1, range 0..10: calls give 1, 2, 0, 3; then -1
                // passes the left end, so the shift grows to 3 and 4 is used, followed by 5 up to
                // 9, then -1.
                if (aPosition < aLeftLimit) {
                    itsReachedLeftEnd = true;
                    aShift += aReduceAmount;
                    aPosition = aStart + aShift;
                    if (aPosition >= aRightLimit) {
                        itsReachedRightEnd = true;
                    }
                    if (itsReachedRightEnd) {
                        return -1;
                    }
                }
            }
            // While neither end is reached the direction alternates, and the shift grows only
            // after a backward step.
            if (!itsReachedLeftEnd && !itsReachedRightEnd) {
                if (!aForward) {
                    itsCurrentShift += aReduceAmount;
                }
                itsMovingForward = !aForward;
            }
            if (itsReachedLeftEnd || itsReachedRightEnd) {
                // Once an end is reached the shift grows on every call and the direction stays
                // toward the side that is left.
                itsCurrentShift = aShift + aReduceAmount;
                if (itsReachedLeftEnd) {
                    itsMovingForward = true;
                } else {
                    itsMovingForward = false;
                }
            }
            return aPosition;
        }

        /** Record an image position as requested for caching */
        private synchronized void addSentToCache(ImagePosition aPosition) {
            // Pending until setCached(ImagePosition) removes the same object.
            itsRequestedImages.add(aPosition);
            itsSentToCacheCount ++;
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("addSentToCache : Send to cache count: "
                    + itsSentToCacheCount + " / Cache Count : " + itsCachedCount
                    + " / Image Loaing Request Pending "
                    + itsRequestedImages.size());
            }
        }

        private synchronized int getSentToCacheCount() {
            return itsSentToCacheCount;
        }

        private synchronized int getCachedCount() {
            return itsCachedCount;
        }

        /** return the reduce amount used to decide what image to pre-cache */
        private synchronized int getReduceAmount() {
            return itsReduceAmount;
        }

        /** Set the reduction amount for precaching the images of this set - this determines how many images we
         * skip while going through the list of images to, eg. cache every third image, or every tenth frame, etc.
         */
        private synchronized void setReduceAmount(int amount) {
            // Values above 1 skip images: with 2, every second image from the start is requested.
            itsReduceAmount = amount;
        }

        private synchronized int getRightRange() {
            return itsRightRange;
        }

        /**
         * Upper end, exclusive, of the positions getNextImagePosition may return.
         */
        private synchronized void setRightRange(int range) {
            itsRightRange = range;
        }

        /**
         * Changing the start does not reset the shift or end flags; setDefaults does that.
         */
        synchronized void setStartCachingNumber(int theStartCachingNumber) {
            this.itsStartCachingNumber = theStartCachingNumber;
        }

        @Override
        public String toString() {
            return "ImageSetCacheModel. Start Caching:" + itsStartCachingNumber
                + " Range:" + itsLeftRange + "-" + getRightRange()
                + " Reached Ends:" + itsReachedLeftEnd + "-" + itsReachedRightEnd
                + " Reduce Amount:" + getReduceAmount();
        }
    }

    /**
     * Ties one requested frame to its set model and image number; requests carry it back so the
     * handler marks the right set and image.
     */
    public static class  ImagePosition {

        private final ImageSetCacheModel itsImageSetCacheModel;
        private final Image itsImage;
        private final int itsImageNumber;
        private final int itsFrameNumber;

        private ImagePosition(ImageSetCacheModel theImageSet, Image theImage, int theImageNumber, int theFrameNumber) {
            this.itsImageSetCacheModel = theImageSet;
            this.itsImageNumber = theImageNumber;
            this.itsFrameNumber = theFrameNumber;
            this.itsImage = theImage;
        }

        private ImageSetCacheModel getImageSetCacheModel() {
            return itsImageSetCacheModel;
        }

        private Image getImage() {
            return itsImage;
        }

        private int getImageNumber() {
            return itsImageNumber;
        }

        private int getFrameNumber() {
            return itsFrameNumber;
        }

        public String toString() {
            return "Position=" + itsImageSetCacheModel.getCachedImageSet().getImageSetNumber()
                + "-" + itsImageNumber;
        }

        public void setUncached() {
            // Resets the whole owning set, not just this position.
            itsImageSetCacheModel.setUncached();
        }
    }

    /**
     * <B>CompletedRequestHandlerThread</B> is a thread that waits for completed ImageLoadingRequests
     * which were originated from this class
     * it then calls the notifyImageStatusChange outside the thread
     *
     * @see SingleFrameImageLoadingRequest
     * */
    private class CompletedRequestHandlerThread extends Thread {
        /**
         * Volatile and set under itsCompletedList, so the handler sees it after its wait.
         */
        private volatile boolean itsTerminationRequested = false;

        CompletedRequestHandlerThread() {
            super("ImageCacheManagerCompletedRequestHandler");
            setDaemon(true);
        }

        public void run() {
            // Drains the completed list in batches while holding its monitor, so
            // addCompletedRequest blocks during a batch.
            CacheImageLoadingRequest aCompletedRequest = null;
            while (true) {
                synchronized(itsCompletedList) {
                    // Interrupts are logged and the wait continues; only a termination request or
                    // a new entry ends it.
                    while(itsCompletedList.size() == 0 && !itsTerminationRequested) {
                        try {
                            itsCompletedList.wait();
                        } catch (final InterruptedException ex) {
                            itsLogger.warn("interrupted while waiting for completedList notification", ex);
                        }
                    }
                    // Entries still queued when termination is requested are not handled.
                    if (itsTerminationRequested) {
                        break;
                    }
                    while (itsCompletedList.size() > 0) {
                        aCompletedRequest = itsCompletedList.removeFirst();
                        if (aCompletedRequest != null) {
                            // A failed request is still reported below, so its position is marked
                            // cached.
                            int aFailedCount = aCompletedRequest.getFailedRequests() == null ? 0 : aCompletedRequest.getFailedRequests().size();
                            if (aFailedCount != 0) {
                                // image loading failed for some reason. Report.
                                itsLogger.info("Image pre-caching failed. Position=" + aCompletedRequest.getPosition());
                                itsLogger.info("Application will attempt to load original DICOM into memory");
                            }
                            notifyImageStatusChange(aCompletedRequest.getPosition());
                            if (itsLogger.isDebugEnabled()) {
                                if (aCompletedRequest.getPosition().getImageSetCacheModel().isAllRequestedImageLoaded()) {
                                    itsLogger.debug("All requested images are loaded. Image Postion is "
                                        + aCompletedRequest.getPosition());
                                }
                            }
                            if (itsPrecaching3D.get() && its3DListener != null) {
                                final ImageSetCacheModel anImageSetModel = aCompletedRequest.getPosition().getImageSetCacheModel();
                                if (anImageSetModel.getCachedImageSet() == its3DImageSet) {
                                    // Progress is the image number as a percentage of the frame
                                    // count: image 45 of 90 gives 50.
                                    int aStep = 100 * aCompletedRequest.getPosition().getImageNumber() / its3DImageSet.getImageFrameCount();
                                    its3DListener.progressContinue(aStep);
                                    itsLogger.debug("Notify 3D loading thread.Completion % is " + aStep);
                                    // Completion is detected when the last image, number 89 of 90
                                    // frames, finishes.
                                    if (aCompletedRequest.getPosition().getImageNumber() == its3DImageSet.getImageFrameCount() - 1) {
                                        // we are done loading 3D
                                        itsLogger.debug("All requested images loaded. Notify 3D loader thread.");
                                        // A 3D load that skipped images is reset, so a later pass
                                        // can request the images it left out.
                                        if (anImageSetModel.getReduceAmount() > 1) {
                                            anImageSetModel.setUncached();
                                        }
                                        // Waits for high-priority disk writes before releasing
                                        // blocked 3D callers.
                                        waitForRenderableDiskCachingToComplete();
                                        // Clearing the flag before notifying lets callers in
                                        // cacheImageSetFor3D leave their wait.
                                        itsPrecaching3D.set(false);
                                        synchronized (its3DFinishedLock) {
                                            itsLogger.debug("its3DFinishedLock..notifyAll()");
                                            its3DFinishedLock.notifyAll();
                                        }
                                        its3DListener.progressFinish();
                                        its3DListener = null;
                                        its3DImageSet = null;
                                        its3DImageSetUncached.set(false);
                                        itsLogger.info("Image 3D pre-caching completed for: Image set Position=" +
                                            aCompletedRequest.getPosition().getImageSetCacheModel().getCachedImageSet().getImageSetDescription()
                                            + "_" + aCompletedRequest.getPosition());
                                        // Wakes the run loop, which had stopped because the 3D set
                                        // was done.
                                        unlockCaching();
                                    }
                                }
                            }
                            if (null != aCompletedRequest) {
                                // Each handled request is released after use.
                                aCompletedRequest.freeInstance();
                            }
                        }
                    }
                }
            }
        }

        private void waitForRenderableDiskCachingToComplete() {
            // resume the disk cache writer and wait until its high priority writes are flushed
            try {
                // The writer may have been paused; it is resumed so the flush can finish.
                ImageFrameDiskCacheWriter.getInstance().resume();
                ImageFrameDiskCacheWriter.getInstance().flush(ImageFrameDiskCacheWriter.Priority.HIGH);
            } catch (InterruptedException anException) {
                itsLogger.warn("Wait for ImageFrameDiskCacheWriter.flush() interrupted", anException);
            }
        }

        public void requestTermination() {
            // Set under the list monitor and notified, so a handler waiting on an empty list wakes
            // and ends.
            synchronized(itsCompletedList) {
                itsTerminationRequested = true;
                itsCompletedList.notifyAll();
            }
        }
    }

    /**
     * schedule for resume caching with a delay
     * @param theWaitTimeBeforeResume the time (in millisec) to wait before resume caching
     */
    public void timedResumeCaching(long theWaitTimeBeforeResume) {
        synchronized (schedulerLock) {
            // Only one delayed resume is pending at a time; while the future is set, further calls
            // schedule nothing. It is cleared only by stopTimedCaching, which runs from
            // pauseCaching and from continueCaching when paused.
            if (itsResumeCachingTaskFuture == null) {
                itsResumeCachingTaskFuture = itsResumeCachingScheduler.schedule(this::continueCaching,
                        theWaitTimeBeforeResume, TimeUnit.MILLISECONDS);
            }
        }
    }
    private void stopTimedCaching() {
        synchronized (schedulerLock) {
            if (itsResumeCachingTaskFuture != null) {
                // Cancelling may interrupt a running continueCaching.
                itsResumeCachingTaskFuture.cancel(true);
                itsResumeCachingTaskFuture = null;
            }
        }
    }

    /**
     * resume paused caching if any. Cancels a scheduled resume, moves the paused requests
     * back to the to-do list and, in standalone mode, processes the paused MF requests.
     */
    public void continueCaching() {
        synchronized (itsPausedLock) {
            // Nothing happens when not paused; the scheduled future is then left as it is.
            if (itsPaused) {
                stopTimedCaching();
                itsPaused = false;
                synchronized (itsToDoList) {
                    if (itsPausedToDoList.size() > 0) {
                        // Requests queued while paused are replaced by the paused ones, which go
                        // back in their old order.
                        itsToDoList.clear();
                        itsToDoList.addAll(itsPausedToDoList);
                        itsPausedToDoList.clear();
                        itsToDoList.notifyAll();
                    }
                }
                if (standaloneMode) {
                    itsLogger.debug("resume paused MF pre-caching");
                    List<CacheImageLoadingRequest> requestsToProcess = new ArrayList<>();
                    // iterate the paused MF precaching list
                    synchronized (itsMFPausedToDoList) {
                        // Requests are copied out under the lock and processed after it is
                        // released.
                        if (itsMFPausedToDoList.size() > 0) {
                            // synchronized on the list. iterate and add all instances of CacheImageLoadingRequest to the list for processing.
                            for (DefaultImageLoadingRequest request: itsMFPausedToDoList) {
                                if (request instanceof CacheImageLoadingRequest) {
                                    CacheImageLoadingRequest cacheRequest = (CacheImageLoadingRequest)request;
                                    requestsToProcess.add(cacheRequest);
                                }
                            }
                            itsMFPausedToDoList.clear();
                        }
                    }
                    // iterate other list and process each request
                    for (CacheImageLoadingRequest cacheRequest: requestsToProcess) {
                        // Each request goes to the MF requests manager of the viewer that owns its
                        // set.
                        ImageCacheManager.ImagePosition position = cacheRequest.getPosition();
                        ImageSetCacheModel model = position.getImageSetCacheModel();
                        ViewerCacheModel viewer = model.getViewer();
                        MFRequestsManager requestManager = viewer.itsStudyManager.getMFRequestsManager();
                        requestManager.processRequest(cacheRequest);
                    }
                }
                // Restarts loaders and wakes the run loop; this also clears the 3D flag.
                resumeCaching();
            }
        }
    }

    /**
     * pause caching. Cancels a scheduled resume and moves the pending requests
     * to the paused to-do list.
     */
    public void pauseCaching() {
        synchronized (itsPausedLock) {
            itsLogger.debug("Pause caching()");
            stopTimedCaching();
            // A second pause keeps the first paused list.
            if (!itsPaused) {
                itsPaused = true;
                synchronized (itsToDoList) {
                    // The live queue moves wholesale to the paused list, so loaders find nothing
                    // until continueCaching.
                    itsPausedToDoList.clear();
                    itsPausedToDoList.addAll(itsToDoList);
                    itsToDoList.clear();
                }
                if (standaloneMode) {
                    // In standalone mode the paused MF list starts empty and fills through
                    // loadImage while paused.
                    itsMFPausedToDoList.clear();
                }
            }
        }
    }

    /**
     * remove the viewers of the given studies from pre-cache without notifying the viewer.
     *
     * @param theScrollableStudyInstanceUIDsList the list of study instance UIDs to be removed from pre-cache
     */
    public void removeFromCache(Set<String> theScrollableStudyInstanceUIDsList) {
        for (String theStudyInstanceUID : theScrollableStudyInstanceUIDsList) {
            // Each UID removes only a viewer keyed by it; the viewers are not notified.
            removeFromCache(theStudyInstanceUID, false);
        }
    }
}
