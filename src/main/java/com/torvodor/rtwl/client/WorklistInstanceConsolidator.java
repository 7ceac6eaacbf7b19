/*
 * Merges content and count events from several worklist instances into one observable stream, by
 * registering itself as content and count observer on each instance. Content events are forwarded
 * at once, but a removal is forwarded only after every instance that reported the order has
 * removed it, tracked in orderKeyMap. Each count event updates a per-instance record in
 * instanceCounts, and a combined total is rebuilt from all records before it goes to count
 * observers. initializeCount must run before count events arrive, because counts from instances
 * without a record are dropped.
 */
package com.torvodor.rtwl.client;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.rtwl.client.WorklistCountAggregator.InstanceCount;
import com.torvodor.rtwl.client.WorklistInstance.ContentObserver;
import com.torvodor.rtwl.client.WorklistInstance.CountObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Consolidates the content of multiple WorklistInstance objects into a single
 * set of exams and aggregates counts accordingly.
 *
 */

public class WorklistInstanceConsolidator implements ContentObserver,
        CountObserver, WorklistContentObservable {
       private static final Logger logger = Logger
            .getLogger(WorklistInstanceConsolidator.class);

    /**
     * Read-only view over the list passed to the constructor, so this class cannot add or remove
     * instances.
     */
    private final List<WorklistInstance> worklistInstances;

    private final List<ContentObserver> contentObservers = new ArrayList<ContentObserver>();

    private final List<CountObserver> countObservers = new ArrayList<CountObserver>();

    /**
     * Per-instance count records keyed by instance ID; created by initializeCount and only read or
     * changed while synchronized on this map.
     */
    private final Map<String, InstanceCount> instanceCounts = new HashMap<String, InstanceCount>();

    /**
     * Maps each order ID to the IDs of the instances that currently report it; an entry is dropped
     * when its set becomes empty.
     */
    private final Map<String, Set<String>> orderKeyMap = new HashMap<String, Set<String>>();

    /**
     * Construct an exam consolidator for the given worklist instance
     * objects.
     *
     * @param worklistInstanceList
     *            the worklist instances to consolidate
     */
    public WorklistInstanceConsolidator(
            final List<WorklistInstance> worklistInstanceList) {
        /* Worklist instances cannot be added/removed after construction */
        this.worklistInstances = Collections
                .unmodifiableList(worklistInstanceList);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistContentObservable#initializeCount()
     */
    public void initializeCount() {
        // The record is created before attaching, so the first count callback from the instance
        // finds it rather than being ignored; calling this again replaces earlier records with
        // fresh ones.
        for (final WorklistInstance worklistInstance : this.worklistInstances) {
            synchronized (this.instanceCounts) {
                this.instanceCounts.put(worklistInstance.getInstanceID(),
                        new InstanceCount());
            }
            worklistInstance.attachCountObserver(this);
            worklistInstance.initializeCount();
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistContentObservable#initalizeContent()
     */
    public void initalizeContent() {
        for (final WorklistInstance worklistInstance : this.worklistInstances) {
            // Attaches with refresh false; this class's own attachContentObserver does not use its
            // refresh argument.
            worklistInstance.attachContentObserver(this, false);
            worklistInstance.initalizeContent();
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistContentObservable#attachContentObserver();
     */
    public void attachContentObserver(ContentObserver observer, 
			boolean refresh) {
		// Unlike count observers, duplicates are not filtered here, so an observer added twice
		// receives each content event twice.
		synchronized (this.contentObservers) {
			this.contentObservers.add(observer);
		}
	}

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistContentObservable#attachCountObserver(com
     * .torvodor.rtwl.client.WorklistInstance.CountObserver)
     */
    public void attachCountObserver(CountObserver observer) {
        if (logger.isDebugEnabled()) {
            logger.debug("Attaching count observer " + observer
                    + " to WorklistInstanceConsolidator.");
        }

        synchronized (this.countObservers) {
            if (!this.countObservers.contains(observer)) {
                this.countObservers.add(observer);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistContentObservable#detachObserver(com.torvodor
     * .rtwl.client.WorklistInstance.ContentObserver)
     */
    public void detachObserver(final ContentObserver observer) {
        synchronized (this.contentObservers) {
            this.contentObservers.remove(observer);
            // When the last observer leaves, the consolidator detaches itself from every instance;
            // the cast picks the ContentObserver overload, since this class implements both
            // observer types. Later observers get no events until initalizeContent attaches it
            // again.
            if (this.contentObservers.isEmpty()) {
                for (final WorklistInstance worklistInstance : this.worklistInstances) {
                    worklistInstance.detachObserver((ContentObserver) this);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistContentObservable#detachObserver(com.torvodor
     * .rtwl.client.WorklistInstance.CountObserver)
     */
    public void detachObserver(final CountObserver observer) {
        if (logger.isDebugEnabled()) {
            logger.debug("Detaching count observer " + observer
                    + " from WorklistInstanceConsolidator.");
        }
        synchronized (this.countObservers) {
            this.countObservers.remove(observer);
            // Same rule as for content observers; the cast selects the CountObserver overload of
            // detachObserver.
            if (this.countObservers.size() == 0) {
                for (final WorklistInstance worklistInstance : this.worklistInstances) {
                    worklistInstance.detachObserver((CountObserver) this);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistInstance.ContentObserver#examChanged(
     * WorklistEntry[][], WorklistInstance)
     */
    public void examChanged(final WorklistEntry[][] changedEntries,
            final WorklistInstance wlInstance) {

        // Snapshot of the observers, so callbacks run without holding the lock and an attach or
        // detach during dispatch cannot disturb the loop.
        List<ContentObserver> localContentObservers = new ArrayList<ContentObserver>();

        synchronized (this.contentObservers) {
            localContentObservers.addAll(this.contentObservers);
        }

        String orderKey = null;
        // record which worklist instances contain each order
        for (WorklistEntry[] entriesSet : changedEntries) {
            // Example: order A reported first by instance X and later by Y ends with the set {X,
            // Y}; a repeat from X leaves it unchanged because it is a set.
            for (WorklistEntry orderEntries : entriesSet) {
                orderKey = orderEntries.getOrderID();
                Set<String> entries = this.orderKeyMap.get(orderKey);
                if (entries == null) {
                    entries = new HashSet<String>();
                    entries.add(wlInstance.getInstanceID());
                    this.orderKeyMap.put(orderKey, entries);
                } else {
                    entries.add(wlInstance.getInstanceID());
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger
                    .debug("Dispatching content event from WorklistInstanceConsolidator to "
                            + localContentObservers.size() + " observers");
        }

        // Each event is forwarded unchanged with the source instance; one observer throwing is
        // logged and the rest are still notified.
        for (ContentObserver observer : localContentObservers) {
            try {
                observer.examChanged(changedEntries, wlInstance);
            } catch (Exception ex) {
                logger.error("Exam content change notification failed for "
                        + wlInstance.getInstanceName(), ex);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Dispatched content event from WorklistInstanceConsolidator to "
                    + localContentObservers.size() + " observers");
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistInstance.ContentObserver#examRemoved(
     * String, WorklistInstance)
     */
    public void examRemoved(final String orderKey,
            final WorklistInstance wlInstance) {
        List<ContentObserver> localContentObservers = new ArrayList<ContentObserver>();
        synchronized (this.contentObservers) {
            localContentObservers.addAll(this.contentObservers);
        }

        // Example: with {X, Y} stored for the order, removal from X leaves {Y} and nothing is
        // forwarded; removal from Y then empties the set, drops the entry and notifies observers.
        // An order that was never recorded is not forwarded at all.
        Set<String> wlInstanceIds = this.orderKeyMap.get(orderKey);
        if (wlInstanceIds != null) {
            wlInstanceIds.remove(wlInstance.getInstanceID());
            if (wlInstanceIds.isEmpty()) {
                this.orderKeyMap.remove(orderKey);
                // exam has been removed from all other worklist
                // instances as well
                for (ContentObserver observer : localContentObservers) {
                    try {
                        observer.examRemoved(orderKey, wlInstance);
                    } catch (Exception ex) {
                        logger.error(
                                "Exam content change notification failed for "
                                        + wlInstance.getInstanceName(), ex);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Dispatched content event from WorklistInstanceConsolidator to "
                            + localContentObservers.size() + " observers");
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistInstance.ContentObserver#showExtendedSearchStatus
     * (java.lang.String)
     */
    public void showExtendedSearchStatus(
            final String theExtendedSearchStatus) {
        // Only logs the request; nothing is forwarded to observers or instances.
        logger
                .error("Extended Search operation is invalid in worklist instance consolidated view");
    }

    /**
     * Status counts are not supported in the consolidated view.
     *
     * @param dimensionID
     *            ignored
     * @return always null
     */
    public HashMap<String, Integer> getStatusCounts(int dimensionID) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.torvodor.rtwl.client.WorklistInstance.CountObserver#worklistCountChanged
     * (int, boolean, WorklistInstance)
     */
    public void worklistCountChanged(final int newCount,
            final boolean overLimit, final WorklistInstance wlInstance) {
        final ArrayList<CountObserver> localCountObservers = new ArrayList<CountObserver>();

        synchronized (this.countObservers) {
            localCountObservers.addAll(this.countObservers);
        }

        // With no count observers, the stored record for the instance is not updated either, so
        // the next recomputation uses older values for it.
        if (!localCountObservers.isEmpty()) {
            int total = 0;
            synchronized (this.instanceCounts) {
                final InstanceCount ic = this.instanceCounts.get(wlInstance
                        .getInstanceID());
                if (ic == null) {
                    // just ignore unknown worklist instance
                    logger
                            .warn("Received count notification from unknown worklist instance");
                    // Returning here means no observer hears about this event.
                    return;
                } else {
                    ic.count = newCount;
                    ic.overLimit = overLimit;
                    // Copy of the exam keys the instance holds now, so later changes to the
                    // instance's map do not alter this record.
                    ic.exams = new HashSet<String>(wlInstance
                            .getEntriesByExamKey().keySet());
                }
               
                // Counts entries visited; the first entry visited in this HashMap's iteration
                // order seeds the combined set, whichever instance that is.
                int worklistInstanceCount = 0;  
                HashSet<String> combinedExamSet = new HashSet<String>();
                for(String wlInstanceID : this.instanceCounts.keySet()){
                    final InstanceCount instCnt = this.instanceCounts.get(wlInstanceID);
                    // Any negative count makes the combined total -1 and stops the loop, whatever
                    // the other instances hold.
                    if(instCnt.count < 0){
                        total = -1;
	                    break;
                    }
                    
                    // The first visited record adds its full count and seeds the exam set; if its
                    // exams are null it adds nothing, and the counter still moves on.
                    if(worklistInstanceCount == 0){
                        if(instCnt.exams != null) {
                            combinedExamSet.addAll(instCnt.exams);
                            total += instCnt.count;
                        }   
                    } else {
                        // For later records, null exams contribute nothing, an empty exam set adds
                        // the full count, and otherwise only exams not yet seen add one each.
                        if(instCnt.exams == null){
                            // skip adding this worklist instance
                        } else if (instCnt.exams.isEmpty()){
                            total += instCnt.count;
                        } else {
	                        // Example: first X has count 5 and exams {a, b, c, d, e}; Y has exams
	                        // {d, e, f}, so only f is new and the total becomes 6.
	                        for(String anExam: instCnt.exams){
	                            if(!(combinedExamSet.contains(anExam))){
	                                combinedExamSet.add(anExam);
	                                total++;
	                            }
	                        }
	                    }
                    }
                    worklistInstanceCount++;
                    
               } 
            }
            for (CountObserver observer : localCountObservers) {
                try {
                    // The total is combined, but overLimit and the instance come from the one
                    // event being handled, not from all records.
                    observer.worklistCountChanged(total, overLimit, wlInstance);
                } catch (Exception ex) {
                    logger.error("Exam count notification failed for "
                            + wlInstance.getInstanceName(), ex);
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger
                        .debug("No observers for count event for "
                                + wlInstance.getInstanceName());
            }
        }
    }

    /**
     * Joins the instance IDs with underscores in list order; instances X and Y give "X_Y", and an
     * empty list gives an empty string.
     */
    public String getInstanceName() {
        StringBuilder aName = new StringBuilder();
        int i = 0;
        for (final WorklistInstance worklistInstance : this.worklistInstances) {
            if(i > 0){
                aName.append("_");
            }
            aName.append(worklistInstance.getInstanceID());
            i++;
            
        }
        return aName.toString();
    }
}
