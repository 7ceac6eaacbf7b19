/*
 * Watches one heap memory pool through JMX thresholds and, once memory stays high after garbage
 * collection, repeatedly warns registered listeners until usage falls. getInstance creates the
 * single watcher, and setup sets usage and collection thresholds on the pool and registers a
 * notification listener on the platform MemoryMXBean. receiveNotification requests a GC when the
 * usage threshold is crossed, and starts the repeating MemoryMonitorTask through scheduleWatcher
 * when the collection threshold is crossed. Each task run forces GC, rechecks heap use, then
 * either notifies listeners or cancels itself through stopMemoryMonitoring. The listener list and
 * the task future are each guarded by their own lock, and the static percentages are fixed when
 * the class loads.
 */
package com.torvodor.viewer.util;

import com.torvodor.preferences.PreferenceUtilities;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.Notification;
import javax.management.NotificationEmitter;

import org.apache.log4j.Logger;

/**
 * Facility class to Schedule an alert if the critical
 * threshold percentage has been exceeded.
 */
public class MemoryWatcher {

    /**
     * Setup Logger
     */
    private static final Logger itsLogger = Logger.getLogger( MemoryWatcher.class);

    /**
     * Guards itsMemoryMonitorTaskFuture, so scheduleWatcher and stopMemoryMonitoring cannot both
     * change it at once.
     */
    private final Object monitorLock = new Object();

    /**
     * A single thread runs every MemoryMonitorTask pass, so two checks never run at the same time.
     */
    private final ScheduledExecutorService itsMemoryMonitor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Thresholds and interval used to look for low memory with the MemoryMonitorTask
     */
    private static int itsCollectionThresholdPercentage;
    private static int itsUsageThresholdPercentage;
    /**
     * Period in seconds between monitor task runs; it is used as the fixed-rate period in
     * scheduleWatcher.
     */
    private static int itsMemoryWarningInterval;



    /**
     * Touched only while holding itsMemoryEventListenerLock; a null listener is never added, but
     * duplicates are kept.
     */
    private final ArrayList<MemoryEventNotificationListener> itsListeners = new ArrayList<MemoryEventNotificationListener>();

    private final Object itsMemoryEventListenerLock = new Object();

    /**
     * Static instance
     */
    private static MemoryWatcher itsJVMMemoryWatcher;

    /**
     * The heap pool chosen by setup; it stays null when no heap pool supports both thresholds, and
     * then getUsage and getMaxUsage return 0.
     */
    private MemoryPoolMXBean itsMemoryPoolMXBean;

    /**
     * Non-null while a monitor task is scheduled; stopMemoryMonitoring sets it back to null so a
     * later collection notification can schedule a new task.
     */
    private ScheduledFuture itsMemoryMonitorTaskFuture;

    /**
     * Interval bounds are in seconds: 10 to 15 * 60 = 900, with 300 used when no setting is found.
     */
    private static final int                        MEMORY_WARNING_INTERVAL_MINIMUM = 10;
    private static final int                        MEMORY_WARNING_INTERVAL_DEFAULT = 300;
    private static final int                        MEMORY_WARNING_INTERVAL_MAXIMUM = 15 * 60;

    /**
     * Both percentages are clamped to the range 1 to 98 by the static initializer.
     */
    private static final int                        THRESHOLD_PERCENTAGE_MINIMUM = 1;
    private static final int                        COLLECTION_THRESHOLD_PERCENTAGE_DEFAULT= 80;
    private static final int                        USAGE_THRESHOLD_PERCENTAGE_DEFAULT= 85;

    private static final int                        THRESHOLD_PERCENTAGE_MAXIMUM = 98;

