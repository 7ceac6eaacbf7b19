/*
 * Queues viewer status events and delivers them, in arrival order, to registered listeners on one
 * background daemon thread. Callers of notifyStatusEvent only append to the events list and wake
 * the dispatcher. The dispatcher takes events one at a time and calls onEvent on each listener
 * that is still reachable. Listeners are held by weak reference, so subscribing does not keep a
 * listener alive, and entries whose listener has been collected are dropped during dispatch. The
 * listeners list and the events list are each guarded by their own monitor.
 */
package com.zennerel.viewer.systemstatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class StatusEventManager {
    private static final Logger logger = Logger.getLogger(StatusEventManager.class);
    /**
     * Created lazily by getInstance, and creating it starts the dispatcher thread.
     */
    private static StatusEventManager instance;

    /**
     * Weak references, so registration alone never keeps a listener reachable; cleared entries are
     * pruned by the dispatcher.
     */
    private final ArrayList<WeakReference<StatusEventListener>> listeners =
            new ArrayList<WeakReference<StatusEventListener>>();

    /**
     * FIFO queue of pending events: producers append at the end and the dispatcher removes index
     * 0. It is also the monitor the dispatcher waits on.
     */
    private final ArrayList<StatusEvent> events =
            new ArrayList<StatusEvent>();

    /**
     * Synchronized so concurrent first calls create only one instance and start only one
     * dispatcher thread.
     */
    public static synchronized StatusEventManager getInstance() {
        if (instance == null)
            instance = new StatusEventManager();

        return instance;
    }

    private EventDispatcher dispatcher = new EventDispatcher();

    private StatusEventManager() {
        dispatcher.start();
    }

    /**
     * The duplicate check compares each live referent by identity, so subscribing the same object
     * twice leaves one entry. A null handler is ignored.
     */
    public void subscribe(StatusEventListener handler) {
        if (handler == null)
            return;

        synchronized (listeners) {
            Iterator<WeakReference<StatusEventListener>> iter = listeners.iterator();

            while (iter.hasNext()) {
                WeakReference<StatusEventListener> ref = iter.next();
                if (ref.get() == handler) {
                    logger.debug("Event handler already subscribed: " + handler);
                    return;
                }
            }

            listeners.add(new WeakReference<StatusEventListener>(handler));
            logger.debug("Event handler subscribed: " + handler);
        }// end synchronized (listeners)
    }

    /**
     * Removes at most one entry, the first whose referent is the same object as handler. An
     * unknown handler is a no-op.
     */
    public void unsubscribe(StatusEventListener handler) {
        synchronized (listeners) {
            Iterator<WeakReference<StatusEventListener>> iter = listeners.iterator();

            while (iter.hasNext()) {
                WeakReference<StatusEventListener> ref = iter.next();
                if (ref.get() == handler) {
                    iter.remove();
                    return;
                }
            }// end while()
        }// end synchronized (listeners)
    }// end unsubscribe(StatusEventListener)

    /**
     * The StatusEvent constructor validates the type. A value outside 1..6 throws
     * IllegalArgumentException before anything is queued, although the event has already been
     * logged.
     */
    public void notifyStatusEvent(int eventType, String detailMessage) throws IllegalArgumentException {
        logger.info("Status event received: " + eventType + " " + detailMessage);

        synchronized (events) {
            StatusEvent evt = new StatusEvent(eventType, detailMessage);

            events.add(evt);
            // Wakes the dispatcher if it is waiting on an empty queue.
            events.notifyAll();
        }
    }

    /**
     * Daemon thread, so a dispatcher waiting for events does not keep the JVM from exiting.
     */
    private class EventDispatcher extends Thread {
        public boolean mExit;

        {
            setDaemon(true);
        }

        public void run() {
            while (!mExit) {
                try {
                    // Wait for event
                    StatusEvent evt = null;
                    // The events lock is held only while taking an event and is released before
                    // listeners are called, so producers are not blocked by a slow handler.
                    synchronized (events) {
                        if (events.size() == 0) {
                            try {
                                logger.info("Waiting for status event to dispatch...");
                                events.wait();
                            } catch (InterruptedException e) {
                                // NOP
                            }
                        }

                        // Re-checks the size after waking, because wait can return with the queue
                        // still empty (interrupt or spurious wakeup). In that case evt stays null
                        // and the loop waits again.
                        if (events.size() > 0) {
                            evt = events.remove(0);
                        }
                    }// synchronized events

                    // Dispatch event
                    if (evt != null) {
                        logger.debug("Dispatch status event: " + evt.getDetailMessage());
                        synchronized (listeners) {
                            if (listeners.size() > 0) {
                                // Iterates over a copy of the list. Removing cleared references,
                                // or a handler subscribing or unsubscribing from inside onEvent on
                                // this thread (the lock is reentrant), therefore cannot disturb
                                // the iteration.
                                Iterator<WeakReference<StatusEventListener>> iter =
                                        new ArrayList<WeakReference<StatusEventListener>>(listeners).iterator();

                                while (iter.hasNext()) {
                                    WeakReference<StatusEventListener> ref = iter.next();

                                    StatusEventListener handler = ref.get();

                                    if (handler == null) {
                                        listeners.remove(ref);
                                    } else {
                                        // Each handler's Throwable is caught on its own, so one
                                        // failing listener does not stop delivery to the rest.
                                        try {
                                            handler.onEvent(evt);

                                            logger.debug("Status event notified : " + evt.getType());
                                        } catch (Throwable hTh) {
                                            logger.warn("Error dispatch status event to handler " + handler, hTh);
                                        }
                                    }
                                }
                            } else {
                                logger.warn("No Status event listener found!");
                            }
                        }
                    }// if (evt != null)
                } catch (Throwable th) {
                    // Catching Throwable here keeps the dispatch loop running after any unexpected
                    // error.
                    logger.error("Error on dispatching status event.", th);
                }
            }// end while(!mExit)
        }// end run()
    }// end class EventDispatcher
}
