package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.worklist.core.cache.StudyCachingManager;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.FilterWorklistEntry;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.util.ViewDataChangedObservable;
import com.torvodor.client.worklist.display.util.ViewDataChangedObserver;
import com.torvodor.client.worklist.display.util.WorklistData;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.models.ExamKey;
import com.torvodor.rtwl.client.WorklistInstance;
import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * This ViewManager executes Worklist entry update/add/remove tasks in the Swing Event Dispatch thread. The
 * underlying view, AbstractListView, is only manipulated in that thread. This class also maintains a copy of the
 * current worklist entry data using a WorklistData object.
 * 
 * @see WorklistData
 */
public class ViewManager implements ViewDataChangedObservable, WorklistInstance.ContentObserver {
    /** Constant empty list object used as a quick shorthand return. Do NOT modify. */
    private static final List<ExamKey> itsEmptyList = new ArrayList<ExamKey>();

    /** The view object that is managed by this class. */
    private final AbstractListView view;

    /** List of observers that are notified when the view data changes. */
    private final WeakReferenceLinkedList<ViewDataChangedObserver> itsViewDataChangedObservers;

    /** Local copy of worklist data. */
    private final WorklistData itsWorklistData;
    /**
     * Set to null on shutdown. Paths that may run afterwards check for null.
     */
    private WorklistDisplay worklistDisplay;

    /**
     * Supplies the diagnostic name, the block ID used by isPrimaryAndSameBlock, and the count
     * updates.
     */
    private final WorklistBlockPanel blockPanel;

    /** exam keys that are cached for this view. */
    private HashSet<ExamKey> itsCachedExamList;

    /** scheduler running temporal update tasks for position in queue/time elapsed calculations. */
    private ScheduledExecutorService itsScheduler;
    
    /** Manual priors list. */
    private HashSet<String> itsManualPriorsList;
    
    /** Worklist id. */
    private String itsWorklistId;
    
    /** Filter entry. */
    private FilterWorklistEntry itsFilterWorklistEntry;

    /** Used to synchronize the filter. */
    private final Object filterSync = new Object();

    /**
     * if true, the manager is automatically showing priors for the locked primary study in this block.
     */
    private final boolean autoShowPriors;

    /** Used to synchronize shutdown, so tasks can verify they're alive. */
    private final Object itsLifeSync = new Object();

    /** The logging service. */
    private static final Logger itsLogger = Logger.getLogger(ViewManager.class);

    /** name of this ViewManager used in debug messages. */
    private final String diagnosticName;

    /** Indicates if the ViewManager has not been shut down. */
    private final AtomicBoolean itsIsAlive = new AtomicBoolean(true);

    /** IDs of the blocks that are hidden. */
    private final Set<Integer> hiddenBlocks = new HashSet<Integer>();

    /** stores the entry ids locked for opening a study */
    private final HashSet<String> itsLockedEntryIds = new HashSet<String>();
    
    /** stores the entry ids locked for opening priors */
    private final HashSet<String> itsLockedEntryForPriorsIds = new HashSet<String>();