    static {
        // Settings are read only here, at class load, each with its default, then clamped below;
        // later changes are not picked up.
        itsCollectionThresholdPercentage = PreferenceUtilities.getFromSystemOrServer("com.torvodor.viewer.util.collection_threshold_percentage",
                                    "Torvodor.Viewer.CollectionThresholdPercentage",
                                    COLLECTION_THRESHOLD_PERCENTAGE_DEFAULT);

        itsUsageThresholdPercentage = PreferenceUtilities.getFromSystemOrServer("com.torvodor.viewer.util.usage_threshold_percentage",
                "Torvodor.Viewer.UsageThresholdPercentage",
                USAGE_THRESHOLD_PERCENTAGE_DEFAULT);


        itsMemoryWarningInterval = PreferenceUtilities.getFromSystemOrServer("com.torvodor.viewer.util.memory_warning_interval",
                                                                                "Torvodor.Viewer.MemoryWarningInterval",
                                                                                MEMORY_WARNING_INTERVAL_DEFAULT);

        // Out-of-range values are clamped rather than rejected, e.g. a collection setting of 0
        // becomes 1 and 120 becomes 98.
        if (itsCollectionThresholdPercentage < THRESHOLD_PERCENTAGE_MINIMUM) {
            itsCollectionThresholdPercentage = THRESHOLD_PERCENTAGE_MINIMUM;
            itsLogger.warn("Memory collection percentage specified below 1%, setting to 1%.");
        }

        if (itsCollectionThresholdPercentage > THRESHOLD_PERCENTAGE_MAXIMUM) {
            itsCollectionThresholdPercentage = THRESHOLD_PERCENTAGE_MAXIMUM;
            itsLogger.warn("Memory collection percentage specified above 98%, setting to 98%.");
        }

        if (itsUsageThresholdPercentage < THRESHOLD_PERCENTAGE_MINIMUM) {
            itsUsageThresholdPercentage = THRESHOLD_PERCENTAGE_MINIMUM;
            itsLogger.warn("Memory usage percentage specified below 1%, setting to 1%.");
        }

        if (itsUsageThresholdPercentage > THRESHOLD_PERCENTAGE_MAXIMUM) {
            itsUsageThresholdPercentage = THRESHOLD_PERCENTAGE_MAXIMUM;

            itsLogger.warn("Memory usage percentage specified above 98%, setting to 98%.");
        }


        // The same clamping for the interval, e.g. 5 becomes 10 seconds and 1200 becomes 900
        // seconds.
        if (itsMemoryWarningInterval < MEMORY_WARNING_INTERVAL_MINIMUM) {
            itsMemoryWarningInterval = MEMORY_WARNING_INTERVAL_MINIMUM;
            itsLogger.warn("Memory warning interval specified below 10s, setting to 10s.");
        }

        if (itsMemoryWarningInterval > MEMORY_WARNING_INTERVAL_MAXIMUM) {
            itsMemoryWarningInterval = MEMORY_WARNING_INTERVAL_MAXIMUM;
            itsLogger.warn("Memory warning interval specified above 900s, setting to 900s.");
        }
        itsLogger.info("Memory collection = " + itsCollectionThresholdPercentage + "%, usage = " + itsUsageThresholdPercentage
                            + "%, interval = " + itsMemoryWarningInterval  + "s.");
    }

    private MemoryWatcher() {
    }

    /**
     * Only heap pools that support both usage and collection thresholds are used; if several
     * qualify, the field ends up holding the last one.
     */
    private void setup() {
        final List<MemoryPoolMXBean> aPools = ManagementFactory.getMemoryPoolMXBeans();

        for( MemoryPoolMXBean aPool: aPools) {
            itsLogger.debug( aPool.getName() + "  aPool.isCollectionUsageThresholdSupported() " + aPool.isCollectionUsageThresholdSupported()
                    + "  aPool.isUsageThresholdSupported() " + aPool.isUsageThresholdSupported()
                    + " aPool.getName() " + aPool.getType());
            if( aPool.getType() == MemoryType.HEAP &&  aPool.isUsageThresholdSupported()
                    &&  aPool.isCollectionUsageThresholdSupported()) {

                itsMemoryPoolMXBean = aPool;

                // Percentages become fractions of the pool maximum here, e.g. 85 becomes 0.85f.
                // Because of the static clamping, the fallbacks in the setters are not reached
                // from this call.
                setUsageThreshold(  itsUsageThresholdPercentage / 100.0f);
                setCollectionThreshold( itsCollectionThresholdPercentage / 100.0f);

                MemoryMXBean anMbean = ManagementFactory.getMemoryMXBean();
                // Notifications are registered only when the MemoryMXBean is a
                // NotificationEmitter. The lambda ignores the handback and passes this watcher to
                // the static handler.
                if( anMbean instanceof NotificationEmitter) {
                    NotificationEmitter anEmitter = ( NotificationEmitter) anMbean;

                    anEmitter.addNotificationListener((theNotification, hb) ->
                                    receiveNotification(theNotification, this), null/* no filter */,
                            null
                            /* no handback */);
                }
            }
        }
    }

    /**
     * Threshold bytes are pool max times the fraction, e.g. max 1,000,000,000 at 0.80f gives
     * 800,000,000. A fraction outside 0 to 1 is replaced by 0.9f.
     */
    private void setCollectionThreshold( final float theThreshold) {
        float aThreshold = theThreshold;
        if( aThreshold > 1.0f || aThreshold < 0f) {
            aThreshold = 0.9f;
        }

        if( itsMemoryPoolMXBean != null && itsMemoryPoolMXBean.isCollectionUsageThresholdSupported()) {
            itsMemoryPoolMXBean.setCollectionUsageThreshold((long) (itsMemoryPoolMXBean.getUsage().getMax() * aThreshold));
        } else {
            itsLogger.error("Failed to set the collection usage threshold");
        }
    }

