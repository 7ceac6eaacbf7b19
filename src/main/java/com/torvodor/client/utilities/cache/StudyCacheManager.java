package com.torvodor.client.utilities.cache;

import com.torvodor.client.utilities.Interruptible;
import com.torvodor.client.utilities.StaticThreadGroup;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.DirectoryLocator;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.zennerel.pacs.viewer.launch.service.ViewerLaunchServiceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class maintains the registry of information for each study in the image
 * disk cache.  There is only ONE instance of this class per JVM and it is
 * instantiated as a member of itself as a static variable.  This is done to
 * provide the mechanism for other classes to be able to access it through a
 * static variable in this class.
 */
public final class StudyCacheManager implements Interruptible, PreferenceManager.PreferenceChangeListener {
    /**
     * Bytes per MB (1024 * 1024). Preference quotas and partition sizes are converted with it.
     */
    private static final long MB_CONVERSION = 1048576L;

    /**
     * Logger.
     */
    private static final Logger itsLogger = Logger.getLogger(StudyCacheManager.class);

    /**
     * Sole singleton instance of this class.
     */
    private static final StudyCacheManager itsInstance = new StudyCacheManager();

    private volatile Exception itsConstructorException;

    /**
     * Guarded by this object's monitor and read through isTerminated.
     */
    private boolean itsTerminationRequested;

    /** Ensure StudyCacheManager uses a 1GB minimum cache size. */
    private static final long MINIMUM_CACHE_SIZE_GB = 1;

    /**
     * Share of the whole partition that may be in use, by any files, before getMaxCacheBytes
     * lowers the limit below the quota.
     */
    private static final double MAXIMUM_DISK_USAGE_PERCENTANGE = .80;

    /**
     * The partition location of the actual cache root directory.
     */
    private static final File itsCachePathFileOnStart;
    static {
        // This block runs after itsInstance has been created, so the constructor must not read
        // itsCachePathFileOnStart, which is still null at that point. itsLogger must stay declared
        // above this block.
        File aFile = null;
        try {
            // First of all, retrieve the current viewer installation dir
            File currentInstallationDir = ViewerLaunchServiceUtils.getCurrentViewerInstallationFolder();
            itsLogger.debug("Current viewer installation location: " + currentInstallationDir);

            // Both the default and the current installation directory are set before the cache
            // path is looked up below.
            DirectoryLocator.setDefaultApplicationInstallationDirectory(currentInstallationDir);
            DirectoryLocator.setApplicationInstallationDirectory(currentInstallationDir);

            String aCachePath = StudyCacheManagerApplication.getArgument("cache.path");
            if (!StringUtils.isNullOrEmpty(aCachePath)) {
                itsLogger.debug("aCachePath is NOT null or empty.  It has the value >>" + aCachePath + "<<");
                // A relative path is resolved once, against the working directory at startup;
                // surrounding spaces are removed.
                aFile = new File(aCachePath.trim()).getAbsoluteFile();
                // This is needed to guarantee the correct file location and
                // avoid using the default cache path location.
                TorvodorApplicationDirectoryLocator.setImageCachePathFile(aFile);
            } else {
                itsLogger.debug("aCachePath is not defined (null or empty).");
                aFile = TorvodorApplicationDirectoryLocator.getCachePathFile().getAbsoluteFile();
            }
            itsLogger.info("Image cache directory name: " + aFile.getName());
            itsLogger.info("Image cache directory location : " + aFile.getAbsolutePath());
        } catch (FileNotFoundException anException) {
            // don't need to do anything as a result of this.  if either of the
            // cache directory files are null after the above block of code
            // executes, any dependent functionality will be completely disabled.
            aFile = null;
            itsLogger.error("Unable to get image cache directory", anException);
        }
        // Null when the location could not be resolved. createTrashBin then logs an error and
        // leaves the bin null.
        itsCachePathFileOnStart = aFile;
    }

    /**
     * Provide the only method to get a handle to the instance of this class.
     * @return the sole instance of this class.
     * @throws IllegalStateException if an exception has been thrown
     * during initialization.
     */
    static StudyCacheManager getInstance() throws IllegalStateException {
        synchronized (itsInstance) {
            // init runs at most once: itsInitialized is set even when init failed, so a failure is
            // never retried.
            if (!itsInstance.itsInitialized) {
                itsInstance.init();
            }
            // Every call after a failed init throws, with the original stack trace copied into the
            // message text.
            if (itsInstance.itsConstructorException != null) {
                StringWriter aStringWriter = new StringWriter();
                PrintWriter aPrintWriter = new PrintWriter(aStringWriter);
                itsInstance.itsConstructorException.printStackTrace(aPrintWriter);
                throw new IllegalStateException("StudyCacheManager singleton is invalid due to error " +
                       "during construction:\nCausative Exception:\n " + aStringWriter.toString());
            }

        }

        return itsInstance;
    }

    public long getMaxCacheBytes() {
        // The quota preference is in MB, and the default of 32768 MB is 32 GB. A value of 0 or
        // less skips the disk checks, and isCacheFull then never reports full. The int is widened
        // to long by the multiplication, so a large MB quota does not overflow.
        long aMaxCacheBytes = PreferenceManager.getInstance().getLocalPreferencesAsInt(
                "wl.autocaching.diskquota", 32768) * MB_CONVERSION;

        if (aMaxCacheBytes > 0) {
            // Partition figures come back in whole MB, or -1 when unknown, and are scaled back to
            // bytes. Anything under one MB is dropped.
            long aSpaceAvailable = getCachePartitionFreeSpace() * MB_CONVERSION;
            long aTotalSpace = getCachePartitionTotalSpace() * MB_CONVERSION;

            // When either figure is -1 (path unknown, or under one MB), the configured quota is
            // returned as is.
            if (aTotalSpace > 0 && aSpaceAvailable >= 0) {
                // Trim the quota when the used disk space exceeds the allowed share of the partition
                long aUsedSpace = aTotalSpace - aSpaceAvailable;
                // Worked example: total 100 GB and free 10 GB give 90 GB used against 80 GB
                // allowed, so delta is 10 GB. A 30 GB cache then gets a 20 GB limit. A 6 GB cache
                // is not above delta, so it falls to the branch below and gets 3 GB.
                long aMaximumAllowed = (long) (aTotalSpace * MAXIMUM_DISK_USAGE_PERCENTANGE);

                if (aUsedSpace > aMaximumAllowed) {
                    long delta = aUsedSpace - aMaximumAllowed;

                    if (getCacheSize() > delta) {
                        aMaxCacheBytes = getCacheSize() - delta;

                        // This only warns; a limit under MINIMUM_CACHE_SIZE_GB (1 GB) is still
                        // returned.
                        if (aMaxCacheBytes < MINIMUM_CACHE_SIZE_GB * 1024 * MB_CONVERSION) {
                            itsLogger.warn("Free disk space for caching is very low. Cache trimmed to " +
                                    aMaxCacheBytes / MB_CONVERSION + " MB.");
                        }
                    } else {
                        // Very low space for caching purposes!
                        // Immediate work around: cut half of current cache size!
                        aMaxCacheBytes = getCacheSize() >> 1;

                        itsLogger.warn("Free disk space for caching is extremely low. Total space: " +
                                aTotalSpace / MB_CONVERSION + " MB, free space: " +
                                aSpaceAvailable / MB_CONVERSION + " MB, cache space: " +
                                getCacheSize() / MB_CONVERSION + " MB, new max cache: " +
                                aMaxCacheBytes / MB_CONVERSION + " MB.");
                    }
                }

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("Space available: " + Long.toString(aSpaceAvailable) + ", total space: " +
                            aTotalSpace / MB_CONVERSION + " MB, cache size: " + getCacheSize() / MB_CONVERSION +
                            " MB, max cache (MB): " + aMaxCacheBytes / MB_CONVERSION);
                }
            }
        }