    /**
     * Constructor.
     * 
     * @param blockPanel the block panel owning the view.
     * @param theView the AbstractListView object to be managed by this object.
     * @param theShowPriorsFlag automatically show priors or not
     */
    public ViewManager(WorklistBlockPanel blockPanel, AbstractListView theView, boolean theShowPriorsFlag) {
        view = theView;
        autoShowPriors = theShowPriorsFlag;
        this.blockPanel = blockPanel;
        
        // Falls back to the host address. Any failure leaves hostName null, which disables every
        // locked-by-this-user check.
        String aHostName = null;
        try {
            InetAddress anAddress = InetAddress.getLocalHost();
            aHostName = anAddress.getHostName();
            if (aHostName == null)
                aHostName = anAddress.getHostAddress();
        } catch (Exception anException) {
            aHostName = null;
        }
        hostName = aHostName;
        this.worklistDisplay = blockPanel.getWorklistDisplay();
        diagnosticName = "WM " + blockPanel.getDiagnosticName();
        itsViewDataChangedObservers = new WeakReferenceLinkedList<ViewDataChangedObserver>();
        itsWorklistData = new WorklistData();
        itsCachedExamList = new HashSet<ExamKey>();
        itsManualPriorsList = new HashSet<String>();
        itsWorklistId = "";

        // The timer starts here, so temporal updates run until shutdown.
        itsScheduler = createAndScheduleTimer();

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("ViewManager created " + diagnosticName);
        }
    }

    /**
     * Shuts the manager down.
     */
    public final void shutdown() {
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("ViewManager shut down " + diagnosticName);
        }

        // Idempotent. The flag is cleared under the same lock the queued tasks check. shutdownNow
        // interrupts a running temporal update, and nulling worklistDisplay makes the
        // null-checking paths skip display updates.
        synchronized (itsLifeSync) {
            if (!itsIsAlive.get()) {
                return;
            }

            itsIsAlive.set(false);

            if (itsScheduler != null) {
                itsScheduler.shutdownNow();
                itsScheduler = null;
            }

            if (view != null) {
                view.cleanup();
            }
            worklistDisplay = null;
        }
    }
    
    /**
     * copy the cached exam list from the other view manager
     * @param theOtherViewManager - the other view manager to copy uid list from
     */
    public synchronized void copyCachedStudyUIDsFrom(ViewManager theOtherViewManager) {
        // The two managers now share one set object, so a later updateCachedExamList on either
        // manager changes what both see.
        itsCachedExamList = theOtherViewManager.itsCachedExamList;
    }
    
    /**
     * copy the manual priors list from the other view manager
     * @param theOtherViewManager - the other view manager to copy manual priors from
     */
    public synchronized void copyManualPriorsListFrom(ViewManager theOtherViewManager) {
        // Merges into the existing manual priors and takes over the other worklist id without
        // clearing anything.
        itsManualPriorsList.addAll(theOtherViewManager.itsManualPriorsList);
        itsWorklistId = theOtherViewManager.itsWorklistId;
    }

    /**
     * Set new {@link WorklistEntry}s.
     * 
     * @param theWorklistEntryLists new orders to add
     */
    public void setOrders(final WorklistEntry[][] theWorklistEntryLists) {
        final Set<String> aShowPriorList = new HashSet<String>();
        final Set<String> aHidePriorList = new HashSet<String>();
        // Both sets are captured by the posted runnables below, so they outlive this call.
        Runnable aTask = new Runnable() {
            public void run() {
                // Every queued task checks liveness under itsLifeSync. A task queued before
                // shutdown but run after it returns without touching the view.
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                StopWatch aStopWatch = new StopWatch("PROFILE: setOrders runnable: ");
                aStopWatch.start();

                try {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Adding " + theWorklistEntryLists.length + " entries to " + diagnosticName);
                    }
                    String aNote = getNote();
                    
                    int aAddedItemsToDisplay = 0;
                    for (WorklistEntry[] aWorklistEntrySet : theWorklistEntryLists) {
                        for (WorklistEntry aWorklistEntry : aWorklistEntrySet) {
                            if (aWorklistEntry != null)
                                aWorklistEntry.updateTemporalFormattedItems();
                        }
                        
                        // Within a batch the result set is applied as removes, then updates, then
                        // adds. An exception anywhere stops the remaining batches of this call,
                        // because the catch encloses the whole loop.
                        WorklistData.EditOrderListResultSet rs = itsWorklistData.setOrder(aWorklistEntrySet);
                        if (rs != null) {
                            WorklistEntry[] anEntrySet = rs.getRemoveEntries();
                            if (anEntrySet != null && anEntrySet.length > 0)
                                removeWorklistEntriesFromView(anEntrySet);
                            
                            anEntrySet = rs.getUpdateEntries();
                            if (anEntrySet != null && anEntrySet.length > 0) {
                                boolean anUpdateEntriesInView = true;
                                
                                if (autoShowPriors && anEntrySet.length == 1) {
                                    WorklistEntry anEntry = anEntrySet[0];
                                    boolean anAlreadyShowPriors = false;
                                    synchronized (ViewManager.this) {
                                        anAlreadyShowPriors = itsLockedEntryIds.contains(anEntry.getID());
                                    }
                                    // Duplicate lock request: a single updated entry that is
                                    // already tracked as locked, and is still "LO" on dimension 5
                                    // with this user@host note, leaves the view untouched.
                                    if (anAlreadyShowPriors && "LO".equals(anEntry.getStatusByDimId(5)) && aNote != null && aNote.equals(anEntry.getStatusNoteByDimId(5))) {
                                        itsLogger.info("Duplicate lock request. Do not update the view");
                                        anUpdateEntriesInView = false;
                                    }
                                }
                                
                                if (anUpdateEntriesInView) {
                                    updateWorklistEntriesInView(anEntrySet);
                                }
                                
                                if (autoShowPriors) {
                                    for (WorklistEntry anEntry : anEntrySet) {
                                        boolean aShowPriors = false;
                                        
                                        synchronized (ViewManager.this) {
                                            // Priors are shown only the first time an entry is
                                            // seen locked by this user@host. The entry must not
                                            // already be in itsLockedEntryIds and must be the
                                            // viewer's primary study in this same block.
                                            aShowPriors = !itsLockedEntryIds.contains(anEntry.getID()) && isPrimaryAndSameBlock(anEntry);
                                        }
                                        if (isLockedStudy(aNote, anEntry)) {
                                            if (aShowPriors)
                                            {
                                                showPriors(anEntry.getID());
                                                synchronized (ViewManager.this) {
                                                    itsLockedEntryIds.add(anEntry.getID());
                                                }
                                            }
                                            else {
                                                itsLogger.debug("Request to lock study that is already locked. Ignore...");
                                            }
                                        } else {
                                            // Reached for an entry not locked by this user. Priors
                                            // are hidden only when aShowPriors is false, that is,
                                            // when the entry was already tracked or is not the
                                            // primary study in this block. Manually added priors
                                            // stay visible either way, and the entry stops being
                                            // tracked.
                                            if (!aShowPriors) {
                                                synchronized (ViewManager.this) {
                                                    if (!itsManualPriorsList.contains(anEntry.getID()))
                                                        hidePriors(anEntry.getID());
                                                    itsLockedEntryIds.remove(anEntry.getID());
                                                    itsLockedEntryForPriorsIds.remove(anEntry.getID());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                            anEntrySet = rs.getAddEntries();
                            if (anEntrySet != null && anEntrySet.length > 0) {
                                // aAddedItemsToDisplay counts across batches and is reset after
                                // each validate. For example, batches of 4, 4 and 4 entries give
                                // one validate after the third batch (total 12), and no trailing
                                // validate afterwards.
                                addWorklistEntriesToView(anEntrySet);
                                aAddedItemsToDisplay += anEntrySet.length;
                                // if number of items to display more than 10, force view.validate
                                if (aAddedItemsToDisplay >= 10)
                                {
                                    view.validate();
                                    aAddedItemsToDisplay = 0;
                                }
                                
                                if (autoShowPriors) {
                                    for (final WorklistEntry anEntry : anEntrySet) {
                                        boolean aShowPriors = false;
                                        // Added entries are tracked in itsLockedEntryForPriorsIds,
                                        // not in itsLockedEntryIds. Their show and hide calls are
                                        // deferred into the shared sets below rather than issued
                                        // at once.
                                        if (isLockedStudy(aNote, anEntry)) {
                                            
                                            synchronized (ViewManager.this) {
                                                 aShowPriors = !itsLockedEntryForPriorsIds.contains(anEntry.getID()) && isPrimaryAndSameBlock(anEntry);
                                            }
                                            if (aShowPriors)
                                            {
                                                synchronized (ViewManager.this) {
                                                    aShowPriorList.add(anEntry.getID());
                                                    itsLockedEntryForPriorsIds.add(anEntry.getID());
                                                }
                                            }
                                            else {
                                                itsLogger.debug("Request to lock study that is already locked. Ignore...");
                                            }
                                        } else {
                                            if (!aShowPriors) {
                                                synchronized (ViewManager.this) {
                                                    aHidePriorList.add(anEntry.getID());
                                                    itsLockedEntryForPriorsIds.remove(anEntry.getID());
                                                }
                                            }
                                        }
                                        
                                        // One runnable is posted per added entry, but all of them
                                        // share aShowPriorList and aHidePriorList. Each one drains
                                        // both sets, so in practice the first to run does all the
                                        // work and the rest find the sets empty. Hides are always
                                        // applied before shows.
                                        Runnable aRunnable = new Runnable()
                                        {
                                            public void run()
                                            {
                                                // Each next and remove happens under the manager
                                                // lock because the sets are filled under the same
                                                // lock by the enclosing task.
                                                for (java.util.Iterator<String> aHidePriorIterator = aHidePriorList.iterator(); aHidePriorIterator.hasNext();)
                                                {
                                                    synchronized (ViewManager.this)
                                                    {
                                                        String aHidePrior = aHidePriorIterator.next();
                                                        if (!itsManualPriorsList.contains(aHidePrior))
                                                            hidePriors(aHidePrior);
                                                        aHidePriorIterator.remove();
                                                    }
                                                }

                                                for (java.util.Iterator<String> aShowPriorIterator = aShowPriorList.iterator(); aShowPriorIterator.hasNext();)
                                                {
                                                    synchronized (ViewManager.this)
                                                    {
                                                        String aShowPrior = aShowPriorIterator.next();
                                                        showPriors(aShowPrior);
                                                        aShowPriorIterator.remove();
                                                    }
                                                }
                                            }
                                        };
                                        SwingUtilities.invokeLater(aRunnable);
                                    }
                                }
                            }
                        }
                    }

                    // Runs the filter again incrementally after all batches, so the view matches
                    // the stored filter even though setOrder kept entries the filter rejects.
                    if (itsFilterWorklistEntry != null)
                        doLoadWorklistEntriesIntoView(itsFilterWorklistEntry, true);

                    // if number of items to display left, force view.validate
                    if (aAddedItemsToDisplay > 0)
                        view.validate();

                    List<WorklistEntry> aViewEntries = view.getViewEntries();

                    // The display is reset only when the view holds at least one entry.
                    if (aViewEntries != null && !aViewEntries.isEmpty()) {
                        worklistDisplay.reset(false);
                    }
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception", anException);
                }

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug(aStopWatch.formatLapTime("Finished"));
                }
            }
        };

        runInEventDispatchThread(aTask, false);
    }
    
    private String getNote() {
        // Returns user@host, the form compared against the dimension 5 status note. Returns null
        // if either part is unknown, including after shutdown.
        String aUser = null;
        if (worklistDisplay != null && worklistDisplay.getClientContext() != null)
            aUser = worklistDisplay.getClientContext().getUserName();
        if (aUser != null && hostName != null)
            return aUser + "@" + hostName;
        
        return null;
    }
    
    private boolean isLockedStudy(String aNote, WorklistEntry anEntry) {
        // False whenever aNote is null, so with no user name or host name no entry ever counts as
        // locked by this user.
        return "LO".equals(anEntry.getStatusByDimId(5)) && aNote != null
        && aNote.equals(anEntry.getStatusNoteByDimId(5));
    }

    /**
     * Removes a worklist using the internal worklist entry id.
     * 
     * @param orderID the ID of the worklist entry.
     */
    public void removeOrder(final String orderID) {
        Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                try {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Removing " + orderID + " from " + diagnosticName);
                    }

                    WorklistData.EditOrderListResultSet aResultSet = itsWorklistData.removeOrder(orderID);
                    if (aResultSet != null) {
                        WorklistEntry[] theWorklistEntries = aResultSet.getRemoveEntries();
                        if (theWorklistEntries != null && theWorklistEntries.length > 0) {
                            removeWorklistEntriesFromView(theWorklistEntries);
                        }
                    }
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                }
            }
        };

        runInEventDispatchThread(aTask, false);

        // Only a scheduling hint; the queued task may still be pending when this returns.
        Thread.yield();
    }

    /**
     * Removes all worklist entries from this view.
     */
    public void removeAllOrders() {
        Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                try {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Removing all orders from " + diagnosticName);
                    }

                    itsWorklistData.removeAllOrders();
                    // Dropping the tracked IDs means that entries arriving again will trigger
                    // showPriors afresh.
                    itsLockedEntryIds.clear();
                    itsLockedEntryForPriorsIds.clear();
                    removeAllWorklistEntriesFromView();
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                }
            }
        };

        runInEventDispatchThread(aTask, false);

        // reset caching sequence
        StudyCacheManagerServiceInvoker.getInstance().resetAutoCachingStatuses();

        Thread.yield();
    }

    /**
     * Gets the exam list by acuity.
     * 
     * @param currentExamKey current exam key
     * @return the exam keys other than the current one, sorted by descending acuity.
     */
    public synchronized List<ExamKey> getNextExamListByAcuity(ExamKey currentExamKey) {
        LinkedHashMap<ExamKey, WorklistEntry> aWorklistEntryList = view.getWorklistEntries();
        if (aWorklistEntryList != null && !aWorklistEntryList.isEmpty()) {
            List<AcuityUidPair> anAcuityUidPairList = new ArrayList<AcuityUidPair>();
            for (ExamKey key : aWorklistEntryList.keySet()) {
                // currentExamKey must not be null. It is excluded from the result.
                if (!currentExamKey.equals(key)) {
                    anAcuityUidPairList.add(new AcuityUidPair(aWorklistEntryList.get(key).getAcuity(), key));
                }
            }

            if (anAcuityUidPairList.isEmpty()) {
                return itsEmptyList;
            }

            // Descending acuity. Collections.sort is stable, so ties keep view order. For example,
            // acuities 3, 7, 5 give 7, 5, 3.
            Collections.sort(anAcuityUidPairList, anAcuityUidPairSorter);

            List<ExamKey> examList = new ArrayList<ExamKey>(anAcuityUidPairList.size());
            for (AcuityUidPair anAcuityUidPair : anAcuityUidPairList) {
                examList.add(anAcuityUidPair.itsExamKey);
            }

            return examList;
        }

        return itsEmptyList;
    }

    /**
     * Gets the exam list in the order of appearance in the worklist.
     * 
     * @return list in order of appearance in worklist where first items should be opened first.
     */
    public synchronized List<ExamKey> getNextExamListByOrder() {
        LinkedHashMap<ExamKey, WorklistEntry> aWorklistEntryList = view.getWorklistEntries();
        if (aWorklistEntryList != null && !aWorklistEntryList.isEmpty()) {
            // A new list is returned whenever the view is non-empty, and
            // getNextExamListByPrecedence relies on this to reorder the result in place.
            ArrayList<ExamKey> sUIDList = new ArrayList<ExamKey>(aWorklistEntryList.keySet());
            return sUIDList;
        }

        return itsEmptyList;
    }

    /**
     * Gets the exam list using the order of appearance in the worklist and additionally the cached exam list.
     * 
     * @param currentExamKey current exam key
     * @return list in order of appearance in worklist; if an entry before the current one is missing from the
     *         non-empty cached exam list, the first such entry is moved to the front.
     */
    public synchronized List<ExamKey> getNextExamListByPrecedence(ExamKey currentExamKey) {
        if (currentExamKey == null) {
            return getNextExamListByOrder();
        }

        // Locks the cached set as well as this manager, because updateCachedExamList locks only
        // the set.
        synchronized (itsCachedExamList) {
            LinkedHashMap<ExamKey, WorklistEntry> aWorklistEntryList = view.getWorklistEntries();
            if (aWorklistEntryList != null && !aWorklistEntryList.isEmpty()) {
                // Walks the view in display order. Reaching the current exam first gives the plain
                // order. An entry before it that is absent from a non-empty cached set is moved to
                // the front. For example, view A, B, C with current C and cached {A, C} gives B,
                // A, C. If the current exam is not in the view and nothing triggers a reorder, the
                // empty list is returned.
                for (ExamKey key : aWorklistEntryList.keySet()) {
                    if (currentExamKey.equals(key)) {
                        return getNextExamListByOrder();
                    } else if (!itsCachedExamList.isEmpty() && !itsCachedExamList.contains(key)) {
                        List<ExamKey> aStudyInstanceUIDList = getNextExamListByOrder();
                        aStudyInstanceUIDList.remove(key);
                        aStudyInstanceUIDList.add(0, key);
                        return aStudyInstanceUIDList;
                    }
                }
            } else {
                return itsEmptyList;
            }
        }

        return itsEmptyList;
    }

    /**
     * This method is used to update the list of cached entries, which is used by
     * <code>getNextExamListByPrecedence()</code>.
     * 
     * @param worklistEntryList list of worklist entries
     */
    public void updateCachedExamList(LinkedHashMap<ExamKey, WorklistEntry> worklistEntryList) {
        synchronized (itsCachedExamList) {
            // A null argument means the entries currently in the view. The set is always cleared
            // first. An empty result leaves the set empty, and an empty set makes
            // getNextExamListByPrecedence ignore caching.
            if (worklistEntryList == null) {
                worklistEntryList = view.getWorklistEntries();   
            }
            
            itsCachedExamList.clear();
            if (worklistEntryList != null && !worklistEntryList.isEmpty()) {
                itsCachedExamList.addAll(worklistEntryList.keySet());
            }
        }
    }

    /**
     * Determine if a worklist entry is suitable for launching.
     * 
     * @param theWorklistEntry the worklist entry to verify.
     * @param examKey the exam key to launch.
     * @return if the entry can be opened.
     */
    public boolean isEntrySuitableForOpening(WorklistEntry theWorklistEntry, ExamKey examKey) {
        boolean aIsLockedByAnother = false;
        if ("LO".equals(theWorklistEntry.getStatusByDimId(5))) {
            String aUserWhoHasItLocked = theWorklistEntry.getStatusNoteByDimId(5);
            // The lock note has the form user@host. Only the part before the last '@' is compared
            // with the user name. A missing note counts as locked by someone else.
            if (aUserWhoHasItLocked != null && aUserWhoHasItLocked.lastIndexOf('@') >= 0)
                aUserWhoHasItLocked = aUserWhoHasItLocked.substring(0,
                        aUserWhoHasItLocked.lastIndexOf('@'));
            if (aUserWhoHasItLocked == null || !aUserWhoHasItLocked.equals(worklistDisplay.getClientContext()
                    .getUserName())) {
                aIsLockedByAnother = true;
            }
        }

        boolean aIsReservedByAnother = false;
        if ("RR".equals(theWorklistEntry.getStatusByDimId(3))) {
            String aUserWhoHasItReserved = theWorklistEntry.getStatusParameterByDimId(3);
            if (aUserWhoHasItReserved == null || !aUserWhoHasItReserved.equals(worklistDisplay.getClientContext().getUserName())) {
                aIsReservedByAnother = true;

                // A reservation held by either of these two account names does not block the
                // "dicom" user.
                if ("torvodor".equals(aUserWhoHasItReserved) || "superuser".equals(aUserWhoHasItReserved))
                {
                    if (worklistDisplay.getClientContext().getUserName().equals("dicom"))
                        aIsReservedByAnother = false;
                }
            }
        }
        
        WorklistEntryWidgetHierarchy aHierarchy = view.getWorklistEntryWidgetHierarchy(theWorklistEntry);
        boolean aIsClosed = false;
        // An entry with no widget hierarchy in this view is treated as closed.
        if (aHierarchy == null || aHierarchy.isClosed())
            aIsClosed = true;
            
        boolean aIsEmpty = false;
        // Only study-type keys need at least one viewable image.
        if (examKey.isStudyType() && theWorklistEntry.getViewableImages() <= 0)
            aIsEmpty = true;

        return !aIsClosed && !aIsLockedByAnother && !aIsReservedByAnother && !aIsEmpty;
    }

    /**
     * Requests manual caching of a specific study.
     * 
     * @param theStudyInstanceUID the study instance UID to cache.
     * @param getLossless whether to cache lossless images.
     */
    public void cacheStudy(final String theStudyInstanceUID, final boolean getLossless) {
        // A null UID is dropped without queuing a task.
        if (theStudyInstanceUID == null) {
            return;
        }

        Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                // The event dispatch thread is renamed only while the task runs, and the finally
                // block restores the old name.
                String aName = Thread.currentThread().getName();
                try {
                    Thread.currentThread().setName(aName + " (ViewManager.cacheStudy)");

                    WorklistLauncher aLauncher = worklistDisplay.getOwner();
                    StudyCachingManager aManager = aLauncher.getStudyCachingManager();
                    if (aManager != null) {
                        aManager.requestManualCaching(theStudyInstanceUID, getLossless);
                    }
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                } finally {
                    Thread.currentThread().setName(aName);
                }
            }
        };

        runInEventDispatchThread(aTask, false);
    }

    /**
     * Returns the first worklist entry that is eligible for auto-caching.
     * 
     * @return the first cacheable worklist entry.
     */
    public WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry() {
        final WorklistEntryWidgetHierarchy[] aResult = new WorklistEntryWidgetHierarchy[1];
        Runnable aTask = new Runnable() {
            public void run() {
                String aName = Thread.currentThread().getName();
                WorklistEntryWidgetHierarchy aHierarchy = null;
                try {
                    Thread.currentThread().setName(aName + " (ViewManager.getFirstCacheableWorklistEntry)");

                    aHierarchy = getFirstCacheableWorklistEntryFromView();
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                } finally {
                    // The one-element array carries the result out of the task. The lock makes the
                    // write visible to the waiting caller. The result is null on any failure, and
                    // these lookups run even after shutdown.
                    synchronized (aResult) {
                        aResult[0] = aHierarchy;
                    }

                    Thread.currentThread().setName(aName);
                }
            }
        };

        runInEventDispatchThread(aTask, true);

        synchronized (aResult) {
            return aResult[0];
        }
    }

    /**
     * Returns the first worklist entry that satisfies the cache qualifier set.
     * 
     * @return the first cacheable worklist entry.
     */
    private WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntryFromView() {
        DisplayInfo displayInfo = null;
        if (worklistDisplay != null)
            displayInfo = worklistDisplay.getDisplayInfo();

        // Null without display info or cache qualifiers, for example after shutdown.
        if (displayInfo == null)
            return null;
        
        Set<String> aQualifierSet = displayInfo.getCacheQualifiers();
        if (aQualifierSet != null) {
            return view.getFirstCacheableWorklistEntry(aQualifierSet);
        }
        return null;
    }
    
    public WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(WorklistEntry theEntry) {
        final WorklistEntryWidgetHierarchy[] aResult = new WorklistEntryWidgetHierarchy[1];
        final WorklistEntry anEntry = theEntry;
        Runnable aTask = new Runnable() {
            public void run() {
                String aName = Thread.currentThread().getName();
                WorklistEntryWidgetHierarchy aHierarchy = null;
                try {
                    Thread.currentThread().setName(aName + " (ViewManager.getFirstCacheableWorklistEntry)");

                    aHierarchy = view.getWorklistEntryWidgetHierarchy(anEntry);
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                } finally {
                    synchronized (aResult) {
                        aResult[0] = aHierarchy;
                    }

                    Thread.currentThread().setName(aName);
                }
            }
        };

        runInEventDispatchThread(aTask, true);

        synchronized (aResult) {
            return aResult[0];
        }
    }
    
    /**
     * Updates the cached image count for a specific study instance UID.
     * 
     * @param theStudyInstanceUID the study instance UID to update the cached image count.
     * @param theCount the cached image count.
     */
    public final void updateCachedImageCountByStudyInstanceUID(final String theStudyInstanceUID, final int theCount) {
        Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                String aName = Thread.currentThread().getName();
                try {
                    Thread.currentThread().setName(aName + " (ViewManager.refreshRowsByStudyInstanceUID)");

                    view.updateCachedImageCountByStudyInstanceUID(theStudyInstanceUID, theCount);
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                } finally {
                    Thread.currentThread().setName(aName);
                }
            }
        };

        runInEventDispatchThread(aTask, false);
    }

    /**
     * Clears the cached image count for a specific study instance UID.
     * 
     * @param theStudyInstanceUID the study instance UID to clear the cached image count.
     */
    public final void clearCachedImageCountByStudyInstanceUID(String theStudyInstanceUID) {
        final String aStudyInstanceUID = theStudyInstanceUID;
        Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                String aName = Thread.currentThread().getName();
                try {
                    Thread.currentThread().setName(aName + " (ViewManager.updateCachedImageCountByStudyInstanceUID)");

                    // Clearing means setting the cached image count to 0.
                    view.updateCachedImageCountByStudyInstanceUID(aStudyInstanceUID, 0);
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                } finally {
                    Thread.currentThread().setName(aName);
                }
            }
        };

        runInEventDispatchThread(aTask, false);
    }

    /**
     * Show priors for a specific worklist entry.
     * 
     * @param theID the internal worklist entry id.
     */
    public final void showPriors(final String theID) {
         Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                String aName = Thread.currentThread().getName();
                try {
                    Thread.currentThread().setName(aName + " (ViewManager.showPriors)");
                    
                    view.showPriors(theID);
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                } finally {
                    Thread.currentThread().setName(aName);
                }
            }
        };

        runInEventDispatchThread(aTask, false);
    }

    /**
     * Hide priors for a specific worklist entry.
     * 
     * @param theID the internal worklist entry id.
     */
    public final void hidePriors(final String theID) {
        Runnable aTask = new Runnable() {
           public void run() {
               synchronized (itsLifeSync) {
                   if (!itsIsAlive.get())
                       return;
               }

                String aName = Thread.currentThread().getName();
               try {
                   Thread.currentThread().setName(aName + " (ViewManager.hidePriors)");
                   
                  worklistDisplay.getUpdaterThreadPool().execute(new Runnable() {
						public void run() {
                            // The request goes from the event dispatch thread to the updater pool
                            // and back onto the event dispatch thread. view.hidePriors therefore
                            // runs later than tasks already queued, and a showPriors issued after
                            // this call can reach the view before this hide does.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    view.hidePriors(theID);
                                }
                            });
			            }
			            });

               } catch (Exception anException) {
                   itsLogger.warn("Caught and ignored exception.", anException);
               } finally {
                   Thread.currentThread().setName(aName);
               }
           }
       };

       runInEventDispatchThread(aTask, false);
    }

    /**
     * Loads worklist entries from the internal data copy into the view, applying the given filter.
     * 
     * @param filterWorklistEntry filter entry. When null, no filter is applied.
     * @param theIncrementalUpdateOnly only perform a delta of entries. Otherwise the entire view is cleared and
     *        all matching worklist entries are added into the view.
     */
    public void loadWorklistEntriesIntoView(final FilterWorklistEntry filterWorklistEntry, final boolean theIncrementalUpdateOnly) {
        Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                try {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Load entries into view for " + diagnosticName);
                    }

                    doLoadWorklistEntriesIntoView(filterWorklistEntry, theIncrementalUpdateOnly);

                    if (worklistDisplay != null) {
                        // In column header edit mode only the component size is notified;
                        // otherwise the display is reset.
                        if (worklistDisplay.isColumnHeaderInEditMode()) {
                            worklistDisplay.notifyComponentSize(-1);
                        } else {
                            worklistDisplay.reset(false);
                        }
                    }
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                }
            }
        };

        runInEventDispatchThread(aTask, false);
    }

    /**
     * Refresh the view by re-sorting and re-rendering all worklist entry widgets.
     */
    public void refreshView() {
        Runnable aTask = new Runnable() {
            public void run() {
                synchronized (itsLifeSync) {
                    if (!itsIsAlive.get())
                        return;
                }

                try {
                    // Always keep the view sorted for updates.
                    view.reSortView();

                    view.refreshView();
                    if (worklistDisplay != null) {
                        if (worklistDisplay.isColumnHeaderInEditMode()) {
                            worklistDisplay.notifyComponentSize(-1);
                        } else {
                            worklistDisplay.reset(false);
                        }
                    }
                } catch (Exception anException) {
                    itsLogger.warn("Caught and ignored exception.", anException);
                }
            }
        };

        runInEventDispatchThread(aTask, false);
    }

    // ---------------------- ViewDataChangedObservable interface methods ----------------------

    /**
     * Interface method. Registers an observer to receive notifications when order data changes.
     * 
     * @param theObserver the object to receive change notifications.
     */
    @Override
    public void registerViewDataChangedObserver(ViewDataChangedObserver theObserver) {
        synchronized (itsViewDataChangedObservers) {
            itsViewDataChangedObservers.add(theObserver);
        }
    }

    /**
     * Interface method. Unregisters an observer from receiving notifications when order data changes.
     * 
     * @param theObserver the object to stop receiving change notifications.
     */
    @Override
    public void unregisterViewDataChangedObserver(ViewDataChangedObserver theObserver) {
        synchronized (itsViewDataChangedObservers) {
            itsViewDataChangedObservers.remove(theObserver);
        }
    }

    // ---------------------- instance methods ----------------------

    /**
     * Loads worklist entries from the internal data copy into the view, applying the given filter.
     * 
     * @param theFilter the filter to apply, or null for no filter.
     * @param theIncrementalUpdateOnly update only an incremental change in the entries.
     */
    private void doLoadWorklistEntriesIntoView(FilterWorklistEntry theFilter, boolean theIncrementalUpdateOnly) {
        synchronized (filterSync) {
            // Storing null clears the filter, which also switches getShownEntryCount back to -1.
            itsFilterWorklistEntry = theFilter;
        }

        // if we're not doing a delta update, clear the view.
        if (!theIncrementalUpdateOnly) {
            view.removeAllWorklistEntries();
        }

        List<WorklistEntry> anExistingViewEntries = view.getViewEntries();
        List<String> anExistingViewEntryIds = new ArrayList<String>();
        for (WorklistEntry anEntry : anExistingViewEntries) {
            anExistingViewEntryIds.add(anEntry.getID());
        }

        WorklistEntry[] anUnfilteredWorklistEntries = itsWorklistData.getAllEntries();

        WorklistEntry[] anEntriesToDisplay = (theFilter == null) ? anUnfilteredWorklistEntries : filterWorklist(
                anUnfilteredWorklistEntries, theFilter);
        List<String> anEntryIdsToDisplay = new ArrayList<String>();
        for (WorklistEntry anEntry : anEntriesToDisplay) {
            anEntryIdsToDisplay.add(anEntry.getID());
        }

        List<WorklistEntry> aToRemoveList = new ArrayList<WorklistEntry>();
        for (WorklistEntry anEntry : anExistingViewEntries) {
            // Prior entries are never removed here, even when they fail the filter.
            if (!anEntryIdsToDisplay.contains(anEntry.getID()) && !anEntry.isPrior()) {
                aToRemoveList.add(anEntry);
            }
        }

        view.removeWorklistEntries(aToRemoveList.toArray(new WorklistEntry[aToRemoveList.size()]));

        List<WorklistEntry> aToAddList = new ArrayList<WorklistEntry>();
        for (WorklistEntry anEntry : anEntriesToDisplay) {
            if (!anExistingViewEntryIds.contains(anEntry.getID())) {
                aToAddList.add(anEntry);
            }
        }

        view.addWorklistEntries(aToAddList.toArray(new WorklistEntry[aToAddList.size()]));
        
        String aNote = getNote();
        // Re-shows priors for re-added entries that are locked by this user and already tracked,
        // or whose priors were added manually.
        for (WorklistEntry anEntry : aToAddList) {
            String anID = anEntry.getID();
            if ((isLockedStudy(aNote, anEntry) && (itsLockedEntryIds.contains(anID) || itsLockedEntryForPriorsIds.contains(anID))) || itsManualPriorsList.contains(anID)) {
                showPriors(anID);
            }
        }
        
        if (worklistDisplay != null)
            worklistDisplay.reset();

        blockPanel.scheduleCountUpdate();
    }

    /**
     * Returns the number of entries that are being displayed when a filter is applied.
     * 
     * @return the number of entries that are being displayed when a filter is applied or -1 when no filter
     *         exists.
     */
    public int getShownEntryCount() {
        boolean hasFilter;
        synchronized (filterSync) {
            hasFilter = itsFilterWorklistEntry != null;
        }
        // -1 means no filter, not an empty view.
        return hasFilter ? view.getViewEntryCount() : -1;
    }

    /**
     * Get the worklist entries displayed in the view.
     * 
     * @return entries displayed
     */
    public List<WorklistEntry> getViewEntries() {
        return view.getViewEntries();
    }

    /**
     * Check if view has a filter.
     * 
     * @return <code>true</code> if view has a filter else <code>false</code>
     */
    public boolean hasFilter() {
        synchronized (filterSync) {
            return itsFilterWorklistEntry != null;
        }
    }

    private WorklistEntry[] filterWorklist(WorklistEntry[] aWorklistEntryList, FilterWorklistEntry filterWorklistEntry) {
        // Keeps entries whose checkOverlap is true, in input order. A null filter returns the same
        // array.
        if (filterWorklistEntry == null) {
            return aWorklistEntryList;
        }

        ArrayList<WorklistEntry> filterWorklistEntryList = new ArrayList<WorklistEntry>();
        for (WorklistEntry worklistEntry : aWorklistEntryList) {
            if (filterWorklistEntry.checkOverlap(worklistEntry))
                filterWorklistEntryList.add(worklistEntry);
        }

        return filterWorklistEntryList.toArray(new WorklistEntry[filterWorklistEntryList.size()]);
    }

    /**
     * Adds the worklist entries to the view.
     * 
     * @param theWorklistEntries the entries to perform the add operation on.
     */
    private void addWorklistEntriesToView(WorklistEntry[] theWorklistEntries) {
        // if filter is not null then only add worklist entry which satisfies the filter.
        synchronized (filterSync) {
            // Entries rejected by the filter are still held in itsWorklistData, so a later filter
            // change can bring them into the view. Observers are told only about the filtered
            // entries.
            if (itsFilterWorklistEntry != null) {
                theWorklistEntries = filterWorklist(theWorklistEntries, itsFilterWorklistEntry);
            }
        }

        view.addWorklistEntries(theWorklistEntries);
        String aNote = getNote();
        
        for (WorklistEntry anEntry : theWorklistEntries) {
            String anID = anEntry.getID();
            if ((isLockedStudy(aNote, anEntry) && (itsLockedEntryIds.contains(anID) || itsLockedEntryForPriorsIds.contains(anID))) || itsManualPriorsList.contains(anID)) {
                showPriors(anID);
            }
        }

        fireChangeNotification(theWorklistEntries);
    }

    /**
     * Removes the worklist entries from the view.
     * 
     * @param theWorklistEntries the entries to perform the remove operation on.
     */
    private void removeWorklistEntriesFromView(WorklistEntry[] theWorklistEntries) {
        // Removals are not filtered, so entries that were never shown are still passed to the view
        // and to observers.
        view.removeWorklistEntries(theWorklistEntries);
        fireChangeNotification(theWorklistEntries);
    }

    /**
     * Updates the worklist entries in the view.
     * 
     * @param theWorklistEntries the entries to perform the update operation on.
     */
    private void updateWorklistEntriesInView(WorklistEntry[] theWorklistEntries) {
        // if filter is not null then only update worklist entry which satisfies the filter.
        synchronized (filterSync) {
            if (itsFilterWorklistEntry != null) {
                theWorklistEntries = filterWorklist(theWorklistEntries, itsFilterWorklistEntry);
            }
        }
        view.updateWorklistEntries(theWorklistEntries);
        fireChangeNotification(theWorklistEntries);
    }

    /**
     * Removes all entries from the view.
     */
    private void removeAllWorklistEntriesFromView() {
        view.removeAllWorklistEntries();
        // A null array tells observers that everything was removed.
        fireChangeNotification(null);
    }

    /**
     * Instantiates and starts a scheduler to run temporal update tasks for position in queue/time elapsed
     * calculations. This must only be called in the initialization of this object.
     * 
     * @return the scheduler object.
     */
    private ScheduledExecutorService createAndScheduleTimer() {
        SimpleTimer simpleTimer = new SimpleTimer();
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("ViewManager.createAndScheduleTimer() called");
        }

        // Period in milliseconds, overridable through the "WD.time.update" UI default. A missing
        // key gives null, parseInt then throws, and the 20 s default is kept. A parsed value must
        // be positive, because scheduleAtFixedRate rejects a period of zero or less with an
        // exception that reaches the constructor.
        int aTimeout = 20 * 1000;
        try {
            aTimeout = Integer.parseInt(UIManager.getDefaults().getString("WD.time.update"));
        } catch (Exception anException) {
            itsLogger.warn("Caught and ignored exception.", anException);
        }

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        // Runs on the scheduler's single thread, never on the event dispatch thread. Temporal
        // values are updated under the itsWorklistData lock, and the refresh is then queued onto
        // the event dispatch thread. Every exception is caught inside the task because a periodic
        // task that throws is never run again by a ScheduledExecutorService. With the 20000 ms
        // default, the first run is at 20 s and then every 20 s. A run that overruns delays the
        // next one, and runs never overlap.
        scheduler.scheduleAtFixedRate(() -> {
            SimpleTimer aTimer = new SimpleTimer();
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("ViewManager's TemporalUpdateTimerTask called");
            }

            try {
                // update all temporal values
                synchronized (itsWorklistData) {
                    Iterator<WorklistEntry> anIterator = itsWorklistData.iterator();
                    while (anIterator.hasNext()) {
                        anIterator.next().updateTemporalFormattedItems();
                    }
                }

                // Trigger a view refresh upon updating of the temporal derived values.
                refreshView();
            } catch (Exception anException) {
                itsLogger.warn("Caught and ignored exception.", anException);
            }

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("ViewManager's TemporalUpdateTimerTask ran in " + aTimer.getElapsedMillis() + " ms.");
            }
        }, aTimeout, aTimeout, TimeUnit.MILLISECONDS);

        if (itsLogger.isDebugEnabled()) {
            itsLogger
                    .debug("ViewManager.createAndScheduleTimer() ran in " + simpleTimer.getElapsedMillis() + " ms.");
        }
        
        return scheduler;
    }

    /**
     * Notifies observers that order data has changed.
     */
    private void fireChangeNotification(WorklistEntry[] theWorklistEntries) {
        Iterator<ViewDataChangedObserver> anIterator;
        synchronized (itsViewDataChangedObservers) {
            // The lock is held only while the iterator is obtained. Observers are called outside
            // it.
            anIterator = itsViewDataChangedObservers.getReferents().iterator();
        }
        while (anIterator.hasNext()) {
            anIterator.next().notifyViewDataChanged(this, theWorklistEntries);
        }
    }

    /**
     * Calls the <code>Runnable.run()</code> method in the Swing Event Dispatch thread.
     * 
     * @param theTask the task to be run.
     * @param theWaitFlag if true, then this method blocks until the task completes. If false, then this method
     *        returns immediately after calling <code>SwingUtilities.invokeLater()</code>.
     */
    private void runInEventDispatchThread(Runnable theTask, boolean theWaitFlag) {
        try {
            // On the event dispatch thread the task runs inline, even when theWaitFlag is false.
            // invokeAndWait would throw if called from that thread. Exceptions, including an
            // interrupted wait, are only logged, so a waiting caller cannot tell that the task
            // failed.
            if (SwingUtilities.isEventDispatchThread()) {
                theTask.run();
            } else if (theWaitFlag) {
                // Blocks the caller until the task has run. Callers read the result only after
                // this returns.
                SwingUtilities.invokeAndWait(theTask);
            } else {
                SwingUtilities.invokeLater(theTask);
            }
        } catch (Exception anException) {
            itsLogger.warn("Caught and ignored exception.", anException);
        }
    }
    
    /**
     * Notify manual priors added.
     * 
     * @param theWorklistEntry worklist entry for which the priors are added manually
     */
    public synchronized void manualPriorsAdded(WorklistEntry theWorklistEntry) {
        if (theWorklistEntry != null) {
            String anID = theWorklistEntry.getID();
            // Null or empty IDs are ignored.
            if (!StringUtils.isNullOrEmpty(anID) && !itsManualPriorsList.contains(anID))
                itsManualPriorsList.add(anID);
        }
    }

    /**
     * Notify manual priors removed.
     * 
     * @param theWorklistEntry worklist entry for which the priors are removed from manual priors list
     */
    public synchronized void manualPriorsRemoved(WorklistEntry theWorklistEntry) {
        if (theWorklistEntry != null)
            itsManualPriorsList.remove(theWorklistEntry.getID());
    }
    
    /**
     * Set the worklist id. Clears the manual priors list when the id changes.
     * @param theWorklistId the new worklist id
     */
    public synchronized void setWorklistId(String theWorklistId) {
        // itsWorklistId starts as "" so this equals never sees null. A null id is stored as "",
        // and any change of id clears the manual priors.
        if (!itsWorklistId.equals(theWorklistId)) {
            itsManualPriorsList.clear();
            itsWorklistId = theWorklistId == null ? "" : theWorklistId;
        }
    }

    /** Inner class needed for sorting by acuity. */
    private static class AcuityUidPair {
        /** Acuity field. */
        public int itsAcuity;
        /** Exam key field. */
        public ExamKey itsExamKey;

        /**
         * Constructor.
         * 
         * @param theAcuity the acuity.
         * @param examKey the exam key.
         */
        public AcuityUidPair(int theAcuity, ExamKey examKey) {
            itsAcuity = theAcuity;
            itsExamKey = examKey;
        }
    }

    /** Comparator sorting by descending acuity. */
    private static class AcuityUidPairSorter implements Comparator<AcuityUidPair> {
        /**
         * Where we do the actual sorting.
         * 
         * @param a1 the first object to be sorted.
         * @param a2 the second object to be sorted.
         * @return the difference.
         */
        public int compare(AcuityUidPair a1, AcuityUidPair a2) {
            // Negative when a2 has the lower acuity, so higher acuity sorts first.
            return (a2.itsAcuity) - (a1.itsAcuity);
        }
    }

    /** Single instance of AcuityUidPairSorter for sortings. */
    private static AcuityUidPairSorter anAcuityUidPairSorter = new AcuityUidPairSorter();

    @Override
    public void showExtendedSearchStatus(String theExtendedSearchStatus) {
        worklistDisplay.showWarningMessage(theExtendedSearchStatus);
    }

    /** The host name for this ViewManager object. */
    private final String hostName;

    @Override
    public void examChanged(WorklistEntry[][] changedEntries, WorklistInstance instance) {
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("ViewManager Set orders " + this.hashCode() + " entries = " + changedEntries.length);
        }
        setOrders(changedEntries);
    }

    @Override
    public void examRemoved(String orderKey, WorklistInstance instance) {
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("ViewManager exam removed " + this.hashCode());
        }

        // A null order key means that every order is removed.
        if (orderKey == null) {
            removeAllOrders();
        } else {
            removeOrder(orderKey);
        }
    }
    
    private boolean isPrimaryAndSameBlock(WorklistEntry anEntry) {
        try
        {
            // True only when a primary study is open, its UID matches the entry
            // case-insensitively, and the viewer's block is this panel's block. Any exception,
            // including one after shutdown, gives false.
            String aPrimaryStudyInstanceUID = worklistDisplay.getOwner().getImageViewerContainer().getStudyManager().getPrimaryStudyUID();
            if (StringUtils.isNullOrEmpty(aPrimaryStudyInstanceUID))
                return false;
            
            int aBlockID = worklistDisplay.getOwner().getImageViewerContainer().getBlockID();
            return (aPrimaryStudyInstanceUID.equalsIgnoreCase(anEntry.getStudyInstanceUID()) && (aBlockID == blockPanel.getBlockID()));
        }
        catch (Exception theException)
        {
            itsLogger.error("Error while verify the current worklist entry is a primary study. ", theException);
            return false;
        }
    }
    
    /**
     * Add a new block to the hidden block storage.
     */
    public synchronized void addHiddenBlock(int blockID) {
        // Guarded by this manager's monitor, like the other synchronized accessors.
        hiddenBlocks.add(blockID);
    }
    
    /**
     * Remove a block from the hidden block storage.
     */
    public synchronized void removeHiddenBlock(int blockID) {
        hiddenBlocks.remove(blockID);
    }
    
    /**
     * Check whether a block is hidden.
     */
    public synchronized boolean isBlockHidden(int blockID) {
        return hiddenBlocks.contains(blockID);
    }
}