    /**
     * Same calculation as setCollectionThreshold, but an out-of-range fraction falls back to
     * 0.85f.
     */
    private void setUsageThreshold( final float theThreshold) {
        float aThreshold = theThreshold;
        if( aThreshold > 1.0f || aThreshold < 0f) {
            aThreshold = 0.85f;
        }

        if( itsMemoryPoolMXBean != null && itsMemoryPoolMXBean.isUsageThresholdSupported()) {
            itsMemoryPoolMXBean.setUsageThreshold((long) (itsMemoryPoolMXBean.getUsage().getMax() * aThreshold));
        } else {
            itsLogger.error("Failed to set the usage threshold");
        }
    }

    /**
     * Provide the MemoryWatcher instance
     *
     * @return the shared MemoryWatcher, created and set up on first use
     */
    public synchronized static MemoryWatcher getInstance() {
        // Because the method is synchronized, only one watcher is ever created, and setup finishes
        // before any caller receives it. The static field is assigned before setup runs, so
        // scheduleWatcher can rely on it once notifications arrive.
        if( itsJVMMemoryWatcher == null) {
            itsJVMMemoryWatcher = new MemoryWatcher();
            itsJVMMemoryWatcher.setup();
        }

        return itsJVMMemoryWatcher;
    }

    /**
     * Add a listener to receive warnings regarding low system memory
     *
     * @param theListener The listener to add
     */
    public void addMemoryEventNotificationListener( final MemoryEventNotificationListener theListener)
    {
        // A listener added twice is notified twice; remove takes out one occurrence per call.
        synchronized (itsMemoryEventListenerLock) {
            if( theListener != null) {
                itsListeners.add(theListener);
            }
        }
    }

    /**
     * Remove notifications from this notifier.
     *
     * @param theListener The listener to remove
     * @return true  if theListener has been removed from the internal list otherwise false
     */
    public boolean removeMemoryEventNotificationListener( final MemoryEventNotificationListener theListener)
    {
        synchronized (itsMemoryEventListenerLock){
            return itsListeners.remove( theListener);
        }
    }

    /**
     * Notify listeners of low system memory
      */
    private void notifyLowSystemMemory()
    {
        // An exception thrown by one listener is caught here, which skips the listeners after it
        // in the copy.
        try {
            ArrayList<MemoryEventNotificationListener> aCopyOfListener  = null;

            // The list is copied under the lock so listeners run without holding it and may add or
            // remove listeners during their callback without disturbing the loop.
            synchronized (itsMemoryEventListenerLock) {
                aCopyOfListener = new ArrayList<>(itsListeners);
            }

            for( MemoryEventNotificationListener memoryEventNotificationListener : aCopyOfListener )
            {
                memoryEventNotificationListener.handleLowSystemMemoryWarning();
            }

            aCopyOfListener.clear();
        } catch( Exception theException)
        {
            theException.printStackTrace();
        }
    }

    /**
     * Stop monitoring memory activty of the JVM
     */
    public void stopMemoryMonitoring()
    {
        ScheduledFuture aFutureToCancel = null;
        synchronized( monitorLock )
        {
            // Only a live future is taken. The field is cleared inside the lock, but the cancel
            // happens outside it. cancel(true) stops future runs and interrupts a run in progress,
            // including a run that called this method itself.
            if( itsMemoryMonitorTaskFuture != null && !itsMemoryMonitorTaskFuture.isCancelled() && !itsMemoryMonitorTaskFuture.isDone() )
            {
                aFutureToCancel = itsMemoryMonitorTaskFuture ;
                itsMemoryMonitorTaskFuture = null;
            }
        }

        if(   aFutureToCancel != null )
        {
            aFutureToCancel.cancel( true ) ;
        }
    }

    /**
     * Identify the percentage of the memory that the JVM is utilizing
     *
     * @return percentage of the Max Memory that the JVM has utilized from 1 - 100
     */
    public int getUsageInPercentage()
    {
        // Free memory (freeMemory plus heap not yet allocated) over maxMemory as a percentage,
        // subtracted from 100: 200 MB free of 1000 MB max gives 100 - 20 = 80.
        int aPercentage =  100 - (int) (((double) (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
                                        + Runtime.getRuntime().freeMemory())/
                                        ((double) Runtime.getRuntime().maxMemory())) * 100);

        // The result is floored at 1, e.g. a nearly empty heap that computes to 0 reports 1; no
        // upper clamp is applied.
        aPercentage =  (aPercentage < 1) ? 1 : aPercentage;

        itsLogger.debug( "Memory used: " + Integer.toString( aPercentage )
                + " Max= " + Long.toString(Runtime.getRuntime().maxMemory())
                + " Free= " + Long.toString(Runtime.getRuntime().freeMemory()));

        return aPercentage;
    }

