package com.torvodor.rtwl.client;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.models.Study;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.RunLock;
import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.worklist.data.Exam;
import com.zennerel.viewer.notification.NotificationManager;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.message.SubscribeRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * An instance of a worklist. This is instantiated once per
 * {@link SubscribeRequest}, as distinguished by a
 * {@link SubscribeRequest#getWorklistInstanceID() worklist instance ID}, and
 * its lifecycle is managed by whether or not it has active observers.
 * <p>This class distills a massive stream
 * of subscription data into simple observer notifications, useful for both worklist
 * instances and worklist count instances.
 */
public class WorklistInstance implements WorklistSubscription.WorklistInstanceI, WorklistContentObservable
{
    /**
     * The contentObservers monitor guards entriesByExamKey, entriesByOrderKey and
     * worklistExamCount as well as the list itself. Observer callbacks are made only from the
     * notifier thread.
     */
    private static final Logger logger = Logger.getLogger(WorklistInstance.class);

    /** How many seconds of no observers triggers closure of a worklist instance. */
    private static final int NO_OBSERVER_TIMEOUT_SECS = 10;

    /** All running instances (one per subscription). */
    private static final HashMap<String, WorklistInstance> instances = new HashMap<String, WorklistInstance>();

    /** Worklist entries distributed to all content observers. */
    private final HashMap<String, WorklistEntry> entriesByExamKey = new HashMap<String, WorklistEntry>();

    /** Order-grouped worklist entries to distribute to content observers. */
    private final HashMap<String, ArrayList<WorklistEntry>> entriesByOrderKey = new HashMap<String, ArrayList<WorklistEntry>>();

    /** How many entries to distribute to count observers. */
    private int worklistExamCount = -1;

    /** Entity to manage and notify all content observers. */
    private final ArrayList<ContentObserver> contentObservers = new ArrayList();

    /** Entity to manage and notify status observers. */
    private final ArrayList<StatusObserver> statusObservers = new ArrayList();

    /** Entity to manage and notify count observers. */
    private final ArrayList<CountObserver> countObservers = new ArrayList();

    /** Subscription to worklist server I am observing. */
    private final WorklistSubscription subscription;

    /** {@link SubscribeRequest#getWorklistInstanceID()} */
    private final String instanceID;

    /** {@link SubscribeRequest#getUserID()} */
    private final String userName;

    /** Descriptive name built from the worklist, block and user of the request. */
    private final String instanceName;

    /** Manages the delegated notification loop. */
    private final RunLock notifierLock = new RunLock();

    /** Queue of pending worklist observation events which must be dispatched. */
    private final ArrayList<WorklistEvent> pendingEvents = new ArrayList();

    /** Dictionary for interpreting worklist statuses. */
    private final WorklistDictionary dictionary;

    /** non-null if I am also launching extended node requests */
    private final MultivariantSearchCriteria extendedCriteria;

    /** non-null if I am also launching extended node requests */
    private final WorklistExtendedSearcher extendedSearcher;

    /** true when {@link #extendedSearcher} is working */
    private volatile boolean extendedSearchPending = false;


    /** This flag temporarily indicates since the search criteria is on MRN we should format the name leveraging the 
     * current Parse Name preferences.  This should only happen in search result.
    */

    private boolean duplicateMRNSearch = false;


    /**
     * Replaced in the constructor for Search and Worklist types. The total count is compared
     * against it to set overLimit.
     */
    private int maxNumberStudies = 10000; //Initialize to similar number as a default

    /**
     * Status change event.
     */
    private static class StatusEvent implements WorklistEvent
    {
        WorklistSubscription.Status connectionStatus;

        public StatusEvent(WorklistSubscription.Status connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public String toString() {
            return "StatusEvent( " + connectionStatus + ')';
        }
    }

    /**
     * Count notification event.
     */
    private static class CountEvent implements WorklistEvent
    {
        /**
         * A null destination means every attached count observer.
         */
        public final CountObserver destination;

        public CountEvent(CountObserver destination) {
            this.destination = destination;
        }

        public String toString() {
            return "CountEvent( " + destination + ')';
        }
    }

    /**
     * Content change notification event.
     */
    private static class ContentEvent implements WorklistEvent
    {
        /**
         * A null destination means every attached content observer.
         */
        public final ContentObserver destination;
        public final WorklistEntry[][] affectedEntries;
        public final WorklistEntry removedEntry;
        /**
         * null means no status, empty means keep the status already shown, and any other text is
         * shown to observers.
         */
        public final String itsExtendedSearchStatus;


        /**
         * Construct instance.
         * @param affectedEntries entries in changed exams
         */
        public ContentEvent(WorklistEntry[][] affectedEntries, ContentObserver destination, String theExtendedSearchStatus) {
            this.destination = destination;
            this.affectedEntries = affectedEntries;
            removedEntry = null;
            itsExtendedSearchStatus = theExtendedSearchStatus;
        }

        /**
         * Construct instance.
         * @param removed entry which has been removed
         */
        public ContentEvent(WorklistEntry removed) {
            this.destination = null;
            this.affectedEntries = null;
            removedEntry = removed;
            itsExtendedSearchStatus = null;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder("ContentEvent( ").append(destination);
            builder.append(", affectedEntries = ");
            builder.append(affectedEntries == null ? "null" : affectedEntries.length);
            builder.append(", removedEntry=");
            builder.append(removedEntry == null ? "null" : removedEntry.getOrderID());
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Obtain cached or create a new instance.
     * @param userName instance-providing user to create the subscription to this worklist/block under.
     * The user is ignored if the subscription ID (a by-product of most of the request parameters) is already active.
     * @param theWorklist definition of worklist to be subscribed to
     * @param theBlock block within the worklist to pass along in request
     * @param dict the worklist dictionary matching the worklist and block
     * @param forCount flags if this request is for a count subscription
     * @param mainBlock {@code true} if this block is the primary for the worklist
     * @return the requested instance
     */
    public static WorklistInstance getInstance(String serverRoot,
                                               String userName,
                                               WorklistDefinition theWorklist,
                                               WorklistBlockDefinition theBlock,
                                               WorklistDictionary dict,
                                               boolean forCount,
                                               boolean mainBlock) {
        // The lookup key comes from the request as built on this line. The setters below run only
        // when a new instance is created, so an existing instance is returned unchanged, whatever
        // values those setters would have applied.
        SubscribeRequest req = new SubscribeRequest("", theWorklist.getId(), userName, theBlock.getFilters(), theBlock.getMaxExams(), mainBlock, theWorklist.getWorklistType());
        String instanceID = req.getWorklistInstanceID();
        WorklistInstance instance;
        synchronized (instances) {
            instance = instances.get(instanceID);
            if (instance == null) {
                req.setClientID(NotificationManager.getInstance(serverRoot).getClientID());
                req.setBlockID(theBlock.getBlockID());
                req.setBlockName(theBlock.getName());
                req.setForceCount(theWorklist.isForceCount());
                req.setForCount(forCount);
                req.setWorklistName(theWorklist.getName());
                req.setWorklistType(theWorklist.getWorklistType());
                instance = new WorklistInstance(req, serverRoot, dict);
                instances.put(instanceID, instance);
            }
        }
        return instance;
    }

    public static WorklistInstance getInstance(String instanceID) {
        WorklistInstance instance;
        synchronized (instances) {
            instance = instances.get(instanceID);
        }
        return instance;
    }

    /**
     * Create a new instance.
     * @param req subscription request containing filters, etc.
     */
    private WorklistInstance(SubscribeRequest req, String serverRoot, WorklistDictionary dict) {
        dictionary = dict;
        instanceID = req.getWorklistInstanceID();
        userName = req.getUserID();
        // For worklist W with ID 1, block B with ID 2 and user u, this gives "W(1) - B(2) for u".
        instanceName = req.getWorklistName() + '(' + req.getWorklistID() + ')' + " - " + req.getBlockName() + '(' + req.getBlockID() + ')' + " for " + userName;

        subscription = new WorklistSubscription(req, serverRoot, this);
        // Search worklists use QueryMaxExams (default 500). Worklists use the smaller of the
        // block's max and MaxExams (default 10000): a block max of 2000 gives 2000, so a count of
        // 2500 is reported as over the limit. Other types keep the field's initial 10000.
        int worklistServerMaxExams = PreferenceManager.getInstance().getServerConfiguration().getWorklistServerProperty("Worklist.Server.MaxExams", 10000);
        int searchMaxExams = PreferenceManager.getInstance().getServerConfiguration().getWorklistServerProperty("Worklist.Server.QueryMaxExams", 500);
        if ( req.getWorklistType() == WorklistDefinition.Type.Search )
            maxNumberStudies = searchMaxExams;
        else if ( req.getWorklistType() == WorklistDefinition.Type.Worklist ) {
            //Use smaller value of the two to force count overlimit on worklists
            maxNumberStudies = req.getMaxExams() <  worklistServerMaxExams ?  req.getMaxExams() : worklistServerMaxExams;
        }

        MultivariantSearchCriteria extCriteria = null;
        if ( req.getWorklistType() == WorklistDefinition.Type.Search ) {
            // Extended search is set up only when a remote AE title is configured and the filters
            // yield criteria. Otherwise extendedSearcher stays null and attachContentObserver
            // never starts a query.
            String extendedConfig = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Pacs.Search.ExtendedNode.remoteAeTitle", "");
            if (!StringUtils.isNullOrEmpty(extendedConfig) ) {
                extCriteria = WorklistUtils.getExtendedSearchCriteria(req.getFilters());
            }
            //Set Flag value to indicate formatting based off prefs (if search is on MRN).
            duplicateMRNSearch = WorklistUtils.isDuplicateMRNSearch(req.getFilters());
        }
        extendedCriteria = extCriteria;
        if (extCriteria != null) {
            extendedSearcher = new WorklistExtendedSearcher(this, serverRoot);
        } else {
            extendedSearcher = null;
        }
        logger.info("Created Worklist instance " + instanceName + (extendedCriteria==null? "" : " with extended search "));
        // One daemon notifier thread per instance makes every observer callback, so callbacks do
        // not run on the caller's thread and the thread does not keep the JVM alive.
        Thread notifier = new Thread(new Runnable() {
            public void run() {
                observerNotificationLoop();
            }
        }
            , "Worklist instance notifier " + instanceID);
        notifier.setDaemon(true);
        notifier.start();
    }

    /**
     * @return the descriptive name of this instance
     */
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * @return my instance's worklist instance ID
     */
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Attach an observer for subscription status changes.
     * @param observer the observer to add, if not already added.
     */
    public void attachStatusObserver(StatusObserver observer) {
        synchronized (statusObservers) {
            if (!statusObservers.contains(observer)) {
                statusObservers.add(observer);
            }
        }
        subscription.subscribe();
        // A status event and a count event are sent to all attached observers, so the new status
        // observer learns the current state right away.
        postEvents(new StatusEvent(subscription.getSubscriptionStatus()), new CountEvent(null));
    }

    /**
     * Attach an observer for exam count changes.
     * @param observer the observer to add, if not already added.
     * @see #detachObserver(CountObserver)
     */
    public void attachCountObserver(CountObserver observer) {
        if (logger.isDebugEnabled()) {
            logger.debug("Attaching count observer " + observer + " to " + instanceName);
        }
        synchronized (countObservers) {
            if (!countObservers.contains(observer)) {
                countObservers.add(observer);
            }
        }
        subscription.subscribe();
        // This count event is addressed to this observer only. It is dropped if the observer
        // detaches before the notifier reaches it.
        postEvent(new CountEvent(observer));
    }

    public void initializeCount() {
        subscription.subscribe();
    }

    public void initalizeContent() {
        subscription.subscribeForContent();
    }

    /**
     * Attach an observer for content modifications.
     * @param observer the observer to add
     * @param refreshExtendedSearch flags if the extended node should be queried
     * @see #detachObserver(WorklistContentObservable.ContentObserver) 
     * @see #initalizeContent() 
     */
    public void attachContentObserver(ContentObserver observer, boolean refreshExtendedSearch) {
        synchronized (contentObservers) {
            contentObservers.add(observer);
            // The snapshot is built under the lock that guards the maps and is addressed to this
            // observer only, so other observers are not sent the existing content again.
            postEvent(new ContentEvent(convertOrderListToEntryArray(entriesByOrderKey), observer, null));
        }
        subscription.subscribe();
        subscription.subscribeForContent();
        // The flag is set before runQuery, so later attaches skip starting another query until the
        // flag is cleared, either on failure below or by extendedSearchComplete.
        if ( extendedSearcher != null && !extendedSearchPending && refreshExtendedSearch) {
            extendedSearchPending = true;
            if (logger.isDebugEnabled()) {
                try {
                    logger.debug("Starting extended search for " + instanceName + " with " + extendedCriteria.toURLParameterString());
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
            try {
                extendedSearcher.runQuery(extendedCriteria);
            } catch (Exception ex) {
                extendedSearchPending = false;
                logger.error("Failed to start extended search", ex);
            }
        }
    }

    /**
     * Remove an observer of changes to entries .
     * @param observer the observer to remove
     */
    public void detachObserver(ContentObserver observer) {
        synchronized (contentObservers) {
            contentObservers.remove(observer);
        }
    }

    /**
     * Remove an observer of changes to the subscription status.
     * @param observer the observer to remove
     * @see #initializeCount() 
     */
    public void detachObserver(StatusObserver observer) {
        synchronized (statusObservers) {
            statusObservers.remove(observer);
        }
    }

    /**
     * Remove an observer of changes to the exam count.
     * @param observer the observer to remove
     */
    public void detachObserver(CountObserver observer) {
        if (logger.isDebugEnabled()) {
            logger.debug("Detaching count observer " + observer + " from " + instanceName);
        }
        synchronized (countObservers) {
            countObservers.remove(observer);
        }
    }

    /**
     * Close my worklist subscription if no observers exist.
     * @return {@code true} if this instance has no registered observers of
     * any type and is therefore now closed
     */
    private boolean closeIfNoObservers() {
        // Holding the instances lock across the observer checks and the map removal means
        // getInstance cannot look up this instance partway through closing. The lock order is
        // instances first, then one observer list at a time; any other path that takes both kinds
        // of lock must keep this order.
        synchronized (instances) {
            synchronized (contentObservers) {
                if (!contentObservers.isEmpty()) {
                    return false;
                }
            }
            synchronized (countObservers) {
                if (!countObservers.isEmpty()) {
                    return false;
                }
            }
            synchronized (statusObservers) {
                if (!statusObservers.isEmpty()) {
                    return false;
                }
            }
            // Stopping the lock ends observerNotificationLoop, which also breaks out of its loop
            // when this method returns true.
            notifierLock.stop();
            subscription.unsubscribe();
            instances.remove(instanceID);
        }
        if (extendedSearcher != null) {
            // This runs after the instances lock is released.
            extendedSearcher.endQuery();
        }
        return true;
    }

    /**
     * Create a new array of entries in a single order.
     * @return array of entries grouped by order ID
     */
    private static WorklistEntry[][] convertOrderListToEntryArray(HashMap<String, ArrayList<WorklistEntry>> orderList) {
        // There is one row per order, and rows follow the map's iteration order rather than the
        // input order. Each row is a new array, so later changes to the lists do not alter rows
        // that are already queued.
        WorklistEntry[][] orders = new WorklistEntry[orderList.size()][];
        int index = 0;
        for (ArrayList<WorklistEntry> entryList : orderList.values()) {
            orders[index] = entryList.toArray(new WorklistEntry[entryList.size()]);
            ++index;
        }
        return orders;
    }

    /**
     * Get the total number of exams for this worklist.
     * @return -1 if no exam count has been provided, the last reported exam
     * count if greater than our trivial count, or our trivial count otherwise.
     * If both the last reported and trivial counts are greater than zero but
     * inequal, they are reconciled by the return value.
     */
    private int getTotalExamCount() {
        synchronized (contentObservers) {
            // Before any server count arrives the result is -1, even if entries are held, for
            // example after addExternalStudies.
            if (worklistExamCount < 0) {
                return -1;
            }
            // If the server reports 40 while 45 entries are held, the result is 45.
            return entriesByExamKey.size() > worklistExamCount ? entriesByExamKey.size() : worklistExamCount;
        }
    }

    /**
     * Worklist instance should dereference any held entities when its
     * subscription becomes unsubscribed or is newly subscribed.
     * @see CountObserver#worklistCountChanged
     */
    public void subscriptionStatusChanged(WorklistSubscription.Status newStatus) {
        // Subscribed also clears the entries, so a new subscription starts from an empty set and
        // observers get a clear-all before fresh content arrives.
        if (newStatus == WorklistSubscription.Status.Unsubscribed || newStatus == WorklistSubscription.Status.Subscribed) {
            removeAllEntries();
        }
        postStatusChangeEvents(newStatus);
    }

    public void removeAllEntries() {
        synchronized (contentObservers) {
            worklistExamCount = -1;
            entriesByExamKey.clear();
            entriesByOrderKey.clear();
        }
        // With no entries and no status, this event reaches observers as examRemoved(null).
        postEvent(new ContentEvent(null));
    }


    public void postStatusChangeEvents(WorklistSubscription.Status newStatus) {
        if (newStatus != null) {
            postEvents(new StatusEvent(newStatus), new CountEvent(null));
        }
    }
    /**
     * What the subscription uses as my current exam count.
     */
    public void examCount(int examCount) {
        synchronized (contentObservers) {
            worklistExamCount = examCount;
        }
        postEvent(new CountEvent(null));
    }

    private static final WorklistEntry[][] NO_ENTRIES = new WorklistEntry[0][];

    /**
     * Convert subscription results to entries.
     * @return array of entries grouped by order ID
     */
    public WorklistEntry[][] convertToWorklistEntries(Exam[] exams) {
        // Null and empty input both return the shared NO_ENTRIES. It has no rows, so callers loop
        // over it zero times.
        if ((null == exams) || (0 == exams.length)) {
            return NO_ENTRIES;
        }
        HashMap<String, ArrayList<WorklistEntry>> orders = new HashMap<String, ArrayList<WorklistEntry>>();
        boolean formatPatientName;

        // Set boolean on parsing names for search results
        formatPatientName = duplicateMRNSearch ? ClientDisplayUtils.isDuplicateMRNNameFormattingEnabled() : true;
        // Patient names are formatted unless this is a duplicate-MRN search; in that case the
        // display preference decides.
        for (Exam exam : exams) {
            WorklistEntry entry = new WorklistEntry(exam, userName, dictionary, formatPatientName);
            ArrayList<WorklistEntry> entries = orders.get(entry.getOrderID());
            // This runs once per exam, so a patient with several exams is reset several times.
            StudyManager.resetPatientOrders(entry.getPatientID(), entry.getPtIDIssuer(), entry.getAccessionNumber());
            if (entries == null) {
                entries = new ArrayList<WorklistEntry>();
                orders.put(entry.getOrderID(), entries);
            }
            entries.add(entry);

        }
        return convertOrderListToEntryArray(orders);
    }

    public void extendedSearchComplete() {
        extendedSearchPending = false;
        postEvent(new CountEvent(null));
    }

    /**
     * Add entries from an external worklist subscription.
     * @param theExtendedSearchStatus status if any from an extended node search, to indicate the status, for example, "Extended Node temporarily
     * unavailable". If not null, an event is posted regardless of whether any studies were found.
     */
    public void addExternalStudies(Study[] studies, String theExtendedSearchStatus) {
        // With no studies, only a status-carrying event is queued. The maps and the count are left
        // untouched.
        if ( (null == studies ) || (0 == studies.length) ) {
            postEvent(new ContentEvent((WorklistEntry[][])null, null, theExtendedSearchStatus)); // In case there is a search status to show
            return;
        }

        HashMap<String, ArrayList<WorklistEntry>> orders = new HashMap<String, ArrayList<WorklistEntry>>();
        for (Study study : studies) {
            WorklistEntry entry = new WorklistEntry(study, dictionary);
            ArrayList<WorklistEntry> entries = orders.get(entry.getOrderID());
            if (entries == null) {
                entries = new ArrayList<WorklistEntry>();
                orders.put(entry.getOrderID(), entries);
            }
            entries.add(entry);

        }
        addEntries(convertOrderListToEntryArray(orders), theExtendedSearchStatus);
    }

    /**
     * Handle receipt of new content.
     * @param exams content received in the response
     * @param examCount the remote's count of exams in the response
     */
    @Override
    public void examContent(Exam[] exams, int examCount, boolean overLimit) { // TODO Use overLimit.
        // The server count is stored before the entries are merged. The count event queued by
        // addEntries then reports the larger of the server count and the held entry count.
        synchronized (contentObservers) {
            worklistExamCount = examCount;
        }
        addEntries(convertToWorklistEntries(exams), null);
    }

    /**
     * The arrays inside receivedEntries are changed in place: dropped mock entries are removed and
     * states are rewritten, and these same arrays are sent to observers. Removal events for
     * entries that moved to another order are queued before the change event, and a count event
     * follows them.
     */
    private void addEntries(WorklistEntry[][] receivedEntries, String theExtendedSearchStatus) {
        WorklistEntry tempEntry;

        ArrayList<WorklistEntry> removedEntries = new ArrayList<WorklistEntry>(); // Prior entries whose order changed and must be removed from observers.
        ArrayList<String> remainingOrderIDs = new ArrayList<String>(); // Old orders of moved exams, reposted if they still hold entries.
        WorklistEntry[][] remainingEntries;

        synchronized (contentObservers) {
            for (int setIndex = 0; setIndex < receivedEntries.length; ++setIndex) {
                WorklistEntry[] entryList = receivedEntries[setIndex];
                boolean hasNulls = false;
                for (int entryIndex = 0; entryIndex < entryList.length; ++entryIndex) {
                    WorklistEntry entry = entryList[entryIndex];

                    /* Check if an existing entry has the same exam key. */
                    tempEntry = entriesByExamKey.get(entry.getExam().getKey());

                    // An incoming mock entry never replaces a held non-mock entry with the same
                    // exam key. It is nulled out here and the array is rebuilt below. A mock
                    // replacing a mock, or a real entry replacing a mock, is kept.
                    if (tempEntry != null && !tempEntry.isMock() && entry.isMock()) {
                        entryList[entryIndex] = null; // A non-mock entry already exists, so drop this mock entry
                        hasNulls = true;
                        continue;
                    }
                    entriesByExamKey.put(entry.getExam().getKey(), entry);

                    // The exam now belongs to a different order. Drop it from the old order's list
                    // and queue a removal for the old order.
                    if (tempEntry != null  && !tempEntry.getOrderID().equals(entry.getOrderID())) { // Previous entry exists under another order
                        removeWorklistEntry(tempEntry);
                        removedEntries.add(tempEntry);
                        remainingOrderIDs.add(tempEntry.getOrderID());
                    }

                    ArrayList<WorklistEntry> entries = entriesByOrderKey.get(entry.getOrderID());
                    boolean found = false;
                    if (entries == null) {
                        entries = new ArrayList<WorklistEntry>();
                        entriesByOrderKey.put(entry.getOrderID(), entries);
                    }
                    else
                    {
                        //replace an equal entry in the entriesByOrderKey entryList so its current state is kept
                        for ( int i = 0; i < entries.size(); i++ )
                        {
                            // Matching uses WorklistEntry.equals, so a received entry takes the
                            // held entry's position instead of being appended a second time.
                            if ( entries.get(i).equals(entry) ) {
                                entries.set(i, entry);
                                found = true;
                                break;
                            }
                        }
                    }
                    
                    if ( !found )
                    {
                        //not found, add the entry to the entriesByOrderKey entryList
                        entries.add(entry);
                    }
                }

                if ( hasNulls )
                {
                    //this array contains one or more null elements, rebuild it to eliminate the null entries
                    //and set it back into the receivedEntries array at the same position
                    ArrayList<WorklistEntry> newEntries = new ArrayList<WorklistEntry>();
                    for ( WorklistEntry wle : entryList )
                    {
                        if ( wle == null ) {
                            continue;
                        }
                        newEntries.add(wle);
                        // In this path every kept entry that reports UNKNOWN becomes OFFLINE,
                        // whether or not it came from the extended node.
                        if ("UNKNOWN".equalsIgnoreCase(wle.getTorvodorState()))
                        {
                            wle.setTorvodorState("OFFLINE");
                        }
                    }               
                    
                    receivedEntries[setIndex] = newEntries.toArray(new WorklistEntry[newEntries.size()]);                     
                    
                }
                else
                {
                    //since no nulls are present in the array, we don't need to rebuild it, but further qualify the torvodor state
                    //to ensure its set to something expected 
                    for ( WorklistEntry wle : entryList )
                    {
                        // In this path only extended-node entries are rewritten: an UNKNOWN, null
                        // or empty state becomes OFFLINE.
                        if ( wle.isFromExtendedNode() ) {
                            String state = wle.getTorvodorState() != null ? wle.getTorvodorState() : "";
                            if ("UNKNOWN".equalsIgnoreCase(wle.getTorvodorState()) ||
                                "".equalsIgnoreCase(state)) {
                                wle.setTorvodorState("OFFLINE");
                            }
                        }
                    }
                }
            }
            HashMap<String, ArrayList<WorklistEntry>> remainingOrders = new HashMap<String, ArrayList<WorklistEntry>>();
            for (String orderID : remainingOrderIDs) {
                ArrayList<WorklistEntry> remaining = entriesByOrderKey.get(orderID);
                if (remaining != null) {
                    remainingOrders.put(orderID, remaining);
                }
            }
            remainingEntries = convertOrderListToEntryArray(remainingOrders);
        }

        // These are queued only after the maps are updated and the lock is released. The notifier
        // delivers events in queue order, so removals arrive before the change event.
        for ( WorklistEntry removedEntry : removedEntries)
        {
            postEvent(new ContentEvent(removedEntry));
        }
        //repost old orders that still hold entries
        if (remainingEntries.length > 0) {
            postEvent(new ContentEvent(remainingEntries, null, null));
        }
        postEvents(new ContentEvent(receivedEntries, null, theExtendedSearchStatus), new CountEvent(null));
    }


    /**
     * The caller must hold the contentObservers lock. An order whose last entry is removed is
     * taken out of the map, so entriesByOrderKey never holds an empty list.
     */
    private void removeWorklistEntry(WorklistEntry entry) {
        ArrayList<WorklistEntry> entries = entriesByOrderKey.get(entry.getOrderID());
        if (entries != null) {
            entries.remove(entry);
            if (entries.size() == 0) {
                entriesByOrderKey.remove(entry.getOrderID());
            }
        }
    }

    /**
     * An unknown exam key is ignored, and no event is posted for it.
     */
    public void examRemoved(String examKey) {
        WorklistEntry entry;
        ArrayList<WorklistEntry> entries = null;
        synchronized (contentObservers) {
            entry = entriesByExamKey.remove(examKey);
            if (entry == null) {
                return;
            }
            removeWorklistEntry(entry);
            entries = entriesByOrderKey.get(entry.getOrderID());
        }
        // Observers are told of a removal by order ID only. The repost below sends the order's
        // remaining entries again as a change, right after the removal.
        postEvents(new ContentEvent(entry), new CountEvent(null));
        //if there are remaining entries in this order, repost the order
        if ( entries != null && entries.size() > 0 ){
            HashMap<String, ArrayList<WorklistEntry>> orders = new HashMap<String, ArrayList<WorklistEntry>>();
            orders.put(entry.getOrderID(), entries);
            postEvents(new ContentEvent(convertOrderListToEntryArray(orders), null, null), new CountEvent(null));
        }
    }

    /**
     * Derive a count-by-status breakdown of my entities.
     * @param dimensionID ID of the dimension to label elements to
     * @return map of worklist-status to entry count.
     */
    public HashMap<String, Integer> getStatusCounts(int dimensionID) {
        // Only held entries are counted, not the server's total. For example, statuses A, A, B
        // give {A=2, B=1}.
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        synchronized (contentObservers) {
            for (WorklistEntry entry : entriesByExamKey.values()) {
                String status = entry.getStatusByDimId(dimensionID);
                Integer count = counts.get(status);
                counts.put(status, count == null ? 1 : count + 1);
            }
        }
        return counts;
    }

    /**
     * Interface for worklist instance event notifications. This is more of a
     * contract for this internal class than a proper Java interface.
     */
    private interface WorklistEvent
    {
    }

    /**
     * Both events are added under one lock, so no other event is queued between them.
     */
    private void postEvents(WorklistEvent event1, WorklistEvent event2) {
        synchronized (pendingEvents) {
            pendingEvents.add(event1);
            pendingEvents.add(event2);
        }
        notifierLock.wakeup();
    }

    private void postEvent(WorklistEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        notifierLock.wakeup();
    }
    /**
     * Notifies observers in sequential and sensible order, sleeping when no
     * notifications remain. This allows stressful data update producers, being
     * the subscription thread, to queue their analyzed results and forget.
     */
    private void observerNotificationLoop() {
        ArrayList<StatusObserver> localStatObservers = new ArrayList<StatusObserver>();
        ArrayList<ContentObserver> localContentObservers = new ArrayList<ContentObserver>();
        ArrayList<CountObserver> localCountObservers = new ArrayList<CountObserver>();
        SimpleTimer timeoutTimer = new SimpleTimer();
        int cnt;
        logger.info("Worklist instance notifier started for " + instanceName + " (" + instanceID + ")");
        while (notifierLock.isActive()) {
            // The timer is reset whenever a check finds observers, so checks happen about every
            // ten seconds. An instance with no observers of any kind closes at the first check
            // that finds it empty.
            if (timeoutTimer.getElapsedSeconds() > NO_OBSERVER_TIMEOUT_SECS) {
                if (closeIfNoObservers()) {
                    logger.info("Worklist instance timed out. " + instanceName);
                    break;
                }
                timeoutTimer.reset();
            }
            WorklistEvent nextEvent = null;
            // Read once per pass. While an extended search is pending, Loaded, Unsubscribed and
            // Disconnected status events stay in the queue and later events overtake them. They
            // are delivered only after extendedSearchComplete clears the flag, so observers do not
            // get a loaded or closed status while extended results may still arrive.
            boolean skipStatus = extendedSearchPending;
            synchronized (pendingEvents) {
                if (pendingEvents.size() > 0) {
                    if (skipStatus) {
                        for (int i = 0; i < pendingEvents.size(); ) {
                            WorklistEvent evt = pendingEvents.get(i);
                            if (evt instanceof StatusEvent) {
                                WorklistSubscription.Status stat = ((StatusEvent) evt).connectionStatus;
                                if (stat == WorklistSubscription.Status.Loaded || stat == WorklistSubscription.Status.Unsubscribed || stat == WorklistSubscription.Status.Disconnected) {
                                    ++i;
                                    continue;
                                }
                            }
                            nextEvent = evt;
                            pendingEvents.remove(i);
                            break;
                        }
                    } else {
                        nextEvent = pendingEvents.remove(0);
                    }
                }
            }
            if (nextEvent == null) {
                notifierLock.sleep(2000);
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Processing " + nextEvent + " for " + instanceName);
            }
            if (nextEvent instanceof StatusEvent) {
                localStatObservers.clear();
                // Observers are copied before they are called, so callbacks run without holding
                // the list lock and may attach or detach observers.
                synchronized (statusObservers) {
                    localStatObservers.addAll(statusObservers);
                }
                for (StatusObserver observer : localStatObservers) {
                    // An observer that throws is logged, and the remaining observers are still
                    // notified.
                    try {
                        observer.worklistStatusChanged(((StatusEvent) nextEvent).connectionStatus, this);
                    } catch (Exception ex) {
                        logger.error("Status notification failed for " + instanceName, ex);
                    }
                }
                localStatObservers.clear();
            } else if (nextEvent instanceof CountEvent) {
                localCountObservers.clear();
                CountEvent event = (CountEvent) nextEvent;
                synchronized (countObservers) {
                    if (event.destination != null) {
                        if (countObservers.contains(event.destination)) {
                            localCountObservers.add(event.destination);
                        }
                    } else {
                        localCountObservers.addAll(countObservers);
                    }
                }
                if (!localCountObservers.isEmpty()) {
                    cnt = getTotalExamCount();
                    boolean  overLimit = false;
                    // A limit of zero or less never sets overLimit.
                    if (maxNumberStudies > 0 && cnt > maxNumberStudies) {
                        overLimit = true;
                    }
                    for (CountObserver observer : localCountObservers) {
                        try {
                            observer.worklistCountChanged(cnt, overLimit, this);
                        } catch (Exception ex) {
                            logger.error("Exam count notification failed for " + instanceName, ex);
                        }
                    }
                    localCountObservers.clear();
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No observers for count event for " + instanceName);
                    }
                }
            } else {
                localContentObservers.clear();
                final ContentEvent event = (ContentEvent) nextEvent;
                synchronized (contentObservers) {
                    // A targeted event goes only to its destination, and only if that observer is
                    // still attached when the event is processed. A null destination sends the
                    // event to every observer attached at that moment.
                    if (event.destination != null) {
                        if (contentObservers.contains(event.destination)) {
                            localContentObservers.add(event.destination);
                        }
                    } else {
                        localContentObservers.addAll(contentObservers);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Dispatching content event to " + localContentObservers.size() + " observers");
                }
                for (ContentObserver observer : localContentObservers) {
                    try {
                        if ( event.itsExtendedSearchStatus != null ) { //If status not null, it is meant to display to the client or leave in place as is displayed
                            if ( !StringUtils.isNullOrEmpty(event.itsExtendedSearchStatus)) { // If not empty - Indicates the status changed so update the display
                                observer.showExtendedSearchStatus(event.itsExtendedSearchStatus);
                            }
                            // A status-only event, such as addExternalStudies posts when no
                            // studies arrive, stops here and never reaches examRemoved.
                            if ( event.removedEntry == null && event.affectedEntries == null ) {
                                continue;
                            } //    Otherwise keep the existing status

                        }
                        // If removedEntry is set, that order is reported removed. If both entry
                        // fields are null, observers get examRemoved(null), the clear-all signal
                        // that removeAllEntries posts. If affectedEntries is set, examChanged
                        // follows.
                        if (event.removedEntry != null) {
                            observer.examRemoved(event.removedEntry.getOrderID(), this);
                        } else if ( event.affectedEntries == null) {
                            observer.examRemoved(null, this);
                        }
                    if(event.affectedEntries != null) {
                        observer.examChanged(event.affectedEntries, this);
                    }
                    } catch (Exception ex) {
                        logger.error("Exam content change notification failed for " + instanceName, ex);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Dispatched content event to " + localContentObservers.size() + " observers");
                }
                localContentObservers.clear();
            }
        }
        logger.info("Worklist instance notifier ended for " + instanceName);
    }


    /**
     * External callback API for count-based worklist observers. Clients should
     * detach their instances in this interface's methods when their current
     * subscription request is no longer of value.
     */
    public interface CountObserver
    {

        /**
         * Called when the entry count has changed, or when worklist connection status changes.
         * @param examCount the current size of the ready list
         * @param instance the instance which contains the modified count
         */
        public void worklistCountChanged(int examCount, boolean overLimit, WorklistInstance instance);
    }

    /**
     * External callback API for status-based worklist observers. Clients should
     * detach their instances in this interface's methods when their current
     * subscription request is no longer of value.
     */
    public interface StatusObserver
    {

        /**
         * Called when the worklist's subscription status is changed.
         * @param status the new subscription status
         * @param instance the instance whose subscription status changed
         */
        public void worklistStatusChanged(WorklistSubscription.Status status, WorklistInstance instance);
    }

    /**
     * External callback API for worklist observers wanting exam-level
     * interaction. Clients should detach their instances in this interface's methods
     * when their current subscription request is no longer of value.
     */
    public interface ContentObserver
    {

        /**
         * Called when exams are added to or changed in the worklist.
         * @param entries the entries associated with the added or changed exams.
         * @param instance the instance which contains the modified exams
         */
        public void examChanged( WorklistEntry[][] entries, WorklistInstance instance);

        /**
         * Called when an exam is removed from the worklist.
         * @param orderID the ID of the changed order
         * @param instance the instance which contains the modified exams
         */
        public void examRemoved(String orderID, WorklistInstance instance);

        /**
         * Show the extended status. 
         * @param theExtendedSearchStatus the extended status text
         */
        public void showExtendedSearchStatus(String theExtendedSearchStatus);
    }

    /**
     * 
     * @return a copy of entriesByExamKey
     */
    public HashMap<String, WorklistEntry> getEntriesByExamKey(){
        HashMap<String, WorklistEntry> tempMap = new HashMap<String, WorklistEntry>();
        synchronized (contentObservers) {
            for(String key: entriesByExamKey.keySet()) {
                tempMap.put(key, entriesByExamKey.get(key));
            }
        }
        return tempMap;
    }
}
