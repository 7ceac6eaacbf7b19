/*
 * Keeps client-side subscriptions to a server's worklist notifications, one per worklist instance,
 * and routes each incoming message to the subscription registered under its worklist instance ID.
 * A static registry links one shared dispatcher, registered with the notification manager on the
 * first subscribe, to the subscriptions. Two daemon threads walk that registry. A pinger sends
 * periodic ping requests and marks a subscription Disconnected after too long a silence. A
 * connection maintainer re-registers and resubscribes Disconnected subscriptions, and resubscribes
 * Connected ones whose client ID has changed. Every status change is reported to the owning
 * WorklistInstanceI.
 */
package com.torvodor.rtwl.client;

import com.torvodor.util.RunLock;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ThreadSafeTimer;
import com.torvodor.worklist.data.Exam;
import com.zennerel.viewer.notification.NotificationManager;
import com.zennerel.worklist.message.ClearWorklist;
import com.zennerel.worklist.message.ExamContent;
import com.zennerel.worklist.message.ExamCount;
import com.zennerel.worklist.message.ExamRemoved;
import com.zennerel.worklist.message.PingReply;
import com.zennerel.worklist.message.PingRequest;
import com.zennerel.worklist.message.SubscribeReply;
import com.zennerel.worklist.message.SubscribeRequest;
import com.zennerel.worklist.message.UnsubscribeReply;
import com.zennerel.worklist.message.UnsubscribeRequest;
import com.zennerel.worklist.message.WorklistDefChanged;
import com.zennerel.worklist.message.WorklistNotification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class WorklistSubscription
{
    /**
     * Caps how many exams from one ExamContent message get a debug line each.
     */
    private static final int DEBUG_LOG_LIMIT = 50;
    private static final Logger logger = Logger.getLogger(WorklistSubscription.class);
    
    private final WorklistManagementService service;
    /**
     * The request object is reused: subscribe, subscribeForContent and maintainConnection change
     * and resend it. Its client ID is read and written while holding the request's own monitor.
     */
    private final SubscribeRequest subscribeRequest;
    
    private final WorklistInstanceI worklistInstance;
    
    /**
     * Transitions seen in this class: subscribe moves to Subscribing. A successful SubscribeReply
     * moves to Subscribed and an ExamCount to Loaded. A failed reply, an UnsubscribeReply,
     * WorklistDefChanged or unsubscribe() moves to Unsubscribed. Dispatcher callbacks,
     * ClearWorklist and the ping timeout set Connected or Disconnected.
     */
    public static enum Status
    {
        New,            // Initial state of subscription. It stays in this status until it is connected.
        Connected,      // The associated notification manager is connected.
        Subscribing,    // The subscription request is sent and no reply has been prossessed.
        Subscribed,     // The subscription request is accepted by the server.
        Loaded,         // The subscription is accepted and the server has returned subscription content.
        Unsubscribed,   // The subscription is unsubscribed from the server
        Disconnected,   // The associated notification manager is disconnected.
    }
    /**
     * Guards subscriptionStatus, and also the forCount flag change in subscribeForContent.
     */
    private final Object statusLock = new Object();
    private Status subscriptionStatus = Status.New;
    
    /**
     * Registry of subscriptions keyed by worklist instance ID; a second subscribe with the same ID
     * replaces the first entry. Its monitor also guards the static dispatcher field.
     */
    private static final HashMap<String, WorklistSubscription> activeSubscriptions = new HashMap<String, WorklistSubscription>();
    /**
     * Weak references, so a listener nobody else holds can be collected; cleared entries are
     * pruned whenever a WorklistDefChanged is dispatched.
     */
    private static final ArrayList<WeakReference<WorklistDefChangeListener>> defChangeListeners = new ArrayList<WeakReference<WorklistDefChangeListener>>();
    private static final int PING_INTERVAL_DEFAULT_SECS = 20;
    /**
     * Serves both as the monitor that makes startPinger create at most one thread and as the
     * pinger loop's control: shutdown stops it, and a successful SubscribeReply wakes it early.
     */
    private static final RunLock pingerLock = new RunLock();
    private static Thread pingerThread = null;
    private static NotificationDispatcher dispatcher;
    /**
     * Seconds since the last ping was sent or any message arrived; it is reset in notify, after
     * each ping and on entering Subscribed.
     */
    private final ThreadSafeTimer pingTimer = new ThreadSafeTimer();
    /**
     * Written in notify from the server's SubscribeReply and read by the pinger thread, hence
     * volatile; it stays at the 20 second default until a successful reply.
     */
    private volatile int serverPingInterval = PING_INTERVAL_DEFAULT_SECS;
    
    /**
     * Seconds since the last incoming message or subscribe request; a value above twice the ping
     * interval marks the subscription Disconnected.
     */
    private final ThreadSafeTimer noMessageReceivedTimer = new ThreadSafeTimer();
    /**
     * The maintainer waits this long after a round in which any reconnection attempt threw, and
     * SERVER_DROP_CLIENTS_DEFAULT_SECS after a clean round.
     */
    private static final int RECONNECT_TRY_INTERVAL_DEFAULT_SECS = 5;
    private static final RunLock connectionMaintainerLock = new RunLock();
    private static Thread connectionMaintainer = null;
    private static final int SERVER_DROP_CLIENTS_DEFAULT_SECS = 50;
    
    public static interface WorklistDefChangeListener
    {
        public void worklistDefChanged(WorklistDefChanged message);
    }
    
    /**
     * Callbacks arrive from notify and setStatus on whichever thread delivers the notification or
     * changes the status, outside the registry lock.
     */
    public static interface WorklistInstanceI
    {
        public void subscriptionStatusChanged(Status subscriptionStatus);
        public void examCount(int worklistExamCount);
        public void examContent(Exam[] exams, int worklistExamCount, boolean overLimit);
        public void examRemoved(String examKey);
    }

    /**
     * A single instance is created and registered for the "WORKLISTS" subscription type; it only
     * routes messages and connection changes to the static registry.
     */
    private static class NotificationDispatcher implements NotificationManager.NotificationHandler
    {
        /**
         * Handle one worklist notification message.
         */
        public boolean handleNotification(String clientId, String subscriptionType, Object message)
        {
            if (logger.isDebugEnabled()) logger.debug("Received worklist notification: " + message);
            if (!(message instanceof WorklistNotification))
            {
                logger.error("Received an unknown worklist notification type: " + message); 
                return false;
            }
            WorklistNotification notification = (WorklistNotification)message;
            // WorklistDefChanged goes to every listed subscription and to every live listener.
            // Other messages are routed by their own worklist instance ID.
            if (notification instanceof WorklistDefChanged)
            {
                List<String> unsubscribedWorklistInstanceID = ((WorklistDefChanged)notification).getUnsubscribedWorklistInstanceID();
                for (String worklistInstanceID: unsubscribedWorklistInstanceID)
                {
                    WorklistSubscription worklistSubscription;
                    synchronized (activeSubscriptions)
                    {
                        worklistSubscription = activeSubscriptions.get(worklistInstanceID);
                    }
                    if (worklistSubscription != null)
                    {
                        worklistSubscription.notify(notification);
                    }
                }
                // Listeners are copied under the lock and called after it is released. A listener
                // that calls addListener therefore does not change the list mid-iteration, and no
                // listener code runs while the monitor is held.
                ArrayList<WorklistDefChangeListener> listeners = new ArrayList<WorklistDefChangeListener>();
                synchronized (defChangeListeners)
                {
                    for (Iterator<WeakReference<WorklistDefChangeListener>> it = defChangeListeners.iterator(); it.hasNext();)
                    {
                        WeakReference<WorklistDefChangeListener> ref = it.next();
                        WorklistDefChangeListener listener = ref.get();
                        if (listener != null)
                        {
                            listeners.add(listener);
                        }
                        else
                        {
                            it.remove();
                        }
                    }
                }
                for (WorklistDefChangeListener listener: listeners)
                {
                    listener.worklistDefChanged((WorklistDefChanged)notification);
                }
            }
            else
            {
                WorklistSubscription sub = null;            
                synchronized (activeSubscriptions)
                {
                    sub = activeSubscriptions.get(notification.getWorklistInstanceID());
                }
                // Messages for IDs not in the registry, such as the reply to unsubscribe, are
                // dropped, yet the method still reports them as handled.
                if (sub != null) sub.notify(notification);
            }
            return true;
        }

        /**
         * Connection changes of the notification manager are broadcast to every registered
         * subscription.
         */
        public void connected()
        {
            WorklistSubscription.notifyConnection(true);
        }

        public void disconnected()
        {
            WorklistSubscription.notifyConnection(false);
        }
    }
    
    /**
     * Add a listener to be notified of a WorklistDefChanged message.
     * Stored as a weak reference in order to avoid memory leaks.
     * @param listener WorklistDefChangeListener that listens to WorklistDefChanged message
     */
    public static void addListener(WorklistDefChangeListener listener)
    {
        // There is no duplicate check, so a listener added twice is called twice. The caller must
        // keep a strong reference, or the listener may be collected and silently stop receiving.
        synchronized (defChangeListeners)
        {
            defChangeListeners.add(new WeakReference<WorklistDefChangeListener>(listener));
        }
    }
    
    private static void startPinger()
    {
        synchronized (pingerLock)
        {
            // The null check under pingerLock ensures concurrent constructors start only one
            // pinger thread.
            if (pingerThread == null)
            {
                pingerThread = new Thread("WorklistPinger")
                {
                    @Override
                    public void run()
                    {
                        pingerLoop();
                    }
                };
                // Daemon, so the JVM can exit even if shutdown is never called.
                pingerThread.setDaemon(true);
                pingerThread.start();
            }
        }
    }
    
    private static void startConnectionMaintainer()
    {
        synchronized (connectionMaintainerLock)
        {
            if (connectionMaintainer == null)
            {
                connectionMaintainer = new Thread("ConnectionMaintainer")
                {
                    @Override
                    public void run()
                    {
                        connectionMaintainer();
                    }
                };
                connectionMaintainer.setDaemon(true);
                connectionMaintainer.start();
            }
        }
    }
    
    /**
     * Stops the pinger and connection maintainer threads.
     */
    public static void shutdown()
    {
        // Both loops test their lock's isActive before each round and exit once it is stopped.
        pingerLock.stop();
        connectionMaintainerLock.stop();
    }
    
    /**
     * Create a WorklistSubscription instance.
     * @param request SubsribeRequest there are worklist information
     * @param serverURL String
     * @param worklistInstance WorklistInstanceI listens the ExamCount and ExamContent message.
     */
    public WorklistSubscription(SubscribeRequest request, String serverURL, WorklistInstanceI worklistInstance)
    {
        // Constructing only starts the shared threads. The subscription stays New and unregistered
        // until subscribe is called, so neither thread sees it before then.
        startPinger();
        startConnectionMaintainer();
        this.subscribeRequest = request;
        this.worklistInstance = worklistInstance;
        this.service = new WorklistManagementService(serverURL);
    }
    
    /**
     * Force subscribe this worklist for content
     */
    public void subscribeForContent()
    {
        synchronized (statusLock)
        {
            // Idempotent: only the first call switches the request from count to content and
            // resends it, whatever the current status.
            if (!subscribeRequest.isForCount())
            {
                // Already subscribed for content
                return;
            }
            subscribeRequest.setForCount(false);
        }
        service.sendRequest(subscribeRequest);
    }
    
    public Status getSubscriptionStatus()
    {
        synchronized (statusLock)
        {
            return subscriptionStatus;
        }
    }

    /**
     * Returns false only when the Disconnected path throws, which makes the maintainer retry after
     * 5 seconds instead of 50. A Connected subscription is resubscribed only if the manager's
     * client ID differs from the request's; otherwise nothing is sent.
     */
    private boolean maintainConnection()
    {
        boolean needMaintain = false;
        boolean needSubscribe = false;
        boolean success = true;
        
        synchronized (statusLock)
        {
            // The status is read under the lock but acted on after release; subscribe re-checks
            // it, so a concurrent subscribe does not send twice.
            if (subscriptionStatus == Status.Disconnected)
            {
                needMaintain = true;
            }
            else if (subscriptionStatus == Status.Connected)
            {
                needSubscribe = true;
            }
        }
        if (needMaintain)
        {
            try
            {
                NotificationManager notifManager = NotificationManager.getInstance(service.getServerURL());
                notifManager.register();
                String clientID = notifManager.getClientID();
                // A null client ID from the manager is not adopted, so the request keeps its
                // previous ID.
                if ((clientID != null) && (!clientID.equals(subscribeRequest.getClientID())))
                {
                    logger.info("Reestablished the comet channel");
                    synchronized (subscribeRequest)
                    {
                        subscribeRequest.setClientID(notifManager.getClientID());
                    }
                }
                // Resubscribes even when the client ID is unchanged, because from Disconnected
                // subscribe always moves to Subscribing and sends.
                subscribe();
            }
            catch (Exception e)
            {
                success = false;
                logger.error("Exception trying to reestablish the connection. " + e.getMessage());
            }
        }
        else if (needSubscribe)
        {
            // The request monitor is held across subscribe, so a concurrent ping cannot read the
            // client ID while it is being replaced and resent.
            synchronized (subscribeRequest)
            {
                String clientID = NotificationManager.getInstance(service.getServerURL()).getClientID();
                if ((clientID != null) && (!clientID.equals(subscribeRequest.getClientID())))
                {
                    subscribeRequest.setClientID(clientID);
                    subscribe();
                }
            }
        }
        return success;
    }
    
    /**
     * Send ping request if ping interval reached
     * @return sleep time till next ping time
     */
    private long sendPingRequest()
    {
        boolean isSubscribing = false;
        
        synchronized (statusLock)
        {
            if (subscriptionStatus == Status.Subscribing) 
            {
                isSubscribing = true;
            }
            else if (subscriptionStatus != Status.Subscribed && subscriptionStatus != Status.Loaded)
            {
                return -1;
            }
        }
        // This check also covers Subscribing, so a subscribe request that gets no message back
        // within twice the interval, more than 40 seconds with the default 20, becomes
        // Disconnected and wakes the maintainer.
        if (noMessageReceivedTimer.getElapsedSeconds() > (serverPingInterval * 2))
        {
            logger.warn("Worklist block " + subscribeRequest.getBlockName() + "'s subscription timed out. Status was changed from " + subscriptionStatus + " to Disconnected.");
            setStatus(Status.Disconnected);
            return -1;
        }
        if (isSubscribing)
        {
            return -1;
        }
        
        // A ping failure below is only logged at debug level and the timer is still reset, so the
        // next attempt comes a full interval later.
        long timeToNextPing = serverPingInterval - pingTimer.getElapsedSeconds();
        if (timeToNextPing > 0) 
        {
            return timeToNextPing;
        }
        
        try
        {
            PingRequest pingRequest = new PingRequest();
            pingRequest.setWorklistInstanceID(subscribeRequest.getWorklistInstanceID());
            synchronized (subscribeRequest)
            {
                pingRequest.setClientID(subscribeRequest.getClientID());
            }
            service.sendRequest(pingRequest);
        }
        catch (Exception ex)
        {
            logger.debug("Ping failed for worklist subscription", ex);
        }
        pingTimer.reset();
        return serverPingInterval;
    }
    
    /**
     * Subscribe to worklist content
     */
    public void subscribe()
    {
        // The check and the move to Subscribing happen atomically under statusLock. The resulting
        // status callback therefore runs while that lock is held.
        synchronized (statusLock)
        {
            if (subscriptionStatus == Status.Subscribing ||
                    subscriptionStatus == Status.Subscribed ||
                    subscriptionStatus == Status.Loaded)
            {
                // Already subscribing or subscribed
                return;
            }
            setStatus(Status.Subscribing);
        }
        
        synchronized (activeSubscriptions)
        {
            // The first subscribe in the process creates the dispatcher and registers it with the
            // notification manager for this subscription's server URL; later subscriptions reuse
            // it.
            if (dispatcher == null)
            {
                dispatcher = new NotificationDispatcher();
                NotificationManager notifManager = NotificationManager.getInstance(service.getServerURL());
                notifManager.subscribeForNotifications("WORKLISTS",  dispatcher);
            }
            // Registered before the request is sent so the SubscribeReply can be routed back to
            // this object.
            activeSubscriptions.put(subscribeRequest.getWorklistInstanceID(), this);
        }
        service.sendRequest(subscribeRequest);
        logger.info("Sent subscription request for worklist block: " + subscribeRequest.getBlockName());
        // Starts the reply timeout that sendPingRequest checks while the status is Subscribing.
        noMessageReceivedTimer.reset();
    }
    
    /**
     * Unsubscribe this worklist subscription
     */
    public void unsubscribe()
    {
        // The entry is removed before the request is sent, so the server's UnsubscribeReply is
        // dropped by the dispatcher and the status is set here instead. The dispatcher stays
        // registered.
        synchronized (activeSubscriptions)
        {
            activeSubscriptions.remove(subscribeRequest.getWorklistInstanceID());
            UnsubscribeRequest req = new UnsubscribeRequest(subscribeRequest.getClientID(), subscribeRequest.getWorklistInstanceID());
            service.sendRequest(req);
        }
        setStatus(Status.Unsubscribed);
    }
    
    /**
     * Handle one worklist notification message.
     * @param message WorklistNotification 
     */
    private void notify(WorklistNotification message)
    {
        // Any message counts as proof of life. Both timers restart, so pings are only sent after a
        // full interval of silence.
        noMessageReceivedTimer.reset();
        pingTimer.reset();
        if (message instanceof SubscribeReply)
        {
            SubscribeReply rep = (SubscribeReply)message;
            if (rep.isSuccess())
            {
                // The server's interval replaces the default. The wake-up makes the pinger
                // recompute its sleep with the new value at once.
                serverPingInterval = rep.getPingIntervalInSecond();
                setStatus(Status.Subscribed);
                pingerLock.wakeup();
            }
            else
            {
                logger.warn("Worklist subscription request failed: " + rep.getRejectReason());
                setStatus(Status.Unsubscribed);
            }
        }
        else if (message instanceof PingReply)
        {
            logger.debug("Worklist ping reply received");
        }
        else if (message instanceof UnsubscribeReply)
        {
            setStatus(Status.Unsubscribed);
        }
        else if (message instanceof ClearWorklist)
        {
            logger.warn("Worklist subscription for " + subscribeRequest.getWorklistName() +
                                " dropped by server: " + ((ClearWorklist)message).getErrorMessage());
            // Disconnected wakes the connection maintainer, which re-registers with the
            // notification manager and subscribes again.
            setStatus(Status.Disconnected);
        }
        else if (message instanceof WorklistDefChanged)
        {
            // This is only received if the worklist block id in this subscription has changed.
            logger.debug("Worklist subscription for " + subscribeRequest.getWorklistName() +
                            " dropped by server due to worklist block changed event.");
            // The entry stays in the registry. The pinger returns no wake-up for Unsubscribed and
            // the maintainer ignores it, until a connection callback changes its status.
            setStatus(Status.Unsubscribed);
        }
        else if (message instanceof ExamContent)
        {
            ExamContent content = (ExamContent)message;
            Exam[] exams = content.getExams();
            // The callback gets the exams array as received, possibly null, before any debug
            // logging.
            worklistInstance.examContent(exams, content.getWorklistExamCount(), content.isOverLimit());
            if (logger.isDebugEnabled())
            {
                if (exams != null)
                {
                    // Keys starting "S:" are logged as a single SUID. Keys starting "O:" are split
                    // on "!" and need at least four fields, of which the first three are logged;
                    // "O:a!b!c!d" logs "(a,b,c)". Other keys log only the label.
                    for (int examIndex = 0; examIndex < DEBUG_LOG_LIMIT && examIndex < exams.length; examIndex++)
                    {
                        StringBuilder sb = new StringBuilder("Study Received");
                        String key = exams[examIndex].getKey();
                        if (!StringUtils.isNullOrEmpty(key))
                        {
                            key = key.trim();
                            if (key.startsWith("S:"))
                            {
                                sb.append(" (SUID): ").append("(").append(key.replace("S:", "")).append(")");
                            }
                            else if (key.startsWith("O:"))
                            {
                                key = key.replace("O:", "");
                                String[] splitValues = key.split("!");
                                if (splitValues.length > 3) // total now is 4
                                {
                                    sb.append(" (PtId, IPID, ACC): ").append("(").append(splitValues[0]).append(",").append(splitValues[1]).append(",").append(splitValues[2]).append(")");
                                }
                            }
                        }
                        logger.debug(sb.toString());
                    }
                }
            }
        }
        else if (message instanceof ExamCount)
        {
            ExamCount cnt = (ExamCount)message;
            worklistInstance.examCount(cnt.getWorklistExamCount());
            // Only an ExamCount moves the status to Loaded; ExamContent leaves it unchanged.
            setStatus(Status.Loaded);
        }
        else if(message instanceof ExamRemoved)
        {
            ExamRemoved remove = (ExamRemoved)message;
            String key = remove.getExamKey();
            worklistInstance.examRemoved(key);
            if (logger.isDebugEnabled())
            {
                StringBuilder sb = new StringBuilder("Study Removed");
                if (!StringUtils.isNullOrEmpty(key))
                {
                    key = key.trim();
                    if (key.startsWith("S:"))
                    {
                        sb.append(" (SUID): ").append("(").append(key.replace("S:", "")).append(")");
                    }
                    else if (key.startsWith("O:"))
                    {
                        key = key.replace("O:", "");
                        String[] splitValues = key.split("!");
                        if (splitValues.length > 3) // total now is 4
                        {
                            sb.append(" (PtId, IPID, ACC): ").append("(").append(splitValues[0]).append(",").append(splitValues[1]).append(",").append(splitValues[2]).append(")");
                        }
                    }
                }
                logger.debug(sb.toString());
            }
        }
        else
        {
            logger.error("Unknown worklist notification type: " + message.getClass().getName() + " - " + message);
        }
    }

    /**
     * Connection status change for the notification manager.
     */
    private static void notifyConnection(boolean connected)
    {
        // The registry is snapshotted so statuses change without holding its lock. Every
        // registered subscription is forced to the new status regardless of its current one.
        ArrayList<WorklistSubscription> subs;
        synchronized (activeSubscriptions)
        {
            subs = new ArrayList<WorklistSubscription>(activeSubscriptions.values());
        }
        for (WorklistSubscription sub : subs)
        {
            sub.setStatus(connected ? Status.Connected : Status.Disconnected);
        }
    }
    
    /**
     * Only a real change has side effects, and they run after statusLock is released unless the
     * caller holds it. Setting the same status again triggers no callback.
     */
    private void setStatus(Status newStatus)
    {
        boolean statusChanged = false;
        Status oldStatus = null;
        synchronized (statusLock)
        {
            if (!Objects.equals(subscriptionStatus, newStatus))
            {
                oldStatus = subscriptionStatus;
                subscriptionStatus = newStatus;
                statusChanged = true;
            }
        }
        if (statusChanged)
        {
            // Entering Subscribed restarts the ping countdown. Entering Disconnected wakes the
            // maintainer so reconnection does not wait out the 50 second sleep.
            if (newStatus == Status.Subscribed)
            {
                pingTimer.reset();
            }
            else if (newStatus == Status.Disconnected)
            {
                synchronized (connectionMaintainerLock)
                {
                    connectionMaintainerLock.wakeup(); 
                }
            }
            // On reconnection, a concrete WorklistInstance has its entries cleared and its change
            // events posted before the generic callback.
            if (oldStatus != null && oldStatus == Status.Disconnected
                    && newStatus == Status.Connected
                    && worklistInstance instanceof WorklistInstance) 
            {
                ((WorklistInstance) worklistInstance).removeAllEntries();
                ((WorklistInstance) worklistInstance).postStatusChangeEvents(oldStatus);
            }
            worklistInstance.subscriptionStatusChanged(newStatus);
        }
    }
    
    /**
     * Called from pingerThread. Goes through all the subscriptions,
     * sends pings if needed, and sleeps until the next ping needs to be sent.
     */
    private static void pingerLoop()
    {
        logger.info("Worklist pinger loop started");
        ArrayList<WorklistSubscription> subs = new ArrayList<WorklistSubscription>();
        while (pingerLock.isActive())
        {
            subs.clear();
            synchronized (activeSubscriptions)
            {
                subs.addAll(activeSubscriptions.values());
            }
            long shortestInterval = PING_INTERVAL_DEFAULT_SECS;
            for (WorklistSubscription sub : subs)
            {
                long nextPingTime = sub.sendPingRequest();
                if (nextPingTime >= 0 && nextPingTime < shortestInterval) 
                {
                    shortestInterval = nextPingTime;
                }
            }
            pingerLock.sleep((int)shortestInterval * 1000);
        }
        logger.info("Worklist pinger loop exited.");
    }
    
    /**
     * Runs a round every 50 seconds, or every 5 after any failure. setStatus(Disconnected) wakes
     * it early, and it checks isActive between subscriptions so shutdown can end a round early.
     */
    private static void connectionMaintainer()
    {
        logger.info("worklist connection maintainer loop started");
        ArrayList<WorklistSubscription> subs = new ArrayList<WorklistSubscription>();
        while (connectionMaintainerLock.isActive())
        {
            subs.clear();
            synchronized (activeSubscriptions)
            {
                subs.addAll(activeSubscriptions.values());
            }
            
            boolean AllSubscriptionSucceed = true;
            int waitInSeconds = SERVER_DROP_CLIENTS_DEFAULT_SECS; 
            for (WorklistSubscription sub: subs)
            {
                if (!connectionMaintainerLock.isActive())
                {
                    break;
                }
                boolean isSubscriptionSucceed = sub.maintainConnection();
                AllSubscriptionSucceed = (AllSubscriptionSucceed && isSubscriptionSucceed);
            }
            if (!AllSubscriptionSucceed)
            {
                waitInSeconds = RECONNECT_TRY_INTERVAL_DEFAULT_SECS;
            }
            connectionMaintainerLock.sleep(waitInSeconds * 1000);
        }
        logger.info("worklist connection maintainer loop exited.");
    }
    
    /**
     * Check if a subscription is active or not.
     * @return boolean
     */
    public static boolean hasActiveSubscription()
    {
        synchronized (activeSubscriptions)
        {
            return dispatcher != null;
        }
    }

}