    /**
     * Return the current usage
     *
     * @return the used bytes of the watched heap pool, or 0 if none is watched
     */
    public  long getUsage() {
        // Reads used bytes from the pool chosen by setup, not from Runtime as getUsageInPercentage
        // does.
        if( itsMemoryPoolMXBean != null ) {
            return itsMemoryPoolMXBean.getUsage().getUsed();
        }

        return 0;
    }

    /**
     * Return the current max usage
     *
     * @return the maximum bytes of the watched heap pool, or 0 if none is watched
     */
    public  long getMaxUsage() {
        if( itsMemoryPoolMXBean != null ) {
            return itsMemoryPoolMXBean.getUsage().getMax();
        }

        return 0;
    }

    /**
     * Handle when the notification of low memory occurs in the JVM
     *
     * @param theNotification the received memory notification
     * @param theMemoryWatcher the watcher to schedule monitoring on
     */
    private static void receiveNotification( final Notification theNotification, final MemoryWatcher theMemoryWatcher)
    {
        // The JVM checks the collection threshold against usage after a collection. Crossing the
        // plain usage threshold therefore only asks for a GC, while crossing the collection
        // threshold means memory stayed high and monitoring starts.
        if( theNotification.getType().equals( MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
            itsLogger.debug( "<-----------MEMORY THRESHOLD EXCEEDED---------------->");
            System.gc();
        } else if( theNotification.getType().equals( MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)) {
            itsLogger.debug( "<-----------MEMORY COLLECTION THRESHOLD EXCEEDED---------------->");
            theMemoryWatcher.scheduleWatcher();
        }
    }

    /**
     * to schedule a repeating Watcher
     *
     */
    private void scheduleWatcher() {
        synchronized( monitorLock )
        {
            if(itsMemoryMonitorTaskFuture == null )
            {
                // An initial delay of 0 makes the first check run at once, then every
                // itsMemoryWarningInterval seconds. The task compares against the collection
                // percentage, not the usage percentage.
                itsMemoryMonitorTaskFuture = itsMemoryMonitor.scheduleAtFixedRate(new MemoryMonitorTask(itsJVMMemoryWatcher, itsCollectionThresholdPercentage),
                                                                                    0,
                                                                                    itsMemoryWarningInterval,
                                                                                    TimeUnit.SECONDS) ;
            }
        }
    }


    /**
     * <code>MemoryMonitorTask</code> checks the memory usage periodically and
     * notifies listeners while it stays above the threshold.
     */
    static class MemoryMonitorTask implements Runnable
    {
        /**
         * The watcher whose listeners are notified and whose monitoring the task stops.
         */
        private final MemoryWatcher itsMemoryWatcher;
        /**
         * Percentage of max heap above which memory counts as low; it is compared against
         * getUsageInPercentage.
         */
        private final int       itsThreshold;

        public MemoryMonitorTask( final MemoryWatcher theMemoryWatcher, final int theThreshold)
        {
            itsMemoryWatcher = theMemoryWatcher;
            itsThreshold = theThreshold;
        }

        /**
         * Forcing the garbage collection to release a little bit more memory.
         * Calls the garbage collector up to four times, while free memory keeps growing.
         */
        private void forceGarbageCollection() {

            // Get the current runtime
            Runtime r = Runtime.getRuntime();
            // Starting at Integer.MIN_VALUE makes the first comparison pass for any non-negative
            // free memory. The loop repeats while free memory grows, with at most four GC calls
            // because ++i must stay below 5. For example, free memory of 100, 150, 150 gives two
            // GC calls and then stops.
            long beforeMem = Integer.MIN_VALUE;
            long availMem;
            int i = 0;
            while (beforeMem < (availMem = r.freeMemory()) && (++i < 5)) {
                itsLogger.info( "Garbage collector to be called. Available memory: " + Long.toString(availMem));
                beforeMem = availMem;
                r.gc();
            }
        }

        /**
         * Handle cleaning up memory when low memory notification occurs
         *
         */
        @Override
        public void run()
        {
            // The first check uses heap use as it stands, and GC is forced only when that is above
            // the threshold. For example, with threshold 80 and use at 90, GC runs; if use drops
            // to 75, the task stops its own schedule, and if it stays at 85, listeners are warned
            // and the task runs again next interval.
            int usageInPercentage = itsMemoryWatcher.getUsageInPercentage();
            if (usageInPercentage > itsThreshold) {
                forceGarbageCollection();
                usageInPercentage = itsMemoryWatcher.getUsageInPercentage();
            }
            if (usageInPercentage > itsThreshold) {
                itsLogger.warn("Detected low memory available: "
                        + "warning limit=" + Integer.toString(itsThreshold) + "%, currently used=" + Integer.toString(usageInPercentage) + "%");
                itsMemoryWatcher.notifyLowSystemMemory();
            } else {
                itsMemoryWatcher.stopMemoryMonitoring();
            }
        }
    }
}