        return aMaxCacheBytes;
    }

    /**
     * The location of the trash bin for removed cache entries.
     */
    private File itsTrashBinFile;

    private final Object itsTrashBinLock = new Object();

    /** Indicates that the cache should be emptied as soon as the application exits. */
    private boolean itsDeleteOnExit;

    /**
     * The name of the directory the whole cache directory is moved to when
     * the cache is deleted.
     */
    public static final String DELETED_CACHE_DIR_NAME = "_DELETED_";

    /**
     * The name of the trash bin directory containing removed cache entries
     * waiting to be deleted.
     */
    public static final String TRASH_BIN_DIR_NAME = "_DELETED";

    /**
     * Scheduler running the periodic study cache cleaner.
     */
    private ScheduledExecutorService itsStudyCacheCleanerScheduler;

    /**
     * The initial size of the registry.
     */
    private static final int itsInitialRegistrySize = 125;
    /**
     * The registry of information for each study in the cache (memory and disk).
     */
    private HashMap<String, StudyEntry> itsStudies;

    /**
     * Sum of getStudySize() over itsStudies, guarded by this object's monitor.
     */
    private long itsTotalCacheBytes;

    /**
     * The thread that processes the files in the Trash Bin
     * directory and removes them from disk.
     */
    private Thread itsStudyCacheTrashRemovalThread;

    /**
     * Indicates that the study cache cleaner daemon has been launched, so that
     * caching preference changes may relaunch it.
     */
    private boolean itsStudyCacheCleanerDaemonLaunched;

    /**
     * This is a list of all currently registered StudyRemovedObservers.
     * This is protected during all updates because there is the possibility that
     * events, say, in the event dispatch thread could updates some or all of
     * these values.
     */
    private final LinkedList<StudyRemovedObserver> itsStudyRemovedObservers = new LinkedList<StudyRemovedObserver>();

    /** Unknown image file type. */
    public static final int UNKNOWN_FILE_TYPE = 0;
    /** Lossless file type. */
    public static final int LOSSLESS_FILE_TYPE = 1;
    /** Lossy file type. */
    public static final int LOSSY_FILE_TYPE = 2;

    /**
     * All the lossy and lossless file extensions to the cache files that we know
     * are image files.
     */
    public static final String[] KNOWN_IMAGE_FILE_EXTENSIONS =
        {"jp2", "dcm", "jpg", "lwf", "ard"};

    /**
     * Single threaded executor running the cache deletion tasks in the order
     * they were submitted.
     */
    private final ExecutorService itsDeletionExecutor =
        Executors.newSingleThreadExecutor((theRunnable) -> {
                // A single worker runs the deletion tasks one at a time, in submission order. It
                // is a daemon, so a queued deletion does not keep the JVM alive;
                // requestAndWaitForDeletion blocks until its own task has finished.
                Thread aThread = new Thread(theRunnable, "StudyCacheDeletionWorker");
                aThread.setDaemon(true);
                aThread.setPriority(Thread.NORM_PRIORITY);
                return aThread;
        });

    /** When true, the init method of this singleton has been called and completed. */
    private boolean itsInitialized;   //default value is false

    /**
     * This class cannot be instantiated by other objects.  It uses
     * the Singleton design pattern.
     */
    private StudyCacheManager() {
    }



    /**
     * Returns whether deleteOnExit is in effect for this cache.
     * @return if the cache is to be deleted on exit and false otherwise.
     */
    public final synchronized boolean isDeleteOnExit() {
        return itsDeleteOnExit;
    }

    /**
     * Sets the cache cleaning deleteOnExit behavior on or off.
     * @param theDeleteOnExit boolean to indicate whether to delete the cache when
     * the application exits.
     */
    public final synchronized void setDeleteOnExit(
            boolean theDeleteOnExit) {
        itsDeleteOnExit = theDeleteOnExit;
    }

    /**
     * Initializes the auto caching data structures and starts the trash removal,
     * startup cleanup and registry initializer threads.  Called once from
     * getInstance().
     */
    private void init() {
        // Created before the try, so the registry exists even when a later step fails.
        itsStudies = new HashMap<String, StudyEntry>(itsInitialRegistrySize);

        try {
            ////////////////
            // add the preference change listener for caching preferences.
            // this is the complementary operation to remove this function
            // performed by requestTermination().
            registerCachingPropertyChangeListener();

            // The bin must exist before the remover thread lists it.
            createTrashBin();
            startTrashRemovalThread();
            // Wakes the remover if it has already found the bin empty and is waiting.
            synchronized(itsTrashBinLock) {
                itsTrashBinLock.notifyAll();
            }

            // clean up any leftovers from the trash bin and anywhere else we can find from this workstation.
            // this should clean out the "orphan" trash from when the application was unexpectedly exited
            // by the user, prior to the entire cache contents being moved.
            Thread aCleanup = new Thread () {
                @Override
                public void run() {
                    try {
                        setName("StartupTrashBinCleaner");
                        // "_DELETED_" sits beside the cache directory, where takeOutTheTrash moves
                        // whole caches. Leftovers from a run that ended before their deletion
                        // finished are cleared here, contents only, so the folder itself stays. A
                        // null itsCachePathFileOnStart ends in the catch below.
                        File aTrashBinDirFile = new File(itsCachePathFileOnStart.getParentFile(), StudyCacheManager.DELETED_CACHE_DIR_NAME);
                        itsLogger.info("StartupTrashBinCleaner: cleaning up:  " + aTrashBinDirFile.toString());
                        deleteDirectoryRecursive(aTrashBinDirFile, true);
                    } catch(Exception anException) {
                        itsLogger.warn("exception occured:  ", anException);
                    }
                }
            };
            aCleanup.start();

            launchStudyCacheManagerInitializerThread();

        } catch (Exception anException) {
            // Not thrown here; getInstance rethrows it as an IllegalStateException.
            itsConstructorException = anException;
        }

        itsInitialized = true;
    }

    /**
     * Blocks until the deletion task has completed execution.
     */
    public void requestAndWaitForDeletion() {
        final FutureTask<Boolean> aTask = getDeletionTask(false);
        itsDeletionExecutor.execute(aTask);
        try {
            // Blocks the caller. Interruption or cancellation returns quietly without waiting
            // further.
            aTask.get();
        } catch (CancellationException | InterruptedException e) {
            // do nothing
        } catch (ExecutionException anException) {
            itsLogger.error("Error while deleting cache", anException);
        }
    }

    /**
     * Returns a task that removes the cache contents at the cache path used on
     * startup and, if it differs, at the current cache path.
     * @param theDeleteOnExitOnlyFlag if true, the contents are removed only when
     * delete on exit is configured, otherwise they are removed regardless.
     * @return the deletion task.
     */
    final FutureTask<Boolean> getDeletionTask(boolean theDeleteOnExitOnlyFlag) {
        return new FutureTask<Boolean>(() -> {
            // Clears the directory used at startup first, then the current cache directory if it
            // now points elsewhere.
            processDeletion(theDeleteOnExitOnlyFlag, itsCachePathFileOnStart);
            File aCurrentCachePathFile = getCurrentCachePathFile();
            if (itsCachePathFileOnStart.equals(aCurrentCachePathFile) == false) {
                processDeletion(theDeleteOnExitOnlyFlag, aCurrentCachePathFile);
            }
            return Boolean.TRUE;
        });
    }

    /**
     * Submits the deletion task for asynchronous execution so that the calling
     * thread is not blocked while the deletion is taking place.  Deleting the
     * entire cache for large data sets can be time consuming.
     *
     * @param theDeleteOnExitOnlyFlag if true, the contents are removed only when
     * delete on exit is configured, otherwise they are removed regardless.
     */
    public void requestDeletionNoWait(boolean theDeleteOnExitOnlyFlag) {
        itsDeletionExecutor.execute(getDeletionTask(theDeleteOnExitOnlyFlag));
    }

    /**
     * Requests the termination of this cache manager: unregisters the
     * preference change listener, stops the cleaner scheduler and the deletion
     * executor and wakes up the trash removal thread so it can exit.
     */
    public final void requestTermination() {
        unregisterCachingPropertyChangeListener();
        ScheduledExecutorService aTimer;
        synchronized (this) {

            ////////////////
            // Flag the termination request.
            itsTerminationRequested = true;

            ////////////////
            // Terminate all the studycache cleaner timer
            aTimer = itsStudyCacheCleanerScheduler;
            // Taken and cleared under the monitor but shut down outside it. isTerminated keeps
            // launchStudyCacheCleanerDaemon from scheduling a new one afterwards.
            itsStudyCacheCleanerScheduler = null;
            // After this, execute calls from requestAndWaitForDeletion and requestDeletionNoWait
            // throw RejectedExecutionException.
            itsDeletionExecutor.shutdown();
        }
        if (aTimer != null) {
            aTimer.shutdownNow();
        }

        // Wakes the remover thread so it sees the termination flag and ends.
        synchronized(itsTrashBinLock) {
            itsTrashBinLock.notifyAll();
        }
    }

    public final synchronized boolean isTerminated() {
        return itsTerminationRequested;
    }

    ///////////////////////////////////SYNCHRONIZATION LESS, DUE TO SCOPE AND ACCESS///////////

    private synchronized void launchStudyCacheManagerInitializerThread() {
        StudyCacheManagerInitializerThread anInitializer = new StudyCacheManagerInitializerThread();
        anInitializer.start();
    }

    private void initializeCacheRegistry() {
        // Register every study directory of the cache, skipping the trash bin.
        File[] aList = itsCachePathFileOnStart.listFiles();
        // Scans the directory used at startup, while add resolves each key against the current
        // cache path.
        if(aList != null) {
            for(File file:aList) {
                if(isInterrupted()) {
                    return;
                } else {
                    String aKey = file.getName();
                    // "_DELETED" is the trash bin inside the cache, not a study.
                    if (!TRASH_BIN_DIR_NAME.equals(aKey)) {
                        // The monitor is taken per entry, so other callers are not blocked for the
                        // whole scan.
                        synchronized(StudyCacheManager.this) {
                            if(file.isDirectory()) {
                                StudyEntry anEntry = get(aKey);
                                // process existing entries.
                                if (anEntry == null) {
                                    // The -1 values make add take the last use time from the
                                    // directory's modification time and compute size and counts
                                    // from disk. add passes the manager as the Interruptible, so
                                    // termination stops that walk.
                                    add(aKey, StudyStatus.UNUSED,
                                        -1, -1, -1, -1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launches a daemon responsible for cleaning up the cached studies.
     * There is only going to be one instance of this daemon, and any
     * subsequent launch calls will cause this daemon to restart.
     */
    private synchronized void launchStudyCacheCleanerDaemon() {
        // Seconds between cleaner runs; 1800 is 30 minutes, and 0 or less disables the cleaner.
        // The first run happens one full period after scheduling.
        long aFrequency = PreferenceManager.getInstance().getLocalPreferencesAsInt("wl.autocaching.cleanup.frequency", 1800);
        // New frequency, re-schedule
        if (itsStudyCacheCleanerScheduler != null) {
            // Any earlier schedule is stopped, interrupting a run in progress, so only one cleaner
            // schedule exists at a time.
            itsStudyCacheCleanerScheduler.shutdownNow();
        }
        if (aFrequency > 0 && !isTerminated()) {
            itsStudyCacheCleanerScheduler = Executors.newSingleThreadScheduledExecutor();
            itsStudyCacheCleanerScheduler.scheduleAtFixedRate(
                    new StudyCacheCleaner(this), aFrequency, aFrequency,
                            TimeUnit.SECONDS);
        }
        // Set even when the cleaner is disabled, so that a later preference change can enable it.
        itsStudyCacheCleanerDaemonLaunched = true;
    }


    /**
     * Gets the cache size in bytes.
     * @return the size of the cache in bytes.
     */
    public synchronized long getCacheSize() {
        return itsTotalCacheBytes;
    }

    /**
     * Indicates whether the cache is full.
     * @return boolean if cache is full.
     */
    public synchronized boolean isCacheFull() {
        long aMaxCacheBytes = getMaxCacheBytes();
        // A quota of 0 or less means the cache is never full.
        boolean isCacheFull = (aMaxCacheBytes > 0) && (itsTotalCacheBytes > aMaxCacheBytes);

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("isCacheFull():" + isCacheFull);
        }
        return isCacheFull;
    }

    public synchronized void reloadCachingProperties() {
    }

    public final synchronized void resetAutoCachingStatuses() {
        // AUTOCACHING and AUTOCACHED become UNUSED; other statuses stay.
        for(StudyEntry anEntry: itsStudies.values()) {
            if(anEntry.getStatus() == StudyStatus.AUTOCACHED ||
                    anEntry.getStatus() == StudyStatus.AUTOCACHING) {
                anEntry.setStatus(StudyStatus.UNUSED);
            }
        }
    }

    /** Reset viewing status. */
    public final synchronized void resetViewingStatus() {
        for (StudyEntry anEntry: itsStudies.values()) {
            if (anEntry.getStatus() == StudyStatus.VIEWING) {
                anEntry.setStatus(StudyStatus.VIEWED);
            }
        }
    }

    /**
     * Indicates if the registry contains the specified key.
     * @param theKey table index
     * @return boolean indicating if the registry contains the specified key
     */
    public final synchronized boolean contains(String theKey) {
        return itsStudies.containsKey(theKey);
    }

    /**
     * Removes the specified register entry with theKey as its key.
     * @param theKey the key whose mapping is to be removed from the map
     */
    public final void remove(String theKey) {
        StudyEntry aRemovedEntry = null;
        synchronized(this) {
            aRemovedEntry = itsStudies.remove(theKey);
            if (aRemovedEntry != null) {
                itsTotalCacheBytes -= aRemovedEntry.getStudySize();
                moveStudyToTrash(aRemovedEntry);
            }
        }

        // Observers are called only after the monitor has been released.
        if (aRemovedEntry != null) {
            fireStudyRemovedNotification(aRemovedEntry.getKey());
        }
    }

    /**
     * Unlike remove, this takes no lock and sends no notification; both are left to the caller.
     */
    final StudyEntry removeInternal(String theKey) {
        StudyEntry aRemovedEntry = itsStudies.remove(theKey);
        if (aRemovedEntry != null) {
            itsTotalCacheBytes -= aRemovedEntry.getStudySize();
            moveStudyToTrash(aRemovedEntry);
        }
        return aRemovedEntry;
    }

    final void fireStudyRemovedNotification(String theKey) {
        LinkedList<StudyRemovedObserver> anObservers;
        synchronized (itsStudyRemovedObservers) {
            // Iterates a copy, so the list can change during notification without disturbing the
            // loop.
            anObservers = new LinkedList<>(itsStudyRemovedObservers);
        }
        for (StudyRemovedObserver anObserver : anObservers) {
            if (anObserver != null) {
                try {
                    anObserver.notifyStudyRemoved(theKey);
                } catch(Exception ex) {
                    // An observer that throws is unregistered and receives no further
                    // notifications.
                    itsLogger.warn("failed to notify remove observer", ex);
                    synchronized (itsStudyRemovedObservers) {
                        itsStudyRemovedObservers.remove(anObserver);
                    }
                }
            }
        }
    }

    public final synchronized void addStudyRemovedObserver(StudyRemovedObserver theObserver) {
        if (!itsStudyRemovedObservers.contains(theObserver)) {
            itsStudyRemovedObservers.add(theObserver);
        }
    }

    public final synchronized void removeStudyRemovedObserver(StudyRemovedObserver theObserver) {
        itsStudyRemovedObservers.remove(theObserver);
    }

    /**
     * Adds an entry to the studys cache with the specified
     * parameters. If an entry already exists where its key matches
     * theKey, it shall be overwritten with the new parameters.
     * @param theKey key column for the table of contents entry
     * @param theStatus status column of the table of contents entry
     * @param theLastUseTime lastUse column of the table of contents
     * entry, millis from epoch time
     * @param theStudySize the study size value in bytes, or -1 if the size
     * should be recomputed.
     */
    public final void add(String theKey, StudyStatus theStatus,
            long theLastUseTime, long theStudySize, int theLosslessFileCount, int theLossyFileCount) {

        synchronized (StudyCacheManager.this) {
            StudyEntry anExisting = itsStudies.get(theKey);
            if (anExisting == null) {
                // A size of -1 is stored as 0 until the real size is known.
                StudyEntry aStudyEntry = new StudyEntry(theKey,
                        theStatus, theLastUseTime, (theStudySize == -1 ? 0 : theStudySize), theLosslessFileCount, theLossyFileCount);
                File aFile = getStudyDirectoryFile(aStudyEntry);
                if (theLastUseTime == -1) {
                    if (aFile.exists()) {
                        theLastUseTime = aFile.lastModified();
                    } else {
                        theLastUseTime = System.currentTimeMillis();
                    }
                }
                aStudyEntry.setLastUseTime(theLastUseTime);

                // Index 0 holds the lossless count, index 1 the lossy count.
                int[] aCountList = new int[2];

                // If any of the three is -1, all three are taken from disk and the supplied values
                // are ignored.
                if (theStudySize == -1 || theLosslessFileCount == -1 || theLossyFileCount == -1) {
                    aCountList[0] = 0;
                    aCountList[1] = 0;

                    theStudySize = computeSpaceUsedAndFileCounts(aFile, StudyCacheManager.this, aCountList);
                    if (theStudySize == -1) {
                        // Interrupted walk: the study is not registered and the total is
                        // unchanged.
                        return;
                    }
                }
                else {
                    aCountList[0] = theLosslessFileCount;
                    aCountList[1] = theLossyFileCount;
                }

                aStudyEntry.setStudySize(theStudySize);
                aStudyEntry.setLosslessFileCount(aCountList[0]);
                aStudyEntry.setLossyFileCount(aCountList[1]);

                itsTotalCacheBytes += theStudySize;
                itsStudies.put(theKey, aStudyEntry);
            } else {
                File aFile = getStudyDirectoryFile(anExisting);

                anExisting.setStatus(theStatus);
                if (theLastUseTime == -1) {
                    if (aFile.exists()) {
                        theLastUseTime = aFile.lastModified();
                    } else {
                        theLastUseTime = System.currentTimeMillis();
                    }
                } else {
                    // An explicit time is also written to the directory, so a later registry scan,
                    // which reads lastModified, sees the same value. New entries do not get this.
                    if (aFile.lastModified() != theLastUseTime) {
                        aFile.setLastModified(theLastUseTime);
                    }
                }
                anExisting.setLastUseTime(theLastUseTime);

                int[] aCountList = new int[2];

                // The old size is subtracted before the new one is added, keeping
                // itsTotalCacheBytes equal to the sum of the registered sizes.
                itsTotalCacheBytes -= anExisting.getStudySize();

                if (theStudySize == -1 || theLosslessFileCount == -1 || theLossyFileCount == -1) {
                    aCountList[0] = 0;
                    aCountList[1] = 0;
                    theStudySize = computeSpaceUsedAndFileCounts(aFile, StudyCacheManager.this, aCountList);
                    if (theStudySize == -1) {
                        return;
                    }
                }
                else {
                    aCountList[0] = theLosslessFileCount;
                    aCountList[1] = theLossyFileCount;
                }

                anExisting.setStudySize(theStudySize);
                anExisting.setLosslessFileCount(aCountList[0]);
                anExisting.setLossyFileCount(aCountList[1]);

                itsTotalCacheBytes += theStudySize;
            }
        }
    }



    /**
     * Returns a record from the studys cache.
     * @param theKey the key whose associated value is to be returned
     * @return the map record associated with the specified key; or null
     * if the key does not map to any entry.
     */
    public final synchronized StudyEntry get(String theKey) {
        return itsStudies.get(theKey);
    }

    /**
     * Sets an entry's status to the specified status.
     * @param theKey table index
     * @param theStatus status
     */
    public final synchronized void setStatus(String theKey, StudyStatus theStatus) {
        StudyEntry aStudyEntry = itsStudies.get(theKey);
        if (aStudyEntry != null) {
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Status changed: " + aStudyEntry.toString());
            }
            aStudyEntry.setStatus(theStatus);
        }
    }

    /**
     * Sets an entry's last use time to the specified time. Must be
     * in millis from the epoch.  If theLastUseTime == -1, set it to the
     * current time.
     * @param theKey table index
     * @param theLastUseTime last use time
     */
    public final synchronized void setLastUseTime(String theKey, long theLastUseTime) {
        StudyEntry aStudyEntry = itsStudies.get(theKey);
        if (aStudyEntry != null) {
            if (theLastUseTime == -1) {
                theLastUseTime = System.currentTimeMillis();
            }
            setStudyDirectoryModifiedTime(aStudyEntry, theLastUseTime);
            aStudyEntry.setLastUseTime(theLastUseTime);
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Last use time changed: " + aStudyEntry.toString());
            }
        }
    }

    /**
     * Sets an entry's study size and file counts to the specified values.
     * If theSize is -1 then the size is computed.
     * If theLosslessFileCount is -1 then the count is computed.
     * If theLossyFileCount is -1 then the count is computed.
     * @param theKey table index
     * @param theSize the study size value in bytes
     * @param theLosslessFileCount the lossless file count value
     * @param theLossyFileCount the lossy file count value
     */
    public final synchronized void setStudySizeAndFileCounts(String theKey, long theSize,
            int theLosslessFileCount, int theLossyFileCount) {

        StudyEntry aStudyEntry = itsStudies.get(theKey);
        if (aStudyEntry != null) {

            itsTotalCacheBytes -= aStudyEntry.getStudySize();

            int[] aCountList = new int[2];

            if (theSize == -1 || theLosslessFileCount == -1 || theLossyFileCount == -1) {

                File aFile = getStudyDirectoryFile(aStudyEntry);
                aCountList[0] = 0;
                aCountList[1] = 0;
                theSize = computeSpaceUsedAndFileCounts(aFile, StudyCacheManager.this, aCountList);
                if (theSize == -1) {
                    return;
                }
            }
            else {
                aCountList[0] = theLosslessFileCount;
                aCountList[1] = theLossyFileCount;
            }

            itsTotalCacheBytes += theSize;
            aStudyEntry.setStudySize(theSize);
            aStudyEntry.setLosslessFileCount(aCountList[0]);
            aStudyEntry.setLossyFileCount(aCountList[1]);
        }
    }


    /**
     * Sets an entry's study size and lossy file count to the specified value.
     * If theSize is -1 then the size is computed.
     * If theLossyFileCount is -1 then the count is computed.
     * @param theKey table index
     * @param theSize the study size value in bytes
     * @param theLossyFileCount the lossy file count value
     */
    public final synchronized void setStudySizeAndLossyFileCount(String theKey, long theSize,
            int theLossyFileCount) {

        StudyEntry aStudyEntry = itsStudies.get(theKey);
        if (aStudyEntry != null) {

            itsTotalCacheBytes -= aStudyEntry.getStudySize();

            int[] aCountList = new int[2];

            if (theSize == -1 || theLossyFileCount == -1) {
                File aFile = getStudyDirectoryFile(aStudyEntry);
                aCountList[0] = 0;
                aCountList[1] = 0;
                theSize = computeSpaceUsedAndFileCounts(aFile, StudyCacheManager.this, aCountList);
                if (theSize == -1) {
                    return;
                }
            }
            else {
                // The lossless count is kept unless a disk walk is needed, in which case both
                // counts are refreshed.
                aCountList[0] = aStudyEntry.getLosslessFileCount();
                aCountList[1] = theLossyFileCount;
            }

            itsTotalCacheBytes += theSize;
            aStudyEntry.setStudySize(theSize);
            aStudyEntry.setLosslessFileCount(aCountList[0]);
            aStudyEntry.setLossyFileCount(aCountList[1]);
        }
    }


    /**
     * Sets an entry's study size and lossless file count to the specified value.
     * If theSize is -1 then the size is computed.
     * If theLosslessFileCount is -1 then the count is computed.
     * @param theKey table index
     * @param theSize the study size value in bytes
     * @param theLosslessFileCount the lossless file count value
     */
    public final synchronized void setStudySizeAndLosslessFileCount(String theKey, long theSize,
            int theLosslessFileCount) {

        StudyEntry aStudyEntry = itsStudies.get(theKey);
        if (aStudyEntry != null) {

            itsTotalCacheBytes -= aStudyEntry.getStudySize();

            int[] aCountList = new int[2];

            if (theSize == -1 || theLosslessFileCount == -1) {
                File aFile = getStudyDirectoryFile(aStudyEntry);
                aCountList[0] = 0;
                aCountList[1] = 0;
                theSize = computeSpaceUsedAndFileCounts(aFile, StudyCacheManager.this, aCountList);
                if (theSize == -1) {
                    return;
                }
            }
            else {
                aCountList[0] = theLosslessFileCount;
                aCountList[1] = aStudyEntry.getLossyFileCount();
            }

            itsTotalCacheBytes += theSize;
            aStudyEntry.setStudySize(theSize);
            aStudyEntry.setLosslessFileCount(aCountList[0]);
            aStudyEntry.setLossyFileCount(aCountList[1]);
        }
    }

    /**
     * Set study status for an auto-caching study: Set the status to AUTOCACHED
     * and compute the space used.
     * @param theStudyInstanceUID the study instance UID
     */
    public final synchronized void setStatusAutocachedComputeSize(String theStudyInstanceUID) {
        setStatus(theStudyInstanceUID, StudyStatus.AUTOCACHED);
        // -1 for all three forces a fresh walk of the study directory.
        setStudySizeAndFileCounts(theStudyInstanceUID, -1, -1, -1);
    }

    /**
     * Set study status to viewed. If the study is in the cache update the
     * last modified time of the study directory.
     * @param theStudyInstanceUID the study that was viewed
     */
    public final synchronized void setStatusViewed(String theStudyInstanceUID) {
        // A study not yet registered is added with size and counts of 0, not computed from disk.
        if (contains(theStudyInstanceUID)) {
            setStatus(theStudyInstanceUID, StudyStatus.VIEWED);
            setLastUseTime(theStudyInstanceUID, System.currentTimeMillis());
        } else {
            add(theStudyInstanceUID, StudyStatus.VIEWED, System.currentTimeMillis(), 0, 0, 0);
        }
    }

    /**
     * Set study status to viewing. If the study is in the cache update the
     * last modified time of the study directory.
     * @param theStudyInstanceUID the study being viewed
     */
    public final synchronized void setStatusViewing(String theStudyInstanceUID) {
        if (contains(theStudyInstanceUID)) {
            setStatus(theStudyInstanceUID, StudyStatus.VIEWING);
            setLastUseTime(theStudyInstanceUID, System.currentTimeMillis());
        } else {
            // The -1 takes the last use time from the directory, or the current time if it is
            // missing. Size and counts are recorded as 0.
            add(theStudyInstanceUID, StudyStatus.VIEWING, -1, 0, 0, 0);
        }
    }

    /**
     * Create the study directory (if needed) and add the study autocaching.
     * @param theStudyInstanceUID the study instance UID
     * @param theDirectory name of the study directory
     */
    public final synchronized void mkdirsAndSetStatusAutocaching(String theStudyInstanceUID,
            String theDirectory, long theLastUseTime) {
        File aStudyDir = new File(theDirectory);

        // The directory is created first so the size computed by add finds it (an empty one gives
        // 0). theDirectory is used as given, while add resolves the key against the current cache
        // path.
        if (!aStudyDir.exists()) {
            aStudyDir.mkdirs();
        }

        if (!contains(theStudyInstanceUID)) {
            add(theStudyInstanceUID, StudyStatus.AUTOCACHING, theLastUseTime, -1, -1, -1);
        } else {
            setStatus(theStudyInstanceUID, StudyStatus.AUTOCACHING);
        }
    }

    /**
     * Set the status of study to unused if it is autocached.
     * @param theStudyInstanceUID the study instance UID
     */
    public final synchronized void setStatusUnusedIfAutocached(String theStudyInstanceUID) {
        StudyEntry aCacheEntry = get(theStudyInstanceUID);
        if (aCacheEntry != null) {
            if (aCacheEntry.getStatus() == StudyStatus.AUTOCACHED) {
                setStatus(theStudyInstanceUID, StudyStatus.UNUSED);
            }
        }
    }

    /**
     * Return the lossy file count for a study.
     * @param theStudyInstanceUID the study instance UID
     * @return the lossy file count for the given study, or -1 if unknown.
     */
    public final synchronized int getLossyFileCount(String theStudyInstanceUID) {
        StudyEntry aStudyEntry = get(theStudyInstanceUID);
        if (aStudyEntry != null) {
            return aStudyEntry.getLossyFileCount();
        }
        return -1;
    }

    /**
     * Return the lossless file count for a study.
     * @param theStudyInstanceUID the study instance UID
     * @return the lossless file count for the given study, or -1 if unknown.
     */
    public final synchronized int getLosslessFileCount(String theStudyInstanceUID) {
        StudyEntry aStudyEntry = get(theStudyInstanceUID);
        if (aStudyEntry != null) {
            return aStudyEntry.getLosslessFileCount();
        }
        return -1;
    }

    public long computeSpaceUsedAndFileCounts(String theKey, Interruptible theInterruptible,
            int[] theCountReturn) {
        long aTotalSize = 0;
        File aFile = null;

        synchronized (this) {
            StudyEntry aStudyEntry = get(theKey);

            if (aStudyEntry != null) {
                aFile = getStudyDirectoryFile(aStudyEntry);
            }
        }

        // Walks the disk outside the monitor; only the path lookup is locked. Returns 0 for an
        // unknown key.
        if (aFile != null) {
            aTotalSize = computeSpaceUsedAndFileCounts(aFile, theInterruptible,
                    theCountReturn);
        } else {
            itsLogger.warn("computeSpaceUsedAndFileCounts() could not find entry for (" + theKey + ").");
        }

        return aTotalSize;
    }


    public static long computeSpaceUsedAndFileCounts(File theDirOrFile, Interruptible theInterruptible,
            int[] theCountReturn) {

        // Returns 0 for a missing path. It returns -1 when theInterruptible reports interruption
        // at any depth, and that -1 is passed straight up, so a partial walk is never taken for a
        // size.
        long aTotalSize = 0;
        boolean anExists = theDirOrFile.exists();

        if (anExists) {
            // A non-null listing means a directory; anything else is treated as a file.
            File[] aList = theDirOrFile.listFiles();
            if (aList != null) {

                long start = System.currentTimeMillis();
                int aCount = aList.length;

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("computeSpaceUsedAndFileCounts(): directory with " + aCount + "entries.");
                }

                for(File file:aList) {
                    if (theInterruptible != null && theInterruptible.isInterrupted()) {
                        itsLogger.debug("computeSpaceUsedAndFileCounts(): interrupted.");
                        aTotalSize = -1;
                        break;
                    } else {
                        long aSize = computeSpaceUsedAndFileCounts(file, theInterruptible,
                                theCountReturn);

                        if (aSize == -1) {
                            aTotalSize = -1;
                            break;
                        }
                        aTotalSize += aSize;
                    }
                }

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("computeSpaceUsedAndFileCounts(): directory counted " + aCount +
                            " items with a size of  " + aTotalSize + " in "
                            + (System.currentTimeMillis() - start) + "ms.");
                }
            } else {  // It's a file

                long aLength = theDirOrFile.length();

                // Empty files add nothing and are not counted.
                if (aLength > 0) {
                    aTotalSize += aLength;

                    int aFileType = getFileType(theDirOrFile);

                    // theCountReturn needs at least two slots and is only ever incremented, so
                    // callers zero it first.
                    if (aFileType == LOSSLESS_FILE_TYPE) {
                        theCountReturn[0]++;
                    } else if (aFileType == LOSSY_FILE_TYPE) {
                        theCountReturn[1]++;
                    }
                }
            }
        }

        return aTotalSize;
    }

    /**
     * Identify whether the given cache file is lossy or lossless
     * and unknown/unrecognized.
     * @param theFile the cache file.
     * @return an enum indicating whether the given cache file is lossy or lossless
     * and unknown/unrecognized.
     */
    public static int getFileType(File theFile) {

        String aName = theFile.getName().toLowerCase();
        int aDotIndex = aName.lastIndexOf(".");

        boolean aFileIsLL = false;
        boolean aFileTypeIsRecognized = false;

        // Excludes names that start with the dot, such as ".dcm", and names that end with it, such
        // as "a."; both come out UNKNOWN_FILE_TYPE.
        if (aDotIndex > 0 && aDotIndex < (aName.length() - 1)) {
            // intern() is required by the == comparison in the loop below.
            String anExtension = aName.substring(aDotIndex + 1).intern();

            // Check for "lossless" i.e. "_ll."
            if (aDotIndex >= 3 && aName.substring(aDotIndex - 3, aDotIndex).equals("_ll")) {
                aFileIsLL = true;
            }

            for (int anIndex = 0;
                    !aFileTypeIsRecognized && anIndex < KNOWN_IMAGE_FILE_EXTENSIONS.length;
                    anIndex++) {
                // Identity comparison works only because the extension was interned above and the
                // array holds string literals, which are interned too. Dropping the intern call
                // would make every file UNKNOWN_FILE_TYPE.
                if (KNOWN_IMAGE_FILE_EXTENSIONS[anIndex] == anExtension) {
                    aFileTypeIsRecognized = true;
                }
            }

            return aFileTypeIsRecognized ? (aFileIsLL ? LOSSLESS_FILE_TYPE : LOSSY_FILE_TYPE) : UNKNOWN_FILE_TYPE;
        }
        else {
            return UNKNOWN_FILE_TYPE;
        }
    }

    final File getStudyDirectoryFile(StudyEntry theStudy) {
        return new File(getCurrentCachePathFile(), theStudy.getKey());
    }
    /**
     * Null when the current cache location cannot be resolved.
     */
    public final String getCacheDirectoryName() {
        final File currentCache = getCurrentCachePathFile();
        return currentCache == null ? null : currentCache.getAbsolutePath();
    }
    ////////////////////////////////END OF SYNCHRONIZATION LESS, DUE TO SCOPE AND ACCESS///////////

    ////////////////////////////////TRASH BIN RELATED////////////////////////////////////////////
    final File getTrashDirectoryFile(StudyEntry theStudy, int theUniqueSuffix) {
        // A null key yields null, which ends moveStudyToTrash's loop without moving anything.
        if ( theStudy.getKey() == null ) return null;
        StringBuffer aName = new StringBuffer(theStudy.getKey().length() + 17);
        aName.append(theStudy.getKey() );
        aName.append("-");
        aName.append(theUniqueSuffix);
        File aTrashBinFile = getTrashBinFile();
        return new File(aTrashBinFile, aName.toString());
    }

    /**
     * Return the trash bin directory file.
     * @return the trash bin directory file.
     */
    final synchronized File getTrashBinFile() {
        // Recreates the bin when it has vanished, for instance after takeOutTheTrash moved the
        // whole cache directory.
        if (!itsTrashBinFile.exists()) {
            this.createTrashBin();
        }
        return itsTrashBinFile;
    }

    /**
     * Set the study directory modified time.
     * @param theStudy the study entry.
     */
    final void setStudyDirectoryModifiedTime(StudyEntry theStudy, long theTime) {
        File aFile = getStudyDirectoryFile(theStudy);
        aFile.setLastModified(theTime);
    }

    /**
     * Creates the trash bin directory inside the cache directory where
     * removed cache entries are moved before being deleted.
     */
    final void createTrashBin() {
        // Reassigned on every call; a null startup path leaves it null.
        itsTrashBinFile = (itsCachePathFileOnStart == null ? null : new File(itsCachePathFileOnStart, TRASH_BIN_DIR_NAME));
        if (itsTrashBinFile != null) {
            if (itsTrashBinFile.isFile()) {
                // A plain file with the bin's name would make mkdirs fail.
                itsTrashBinFile.delete();
            }
            itsTrashBinFile.mkdirs();
        } else {
            itsLogger.error("Unable to createTrashBin()");
        }
    }

    /**
     * Moves a study to the trash bin.
     * @param theStudy the study to be moved.
     */
    final void moveStudyToTrash(StudyEntry theStudy) {
        File aTrashFile = null;
        File aStudyFile = getStudyDirectoryFile(theStudy);

        // Renames the study directory to "<key>-<n>" inside the bin. The loop ends when the rename
        // succeeds, the source is gone or the key is null.
        for (int aSuffix = 0, aNoRenameCount = 0;
                // capture the return value
                (aTrashFile = getTrashDirectoryFile(theStudy, aSuffix)) != null &&
                // attempt rename and on false
                !aStudyFile.renameTo(aTrashFile) &&
                // and still the source file exists
                aStudyFile.exists();
                // then make another attempt
                ) {
            // The target name is free but the rename failed: up to 11 retries 50 ms apart, about
            // half a second, before giving up.
            if (!aTrashFile.exists()) {
                // the trash name is free but the rename failed: give up after
                // a few retries
                if (aNoRenameCount++ > 10) {
                    break;
                }

                // then back off and let somebody else move their file
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // ok, let's retry soon
                }
            } else {
                // the trash name is taken, try the next suffix
                if (aSuffix++ > 100) {
                    // Names "<key>-0" to "<key>-101" were all taken, so the study directory is
                    // left in place.
                    break;
                }
            }
        }

        synchronized (StudyCacheManager.this) {
            // Restarts the remover if it has died, then wakes it for the new entry.
            if (itsStudyCacheTrashRemovalThread == null ||
                    !itsStudyCacheTrashRemovalThread.isAlive()) {
                startTrashRemovalThread();
            }
        }
        synchronized(itsTrashBinLock) {
            itsTrashBinLock.notifyAll();
        }
    }

    private final synchronized void startTrashRemovalThread() {
        if (itsStudyCacheTrashRemovalThread == null ||
                !itsStudyCacheTrashRemovalThread.isAlive()) {
            itsStudyCacheTrashRemovalThread = new StudyCacheTrashRemovalThread();
            itsStudyCacheTrashRemovalThread.setDaemon(true);
            int aPriority = itsStudyCacheTrashRemovalThread.getPriority();
            if (aPriority > Thread.MIN_PRIORITY) {
                itsStudyCacheTrashRemovalThread.setPriority(aPriority-1);
            }
            itsStudyCacheTrashRemovalThread.setName("StudyCacheTrashRemover");

            synchronized(itsTrashBinLock) {
                itsStudyCacheTrashRemovalThread.start();
                try {
                    // This thread holds itsTrashBinLock while it starts the remover, so the
                    // remover's first notify can only run once wait() has released the lock. The
                    // starter cannot miss that notify, and it does not return before the remover
                    // is running.
                    itsTrashBinLock.wait();
                } catch (InterruptedException anIgnored) {
                    anIgnored.printStackTrace();
                }
            }
        }
    }

    ////////////////////////////////END OF TRASH BIN RELATED////////////////////////////////////////////

    ///////////////////////preference change listener/////////////////////////////////////

    @Override
    public void preferenceChanged(String theKey) {
        // Any "wl.autocaching." key except the "closestserver" group restarts the cleaner, even
        // when the frequency did not change.
        if(theKey.startsWith("wl.autocaching.")  &&
          !theKey.startsWith("wl.autocaching.closestserver.")){
            // Changes that arrive before the initializer thread has launched the cleaner are
            // ignored. That launch, after the registry scan, reads the current values.
            if(itsStudyCacheCleanerDaemonLaunched) {
                launchStudyCacheCleanerDaemon();
            }
        }
    }

    private final synchronized void registerCachingPropertyChangeListener() {
        PreferenceManager.getInstance().addPreferenceChangeListener(this);
    }

    private final synchronized void unregisterCachingPropertyChangeListener() {
        PreferenceManager.getInstance().removePreferenceChangeListener(this);
    }


    /**
     * Increase reference count for a study.
     * @param theStudyInstanceUID  Study Instance UID
     */
    public void addStudyReference(String theStudyInstanceUID) {

        StudyReferenceCountManager.getInstance().addReference(theStudyInstanceUID);
    }

    /**
     * Decrease reference count for a study.
     * @param theStudyInstanceUID  Study Instance UID
     */
    public void removeStudyReference(String theStudyInstanceUID) {

        StudyReferenceCountManager.getInstance().removeReference( theStudyInstanceUID);
    }

    /**
     * Indicates whether termination of this cache manager has been requested.
     * @see Interruptible
     */
    @Override
    public boolean isInterrupted() {
        // Passing the manager as the Interruptible makes disk walks and the remover stop once
        // termination has been requested.
        return isTerminated();
    }

    /**
     * Requests termination of this cache manager.
     */
    @Override
    public void interrupt() {
        requestTermination();
    }

    final synchronized SortableArrayList<StudyEntry> getStudyEntries() {
        // A copy; later registry changes do not affect it.
        SortableArrayList<StudyEntry> aList = new SortableArrayList<StudyEntry> (itsStudies.size());
        aList.addAll(itsStudies.values());
        return aList;
    }

    final void performDeletionIfConfigured(File theCacheDirectory) {
        // Deletes only when setDeleteOnExit(true) is in effect.
        if(isDeleteOnExit()) {
            performDeletion(theCacheDirectory);
        }
    }

    final void performDeletion(File theCacheDirectory) {
        try {
            deleteCache(theCacheDirectory);
            synchronized (this) {
                itsStudies.clear();
                itsTotalCacheBytes = 0;
            }
        } catch(Exception anException) {
            itsLogger.error("Caught exception while attempting to delete cache", anException);
        }
    }

    private long getCachePartitionFreeSpace() {
        long aResult = -1;
        final File currentCache = getCurrentCachePathFile();
        if (currentCache != null) {
            aResult = currentCache.getFreeSpace() / MB_CONVERSION;
            // Under one MB of free space also yields -1, which getMaxCacheBytes treats the same as
            // an unknown path.
            if (aResult == 0) {
                aResult = -1;
            }
        }

        return aResult;
    }

    private long getCachePartitionTotalSpace() {
        long aResult = -1;
        final File currentCache = getCurrentCachePathFile();
        if (currentCache != null) {
            aResult = currentCache.getTotalSpace() / MB_CONVERSION;
            // Same rule as for free space: under one MB yields -1.
            if (aResult == 0) {
                aResult = -1;
            }
        }

        return aResult;
    }
    private static final void deleteCache(final File theDir) {

        try {
            // A fast rename is tried first. Only if it fails and the directory still exists are
            // the contents deleted in the calling thread. After a successful rename, or with no
            // directory, a background thread empties "_DELETED_".
            if(!takeOutTheTrash(theDir) && theDir.exists()) {
                // theContentsOnlyFlag is true, so the cache directory itself is kept.
                StudyCacheManager.deleteDirectoryRecursive(theDir, true);
            } else {
                Thread aCleanup = new Thread() {
                    @Override
                    public void run() {
                        setName("TrashBinCleaner");
                        File aTrashBinDirFile = new File(theDir.getParentFile(), StudyCacheManager.DELETED_CACHE_DIR_NAME);
                        StudyCacheManager.deleteDirectoryRecursive(aTrashBinDirFile, true);
                    }
                };
                aCleanup.start();
            }
        } catch(Exception anException) {
            // ignore...
        }
    }

    /**
     * Attempt to rename the given image cache directory file as the new "_DELETED_" trash folder
     * and creating the given image cache directory again.
     * @param theCacheDirFile the image cache directory file to deleted.
     * @return true if image cache directory has been renamed as the trash folder and created again;
     * false, otherwise.
     */
    private static final boolean takeOutTheTrash(final File theCacheDirFile) {
        boolean aCacheDirMoved = false;

        try {
            File aRecreateDirFile = theCacheDirFile.getAbsoluteFile();

            // Ensure that all trash is put in the same directory with the same name!
            File aTrashBinDirFile = new File(theCacheDirFile.getParentFile(), StudyCacheManager.DELETED_CACHE_DIR_NAME);

            // A plain file in the way is deleted so mkdir can create the folder; mkdir does
            // nothing if the folder already exists.
            if (aTrashBinDirFile.exists() && !aTrashBinDirFile.isDirectory()) {
                aTrashBinDirFile.delete();
            }
            aTrashBinDirFile.mkdir();

            File aNewFile = new File(aTrashBinDirFile,"TEMP");

            int aCount = 0;

            if(theCacheDirFile.exists()) {
                // Renaming empties the cache path at once, and the moved contents are deleted
                // later. A taken name gets a "%" appended: "TEMP", "TEMP%", "TEMP%%". There are at
                // most 200 attempts. While the name is free but the rename keeps failing, it waits
                // one second per attempt and gives up after about 15 seconds.
                while (!(aCacheDirMoved = theCacheDirFile.renameTo(aNewFile))) {
                    if (theCacheDirFile.exists() && (++aCount <= 200)) {
                        if (aNewFile.exists()) {
                            aNewFile = new File(aNewFile.getAbsolutePath() + "%");
                            continue;
                        } else if (aCount > 15) {
                            break;
                        } else {
                            // wait a second before retrying the rename
                            Thread.sleep(1000);
                            continue;
                        }
                    }
                    break;
                }

                // Recreates an empty directory at the original path so the cache location still
                // exists.
                if (aCacheDirMoved) {
                    // Has been taken out... Recreate the cache dir
                    aRecreateDirFile.mkdir();
                }
            }
        } catch (Exception anException) {
            aCacheDirMoved = false;
        }

        return aCacheDirMoved;
    }

    /**
     * Performs a recursive deletion of all the files in the specified directory.
     * Directory component entries are subjected to recursive deletion and are
     * left with zero entries.
     *
     * @param theFile the file or directory to be deleted.
     * @param theContentsOnlyFlag if true, only the contents of the directory are
     * removed; otherwise the directory itself is removed too.  Failed deletions
     * are retried a few times.
     */
    private final static void deleteDirectoryRecursive(File theFile, boolean theContentsOnlyFlag) {
        // A missing path, or a plain file passed in, is left alone.
        if (theFile.exists() && theFile.isDirectory()) {
            File[] aList = theFile.listFiles();
            if (aList != null) {
                for(int anIndex=0; anIndex < aList.length; anIndex++) {
                    File aFile = aList[anIndex];
                    if(aFile.isFile()) {
                        int aCount = 10;
                        // Up to 10 delete attempts per file, 100 ms apart. Interrupts are
                        // swallowed and the retries go on.
                        while ((aFile.delete() == false) && (aFile.exists() && --aCount > 0)) {
                            try {
                                Thread.sleep(100);
                            } catch(InterruptedException anException) {
                            }
                        }
                    } else {
                        // process directories
                        // recursive, this function will also clean up files after the end of the subtree.
                        deleteDirectoryRecursive(aFile, false);
                    }
                }
            }
            // delete the directory after deleting the
            // entries from the directory if it's not the root
            if (!theContentsOnlyFlag) {
                // Up to 10 attempts per directory, one second apart.
                int aCount = 10;
                while((theFile.delete() == false) && (theFile.exists() && --aCount > 0)) {
                    try {
                        Thread.sleep(1000);
                    } catch(InterruptedException anException) {
                    }
                }
            }
        }
    }
    //////////////////////////////////////////////////////////////////
    // INNER CLASSES IN USE
    //////////////////////////////////////////////////////////////////
    private final class StudyCacheManagerInitializerThread extends Thread {

        /**
         * Sole constructor:
         */
        StudyCacheManagerInitializerThread() {
            super(StaticThreadGroup.getInstance(), "StudyCacheManagerInitializer");
            setDaemon(true);

            int aPriority = getPriority();

            // One step below the creator's priority, unless already at the minimum.
            if (aPriority > MIN_PRIORITY) {
                setPriority(aPriority-1);
            }
        }

        /**
         * The cleaner is launched only after the scan, so its first run sees the registered
         * studies.
         */
        @Override
        public void run() {
            initializeCacheRegistry();
            if(!isTerminated()) {
                launchStudyCacheCleanerDaemon();
            }
        }
    }

    class StudyCacheTrashRemovalThread extends Thread {

        public StudyCacheTrashRemovalThread() {
            super();
        }

        @Override
        public void run() {
            // Releases the starter waiting in startTrashRemovalThread. This must stay the first
            // step of run().
            synchronized(getTrashBinLock()) {
                getTrashBinLock().notify();
            }

            for(;;) {
                File[] aList = null;
                try {
                    // getTrashBinFile takes this object's monitor, which getInstance holds during
                    // init, so the first pass waits until getInstance returns. It also recreates
                    // the bin if the bin has vanished.
                    File aTrashDirectoryFile = getTrashBinFile();
                    // Listing and waiting happen under the same lock as the notifyAll calls in
                    // moveStudyToTrash, init and requestTermination. A wake-up sent after an empty
                    // listing therefore arrives only once this thread is waiting, so it is not
                    // lost.
                    synchronized(getTrashBinLock()) {
                        aList = aTrashDirectoryFile.listFiles();
                        if (aList == null || aList.length == 0) {
                            // There is no timeout: the thread sleeps until moveStudyToTrash, init
                            // or requestTermination calls notifyAll.
                            getTrashBinLock().wait();
                        }
                    }
                } catch (InterruptedException anIgnored) {
                    // ignored, just try again
                } catch (Exception ex) {
                    if (!StudyCacheManager.this.isInterrupted()) {
                        itsLogger.warn("Exception in StudyCacheTrashRemovalThread.", ex);
                    }
                }
                // Exit point reached after requestTermination's notifyAll.
                if (StudyCacheManager.this.isInterrupted()) break;
                if (aList != null) {
                    for(File anAList:aList) {
                        if (StudyCacheManager.this.isInterrupted()) {
                            return;
                        }
                        deleteRecursive(anAList);
                    }
                }

            }

        }

        private void deleteRecursive(File theFile) {

            // One attempt per file. Anything left makes the next listing in run() non-empty, so it
            // is tried again on the next pass.
            if (theFile.isFile()) {
                theFile.delete();
            } else if (theFile.isDirectory()) {
                File[] aList = theFile.listFiles();
                if (aList != null) {
                    for(File anAList:aList) {
                        if (StudyCacheManager.this.isInterrupted()) {
                            return;
                        }
                        if (anAList.isFile()) {
                            anAList.delete();
                        } else {
                            deleteRecursive(anAList);
                        }
                    }
                }
                theFile.delete();
            }
        }
    }


    /**
     * Returns a string representation of this object.
     * @return a string representation of this object.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public final synchronized String toString() {
        StringBuilder aBuffer = new StringBuilder(512);

        aBuffer.append(super.toString());
        aBuffer.append("[\n");

        aBuffer.append(itsStudies.size());
        aBuffer.append(" studies cached;");
        aBuffer.append(" cache size = ");
        aBuffer.append(itsTotalCacheBytes);
        aBuffer.append(" bytes;");
        long aMaxCacheBytes = PreferenceManager.getInstance().getLocalPreferencesAsInt(
                "wl.autocaching.diskquota", 32768) * MB_CONVERSION;
        aBuffer.append(" free space = ");
        // Quota minus cache size, ignoring the disk-usage trimming in getMaxCacheBytes; this can
        // be negative.
        aBuffer.append(aMaxCacheBytes - itsTotalCacheBytes);
        aBuffer.append("; cache ");
        aBuffer.append(isCacheFull() ? "is" : "is not");
        aBuffer.append(" full\n");

        Iterator<StudyEntry> anIterator = itsStudies.values().iterator();
        int aCount = 0;
        while(anIterator.hasNext()) {
            if (aCount++ > 0) {
                aBuffer.append("\n");
            }
            aBuffer.append("  ");
            aBuffer.append(anIterator.next().toString());
        }

        if(aCount > 0){
            aBuffer.append("\n");
        }

        aBuffer.append("]");
        return aBuffer.toString();
    }


    /**
     * Terminates this instance and exits the JVM.
     */
    public void shutdown() {
        requestTermination();
        // Daemon threads such as the trash remover and the deletion worker stop with the JVM, so
        // queued deletions may not finish.
        System.exit(0);
    }

    public final void print() {
        System.out.println(toString());
    }

    final Object getTrashBinLock() {
        return itsTrashBinLock;
    }

    /**
     * Resolved on every call, so it follows changes to the cache location. Null when the location
     * cannot be found.
     */
    private static File getCurrentCachePathFile() {
        File aFile;
        try {
            aFile = TorvodorApplicationDirectoryLocator.getCachePathFile().getAbsoluteFile();
        } catch (FileNotFoundException anException) {
            aFile = null;
            itsLogger.error("Unable to get image cache directory", anException);
        }
        return aFile;
    }

    private void processDeletion(boolean theDeleteOnExitOnlyFlag,
            final File theCachePathFile) {
        if (theDeleteOnExitOnlyFlag) {
            performDeletionIfConfigured(theCachePathFile);
        } else {
            performDeletion(theCachePathFile);
        }
    }
}
