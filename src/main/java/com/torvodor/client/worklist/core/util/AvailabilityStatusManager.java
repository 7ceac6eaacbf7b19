package com.torvodor.client.worklist.core.util;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient.AvailabilityStatusContainer;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.RequestFromArchiveDialog;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * AvailabilityStatusManager is responsible for making availability status calls
 * to the server and broadcasting any necessary status updates to its
 * listeners.
 *
 * <p>Status values: -5 offline, -4 instances missing, -3 instances importing,
 * -2 unknown, -1 retrieve queued, 0..100 retrieve percentage, 101 online.
 */
public class AvailabilityStatusManager 
{
    /**
     * Three kinds of thread share this state. The Swing timer calls requestPoll on the event
     * dispatch thread, PollingThread queries the server, and callers of
     * getAvailabilityStatusContainer wait for results. Each collection is guarded by its own
     * monitor. Where two are nested, updatedStatuses is taken before statusCache, never the
     * reverse.
     */
    private static final Logger logger = Logger.getLogger(AvailabilityStatusManager.class);

    /** The availability column name.
     */
    public static final String AVAILABILITY_COLUMN_NAME = "Availability";

    /** Checks if Archive is enabled or not.
     */
    private static final boolean archiveEnabled = StringUtils.stringToBoolean(
                                      PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Archive", "OFF"));

    /** Checks if retrieval is enabled or not.
     */
    private static final boolean retrieveEnabled = WebServiceClientCache.getInstance().getServerConfigurationServiceClient(PreferenceManager.getInstance().getServerURL()).isRetrieveEnabled();
    
    
    /** Maximum number of viewers allowed open when a 2nd series is selected for auto launch in viewer.
     */
    private static final int maxNumViewersOpenForSecondaryAutoOpen = PreferenceManager.getInstance()
                                    .getServerConfiguration().getTorvodorServerProperty("AvailabilityStatusManager.maxNumViewersOpenForSecondaryAutoOpen", 4);

    /** Placeholder value for when no launch in primary is recorded.
     */
    private static final String lastLaunchInPrimaryCleared = "NONE";
    
    /**
     * Holds "NONE" when cleared, never null, since the setter rejects null and empty values.
     */
    private static final StringUtils.SynchronizedString lastLaunchInPrimarySUIDToTriggerRetrieve
            = new StringUtils.SynchronizedString(lastLaunchInPrimaryCleared);
    
    /**
     * Guarded by its own monitor in every accessor.
     */
    private static final HashSet<String> launchInSecondarySUIDsTriggeredRetrieve
            = new HashSet<String>();
    
    /** Frequency to poll in milliseconds (default is every second).
     */
    private static final int POLLING_FREQUENCY = PreferenceManager.getInstance().getServerConfiguration()
                                                      .getTorvodorServerProperty("AvailabilityStatusManager.PollingInterval", 1000);
    /** Time in milliseconds to stop polling for updates on study exams that are in-progress.
     */
    private static final int POLLING_TIMEOUT = PreferenceManager.getInstance().getServerConfiguration()
                                                        .getTorvodorServerProperty("AvailabilityStatusManager.PollingTimeout", 3) * 60 * 1000;
    
    /** The maximum number of times the call to the server can fail before
     *  the AvailabilityStatusManager clears Lists of StudyInstanceUIDs to query for.
     */
    private static final int MAX_NUM_FAILURES = 2;

    /** Reference to RetrieveManager to know which study statuses to query for.
     */
    private RetrieveManager retrieveManager = RetrieveManager.getInstance();

    /** Singleton instance
     */
    private static AvailabilityStatusManager singletonInstance = null;

    /** Retrieve polling time out
     */
    public static final long AVAILABILITY_STATUS_TIMEOUT = 5000;

    /** Post-construct getInstance() method
     * @return the singleton instance
     */
    public static synchronized AvailabilityStatusManager getInstance()
    {
        // The first call builds the instance, which starts the polling thread and the timer. The
        // method is synchronized, so only one instance is ever created.
        if (singletonInstance == null)
        {
            singletonInstance = new AvailabilityStatusManager();
        }

        return singletonInstance;
    }

    /** Gets whether or not retrieval is enabled or not, as configured on the
     *  server.
     *
     * @return true if enabled, else false.
     */
    public static boolean isRetrieveEnabled() {
        return retrieveEnabled;
    }

    public static int getMaxNumViewersOpenForSecondaryAutoOpen() {
        return maxNumViewersOpenForSecondaryAutoOpen;
    }

    /** Gets the last launch in primary study instance UID.
     *
     * @return
     */
    public static String getLastLaunchInPrimarySUIDToTriggerRetrieve() {
        return lastLaunchInPrimarySUIDToTriggerRetrieve.getString();
    }

    /** Sets the last launch in primary study instance UID to trigger retrieve.
     *
     * @param studyInstanceUID
     */
    public static void setLastLaunchInPrimarySUIDToTriggerRetrieve(String studyInstanceUID) {
        if (StringUtils.isNullOrEmpty(studyInstanceUID)) {
            throw new IllegalArgumentException("Argument studyInstanceUID must not be empty");
        }
        lastLaunchInPrimarySUIDToTriggerRetrieve.setString(studyInstanceUID);
    }

    /** Clears the last launch in primary study instance UID.
     */
    public static void clearLastLaunchInPrimarySUIDToTriggerRetrieve() {
        lastLaunchInPrimarySUIDToTriggerRetrieve.setString(lastLaunchInPrimaryCleared);
    }

    /** Checks if launch in secondary did trigger retrieve.
     *
     * @param studyInstanceUID
     * @return
     */
    public static boolean didLaunchInSecondaryTriggerRetrieve(String studyInstanceUID) {
        boolean contains;

        synchronized (launchInSecondarySUIDsTriggeredRetrieve) {
            contains = launchInSecondarySUIDsTriggeredRetrieve.contains(studyInstanceUID);
        }

        return contains;
    }

    /** Launch in secondary just triggered retrieve.
     *
     * @param studyInstanceUID
     */
    public static void launchInSecondaryJustTriggeredRetrieve(String studyInstanceUID) {
        synchronized (launchInSecondarySUIDsTriggeredRetrieve) {
            launchInSecondarySUIDsTriggeredRetrieve.add(studyInstanceUID);
        }
    }

    /** Removes a studyInstanceUID from launchInSecondarySUIDsTriggeredRetrieve.
     *
     * @param studyInstanceUID
     */
    public static void removeLaunchInSecondaryTriggeredRetrieve(String studyInstanceUID) {
        synchronized (launchInSecondarySUIDsTriggeredRetrieve) {
            launchInSecondarySUIDsTriggeredRetrieve.remove(studyInstanceUID);
        }
    }

    public static String getToolTipText(int availabilityStatus) {
        if (availabilityStatus == -5) {
            return "Status: Offline";
        }

        if (availabilityStatus == -2) {
            return "Status: Unknown";
        }

        if (availabilityStatus == -1) {
            return "Status: Study Retrieval Queued";
        }

        if (availabilityStatus == -4) {
            return "Status: Instances Missing";
        }

        if (availabilityStatus == -3) {
            return "Status: Instances Importing";
        }

        if (availabilityStatus == 101) {
            return "Status: Online";
        }

        // Any code not listed above, including 0..100, is shown as a percentage. For example, 42
        // gives "Status: Study Retrieval 42% complete".
        return "Status: Study Retrieval " + availabilityStatus + "% complete";
    }

    /** The retrieve button is enabled for offline and missing-instances statuses.
     */
    public static boolean enableRetrieveButton(int availabilityStatus) {

        // True for -4 and -5, and for any lower value.
        if (availabilityStatus < -3) {
            return true;
        }

        return false;
    }

    /** The status of a check for study information for launching the viewer.
     */
    public enum LaunchCheckResult {
        AVAILABILITY_UNDETERMINABLE,
        RETRIEVE_IN_PROGRESS,
        RETRIEVE_TRIGGERED,
        PROCEED,
        QC_MAY_PROCEED;
    }

    /** Gets the current availability status, triggering a retrieve
     *  or displaying information to the user if the study is not available.
     *
     *  <p>Note:  Retrieve is triggered by calling RequestFromArchiveDialog.showDialog().
     *
     * @param parentFrame
     * @param exam
     * @param maximumTimeToWaitForStatus
     * @param isQCEditor
     *
     * @see com.torvodor.viewer.synth.ui.RequestFromArchiveDialog#showDialog(com.torvodor.study.model.RetrievableExam, int)
     *
     * @return the result of the launch check
     */
    public static LaunchCheckResult preStudyLaunchCheck(final Frame parentFrame, RetrievableExam exam, long maximumTimeToWaitForStatus, final boolean isQCEditor) {
        AvailabilityStatusContainer status = AvailabilityStatusManager.getInstance()
                .getAvailabilityStatusContainer(exam.getStudyInstanceUID(), true, maximumTimeToWaitForStatus);

        int availabilityStatus = -2;

        if (status != null) {
            availabilityStatus = status.getAvailabilityStatus();
        }

        // No container (timeout, or waitTime not positive) is handled like status -2.
        if (availabilityStatus == -2) {
            SwingInvoker.runInEventDispatcher(new Runnable()
            {
                @Override
                public void run() {
                    LookAndFeelManager.setSynthLookAndFeel();
                    JOptionPane.showMessageDialog(parentFrame, "The availability status of this study could not be determined.   \nPlease contact your administrator for assistance.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }, true);
            return AvailabilityStatusManager.LaunchCheckResult.AVAILABILITY_UNDETERMINABLE;
        } else if (availabilityStatus == -1) {
            SwingInvoker.runInEventDispatcher(new Runnable()
            {
                @Override
                public void run() {
                    LookAndFeelManager.setSynthLookAndFeel();
                    JOptionPane.showMessageDialog(parentFrame, "A request to retrieve this study has already been submitted.  Please wait.   ",
                            "Retrieve Request Submitted", JOptionPane.WARNING_MESSAGE);
                }
            }, true);
            return AvailabilityStatusManager.LaunchCheckResult.RETRIEVE_IN_PROGRESS;
        } else if (availabilityStatus == -5) {
            // QC editors skip the archive request for offline studies and are told they may
            // continue.
            if (!isQCEditor) {
                SwingInvoker.runInEventDispatcher(new Runnable() {
                    @Override
                    public void run()
                    {
                        RequestFromArchiveDialog.showDialog(exam, 5000);
                    }
                }, true);
                // This is returned whatever the user does in the dialog.
                return AvailabilityStatusManager.LaunchCheckResult.RETRIEVE_TRIGGERED;
            } else {
                return AvailabilityStatusManager.LaunchCheckResult.QC_MAY_PROCEED;
            }
        } else {
            // -4, -3, 0..100 and 101 all proceed. Only -5, -2 and -1 stop the launch.
            return AvailabilityStatusManager.LaunchCheckResult.PROCEED;
        }
    }

    /** Gets the current availability status, triggering a retrieve
     *  or displaying information to the user if the study is not available.
     *
     *  <p>Note:  Retrieve is triggered by calling RequestFromArchiveDialog.showDialog().
     *
     * @param parentFrame
     * @param studyInstanceUID
     * @param accession
     * @param patientID
     * @param ptIDIssuer
     * @param patientName
     * @param studyDate
     * @param studyTime
     * @param maximumTimeToWaitForStatus
     * @param isQCEditor
     *
     * @return the result of this launch check
     */
    public static LaunchCheckResult preStudyLaunchCheck(final Frame parentFrame, final String studyInstanceUID, final String accession, final String patientID, final String ptIDIssuer,
            final String patientName, final String studyDate, final String studyTime, final long maximumTimeToWaitForStatus, final boolean isQCEditor)
    {
        AvailabilityStatusContainer status = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(studyInstanceUID, true, maximumTimeToWaitForStatus);

        int availabilityStatus = -2;

        if (status != null) {
            availabilityStatus = status.getAvailabilityStatus();
        }

        if (availabilityStatus == -2) {
            SwingInvoker.runInEventDispatcher(new Runnable() {
                @Override
                public void run() {
                    LookAndFeelManager.setSynthLookAndFeel();
                    JOptionPane.showMessageDialog(parentFrame, "The availability status of this study could not be determined.   \nPlease contact your administrator for assistance.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }, true);
            return AvailabilityStatusManager.LaunchCheckResult.AVAILABILITY_UNDETERMINABLE;
        } else if (availabilityStatus == -1) {
            SwingInvoker.runInEventDispatcher(new Runnable()
            {
                @Override
                public void run() {
                    LookAndFeelManager.setSynthLookAndFeel();
                    JOptionPane.showMessageDialog(parentFrame, "A request to retrieve this study has already been submitted.  Please wait.   ",
                            "Retrieve Request Submitted", JOptionPane.WARNING_MESSAGE);
                }
            }, true);
            return AvailabilityStatusManager.LaunchCheckResult.RETRIEVE_IN_PROGRESS;
        } else if (availabilityStatus == -5) {
            if (!isQCEditor) {
                SwingInvoker.runInEventDispatcher(new Runnable() {
                    @Override
                    public void run() {
                    RequestFromArchiveDialog.showDialog(studyInstanceUID, accession, patientID, ptIDIssuer, patientName, studyDate, studyTime,
                            5000);
                    }
                }, true);
                return AvailabilityStatusManager.LaunchCheckResult.RETRIEVE_TRIGGERED;
            } else {
                return AvailabilityStatusManager.LaunchCheckResult.QC_MAY_PROCEED;
            }
        } else {
            return LaunchCheckResult.PROCEED;
        }
    }

    /** The thread that polls the server for updated statuses.
     */
    private PollingThread pollingThread = new PollingThread();

    /** The number of consecutive failed polls.
     */
    private int numFailures = 0;

    /** Hashset which hold the statusChangeListeners.
     */
    private final HashSet<AvailabilityStatusChangeListener> statusChangeListeners = new HashSet<AvailabilityStatusChangeListener>();

    /** Hashmap which holds the updated statuses.
     */
    private final HashMap<String, AvailabilityStatusContainer> updatedStatuses = new HashMap<String, AvailabilityStatusContainer>();

    /** Hashmap clients can use for updated statuses.
     */
    private final HashMap<String, AvailabilityStatusContainer> statusCache = new HashMap<String, AvailabilityStatusContainer>();

    /** HashSet which holds StudyInstanceUIDs (keys) to query for statuses.
     */
    private final HashSet<String> statusRequestedSUIDs = new HashSet<String>();

    /** The object which will communicate with Torvodor for updated statuses.
     */
    private final AvailabilityStatusClient availabilityStatusClient;

    /** Private constructor.  Creates a new AvailabilityStatusManager.
     */
    private AvailabilityStatusManager() {
        availabilityStatusClient = new AvailabilityStatusClient(ViewerApplication.getServerRootURL());

        Timer pollingTimer = new Timer(POLLING_FREQUENCY,
                                        new java.awt.event.ActionListener() {
                                            @Override
                                            public void actionPerformed(java.awt.event.ActionEvent e) {
                                                requestPoll();
                                            }
                });

        // An uncaught Throwable ends the loop in run() for good; the handler only logs it.
        pollingThread.setUncaughtExceptionHandler((t, e) -> {
            logger.error("PollingThread crashed due to an uncaught Throwable: " + e);
        });
        pollingThread.start();
        pollingTimer.start();
    }

    /** Adds a statusChangeListener to this manager.
     *
     * @param listener - the listener to add.
     */
    public void addAvailabilityStatusChangeListener(AvailabilityStatusChangeListener listener) {
        synchronized (statusChangeListeners) {
            statusChangeListeners.add(listener);
        }
    }

    /** Remove the statusChangeListener from this manager.
     * @param listener The statusChangeListener to remove.
     */
    public void removeAvailabilityStatusChangeListener(AvailabilityStatusChangeListener listener) {
        synchronized (statusChangeListeners) {
            statusChangeListeners.remove(listener);
        }
    }

    /**
     * Fires the status change event.
     *
     * @param statusMap
     */
    private void fireAvailabilityStatusChangeEvent(HashMap<String, AvailabilityStatusContainer> statusMap) {
        // All listeners share one event. Each runs on its own SwingWorker, so they run off this
        // thread, in no fixed order and possibly at the same time.
        AvailabilityStatusChangeEvent event = new AvailabilityStatusChangeEvent(this, statusMap);

        synchronized (statusChangeListeners) {
            for (AvailabilityStatusChangeListener listener : statusChangeListeners) {
                ASCEventSenderExecutor eventSender = new ASCEventSenderExecutor(listener, event);
                eventSender.execute();
            }
        }
    }

    /**
     * Fetches a status container, from the cache if allowed, otherwise by requesting a poll and waiting up to waitTime
     * milliseconds.  A return value of null indicates that no status arrived in time or that waitTime was not positive.
     *
     * @param studyInstanceUID
     * @param useCached
     * @param waitTime
     * @return AvailabilityStatusContainer
     */
    public AvailabilityStatusContainer getAvailabilityStatusContainer(String studyInstanceUID, boolean useCached, long waitTime) {
        return getAvailabilityStatusContainer(studyInstanceUID, useCached, waitTime, false);
    }

    /**
     * Fetches a status container, from the cache if allowed, otherwise by requesting a poll and waiting up to waitTime
     * milliseconds.  A return value of null indicates that no status arrived in time or that waitTime was not positive.
     *
     * @param studyInstanceUID
     * @param useCached
     * @param waitTime
     * @param pollStatus
     * @return AvailabilityStatusContainer
     */
    public AvailabilityStatusContainer getAvailabilityStatusContainer(String studyInstanceUID, boolean useCached, long waitTime, boolean pollStatus) {
        AvailabilityStatusContainer container = null;

        if (useCached) {
            synchronized (statusCache) {
                container = statusCache.get(studyInstanceUID);
            }
        }

        // If the study has been already cached, use current cached values.
        if (container != null && !pollStatus && container.getAvailabilityStatus() != -2) {
            return container;
        }

        synchronized (statusRequestedSUIDs) {
            // The UID is added even when waitTime is 0, so the next poll queries the study in the
            // background. This is how torvodorStateUpdated schedules a query without blocking.
            statusRequestedSUIDs.add(studyInstanceUID);
        }

        if (waitTime > 0) {
            SimpleTimer timer = new SimpleTimer();
            // Only a waiting caller triggers an immediate poll. Otherwise the study waits for the
            // next timer tick, every POLLING_FREQUENCY ms (1000 by default).
            requestPoll();
            do {
                synchronized (pollingThread.pollFinishedWaitObject) {
                    try {
                        // The 100 ms cap bounds the wait when pollFinished notifies before this
                        // wait begins. Interrupts are ignored, and the loop keeps going until
                        // waitTime elapses.
                        pollingThread.pollFinishedWaitObject.wait(100);
                    } catch (InterruptedException ex) {
                        // Do nothing
                    }
                }

                synchronized (statusCache) {
                    // Any container in the cache ends the wait. That includes one already there
                    // before this call when useCached is false or pollStatus is true.
                    container = statusCache.get(studyInstanceUID);

                    if (container != null) {
                        break;
                    }
                }
            } while (timer.getElapsedMillis() < waitTime);

            return container;
        }

        return null;
    }

    /**
     * Determines whether a study is offline.
     *
     * @param theStudyInstanceUID identifier for study in question.
     * @return true if offline, false if online (default).
     */
    public static boolean isOfflineStudy(String theStudyInstanceUID) {
        // On a cache miss this waits up to AVAILABILITY_STATUS_TIMEOUT (5000 ms). No status counts
        // as not offline.
        AvailabilityStatusContainer container = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(
                theStudyInstanceUID, true, AvailabilityStatusManager.AVAILABILITY_STATUS_TIMEOUT);

        if (container == null) {
            return false;
        }

        int availabilityStatus = container.getAvailabilityStatus();

        if (availabilityStatus == -5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines whether a study is available.
     *
     * @param theStudyInstanceUID identifier for study in question.
     * @return true if available, false if not (default).
     */
    public static boolean isStudyAvailable(String theStudyInstanceUID) {
        // Only 101 counts as available. No status within 5000 ms gives false.
        AvailabilityStatusContainer container = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(
                theStudyInstanceUID, true, AvailabilityStatusManager.AVAILABILITY_STATUS_TIMEOUT);

        if (container == null) {
            return false;
        }

        int availabilityStatus = container.getAvailabilityStatus();

        if (availabilityStatus == 101) {
            return true;
        } else {
            return false;
        }
    }

    /** Gets the state of a study from the perspective of the Torvodor Back-end server.
     * @param theStudyInstanceUID -Study Instance UID
     * @return The value of the Torvodor Back-end's perspective of a study state.
     */
    public static String getTorvodorState(String theStudyInstanceUID) {
        // "UNKNOWN" is returned when no status arrives within 5000 ms.
        String torvodorState = "UNKNOWN";

        AvailabilityStatusContainer status = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(
                theStudyInstanceUID, true, AvailabilityStatusManager.AVAILABILITY_STATUS_TIMEOUT);

        if (status != null) {
            torvodorState = status.getTorvodorState();
        }

        return torvodorState;
    }

    /** Gets the number of viewable instances available for a study.
     *
     * @param theStudyInstanceUID -study Instance UID
     * @return number of instances available for viewing, or -1 when no status is available
     */
    public static int getAvailableViewableImages(String theStudyInstanceUID) {
        AvailabilityStatusContainer container = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(
                theStudyInstanceUID, true, AvailabilityStatusManager.AVAILABILITY_STATUS_TIMEOUT);

                    return (container != null) ? container.getAvailableViewableInstances() : -1;
    }

    /** Requests a poll of the server for the availability status of the StudyInstanceUIDs contained in the HashSet "statusRequestedSUIDs".  Also checks
     *  which previously polled StudyInstanceUIDs in the retrieveManager's in-progress map have timed out.
     */
    private void requestPoll() {
        // After two failed polls in a row, the next tick drops all pending requests and the
        // in-progress map. Later polls then cover only studies requested afterwards or added to
        // the map again. The counter starts over from zero.
        boolean reset = numFailures == MAX_NUM_FAILURES;

        if (reset) {
            logger.error("Retrieving updated availability statuses from the server failed the maximum number of " + MAX_NUM_FAILURES + " times. Clearing Lists of StudyInstanceUIDs to query for.");
            synchronized (statusRequestedSUIDs) {
                statusRequestedSUIDs.clear();
            }

            numFailures = 0;
            retrieveManager.clearRetrieveInProgressMap();
        } else {
            // POLLING_TIMEOUT is in milliseconds. The property is read in minutes, so the default
            // 3 gives 180000.
            Set<String> uids = retrieveManager.removeOldInProgressdEntries(POLLING_TIMEOUT);

            for (Iterator<String> uidIter = uids.iterator(); uidIter.hasNext();) {
                String studyInstanceUID = uidIter.next();
                AvailabilityStatusContainer oldContainer;
                synchronized (updatedStatuses) {
                    oldContainer = updatedStatuses.get(studyInstanceUID);
                }
                // if part of the images is available, but not all, we need to stop polling for the series status
                if (oldContainer != null && oldContainer.getAvailableInstances() > 0 && oldContainer.getAvailabilityStatus() < oldContainer.getTotalInstances()) {
                    logger.warn("Stopped polling the status for study with instance UID: " + studyInstanceUID
                            + ". Current polling time out in seconds: " + POLLING_TIMEOUT / 1000);
                    // A partly retrieved study keeps its last cached status and gets no
                    // placeholder.
                    continue;
                } else {
                    // This placeholder has -1 counts and state "UNKNOWN". It reaches statusCache
                    // and the listeners on the next updateStatuses call, e.g. at the end of the
                    // next poll.
                    AvailabilityStatusContainer newContainer = new AvailabilityStatusContainer(studyInstanceUID, "Error", "UNKNOWN", -1, -1, -1);
                    synchronized (updatedStatuses) {
                        updatedStatuses.put(studyInstanceUID, newContainer);
                    }
                }
            }
        }

        pollingThread.pollAsSoonAsPossible();
    }

    /** Caches a new status for the study and notifies the listeners.
     *
     * @param studyInstanceUID
     * @param jobQueueStatus
     * @param torvodorState
     * @param availableInstances
     * @param totalInstances
     * @param availableViewableInstances
     * @return AvailabilityStatus
     */
    private int setCachedStatus(String studyInstanceUID, String jobQueueStatus, String torvodorState, int availableInstances, int totalInstances, int availableViewableInstances) {
        // restoring keeps the previously known total
        int expectedInstances = totalInstances;
        // A RESTORING update keeps the total already cached when it is positive. For example, a
        // cached total of 200 and an update with -1 stores 200.
        if("RESTORING".equalsIgnoreCase(torvodorState)) {
            AvailabilityStatusContainer container;
            synchronized (statusCache) {
                container = statusCache.get(studyInstanceUID);
            }

            if((container != null) && (container.getTotalInstances() > 0)) {
                expectedInstances = container.getTotalInstances();
            }
        }

        AvailabilityStatusContainer container = new AvailabilityStatusContainer(studyInstanceUID,
                                                        jobQueueStatus, torvodorState, availableInstances, expectedInstances, availableViewableInstances);
        synchronized (updatedStatuses) {
            updatedStatuses.put(studyInstanceUID, container);
            // Monitors are reentrant, so updateStatuses can take updatedStatuses again here. It
            // flushes entries queued by other threads too, not just this one.
            updateStatuses();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Status updated from torvodorStateUpdated() to: " + container);
        }

        return container.getAvailabilityStatus();
    }

    public static boolean isArchiveEnabled() {
        return archiveEnabled;
    }

    /** Updates the cached status of the study from the Torvodor Backend server's state and image counts.
     *
     * @param studyInstanceUID
     * @param torvodorState
     * @param imageCount
     * @param viewableImageCount
     * @return AvailabilityStatus
     */
    public int torvodorStateUpdated(String studyInstanceUID, String torvodorState, int imageCount, int viewableImageCount) {
        // An empty state gives -2 and caches nothing.
        if (StringUtils.isNullOrEmpty(torvodorState)) {
            return -2;
        }

        AvailabilityStatusContainer container;

        synchronized (statusCache) {
            container = statusCache.get(studyInstanceUID);
        }

    // Container not found in cache.
        if (container == null) {
            // A first OFFLINE report stores 0 available and 0 viewable. The total stays -1 until
            // the server reports one.
            int availableInstances = torvodorState.equalsIgnoreCase("OFFLINE") ? 0 : imageCount;
            int totalViewableInstances = -1;// as a guess for creating UI element.
            return setCachedStatus(studyInstanceUID, "None", torvodorState, availableInstances, totalViewableInstances,
                                        torvodorState.equalsIgnoreCase("OFFLINE") ? 0 : viewableImageCount);
        } else if (container.getTorvodorState().equals(torvodorState)
                   && (container.getAvailableInstances() == imageCount)) {  // Container status equals submitted status and image counts.
            // Same state and count: no new container is made and no event is fired.
            return container.getAvailabilityStatus();
        }

    // Otherwise, continue through evaluation of category.
    if (torvodorState.equalsIgnoreCase("IMPORTED")) {
            int totalViewableInstances = -1;// as a guess for creating UI element.
            return setCachedStatus(studyInstanceUID, "None", torvodorState, imageCount, totalViewableInstances, viewableImageCount);
        } else if ("OFFLINE".equals(torvodorState)) {
            // With waitTime 0 this call only schedules a query and returns null. The cached
            // status, which may be queued, is returned unchanged, and the new status arrives with
            // the next poll.
            getAvailabilityStatusContainer(studyInstanceUID, false, 0);
            return container.getAvailabilityStatus();  // offline, return current status which may be queued.
        } else {  // The state is changing but not offline or imported states.
            // The available count never drops on a state change. A cached 40 and an update of 35
            // keeps 40.
            int availableCount = (imageCount >= container.getAvailableInstances()) ? imageCount : container.getAvailableInstances();
            // A queued retrieve (-1) keeps its queue mark across the state change.
            String jobQueStatus = (container.getAvailabilityStatus() == -1)
                                    ? "InQueue" : "None";
            return setCachedStatus(studyInstanceUID, jobQueStatus, torvodorState, availableCount, container.getTotalInstances(), container.getAvailableViewableInstances());
        }
    }

    /** Updates the cached status of the study from the Torvodor Backend server's state.
     *
     * @param studyInstanceUID
     * @param torvodorState
     * @return availability status polling status
     */
    public int torvodorStateUpdated(String studyInstanceUID, String torvodorState) {
        if (StringUtils.isNullOrEmpty(torvodorState)) {
            return -2;
        }

        AvailabilityStatusContainer container;

        synchronized (statusCache) {
            container =  statusCache.get(studyInstanceUID);
        }

        // This is an exact match. The query is scheduled before the cache check, so it happens
        // whether or not the study is cached.
        if (torvodorState.equals("RESTORING")) {
            getAvailabilityStatusContainer(studyInstanceUID, false, 0);
        }

    // Container not found in cache.
        if (container == null) {
            // Unknown counts are stored as -1, with job status "Error".
            return setCachedStatus(studyInstanceUID, "Error", torvodorState, -1, -1, -1);
        } else if (container.getTorvodorState().equals(torvodorState)) // Container status equals submitted status.
         {
            return container.getAvailabilityStatus();
        }

    // Otherwise, continue through evaluation of category.
    if ("OFFLINE".equals(torvodorState)) {
            getAvailabilityStatusContainer(studyInstanceUID, false, 0);
            return container.getAvailabilityStatus();  // offline, return current status which may be queued.
        } else {  // The state is changing and we set the job status to Error.
            // Counts are kept; only the state and job status change.
            return setCachedStatus(studyInstanceUID, "Error", torvodorState, container.getAvailableInstances(), container.getTotalInstances(), container.getAvailableViewableInstances());
        }
    }

    /** Moves the entries of the updatedStatuses HashMap into the statusCache and
     *  notifies the listeners of the changed statuses.
     */
    private void updateStatuses() {
        HashMap<String, AvailabilityStatusContainer> newStatuses;

        synchronized (updatedStatuses) {
            if (updatedStatuses.isEmpty()) {
                return;
            }

            // Listeners get a snapshot, and entries put after the clear go out with the next
            // flush. An empty map returns above, so no event is fired with nothing in it.
            newStatuses = new HashMap<String, AvailabilityStatusContainer>(updatedStatuses);
            updatedStatuses.clear();
        }

        synchronized (statusCache) {
            // The cache is updated before listeners are told, so a listener reading the cache sees
            // this value or a later one.
            statusCache.putAll(newStatuses);
        }

        fireAvailabilityStatusChangeEvent(newStatuses);
    }

    /** The thread responsible for updating the statuses of StudyInstanceUIDs that are contained in the various lists found in the outer class.
     *  UIDs will exist in one of these lists when they are in the following stages:
     *  1.  A status for a study has been requested via the method AvailabilityStatusManager.getAvailabilityStatusContainer().
     *  2.  A retrieve of the study is in progress according to the RetrieveManager.
     */
    private class PollingThread extends Thread {

        private final Object pollFinishedWaitObject = new Object();

        private final Object pollingThreadWaitObject = new Object();

        private boolean pollAsSoonAsPossible = false;

        private final Object pollAsSoonAsPossibleLock = new Object();

        /**
         * Create a new instance of PollingThread
         */
        public PollingThread() {
            setName("PollingThread");
            // Daemon, so the endless loop does not keep the JVM alive.
            setDaemon(true);
        }

        public void pollAsSoonAsPossible() {
            synchronized (pollAsSoonAsPossibleLock) {
                // RUNNABLE means the thread is mid-poll and not waiting, so a notify would be
                // lost. The flag makes pollFinished skip the wait and loop at once. In any other
                // state the thread is woken directly.
                if (getState() == Thread.State.RUNNABLE) {
                    pollAsSoonAsPossible = true;
                } else {
                    synchronized (pollingThreadWaitObject) {
                        pollingThreadWaitObject.notifyAll();
                    }
                }
            }
        }

        private void pollFinished() {
            // Waiting callers are woken first, so they check the cache while this thread decides
            // whether to sleep.
            synchronized (pollFinishedWaitObject) {
                pollFinishedWaitObject.notifyAll();
            }

            boolean wait;
            synchronized (pollAsSoonAsPossibleLock) {
                wait = !pollAsSoonAsPossible;
            }

            if (wait) {
                waitUntilNotified();
            }
        }

        private void waitUntilNotified() {
            synchronized (pollingThreadWaitObject) {
                while (true) {
                    try {
                        // One wakeup, spurious or not, is enough; a spurious one only causes an
                        // extra poll. Interrupts are ignored.
                        pollingThreadWaitObject.wait();
                        break;
                    } catch (InterruptedException ex) {
                        //do nothing
                    }
                }
            }
        }

        /**
         * Runs the polling thread.
         */
        @Override
        public void run() {
            while (true) {
                // primarily to protect against a double poll occurring in the event that a new poll is requested as the poll is finishing
                synchronized (pollAsSoonAsPossibleLock) {
                    // This is cleared before the UIDs are collected. A request that arrives after
                    // this point, even during the server call, sets it again and pollFinished
                    // loops instead of sleeping. A request before this point is already covered by
                    // this round.
                    pollAsSoonAsPossible = false;
                }

                // contains any UIDs who now have a status that needs to be queried.  this set will be emptied below, so part of atomicity
                // demand is that this happen before adding to this set
                HashSet<String> availabilityStatusSUIDs = new HashSet<String>();

                synchronized (statusRequestedSUIDs) {
                    availabilityStatusSUIDs.addAll(statusRequestedSUIDs);
                    // Copy and clear happen under one lock, so UIDs added during the server call
                    // stay in statusRequestedSUIDs for the next round instead of being cleared
                    // unseen.
                    statusRequestedSUIDs.clear();
                }

                // contains any UIDs who may have a status that needs to be queried.
                Set<String> retrieveInProgressUIDs = retrieveManager.getRetrieveInProgressMapKeys();
                availabilityStatusSUIDs.addAll(retrieveInProgressUIDs);

                // Nothing to query, but queued updates such as timeout placeholders are still
                // flushed.
                if (availabilityStatusSUIDs.isEmpty()) {
                    updateStatuses();
                    pollFinished();
                    continue;
                }

                logger.debug("Poll started.  StudyInstanceUIDs in poll: " + availabilityStatusSUIDs.toString());

                ArrayList<AvailabilityStatusContainer> updatedStatusContainers = availabilityStatusClient.getAvailabilityStatuses(availabilityStatusSUIDs);

                // A null or empty reply counts as a failure and nothing is flushed. The requested
                // UIDs were already cleared above, so a caller waiting for one of them may get
                // null once its waitTime runs out.
                if (updatedStatusContainers == null || updatedStatusContainers.isEmpty()) {
                    logger.error("Poll failed: Updated availability statuses could not be retrieved from the server.");
                    numFailures++;
                    pollFinished();
                    continue;
                } else {
                    numFailures = 0;
                }

                for (AvailabilityStatusContainer updatedContainer : updatedStatusContainers) {
                    logger.debug("Updated from server: " + updatedContainer);
                    int updatedStatus = updatedContainer.getAvailabilityStatus();
                    String studyInstanceUID = updatedContainer.getStudyInstanceUID();

                    // Online (101) and instances missing (-4) end the retrieve, so the study
                    // leaves the in-progress map.
                    if (updatedStatus == 101 || updatedStatus == -4) {
                        // study is completely retrieved (no longer in progress)
                        retrieveManager.removeFromRetrieveInProgressMap(studyInstanceUID);
                    } else if (AvailabilityStatusContainer.isInProgress(updatedContainer.getAvailabilityStatus())) {
                        if (retrieveManager.isRetrievalInProgress(studyInstanceUID)) {
                            AvailabilityStatusContainer cachedContainer;

                            synchronized (statusCache) {
                                cachedContainer = statusCache.get(studyInstanceUID);
                            }

                            if (cachedContainer != null && cachedContainer.getAvailabilityStatus() != updatedContainer.getAvailabilityStatus()) {
                                // The timestamp is refreshed only when the status moved since the
                                // cached value. A retrieve stuck at one percentage keeps its older
                                // time and is handled by the POLLING_TIMEOUT check in requestPoll.
                                retrieveManager.addToRetrieveInProgressMap(studyInstanceUID, System.currentTimeMillis());
                            }
                        } else {
                            // study is starting retrieve
                            retrieveManager.addToRetrieveInProgressMap(studyInstanceUID, System.currentTimeMillis());
                        }
                    }

                    synchronized (updatedStatuses) {
                        updatedStatuses.put(studyInstanceUID, updatedContainer);
                    }
                }

                updateStatuses();
                pollFinished();
            }
        }
    }

    /**
     * Sends the event to a listener on a background worker thread.
     */
    private class ASCEventSenderExecutor extends SwingWorker<Object, Void> {

        private final AvailabilityStatusChangeListener listener;
        private final AvailabilityStatusChangeEvent event;

        public ASCEventSenderExecutor(AvailabilityStatusChangeListener listener, AvailabilityStatusChangeEvent event) {
            this.listener = listener;
            this.event = event;
        }

        @Override
        protected Object doInBackground() throws Exception {
            // SwingWorker keeps an exception thrown by doInBackground in its result. get() is
            // never called here, so a listener's exception is not reported.
            listener.handleAvailabilityStatusChangeEvent(event);
            return null;
        }
    }
}
