/*
 * Caches one study on local disk. run() copies the request and the server list, loads the
 * StudyInfo from the last server, then calls retrieveStudy for each server in turn until the
 * request completes, is interrupted, or reaches its expected image count. retrieveStudy counts
 * files already in the cache and submits each missing instance to a download pool. Each download
 * task, on success, submits a decompression task to a second pool, which writes per-frame
 * renderable files through decompressImageFrames. interrupt() cancels every task, shuts both pools
 * down and sets a flag; preparing() rebuilds the pools at the start of the next pass.
 */
package com.torvodor.client.worklist.core.cache;

import com.torvodor.client.utilities.Interruptible;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.decompression.NDecompressor;
import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.event.TorvodorEvent;
import com.torvodor.event.TorvodorEventData;
import com.torvodor.event.Event;
import com.torvodor.io.SeekableFileInputStream;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.Worker;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.study.query.NonImageServerStudyInfoQuery;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.MimeTypeUtil;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMInstanceClassifier;
import com.torvodor.util.FatalFileTransferException;
import com.torvodor.util.FileDecompressionStatistics;
import com.torvodor.util.Interruptor;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.MammoUtils;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Class StudyCacher. In the most general sense, given a request to cache a
 * study locally, it determines the appropriate server for retrieval and
 * retrieves the study.
 * 
 */
public class StudyCacher
implements Runnable, Interruptible, Interruptor
{
    /**
     * Written by setRequest and read once, under this object's lock, at the start of run(); if it
     * is still null there, run() throws before doing any work.
     */
    private StudyCachingRequest itsRequest;
    /**
     * Shared list that run() copies while holding the list's own monitor. The last entry is
     * treated as the primary server, and logStudyAccess reads entry 0 as the alternate server.
     */
    private final List<ServerInfo> itsServers;
    /**
     * Root directory for cached instance files; the download tasks and retrieveStudy build their
     * FileLocator paths from it.
     */
    private File itsCacheRoot;

    // Defaults for notification intervals.
    private int itsNotificationIntervalImageCount = 5;
    // Default interval is ~5 secs.
    private int itsNotificationIntervalMillis = 5000;

    public final static String LOSSLESS_SUFFIX = "_ll";
    /**
     * Guarded by this object's lock through isInterrupted, interrupt and clearInterrupted.
     * interrupt() sets it, and only preparing() clears it, after new pools have been built.
     */
    private boolean itsInterrupted;

    /**
     * A null value turns logStudyAccess into a no-op, so no caching-finished event is sent.
     */
    private String itsLogServer;
    private static String itsHostname;
    private String itsUser;
    /**
     * Taken from the static counter in getNextID, so each instance created in this JVM gets a
     * different, increasing value.
     */
    private final long itsID;

    /**
     * Thread pool whose workers can be held back between tasks: a worker about to start a task
     * waits while the paused flag is set. A task that has already started runs to its end.
     */
    private static class PausableThreadPoolExecutor extends ThreadPoolExecutor
    {
        private final Object pauseLock = new Object( );
        private boolean paused = false;

        public PausableThreadPoolExecutor(int corePoolSize,
                int maximumPoolSize,
                long keepAliveTime,
                TimeUnit unit,
                BlockingQueue<Runnable> workQueue,
                ThreadFactory threadFactory)
        {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                    workQueue, threadFactory);
        }

        /**
         * Runs on the worker thread just before each task. While paused, the thread waits on
         * pauseLock; setPaused(false) wakes it at once, and the timed wait also rechecks the flag
         * at least every 10 seconds.
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r)
        {
            super.beforeExecute(t, r);

            synchronized(pauseLock)
            {
                try
                {
                    // The loop, rather than a single wait, covers spurious wakeups and a pause
                    // that is set again before the thread gets the lock.
                    while( paused )
                    {
                        pauseLock.wait(10000); // Poll every 10 seconds.
                    }
                }
                catch(InterruptedException ie)
                {
                    // Object.wait clears the thread's interrupt status when it throws, so the
                    // status is set again here. The task then starts with the interrupt visible,
                    // even if the pool is still paused.
                    t.interrupt( );
                }
            }
        }

        /**
         * Changes the flag only when it differs. notifyAll is sent only on unpausing, because only
         * that change can release waiting workers.
         */
        public void setPaused(boolean thePaused)
        {
            synchronized(pauseLock)
            {
                if (thePaused != paused)
                {
                    paused = thePaused;
                    if( !thePaused )
                    {
                        pauseLock.notifyAll( );
                    }
                }
            }
        }

        /**
         * The flag is read under pauseLock so that the caller sees the last value written by
         * setPaused on another thread.
         */
        public boolean getPaused()
        {
            boolean paused;

            synchronized(pauseLock)
            {
                paused = this.paused;
            }

            return(paused);
        }
    }

    /**
     * Result of both kinds of task. A byte count of -1 marks a task that failed or was cancelled,
     * and retrieveStudy's wait loop tests for that value.
     */
    private static class CallableResult
    {
        private final Long itsByteProcessed;
        private final String itsSopInstanceUid;
        private final boolean itsRetrieveLossless;
        private boolean itsIsCancelled;

        public CallableResult(Long theByteProcessed,
                String theSopInstanceUid,
                boolean theRetrieveLossless,
                boolean theIsCancelled)
        {
            itsByteProcessed = theByteProcessed;
            itsSopInstanceUid = theSopInstanceUid;
            itsRetrieveLossless = theRetrieveLossless;
            itsIsCancelled = theIsCancelled;
        }

        public Long getByteProcessed() { return(itsByteProcessed); }
        public String getSopInstanceUid() { return(itsSopInstanceUid); }
        public boolean getRetrieveLossless() { return(itsRetrieveLossless); }
        public boolean isCancelled() { return itsIsCancelled; }
    }

    /**
     * Download task for one instance. It fetches the instance's files into the cache, and on
     * success hands a FileDecompressingCallable to the decompression pool. It returns the cached
     * byte count, or -1 when nothing usable was cached or the task was cancelled.
     */
    private class FileCopyingAndDecompressionSubmittingCallable
    implements Callable<CallableResult>
    {
        private final DICOMInstance itsDicomInstance;
        private final String itsRootUrl;
        private final String itsAuthorization;
        private final boolean itsLossless;
        private final boolean itsUseCache;
        private final FileDecompressionStatistics itsFileDecompressionStatistics;
        /**
         * Rebuilt inside call() after the MIME type is set on the instance, so that later path
         * lookups and deleteFiles use a locator created from the updated instance.
         */
        private FileLocator itsCacheLocator;
        /**
         * Volatile because cancelOpertion is called from the thread running cancelOperations,
         * while call() reads the flag on a pool worker thread.
         */
        private volatile boolean itsCancelled = false;

        public FileCopyingAndDecompressionSubmittingCallable(
                DICOMInstance theDicomInstance,
                String theRootUrl,
                String theAuthorization,
                boolean islossless,
                boolean isUseCache,
                FileDecompressionStatistics theFileDecompressionStatistics)
        {
            itsDicomInstance = theDicomInstance;
            itsRootUrl = theRootUrl;
            itsLossless = islossless;
            itsUseCache = isUseCache;
            itsAuthorization = theAuthorization;
            itsFileDecompressionStatistics = theFileDecompressionStatistics;
            itsCacheLocator = new FileLocator(
                    itsDicomInstance,
                    itsCacheRoot.getAbsolutePath(),
                    itsRootUrl,
                    "",
                    itsLossless);
        }

        /**
         * Sets only the flag. call() checks it before starting, after the header download and
         * before submitting decompression; a transfer already inside the loader is not stopped by
         * it.
         */
        public void cancelOpertion() { itsCancelled = true; }

        /**
         * Takes one of two paths, chosen by whether the owner of the instance's owner has a
         * virtual location. Only when success is true and the task was not cancelled is
         * decompression submitted.
         */
        public CallableResult call()
        throws Exception
        {
            try
            {

                boolean success = false;
                String aMIMEType = null;
                final boolean isVirtualLocationsSpecified =
                        !StringUtils.isNullOrEmpty(
                                itsDicomInstance.getOwner().getOwner().getVirtualLocation());

                // A task cancelled while still queued returns -1 here, without touching the
                // network or the disk.
                if (itsCancelled)
                {
                    return new CallableResult(-1L,
                            itsDicomInstance.getServerIndependentSOPInstanceUID(), itsLossless, itsCancelled);
                }

                // Virtual-location path: the DICOM headers are downloaded first, and the transfer
                // syntax read from them chooses what is downloaded next.
                if (isVirtualLocationsSpecified)
                {
                    success = RemoteDicomLoaderManager.getInstance()
                            .downloadAndLoadDICOMHeaders(
                                    itsDicomInstance, itsDicomInstance,
                                    itsRootUrl, itsAuthorization,
                                    itsLossless, itsUseCache,
                                    null);

                    if (success && !itsCancelled)
                    {
                        String transferSyntax = itsDicomInstance.getDICOMObject()
                                .getString("TransferSyntaxUID");

                        if (itsDicomInstance instanceof Image)
                        {
                            aMIMEType = MimeTypeUtil.getMimeType(transferSyntax, (Image)itsDicomInstance);
                            itsDicomInstance.setMIMEType(aMIMEType);
                            itsCacheLocator = new FileLocator(
                                    itsDicomInstance,
                                    itsCacheRoot.getAbsolutePath(),
                                    itsRootUrl,
                                    "",
                                    itsLossless);                            
                            // A non-empty MIME type other than "dcm" or "ddr" means a separate
                            // image file is downloaded. For any other value the full DICOM file is
                            // downloaded, and success means the loader returned a non-null result.
                            if (!StringUtils.isNullOrEmpty(aMIMEType) &&
                                    !"dcm".equals(aMIMEType) &&
                                    !"ddr".equals(aMIMEType))
                            {
                                success = RemoteDicomLoaderManager.getInstance()
                                        .downloadImageFileToDisk(
                                                itsDicomInstance,
                                                itsRootUrl,
                                                itsAuthorization,
                                                itsLossless,
                                                itsUseCache);
                            }
                            else
                            {
                                success = RemoteDicomLoaderManager.getInstance()
                                        .downloadFullDICOMFile(
                                                itsDicomInstance,
                                                itsRootUrl,
                                                itsAuthorization,
                                                itsLossless,
                                                itsUseCache,
                                                null) != null;
                            }
                        }
                        else
                        {
                            // Instances that are not Image get only their headers on this path.
                            // The type "demo" is recorded and the locator rebuilt;
                            // decompressImageFrames later returns 0 when the header's SOP class is
                            // classified as non-image.
                            aMIMEType = "demo";
                            itsDicomInstance.setMIMEType(aMIMEType);
                            itsCacheLocator = new FileLocator(
                                    itsDicomInstance,
                                    itsCacheRoot.getAbsolutePath(),
                                    itsRootUrl,
                                    "",
                                    itsLossless);
                        }
                    }
                }
                else if (!itsCancelled)
                {
                    success = RemoteDicomLoaderManager.getInstance()
                            .downloadImageFileToDisk(
                                    itsDicomInstance,
                                    itsRootUrl,
                                    itsAuthorization,
                                    itsLossless,
                                    itsUseCache);

                    MimeTypeUtil.MIMETypeInfo mimeTypeInfo = MimeTypeUtil.getMIMETypeInfo(itsDicomInstance, itsLossless, false);

                    aMIMEType = mimeTypeInfo.getMimeType();

                    if (success && !"dcm".equals(aMIMEType))
                    {
                        success = RemoteDicomLoaderManager.getInstance()
                                .downloadDICOMHeader(
                                        itsDicomInstance, 
                                        itsRootUrl,
                                        itsAuthorization,
                                        itsUseCache,  
                                        itsLossless,
                                        null);
                    }
                }

                // Runs on this pool worker before call() returns. So by the time retrieveStudy
                // takes this download's future, the decompression counter has already been raised,
                // and its wait loop cannot see both counters at zero while this decompression is
                // still pending.
                if (success && !itsCancelled)
                {
                    FileDecompressingCallable aDecompressingCallable = new FileDecompressingCallable(itsDicomInstance,
                            itsCacheLocator.getCachedImageFile(),
                            itsCacheLocator.getCachedDemoFile(),
                            aMIMEType,
                            itsLossless,
                            itsFileDecompressionStatistics);

                    // Holds the StudyCacher lock so that the submit, the counter increment and the
                    // list entry happen together relative to interrupt() and cancelOperations,
                    // which take the same lock.
                    synchronized(StudyCacher.this)
                    {
                        itsFileDecompressionService.submit(aDecompressingCallable);
                        itsFileDecompressionsInProgress.incrementAndGet();
                        itsDecompressingCallables.add(aDecompressingCallable);
                    }

                    // Calculate the total number of bytes cached as sum of
                    // source and destination file sizes.
                    //
                    long aTotalCachedBytes = 0;
                    // Example: an image file of 400000 bytes and a header file of 20000 bytes give
                    // 420000 for a MIME type other than "dcm". For "dcm" only the 400000 bytes of
                    // the image file count, and a file that does not exist adds nothing.
                    if( itsCacheLocator.getCachedImageFile().exists() )
                    {
                        aTotalCachedBytes = itsCacheLocator.getCachedImageFile().length();
                    }
                    if( itsCacheLocator.getCachedDemoFile().exists() )
                    {
                        if( !"dcm".equals(aMIMEType))
                        {
                            aTotalCachedBytes += itsCacheLocator.getCachedDemoFile().length();
                        }
                    }

                    return new CallableResult(aTotalCachedBytes,
                            itsDicomInstance.getServerIndependentSOPInstanceUID(),
                            itsLossless, itsCancelled);
                }
                else if (success && itsCancelled)
                    deleteFiles();

                // Reached when a download failed, or when the task was cancelled before or during
                // the download; in both cases the result carries -1.
                return new CallableResult(-1L,
                        itsDicomInstance.getServerIndependentSOPInstanceUID(),
                        itsLossless, itsCancelled);
            }
            catch(Exception anException)
            {
                if (anException instanceof InterruptedException)
                    itsStatisticsLogger.debug(anException.getMessage(), anException);
                else
                    itsStatisticsLogger.error(anException.getMessage(), anException);

                deleteFiles();

                if (!itsCancelled)
                    throw anException;

                return(new CallableResult(-1L,
                        itsDicomInstance.getServerIndependentSOPInstanceUID(),
                        itsLossless, itsCancelled));
            }
        }

        /**
         * Removes the image and header files at the current locator paths. Delete failures are
         * ignored, because this runs while a task is already failing or being abandoned.
         */
        private void deleteFiles()
        {
            if (itsCacheLocator.getCachedImageFile().exists())
            {
                try
                {
                    itsLogger.info("Deleting file " + itsCacheLocator.getCachedImageFile().getAbsolutePath());
                    itsCacheLocator.getCachedImageFile().delete();
                }
                catch(Exception ignored) { }
            }

            if (itsCacheLocator.getCachedDemoFile().exists())
            {
                try
                {
                    itsLogger.info("Deleting file " + itsCacheLocator.getCachedDemoFile().getAbsolutePath());
                    itsCacheLocator.getCachedDemoFile().delete();
                }
                catch(Exception ignored) { }
            }
        }
    }

    /**
     * Decompression task for one downloaded instance. It calls decompressImageFrames and returns
     * its byte count, or -1 if it was cancelled before starting or while failing.
     */
    private class FileDecompressingCallable
    implements Callable<CallableResult>
    {
        private final DICOMInstance itsDICOMInstance;
        private final File itsDestinationFile;
        private final File itsDICOMHeaderDestinationFile;
        private final String itsMIMEType;
        private final boolean itsRetrieveLosslessFlag;
        private final FileDecompressionStatistics itsFileDecompressionStatistics;
        private volatile boolean itsCancelled = false;

        public FileDecompressingCallable(DICOMInstance theDICOMInstance,
                File theDestinationFile,
                File theDICOMHeaderDestinationFile,
                String theMIMEType,
                boolean theRetrieveLosslessFlag,
                FileDecompressionStatistics theFileDecompressionStatistics)
        {
            itsDICOMInstance = theDICOMInstance;
            itsDestinationFile = theDestinationFile;
            itsDICOMHeaderDestinationFile = theDICOMHeaderDestinationFile;
            itsMIMEType = theMIMEType;
            itsRetrieveLosslessFlag = theRetrieveLosslessFlag;
            itsFileDecompressionStatistics = theFileDecompressionStatistics;
        }

        public void cancelOperation() { itsCancelled = true; }

        public CallableResult call()
        {
            if (itsCancelled)
            {
                return(new CallableResult(-1L,
                        itsDICOMInstance.getServerIndependentSOPInstanceUID(),
                        itsRetrieveLosslessFlag, itsCancelled));
            }

            try
            {
                // The header file given by the download task is read as the DICOM header when it
                // is non-null. Otherwise the image file itself is used as the header source.
                Long decompressed = decompressImageFrames(itsDICOMInstance,
                        (itsDICOMHeaderDestinationFile == null) ? 
                                itsDestinationFile : itsDICOMHeaderDestinationFile,
                                itsDestinationFile,
                                itsMIMEType,
                                itsRetrieveLosslessFlag,
                                itsFileDecompressionStatistics);

                return(new CallableResult(decompressed,
                        itsDICOMInstance.getServerIndependentSOPInstanceUID(),
                        itsRetrieveLosslessFlag, itsCancelled));
            }
            catch(Exception ex)
            {
                if (itsCancelled)
                    return new CallableResult(-1L,
                            itsDICOMInstance.getServerIndependentSOPInstanceUID(),
                            itsRetrieveLosslessFlag, itsCancelled);

                throw ex;
            }
        }
    }

    /**
     * Unbounded queue, so with core size equal to maximum size the pool never grows beyond its
     * core threads and extra tasks simply wait here. It is reused, after clear(), each time
     * createExcutionServices builds a new pool.
     */
    private LinkedBlockingQueue<Runnable> itsFileDownloadQueue =
            new LinkedBlockingQueue<Runnable>();
    /**
     * Raised for each download submitted by retrieveStudy and lowered as each download future is
     * taken. It is set to 0 by interrupt() and by preparing().
     */
    private final AtomicInteger itsFileDownloadsInProgress =
            new AtomicInteger(0);
    private int itsMaxDownloadThreads;
    private PausableThreadPoolExecutor itsFileDownloadExecutor;
    private ExecutorCompletionService<CallableResult> itsFileDownloadService;
    /**
     * Live download tasks, kept so that cancelOperations can flag them. They are cleared at the
     * end of every pass and by cancelOperations.
     */
    private final ArrayList<FileCopyingAndDecompressionSubmittingCallable> itsFileDownloadAndDecompressingCallables =
            new ArrayList<FileCopyingAndDecompressionSubmittingCallable>();
    private final LinkedBlockingQueue<Runnable> itsFileDecompressionQueue =
            new LinkedBlockingQueue<Runnable>();
    /**
     * Raised by download tasks on pool worker threads and lowered by retrieveStudy on the caller's
     * thread, which is why it is atomic.
     */
    private final AtomicInteger itsFileDecompressionsInProgress =
            new AtomicInteger(0);

    private int itsMaxDecompressionThreads;
    private PausableThreadPoolExecutor itsFileDecompressionExecutor;
    private ExecutorCompletionService<CallableResult> itsFileDecompressionService;
    private final ArrayList<FileDecompressingCallable> itsDecompressingCallables =
            new ArrayList<FileDecompressingCallable>();

    /**
     * Reads and writes of both thread limits are synchronized with createExcutionServices, which
     * sizes newly built pools from these fields, so a value set here also applies after a rebuild.
     */
    public synchronized int getMaxDownloadThreads() { return(itsMaxDownloadThreads); }
    /**
     * Unlike the constructor, applies no bounds. When growing, the maximum is raised before the
     * core size, because ThreadPoolExecutor refuses a core size above the maximum. Example: 4 to 8
     * sets max 8, core 8, max 8; 8 to 2 sets core 2, then max 2.
     */
    public synchronized void setMaxDownloadThreads(int theMaxDownloadThreads)
    {
        itsMaxDownloadThreads = theMaxDownloadThreads;
        if (itsMaxDownloadThreads > itsFileDownloadExecutor.getMaximumPoolSize())
            itsFileDownloadExecutor.setMaximumPoolSize(itsMaxDownloadThreads);
        itsFileDownloadExecutor.setCorePoolSize(itsMaxDownloadThreads);
        itsFileDownloadExecutor.setMaximumPoolSize(itsMaxDownloadThreads);
    }

    public synchronized int getMaxDecompressionThreads()
    { return(itsMaxDecompressionThreads); }

    /**
     * Sets the core size and then the maximum size to the same value, so the decompression pool
     * stays fixed-size like the download pool.
     */
    public synchronized void setMaxDecompressionThreads(int theMaxDecompressionThreads)
    {
        itsMaxDecompressionThreads = theMaxDecompressionThreads;
        itsFileDecompressionExecutor.setCorePoolSize(itsMaxDecompressionThreads);
        itsFileDecompressionExecutor.setMaximumPoolSize(itsMaxDecompressionThreads);
    }

    private static final Logger itsLogger = Logger.getLogger(StudyCacher.class);
    /**
     * A logger of its own, named after the nested statistics interface, so that statistics output
     * can be switched on or off apart from itsLogger.
     */
    private static final Logger itsStatisticsLogger = Logger.getLogger(StudyCachingStatisticsLogging.class);

    /**
     * Static and synchronized, so two cachers built at the same moment never get the same ID.
     */
    private static synchronized long getNextID() { return itsSequenceNumber++; }
    private static long itsSequenceNumber;

    // Determine the local host name, falling back to its address.
    static
    {
        try
        {
            InetAddress anAddress = InetAddress.getLocalHost();
            if ((anAddress != null) && ((itsHostname = anAddress.getHostName()) == null))
            {
                itsHostname = anAddress.getHostAddress();
            }
        }
        catch (Exception anException)
        {
            itsLogger.error("During static initialization block", anException);
        }
    }

    public long getID() { return itsID; }

    /**
     * Builds new pools and completion services, replacing any earlier ones, for example pools that
     * interrupt() shut down. The worker threads are daemons, so they never keep the JVM alive.
     * Core threads may time out, so an idle cacher holds no threads after 60 seconds.
     */
    private synchronized void createExcutionServices()
    {
        itsFileDownloadQueue.clear();
        itsFileDownloadExecutor =
                new PausableThreadPoolExecutor(itsMaxDownloadThreads,
                        itsMaxDownloadThreads,
                        60L, TimeUnit.SECONDS,
                        itsFileDownloadQueue, new ThreadFactory()
                {
                    public Thread newThread(Runnable theRunnable)
                    {
                        Thread aThread = new Thread(theRunnable, "WFAFileDownloader");
                        aThread.setDaemon(true);
                        return(aThread);
                    }
                });
        itsFileDownloadExecutor.allowCoreThreadTimeOut(true);
        // Each new completion service (here and for decompression below) makes its own completion
        // queue, so a new pass never takes a stale future from an interrupted one.
        itsFileDownloadService = 
                new ExecutorCompletionService<CallableResult>(itsFileDownloadExecutor);

        itsFileDecompressionQueue.clear();
        itsFileDecompressionExecutor =
                new PausableThreadPoolExecutor(itsMaxDecompressionThreads,
                        itsMaxDecompressionThreads,
                        60L, TimeUnit.SECONDS,
                        itsFileDecompressionQueue, new ThreadFactory()
                {
                    public Thread newThread(Runnable theRunnable)
                    {
                        Thread aThread = new Thread(theRunnable,"WFAFileDecompressor");
                        aThread.setDaemon(true);
                        return(aThread);
                    }
                });
        itsFileDecompressionExecutor.allowCoreThreadTimeOut(true);
        itsFileDecompressionService =
                new ExecutorCompletionService<CallableResult>(itsFileDecompressionExecutor);

    }
    /**
     * Instantiates a new study cacher.
     * 
     * @param theServers
     *            the the collection of servers to be processed in turn until
     *            the study is transferred or we exhaust the list
     */
    public StudyCacher(List<ServerInfo> theServers,
            File theCacheRoot,
            String theLogServer,
            String theUser)
    {
        // Both thread limits come from local preferences with a default of 4 and are kept between
        // 1 and four times the processor count. Example: on 8 processors a preference of 50
        // becomes 32 and a preference of 0 becomes 1.
        itsID = getNextID();
        itsRequest = null;
        itsServers = theServers;
        itsCacheRoot = theCacheRoot;

        itsLogServer = theLogServer;
        itsUser = theUser;

        itsMaxDownloadThreads =
                PreferenceManager.getInstance().getLocalPreferencesAsInt
                ("wl.autocaching.download.threads", 4);

        if (itsMaxDownloadThreads < 1)
            itsMaxDownloadThreads = 1;

        if (itsMaxDownloadThreads > 
        (Runtime.getRuntime().availableProcessors() * 4))
            itsMaxDownloadThreads = Runtime.getRuntime().availableProcessors() * 4;

        itsMaxDecompressionThreads =
                PreferenceManager.getInstance().getLocalPreferencesAsInt
                ("wl.autocaching.decompression.threads", 4);

        if (itsMaxDecompressionThreads < 1)
            itsMaxDecompressionThreads = 1;
        if (itsMaxDecompressionThreads >
        (Runtime.getRuntime().availableProcessors() * 4))
            itsMaxDecompressionThreads = 
            Runtime.getRuntime().availableProcessors() * 4;

        // The pools are built here, so setPaused, interrupt and the thread setters can rely on
        // them being non-null.
        createExcutionServices();
    }

    public synchronized void setRequest(StudyCachingRequest theRequest)
    { itsRequest = theRequest; }

    /**
     * Attempt to retrieve the study.
     */
    public void run()
    {
        // Drives the caching of the request's study over all servers and always leaves the request
        // in a completed state. The final status, the exception and the fatal flag are recorded,
        // observers are notified once, and the access and statistics are logged.
        StudyCachingRequest aRequest;

        synchronized ( this )
        {
            aRequest = itsRequest;
        }

        if( aRequest == null )
        {
            throw new RuntimeException("null request");
        }

        // Retrieve images for this study at a lowered priority.
        ArrayList<ServerInfo> aServerList = null;
        StudyInfo aStudyInfo = null;
        try
        {
            // A private copy taken under the list's monitor lets the loops index the servers
            // safely, even if other code holding that monitor changes the shared list.
            synchronized( itsServers)
            {
                aServerList = new ArrayList<ServerInfo>(itsServers.size());
                aServerList.addAll(itsServers);
            }

            // Each server's transferred-image counter is reset, so counts from an earlier run of
            // the same request do not carry over.
            for( int aServerIndex = 0; aServerIndex < aServerList.size(); aServerIndex++ )
            {
                aRequest.setTransferredImageCount(aServerIndex, 0);
            }

            // Read once, so that the mismatch check after the loop can tell whether the request's
            // expected count changed during the transfer.
            int anExpectedImageCount = aRequest.getExpectedImageCount( );

            // The last server is the primary one, go get and parse
            // the StudyInfo to get a list of images.
            ServerInfo aPrimaryServer = aServerList.get(aServerList.size( ) - 1);
            String aStudyInstanceUID = aRequest.getStudyInstanceUID( );

            File[] aStudyDirectoryReturnList = new File[1];

            // The priority is lowered by one step unless it is already at the minimum, and the
            // finally block below restores the saved value even when the loop throws.
            int aPriority = Thread.currentThread().getPriority();

            try
            {
                if (aPriority > Thread.MIN_PRIORITY)
                {
                    try { Thread.currentThread().setPriority(aPriority - 1); }
                    catch(Exception ignored) { }
                }

                // The StudyInfo from the primary server is handed only to the pass for the last
                // index. Passes for other servers query their own server inside retrieveStudy. A
                // failure here throws and skips every pass.
                aStudyInfo = getStudyInfo(aPrimaryServer, aStudyInstanceUID,
                        aStudyDirectoryReturnList);

                // Shared by all passes: a SOP instance whose decompression finished in an earlier
                // pass counts as cached in later passes and is not downloaded again.
                Set<String> aCachedSOPs = new HashSet<String>();
                for (int aServerIndex = 0;
                        (!aRequest.isCompletedOkOrInterrupted()) &&
                        (aServerIndex < aServerList.size());
                        aServerIndex++)
                {
                    ServerInfo aServer = aServerList.get( aServerIndex );
                    byte aCompletionStatus =
                            retrieveStudy(aServerIndex,
                                    aRequest,
                                    aServer,
                                    itsCacheRoot.getAbsolutePath(),
                                    ((aServerIndex == (aServerList.size() - 1)) ?
                                            aStudyInfo : null),
                                            aCachedSOPs);

                    // The next server is tried, without recording this pass's status, while the
                    // request is not interrupted, the pass did not return 4, servers remain and
                    // fewer images than expected are cached. Example: expected 100, three servers,
                    // first pass caches 60 with status 2, so the loop moves on to index 1. An
                    // error on a non-last server is also passed over, and the next pass clears its
                    // exception.
                    if ((!aRequest.isCompletedInterrupted()) &&
                            (aCompletionStatus != 4) &&
                            (aServerIndex < (aServerList.size() - 1)) &&
                            (aRequest.getCachedImageCount() < 
                            anExpectedImageCount))
                    {
                        continue;  // There are still more servers to check.
                    }

                    // Recording the status here is what the loop condition tests, so a recorded OK
                    // or interrupted completion ends the loop.
                    aRequest.setStatus(aCompletionStatus);

                    if (aRequest.isCompletedOk())
                        CachedImageCount.destroyCachedImageCountInstance();

                    if (aRequest.isCompletedError() &&
                            (aRequest.getException() instanceof 
                                    StudyCacherFatalException))
                    {
                        aRequest.setFatalError(true);
                    }
                }
            }
            finally
            {
                try { Thread.currentThread().setPriority(aPriority); }
                catch (Exception ignored) { }

                // Runs after every pass, including a failed one, so the cache manager recomputes
                // the size of the study's cache entry.
                StudyCacheManagerServiceInvoker.getInstance().
                setStatusAutocachedComputeSize(aStudyInstanceUID);
            }

            // Flags a study whose query returned fewer instances than expected once all the
            // queried instances are cached. Example: expected 120, query 100, cached 100 sets the
            // flag; if the request's expected count has meanwhile changed from 120, the flag is
            // cleared again.
            int aQueryImageCount = aRequest.getQueryImageCount();
            if ((aQueryImageCount > 0) &&
                    (aRequest.getCachedImageCount() >= aQueryImageCount) &&
                    (aQueryImageCount < anExpectedImageCount))
            {
                aRequest.setImageCountQueryImageCountMismatch(true);
    
                // A little uncertainty may creep into this calculation
                // due to concurrent updates but the calculation isn't that
                // critical.  The main thing is to make sure that we eventually
                // question the mismatch later iff it no longer exists.
                // That is, as soon as we reach the expected
                // image count, we'll be resyncing.
                //
                if (aRequest.getExpectedImageCount() != anExpectedImageCount)
                {
                    aRequest.setImageCountQueryImageCountMismatch(false);
                }
            }
        }
        catch(Exception e)
        {
            Exception anException = e;
            if (!aRequest.isCompleted())
            {
                // Request wasn't marked as completed yet so record the
                // exception, wrapping unexpected ones as fatal.
                //
                if (!(anException instanceof StudyCacherException))
                    anException = new StudyCacherFatalException(
                            "Caught unexpected exception while processing request", anException);

                aRequest.setException((StudyCacherException)anException);
            }
            else
            {
                // Request was already marked as completed, just log the
                // exception.
                //
                itsLogger.info("Study caching exception after completion", anException);
            }
        }
        finally
        {
            // Frees the StudyInfo loaded from the primary server; retrieveStudy frees only the
            // ones it queried itself.
            if( aStudyInfo != null )
            {
                aStudyInfo.freeInstance();
            }

            if (!aRequest.isCompleted())
            {
                // Study transfer wasn't marked as completed for some reason.
                // This shouldn't happen so mark it here.  If no exception
                // was set, set a non-specific exception and set the fatal
                // error flag.
                //
                aRequest.setStatus((byte) 3);

                if (aRequest.getException() == null)
                {
                    StudyCacherException anException =
                            new StudyCacherFatalException("Transfer completed but request not marked as completed");
                    aRequest.setException(anException);
                }

                if (aRequest.getException() instanceof StudyCacherFatalException)
                    aRequest.setFatalError(true);
            }

            itsLogger.info("Study caching for " + aRequest.getStudyInstanceUID()
                    + " completed with status: " +
                    StudyCachingRequest.statusToString(aRequest.getStatus()));

            // Always sends one final notification, whatever the outcome, after the status and
            // exception have been settled above.
            aRequest.notifyObservers();

            if (aRequest.getTotalTransferredImageCount() > 0)
            {
                // One or more images were actually transferred, log this
                // transfer.
                logStudyAccess(aRequest);
            }

            if (itsStatisticsLogger.isInfoEnabled())
            {
                // When the first server copy was not made, aServerList is still null at this point
                // and is passed on as it is.
                itsStatisticsLogger.info(
                        aRequest.getFormattedRequestStatistics("", aServerList));
            }
        }
    }

    /**
     * Pauses or resumes both pools together. Only tasks that have not started yet are held back.
     */
    public synchronized void setPaused(boolean thePaused)
    {
        itsFileDownloadExecutor.setPaused(thePaused);
        itsFileDecompressionExecutor.setPaused(thePaused);
    }

    /**
     * True only when both pools are paused, so a half-applied pause reads as not paused.
     */
    public synchronized boolean getPaused()
    {
        return(itsFileDownloadExecutor.getPaused() &&
                itsFileDecompressionExecutor.getPaused());
    }

    /**
     * Attempt to retrieve the study from the given server.
     * 
     * @param theServerIndex
     *            the index of the server in the server list
     * @param theRequest
     *            the request
     * @param theServer
     *            the server to retrieve from
     * @param theCacheRoot
     *            the cache root path
     * @param theStudyInfo
     *            the study info, or null to query it from the server
     * @param theCachedSOPs
     *            the SOP instance UIDs already cached
     * @return the completion status
     */
    private byte retrieveStudy(int theServerIndex,
            StudyCachingRequest theRequest,
            ServerInfo theServer,
            String theCacheRoot,
            StudyInfo theStudyInfo,
            Set<String> theCachedSOPs)
    {
        // Runs one pass over a single server. It counts files already cached, submits the missing
        // ones, waits for every download and decompression, and records the study size. It returns
        // 2 on normal completion, 3 on error, 4 when interrupted results were seen and 5 when no
        // Study could be loaded.
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug(String.format("start processing cache downloding from server: %s for study: %s. ",
                    theServer.getURL().toString(), theRequest.getStudyInstanceUID()));
        }

        // Clears leftovers from an earlier pass, and rebuilds the pools if an earlier interrupt
        // shut them down, before any task is submitted.
        preparing();

        ExecutorCompletionService<CallableResult> aFileDownloadService;

        // The service reference is captured under the lock because preparing can replace it; this
        // pass submits to and takes from this single instance.
        synchronized(this) {aFileDownloadService = itsFileDownloadService;}

        // Status 1 marks the pass as running. The exception is cleared so that an error from an
        // earlier server does not remain on the request.
        theRequest.setStatus((byte) 1);
        theRequest.setException(null);

        long aRequestTime = System.nanoTime();

        byte aCompletionStatus = 1;
        boolean isStudyInfoGrabbedHere = false;

        int aCachedImageCount = 0;
        int aLosslessCachedImageCount = 0;
        int aLossyCachedImageCount = 0;
        long aTotalCachedBytes = 0;
        int aWorklistEntryCachedImageCount = theRequest.getWorklistEntryCachedImageCount();

        // A worklist count larger than the expected count is ignored. Example: worklist 40 and
        // expected 100 means notifications begin once 40 images are counted; worklist 120 and
        // expected 100 becomes 0, so notifications may begin with the first image.
        if (aWorklistEntryCachedImageCount > theRequest.getExpectedImageCount())
            aWorklistEntryCachedImageCount = 0;

        String aStudyInstanceUID = theRequest.getStudyInstanceUID();

        try
        {
            // These are local variables despite their names; they record when, and at which
            // transferred count, the last progress notification was sent.
            long itsLastNotificationTime = System.currentTimeMillis();
            int itsLastNotificationImageCount = 0;

            boolean aRetrieveLosslessFlag = false;

            // An explicit request wins. Otherwise lossless is chosen when the user may view
            // lossless and either views it by default or has no lossy access. Example: lossless
            // allowed, not by default and no lossy access gives lossless.
            if (theRequest.getLosslessRequested() != null)
                aRetrieveLosslessFlag = theRequest.getLosslessRequested().booleanValue();
            else if (PreferenceManager.getInstance().hasPrivilege("vw.canviewlossless") &&
                    (PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault") ||
                            !PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy")))
                aRetrieveLosslessFlag = true;

            // Passes for non-last servers query their own server. Such a StudyInfo is marked so
            // that the final finally block frees it.
            if (theStudyInfo == null)
            {
                File[] aStudyDirectoryReturnList = new File[1];
                theStudyInfo = getStudyInfo(theServer, aStudyInstanceUID,
                        aStudyDirectoryReturnList);

                isStudyInfoGrabbedHere = true;
            }
            Study aStudy = ((theStudyInfo == null) ? null : theStudyInfo.getStudy());
            if (aStudy == null)
            {
                // Without a Study there is nothing to cache; the finally block still records the
                // elapsed time and a cached count of 0.
                aCompletionStatus = 5;
                return(aCompletionStatus);
            }

            boolean loadForProcessingMGImages =
                    PreferenceManager.getInstance().
                    getPreferenceForModalityAsBoolean("loadForProcessingImages", "MG", false);

            // Retrieve the images. Note, this can be rerun and past retries
            // will be taken due to the file cache.
            //
            int aQueryImageCount = 0;
            // Left at -1 unless the whole pass succeeds, so run()'s mismatch check, which needs a
            // positive count, ignores failed passes.
            theRequest.setQueryImageCount(-1);
            boolean aDICOMInstanceTransferred = false;
            Exception aThrownException = null;

            // Index 0 walks image series and their images, and index 1 walks non-image series and
            // their instances, using the same counting and submitting code.
            for( int aTypeIndex = 0; aTypeIndex < 2; aTypeIndex++ )
            {
                int aSeriesCount =
                        ((aTypeIndex == 0) ?
                                aStudy.getSeriesCount() : aStudy.getNonImageSeriesCount());

                for( int aSeriesIndex = 0;
                !isInterrupted() &&
                (aSeriesIndex < aSeriesCount);
                aSeriesIndex++ )
                {
                    Series aSeries =
                            ((aTypeIndex == 0) ?
                                    aStudy.getSeries( aSeriesIndex ) :
                                        aStudy.getNonImageSeries( aSeriesIndex ));

                    boolean isMGSeries =
                            "MG".equals(aSeries.getModality());

                    int aDICOMInstanceCount =
                            ((aTypeIndex == 0) ?
                                    aSeries.getImageCount() :
                                        aSeries.getNonImageInstanceCount());

                    for( int aDICOMInstanceIndex = 0;
                    !isInterrupted() &&
                    (aDICOMInstanceIndex < aDICOMInstanceCount);
                    aDICOMInstanceIndex++ )
                    {
                        DICOMInstance aDICOMInstance =
                                ((aTypeIndex == 0) ?
                                        aSeries.getImage( aDICOMInstanceIndex ) :
                                            aSeries.getNonImageInstance( aDICOMInstanceIndex ));

                        // Mammography for-processing instances are skipped entirely, and left out
                        // of the query count, unless the MG preference asks for them to be loaded.
                        if ((isMGSeries) &&
                                (!loadForProcessingMGImages) &&
                                MammoUtils.isForProcessingInstance(aDICOMInstance))
                        {
                            continue;
                        }

                        // Counts every instance considered, including those already cached, so it
                        // matches what the server query returned after the MG filter.
                        aQueryImageCount++;

                        FileLocator aCacheFileLocator =
                                new FileLocator(
                                        aDICOMInstance,
                                        theCacheRoot,
                                        theServer.getURL().toExternalForm(),
                                        theServer.getAuthorization(),
                                        aRetrieveLosslessFlag);

                        File aDestinationFile = aCacheFileLocator.getCachedImageFile();

                        try
                        {
                            // Make sure the study cache directory exists and
                            // mark the study as being autocached.
                            StudyCacheManagerServiceInvoker.getInstance().
                            mkdirsAndSetStatusAutocaching(aStudyInstanceUID,
                                    aDestinationFile.getParentFile().getPath(), -1L);

                            String aSOPInstanceUID = aDICOMInstance.getServerIndependentSOPInstanceUID();
                            // An empty SOP instance UID cannot key the cached set. The exception
                            // is wrapped in the catch below, which also triggers an interrupt.
                            if(StringUtils.isNullOrEmpty( aSOPInstanceUID ))
                            {                                                            
                                throw new NullPointerException("SOPInstanceUID is null or empty");                       
                            }
                            else
                            {
                                // An instance counts as cached if it was decompressed in an
                                // earlier pass or its destination file exists. File.length()
                                // returns 0 for a missing file, so an instance known only from the
                                // set adds no bytes.
                                if(theCachedSOPs.contains( aSOPInstanceUID ) ||
                                        aDestinationFile.exists())
                                {
                                    aCachedImageCount++;
                                    if (aRetrieveLosslessFlag) 
                                        aLosslessCachedImageCount++;
                                    else
                                        aLossyCachedImageCount++;

                                    aTotalCachedBytes += aDestinationFile.length();
                                }
                                else
                                {

                                    // The request itself is passed as the
                                    // FileDecompressionStatistics, so every decompression adds its
                                    // figures to the request's statistics.
                                    FileCopyingAndDecompressionSubmittingCallable aFileCopyingAndDecompressionSubmittingCallable =
                                            new FileCopyingAndDecompressionSubmittingCallable(aDICOMInstance,
                                                    theServer.getURL().toExternalForm(),
                                                    theServer.getAuthorization(),
                                                    aRetrieveLosslessFlag, true, theRequest);
                                    // Submits only when not interrupted, and holds the same lock
                                    // as interrupt(). No task is therefore handed to a pool that
                                    // shutdownNow has stopped, which would make ThreadPoolExecutor
                                    // reject it.
                                    synchronized(this)
                                    {
                                        if( !isInterrupted() )
                                        {
                                            aFileDownloadService.submit(
                                                    aFileCopyingAndDecompressionSubmittingCallable);
                                            itsFileDownloadsInProgress.incrementAndGet();
                                            itsFileDownloadAndDecompressingCallables.add(
                                                    aFileCopyingAndDecompressionSubmittingCallable);
                                            // With the automation argument present, the pool sizes
                                            // are logged when they equal the configured limits.
                                            if (ViewerApplication.isArgumentPresent("automationMode"))
                                            {
                                                long maxPoolSize = itsFileDownloadExecutor.getMaximumPoolSize();
                                                if (itsMaxDownloadThreads == maxPoolSize)
                                                    itsLogger.info("Maximum download threads count: " + maxPoolSize);
                                                maxPoolSize = itsFileDecompressionExecutor.getMaximumPoolSize();
                                                if (itsMaxDecompressionThreads == maxPoolSize)
                                                    itsLogger.info("Maximum decompression threads count: " + maxPoolSize);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch( Exception anException )
                        {
                            // The exception is stored before it is thrown, so the finally block
                            // sees it and interrupts every task already submitted. The throw
                            // leaves both loops and skips the wait loop and the size update that
                            // follows.
                            throw aThrownException =
                                    new StudyCacherFatalTransferException("Caught exception while processing file \"" +
                                            aDestinationFile.getAbsolutePath() + "\"", 0, anException);
                        }
                        finally
                        {
                            if( aThrownException != null )
                            {
                                itsLogger.info(
                                        "Interrupted because of exception", aThrownException );
                                interrupt();
                            }
                        }
                    }
                }
            }

            // An exception from the bookkeeping in the finally block below is held, so that an
            // exception from the wait loop still propagates. It is rethrown only when the wait
            // loop ended normally.
            Exception finallyException = null;
            try
            {
                // The wait loop alternates between taking one finished download, which blocks, and
                // handling at most one finished decompression. It ends only when both counters
                // reach zero.
                boolean aFileBeingDownloading = (itsFileDownloadsInProgress.get() > 0);
                boolean aFileBeingDecompressing = (itsFileDecompressionsInProgress.get() > 0);

                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("Start processing number of Downloading:  " + 
                            itsFileDownloadsInProgress.get() +
                            " for Study with StudyInstanceUID = " + theRequest.getStudyInstanceUID());
                }
                while( aFileBeingDownloading || aFileBeingDecompressing )
                {
                    if(aFileBeingDownloading)
                    {
                        if (itsLogger.isDebugEnabled())
                        {
                            itsLogger.debug("number of file downloading task: " + itsFileDownloadsInProgress.get()
                                    + " for Study with StudyInstanceUID = " + theRequest.getStudyInstanceUID());
                        }
                        // Blocks until some download finishes. Future.get rethrows a task's
                        // exception wrapped in an ExecutionException, which the catch below
                        // unwraps.
                        Future<CallableResult> aResult = aFileDownloadService.take();

                        CallableResult aDownloadResult = aResult.get();
                        aFileBeingDownloading = (itsFileDownloadsInProgress.decrementAndGet() > 0);
                        
                        // A -1 download while interrupted sets status 4 and leaves the loop with
                        // results still pending. A -1 otherwise becomes an exception, which the
                        // catch below turns into a fatal transfer error.
                        if (aDownloadResult.getByteProcessed() == -1)
                        {
                            if (isInterrupted())
                            {
                                aCompletionStatus = 4;
                                if (itsLogger.isDebugEnabled())
                                {
                                    itsLogger.error("In processing downloading result, the return value is -1 meaning there is a problem " +
                                            "with downloading. thread is interrupted. set the completionStatus to STATUS_COMPLETED_INTERRUPTED. and exit.");
                                }
                                break; // exit processing downloadService result...
                            }
                            if (itsLogger.isDebugEnabled())
                            {
                                itsLogger.error("In processing downloading result, the return value is -1 meaning there is a problem " +
                                        "with downloading. set the completionStatus to STATUS_COMPLETED_ERROR, throw exception and terminate the caching request.");
                            }
                            throw new Exception("Downloading process is failed with returned value -1.");
                        }

                        // Each successful download counts once for this server and once for the
                        // request total, and adds the bytes the task reported.
                        theRequest.incrementTransferredImageCount( theServerIndex );
                        theRequest.incrementTotalTransferredImageCount();
                        aCachedImageCount++;
                        if (aDownloadResult.getRetrieveLossless()) 
                            aLosslessCachedImageCount++;
                        else
                            aLossyCachedImageCount++;
                        aTotalCachedBytes += aDownloadResult.getByteProcessed();
                        aDICOMInstanceTransferred = true;

                        // Notifies when the time interval has passed (5000 ms by default) or when
                        // the image interval is reached (5 by default); a negative interval
                        // disables its rule. Example: last notified at 10 transferred, now 15, so
                        // 15 - 10 = 5 and observers are told.
                        if( aDICOMInstanceTransferred &&
                                (aCachedImageCount >= aWorklistEntryCachedImageCount))
                        {
                            boolean aNotifyNow = false;
                            if ((itsNotificationIntervalMillis >= 0) &&
                                    ((System.currentTimeMillis() - itsLastNotificationTime) >=
                                    itsNotificationIntervalMillis))
                            {
                                aNotifyNow = true;
                            }
                            if (!aNotifyNow && (itsNotificationIntervalImageCount >= 0) &&
                                    ((theRequest.getTransferredImageCount(theServerIndex) -
                                            itsLastNotificationImageCount) >=
                                            itsNotificationIntervalImageCount))
                            {
                                aNotifyNow = true;
                            }

                            if( aNotifyNow )
                            {
                                theRequest.setCachedImageCount(aCachedImageCount);

                                theRequest.notifyObservers( );

                                itsLastNotificationTime = System.currentTimeMillis( );
                                itsLastNotificationImageCount =
                                        theRequest.getTransferredImageCount( theServerIndex );
                            }
                        }
                    }

                    ExecutorCompletionService<CallableResult> aFileDecompressionService;

                    // The counter and the current service are read together under the lock.
                    // Decompressions are submitted from download threads, so the counter can rise
                    // between iterations.
                    synchronized(this)
                    {
                        aFileBeingDecompressing =
                                (itsFileDecompressionsInProgress.get() > 0);
                        aFileDecompressionService = itsFileDecompressionService;
                    }

                    if (aFileBeingDecompressing)
                    {
                        if (itsLogger.isDebugEnabled())
                        {
                            itsLogger.debug("number of decompressing task: " + itsFileDecompressionsInProgress.get()
                                    + " for Study with StudyInstanceUID = " + theRequest.getStudyInstanceUID());
                        }
                        Future<CallableResult> aResultDecompressing = null;
                        // Blocks on take only once no downloads remain. While downloads are
                        // pending it uses poll, so that a slow decompression does not hold up
                        // handling of finished downloads.
                        if( aFileBeingDecompressing && !aFileBeingDownloading )
                        {
                            aResultDecompressing = aFileDecompressionService.take();
                        }
                        else
                        {
                            aResultDecompressing = aFileDecompressionService.poll();
                        }
                        if( aResultDecompressing != null )
                        {
                            CallableResult aDecompressResult = aResultDecompressing.get();
                            aFileBeingDecompressing = 
                                    (itsFileDecompressionsInProgress.decrementAndGet() > 0);
                            if (itsLogger.isDebugEnabled())
                            {
                                itsLogger.debug(String.format("Decompression completed. sopUid: %s,  number tasks remaining: %d.",
                                        aDecompressResult.getSopInstanceUid(), itsFileDecompressionsInProgress.get()));
                            }
                            // A SOP instance enters the cached set only after its decompression
                            // succeeds, so a later pass counts it as cached without downloading it
                            // again.
                            if (aDecompressResult.getByteProcessed() != -1)
                            {
                                aTotalCachedBytes += aDecompressResult.getByteProcessed();
                                if (itsLogger.isDebugEnabled())
                                {
                                    itsLogger.debug("Total cached bytes: "
                                            + Long.toString(aTotalCachedBytes) );
                                }
                                theCachedSOPs.add(aDecompressResult.getSopInstanceUid());
                            } 
                            else
                            {
                                if (isInterrupted())
                                {
                                    aCompletionStatus = 4;
                                    if (itsLogger.isDebugEnabled())
                                    {
                                        itsLogger.error("In processing decompressing result, the return value is -1. and thread is interrupted. " +
                                                "set status to StudyCachingRequest.STATUS_COMPLETED_INTERRUPTED, and exit.  ");
                                    }
                                    break;
                                }
                                else
                                {
                                    if (itsLogger.isDebugEnabled())
                                    {
                                        itsLogger.error("In processing decompressing result, the return value is -1 meaning there is a problem with decompressing. " +
                                                "throw exception and terminate the caching request. ");
                                    }
                                    throw new Exception("File decompressing has problems with returned  value -1.");
                                }

                            }
                        }
                    }
                }
            }
            catch (Exception anException)
            {
                try
                {
                    // The exception from Future.get wraps the task's own exception as its cause. A
                    // StudyCacherException or FatalFileTransferException is rethrown as it is.
                    // Anything else, including the cause-less -1 exceptions, interrupts all tasks
                    // and becomes a fatal transfer exception.
                    Throwable aCause = anException.getCause();
                    if (aCause instanceof Exception)
                        throw (Exception)aCause;
                    throw anException;
                }
                catch(StudyCacherException | FatalFileTransferException anException2)
                {
                    throw anException2;
                }
                catch( Exception anException2 )
                {
                    interrupt();
                    throw new StudyCacherFatalTransferException(
                            "Caught exception while downloading or decompressing file", 0, anException2);
                }
            }
            finally
            {
                try
                {

                    // Runs even when the wait loop failed, so the cache manager records the bytes
                    // and file count gathered so far, under the lossless or the lossy count
                    // according to this pass's flag.
                    if( aRetrieveLosslessFlag )
                    {
                        StudyCacheManagerServiceInvoker.getInstance().setStudySizeAndLosslessFileCount(
                                aStudyInstanceUID, aTotalCachedBytes, aLosslessCachedImageCount );
                    }
                    else
                    {
                        StudyCacheManagerServiceInvoker.getInstance().setStudySizeAndLossyFileCount(
                                aStudyInstanceUID, aTotalCachedBytes, aLossyCachedImageCount );
                    }

                    // A last notification under the same interval rules covers images that
                    // finished after the final one inside the loop; the notification times are not
                    // updated, since the pass is ending.
                    if (aDICOMInstanceTransferred && (aCachedImageCount >= aWorklistEntryCachedImageCount))
                    {
                        boolean aNotifyNow = false;
                        if ((itsNotificationIntervalMillis >= 0) &&
                                ((System.currentTimeMillis() - itsLastNotificationTime) >=
                                itsNotificationIntervalMillis))
                        {
                            aNotifyNow = true;
                        }
                        if (!aNotifyNow && (itsNotificationIntervalImageCount >= 0) &&
                                ((theRequest.getTransferredImageCount(theServerIndex) -
                                        itsLastNotificationImageCount) >=
                                        itsNotificationIntervalImageCount))
                        {
                            aNotifyNow = true;
                        }

                        if( aNotifyNow )
                        {
                            theRequest.setCachedImageCount(aCachedImageCount);
                            theRequest.notifyObservers();
                        }
                    }
                }
                catch (Exception anException)
                {
                    if (aThrownException == null)
                        finallyException = anException;
                }
            }

            if (finallyException != null)
                throw finallyException;

            // Reached only when nothing above threw, so a failed pass leaves the query count at
            // -1.
            theRequest.setQueryImageCount(aQueryImageCount);
        }
        catch (StudyCacherException anException)
        {
            // Record the caching exception and mark the request as
            // completed with error.
            //
            theRequest.setException(anException);
            // Status 3 goes with the exception just recorded on the request; run() then uses that
            // exception's type to decide the fatal flag.
            aCompletionStatus = 3;
        }
        catch (Exception anException)
        {
            // Unexpected exception, wrap it as a fatal one and mark the
            // request as completed with error.
            //
            theRequest.setException(new StudyCacherFatalException(
                    "Transfer terminated by unexpected exception", anException));
            aCompletionStatus = 3;
        }
        finally
        {
            // Elapsed time is accumulated in microseconds over all passes. Example: 2500000000 ns
            // adds 2500000 µs.
            aRequestTime = System.nanoTime() - aRequestTime;
            theRequest.incrementTotalMicrosecondsElapsed(aRequestTime / 1000);
            theRequest.setCachedImageCount(aCachedImageCount);
            if (isStudyInfoGrabbedHere && (theStudyInfo != null))
                theStudyInfo.freeInstance();
            // The task lists are emptied so that the next call to preparing does not find stale
            // entries from this pass.
            itsFileDownloadAndDecompressingCallables.clear();
            itsDecompressingCallables.clear();
        }
        // Only a pass that nothing downgraded turns its running status 1 into 2; the values 3, 4
        // and 5 are kept as set.
        if (aCompletionStatus == 1)
            aCompletionStatus = 2;

        if( itsLogger.isDebugEnabled( ) )
            itsLogger.debug("Study caching completed.");

        return(aCompletionStatus);
    }

    /**
     * Flags every registered download and decompression task, then forgets them. A flagged task
     * that has not started returns -1 at once, and a running one checks the flag at its next
     * checkpoint.
     */
    private void cancelOperations()
    {
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug(String.format("operation cancelled. reset itsFileDownloadsInProgress: %d to 0 and itsFileDecompressingsInProgress: %d to 0. " +
                    "itsFileDownloadAndDecompressingCallables.size:%d, itsDecompressingCallables.size: %d.",
                    itsFileDownloadsInProgress.get(), itsFileDecompressionsInProgress.get(),
                    itsFileDownloadAndDecompressingCallables.size(),
                    itsDecompressingCallables.size()));
        }

        itsLogger.info("cancelOperations");

        // interrupt() already holds this lock when it calls here, and Java monitors are reentrant,
        // so these blocks do not deadlock.
        synchronized(this)
        {
            for(FileCopyingAndDecompressionSubmittingCallable
            aDownloader:itsFileDownloadAndDecompressingCallables)
            {
                aDownloader.cancelOpertion();
            }

            itsFileDownloadAndDecompressingCallables.clear();
        }

        synchronized(this)
        {
            for(FileDecompressingCallable decompressor:itsDecompressingCallables)
            {
                decompressor.cancelOperation();
            }

            itsDecompressingCallables.clear();
        }
    }

    /**
     * Counters or lists that are non-zero at the start of a pass are logged and reset. If the
     * cacher was interrupted, new pools are built, because shutdownNow leaves the old ones unable
     * to accept tasks; the flag is then cleared.
     */
    private synchronized void preparing()
    {
        if (itsFileDecompressionsInProgress.get() > 0)
        {
            itsLogger.error(String.format("itsFileDecompressionsInProgress is: %d. it should be 0! reset it to 0.",  
                    itsFileDecompressionsInProgress.get()));
            itsFileDecompressionsInProgress.set(0);
        }
        if (itsFileDownloadsInProgress.get() > 0)
        {
            itsLogger.error(String.format("itsFileDownloadsInProgress is: %d. it should be 0! rest it to 0.",  
                    itsFileDownloadsInProgress.get()));
            itsFileDownloadsInProgress.set(0);
        }
        if (itsFileDownloadAndDecompressingCallables.size() > 0)
        {
            itsLogger.error(String.format("itsFileDownloadAndDecompressingCallables has %d objects in it. it should be 0. clear it.",
                    itsFileDownloadAndDecompressingCallables.size()));
            itsFileDownloadAndDecompressingCallables.clear();
        }
        if (itsDecompressingCallables.size() > 0)
        {
            itsLogger.error(String.format("itsDecompressingCallables has %d objects in it. it should be 0. clear it.",
                    itsDecompressingCallables.size()));
            itsDecompressingCallables.clear();
        }
        if (isInterrupted())
        {

            createExcutionServices( );
            clearInterrupted( );
        }
    }

    /**
     * Decompresses the image frames of the given instance into the
     * renderable cache and returns the number of bytes cached.
     */
    long decompressImageFrames( DICOMInstance theDICOMInstance,
            File theHeaderFile,
            File theImageFile,
            String theMIMEType,
            boolean theLosslessRequested,
            FileDecompressionStatistics theStats )
    {
        // Writes one renderable cache file per frame of the instance and returns the bytes cached:
        // the pixel buffer size plus 64 for each frame written, and the file length for each frame
        // already present. Example: three frames with frame 0 present at 1000064 bytes and two
        // decoded 1000000-byte buffers give 3000192. An early return of 0 skips the statistics
        // update at the end.
        long aTotalByteCount = 0;

        int aPreviousPriority = Thread.currentThread().getPriority();
        // A placeholder File, so the InterruptedException handler has a path to print even before
        // the first frame's output path is known.
        File anOutputFile = new File( "not yet set" );
        SeekableFileInputStream aStream = null;
        DICOMDataObjectProxy aHeaderDDO = null;
        CacheFileLockManager.SharedCacheFileLock anInputFileLock = null;
        Renderable aRenderable = null;

        int aDecompressedFrameCount = 0;
        int aFramesSkippedCount = 0;
        long aTotalNanosElapsed = 0;
        try
        {
            // The header is opened as a read-only proxy; freeInstance in the final finally block
            // releases it on every path.
            aHeaderDDO = new ReadOnlyDICOMDataObjectProxy(
                    theHeaderFile.getAbsolutePath(),
                    32736,
                    256,
                    DICOMDataObjectProxy.areUnknownPrivateTagsAlwaysIgnored(),
                    null,
                    false);

            String aSOPClassUID = null;
            try { aSOPClassUID = aHeaderDDO.getString("SOPClassUID"); }
            catch( Exception anException )
            { itsLogger.error("SOPCLassUID not found in file " + theHeaderFile); }

            // A header without a SOP class, or one classified as non-image, yields 0 bytes and no
            // renderable files.
            if ((aSOPClassUID == null) || (aSOPClassUID.length() == 0) ||
                    DICOMInstanceClassifier.isNonImageInstance(aSOPClassUID))
            {
                return( 0 );
            }

            String aStudyInstanceUID = null;
            try
            {
                aStudyInstanceUID = aHeaderDDO.getString("StudyInstanceUID");
            }
            catch( Exception anException )
            {
                itsLogger.error(
                        "Exception retrieving StudyInstanceUID from " + theHeaderFile);
                return 0;
            }

            if( StringUtils.isNullOrEmpty(aStudyInstanceUID) )
            {
                itsLogger.error(
                        "StudyInstanceUID not found in file " + theHeaderFile );
                return 0;
            }

            NDecompressor aDecoder =
                    new NDecompressor( 1 );
            NDecompressor.DecomprResult aResult = new NDecompressor.DecomprResult( );

            long aFrameCount;

            // A missing or unparseable NumberOfFrames value falls back to a single frame, so
            // ordinary single-frame images still get frame 0 written.
            try
            {
                String aValue = aHeaderDDO.getString( "NumberOfFrames" );
                aFrameCount = Long.parseLong( aValue );
            }
            catch( Exception anException )
            {
                // Not multi-frame, set frame count to one.
                aFrameCount = 1;
            }

            int anImageType = NDecompressor.mimeTypeToImageType( theMIMEType );
            // The shared lock on the image file is held across all frames. It is released after
            // the last frame is decoded, or else in the final finally block, for example when the
            // last frame already existed.
            anInputFileLock =
                    CacheFileLockManager.lockShared( theImageFile );

            // Since this method is run in separate threads, setting
            // the thread priority here works.  
            Thread.currentThread().setPriority( Worker.THREAD_PRIORITY_LOWEST );

            // This thread locks the input file and then the output file,
            // then writes the output file.
            for( int aFrameNumber = 0; aFrameNumber < aFrameCount; aFrameNumber++ )
            {
                // Output paths are built from the application image cache directory and the study
                // UID read from the header, not from itsCacheRoot.
                anOutputFile = FileLocator.getCachedRenderableFile(
                        TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath(),
                        aStudyInstanceUID, theDICOMInstance,
                        aFrameNumber, theLosslessRequested );

                // An existing output file is treated as done and counted instead of decoded again,
                // so a rerun of an interrupted pass only decodes the frames that are missing.
                if( !anOutputFile.exists() )
                {
                    try
                    {
                        // The input stream is reopened for every frame and closed in the inner
                        // finally block, so no stream stays open between frames.
                        aStream = new SeekableFileInputStream(
                                theImageFile, Worker.THREAD_PRIORITY_TIME_CRITICAL);

                        long aTime = System.nanoTime( );

                        // Lock the header handle while decoding.
                        //
                        long aHeaderDdoHandle = aHeaderDDO.lockHandle( );
                        try
                        {
                            aRenderable = aDecoder.decodeSeekableInputStreamToMemory(
                                    aStream,
                                    aHeaderDdoHandle,
                                    false,
                                    anImageType,
                                    aFrameNumber,
                                    1,
                                    aResult );
                        }
                        finally
                        {
                            if( aHeaderDdoHandle != 0 )
                                aHeaderDDO.unlockHandle( );
                        }

                        aTotalNanosElapsed += System.nanoTime( ) - aTime;

                        // The input file is unlocked after the last image frame.
                        //
                        if (((aFrameNumber + 1) == aFrameCount) && (anInputFileLock != null))
                        {
                            anInputFileLock.release();
                            anInputFileLock = null;
                        }

                        aDecompressedFrameCount++;
                    }
                    finally
                    {
                        if( aStream != null )
                        {
                            try  { aStream.close( ); }
                            catch( IOException anException ) { }
                            aStream = null;
                        }
                    }

                    CacheFileLockManager.CacheFileLock aLock = null;
                    try
                    {
                        if( aRenderable != null )
                        {
                            // The output file is locked exclusively against other threads while
                            // the frame is written, and priority is raised for the write and
                            // restored in the finally block.
                            aLock =
                                    CacheFileLockManager.lockExclusiveInterThreadOnly( anOutputFile );

                            Thread.currentThread().setPriority(
                                    Worker.THREAD_PRIORITY_TIME_CRITICAL );

                            anOutputFile.getParentFile( ).mkdirs( );

                            aRenderable.saveToFileLocked( anOutputFile.getAbsolutePath() );
                            
                            // Count the pixel data size plus 64 bytes.
                            aTotalByteCount += aRenderable.getRequiredPixelDataBufferSize( ) + 64;                            
                        }
                        else
                        {
                            itsLogger.error(
                                    "Failed to decompress image. File: " + theImageFile + " Result: " + aResult );
                        }
                    }
                    catch( IOException anException )
                    {
                        // Restore the priority in case an exception was caught.
                        Thread.currentThread().setPriority( aPreviousPriority );
                        itsLogger.error(
                                "Error writing Renderable to cache", anException );
                        anOutputFile.delete( );
                    }
                    catch( InterruptedException anException )
                    { }
                    finally
                    {
                        // Restore the priority after writing to disk.
                        Thread.currentThread().setPriority( aPreviousPriority );

                        // The native renderable is freed after every frame, so only one frame's
                        // decoded data is held at a time.
                        if( aRenderable != null )
                        {
                            aRenderable.delete( );
                            aRenderable = null;
                        }

                        if( aLock != null )
                        {
                            aLock.release( );
                        }
                    }
                }
                else
                {
                    aTotalByteCount += anOutputFile.length();
                    aFramesSkippedCount++;
                }
            }
        }
        catch( FileNotFoundException anException )
        {
            itsLogger.warn("Unable for find file " + theImageFile, anException);
        }
        catch( DICOMProxyException anException )
        {
            itsLogger.error("Error while loading DICOM \"header\" from file " + theImageFile, anException);
        }
        catch( InterruptedException anException )
        {
            itsLogger.error("Interrupted while saving Renderable to file " + anOutputFile.getAbsolutePath(), anException);
        }
        finally
        {
            Thread.currentThread().setPriority(aPreviousPriority);

            if( aRenderable != null )
            {
                aRenderable.delete( );
            }
            if( aHeaderDDO != null )
            {
                aHeaderDDO.freeInstance( );
            }
            if( aStream != null )
            {
                try  { aStream.close( ); }
                catch( IOException anException ) { }
            }
            if( anInputFileLock != null )
            {
                anInputFileLock.release( );
            }
        }

        // Update the decompression statistics.
        //
        theStats.incrementImageFrameDecompressionCount(aDecompressedFrameCount);
        theStats.incrementImageFramesSkippedCount( aFramesSkippedCount );
        theStats.incrementFileDecompressionCount();
        theStats.incrementDecompressedByteCount(aTotalByteCount);
        // The compressed byte count is the image file's length, which is 0 when that file does not
        // exist.
        theStats.incrementCompressedByteCount(theImageFile.length());
        theStats.incrementFileDecompressionMicrosecondsElapsed(aTotalNanosElapsed / 1000);

        return( aTotalByteCount );
    }

    /**
     * Log this study access as a caching-finished event.
     */
    private void logStudyAccess(StudyCachingRequest theRequest)
    {
        // Sends a caching-finished event with the elapsed time, transfer rate and per-server image
        // counts. Any failure is logged and never reaches run().
        if( itsLogServer == null )
        {
            return;  // No logging is configured.
        }

        try
        {
            int aPrimaryServerImageCount;
            int anAlternateServerImageCount;

            // With two or more counters, index 1 is reported as the primary server and index 0 as
            // the alternate; with fewer, all images count as primary and no alternate URL is sent.
            if( theRequest.getNumberOfTransferredImageCounters( ) >= 2 )
            {
                aPrimaryServerImageCount = theRequest.getTransferredImageCount( 1 );
                anAlternateServerImageCount = theRequest.getTransferredImageCount( 0 );
            }
            else
            {
                aPrimaryServerImageCount = theRequest.getTransferredImageCount( 0 );
                anAlternateServerImageCount = 0;
            }

            // The total elapsed microseconds are narrowed to an int for the event.
            int anElapsedTime = ( int )theRequest.getTotalMicrosecondsElapsed( );
            String anAlternateServerURL;
            if( theRequest.getNumberOfTransferredImageCounters( ) >= 2 )
            {
                anAlternateServerURL =
                        itsServers.get( 0 ).getURL( ).toExternalForm( );
            }
            else
            {
                anAlternateServerURL = null;
            }

            // Example: 1048576 bytes over 1000000 µs gives 1.048576, divided by 1024 and
            // multiplied by 1000 gives 1.024. The rate stays 0 when either figure is 0.
            double aTransferRate = 0;
            if ((theRequest.getTransferredByteCount( ) > 0) &&
                    (theRequest.getHTTPTransferMicrosecondsElapsed( ) > 0))
            {
                aTransferRate =
                        (double) theRequest.getTransferredByteCount( ) / theRequest.getHTTPTransferMicrosecondsElapsed();
                aTransferRate /= 1024.0;
                aTransferRate *= 1000.0;
            }

            TorvodorEventData anEventData = new TorvodorEventData( );

            anEventData.setStudyInstanceUID(theRequest.getStudyInstanceUID());
            anEventData.setPatientID(theRequest.getPatientID());
            anEventData.setPtIDIssuer(theRequest.getPtIDIssuer());
            anEventData.setPatientName(theRequest.getPatientName());
            anEventData.setAccessionNumber(theRequest.getAccessionNumber());
            anEventData.setModality(theRequest.getModality());

            TorvodorEvent torvodorEvent = new TorvodorEvent(3110,
                    Event.Events.CachingStudyFinishedEvent.getEventName(),
                    Event.Events.CachingStudyFinishedEvent.getEventName(),
                    "Study", "RTWL-Cacher",
                    ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                    ClientDisplayUtils.getClientIP(),
                    ViewerApplication.getServerRootURL());

            torvodorEvent.logCachingStudyFinishedEvent(anEventData,
                    anElapsedTime,
                    aTransferRate,
                    aPrimaryServerImageCount,
                    anAlternateServerImageCount,
                    !theRequest.isManual( ),
                    anAlternateServerURL);
        }
        catch( Exception anException )
        {
            itsLogger.error("Error while logging study access", anException);
        }
    }

    /**
     * A negative count disables the image-count rule. Zero lets every transferred image trigger a
     * notification once the worklist threshold is reached.
     */
    public void setNotificationIntervalImageCount( int theCount )
    {
        itsNotificationIntervalImageCount = theCount;
    }

    /**
     * Example: 3 seconds becomes 3000 ms. Any negative value stores -1, which disables the time
     * rule.
     */
    public void setNotificationIntervalSeconds( int theSeconds )
    {
        if( theSeconds < 0 )
        {
            itsNotificationIntervalMillis = -1;
        }
        else
        {
            itsNotificationIntervalMillis = theSeconds * 1000;
        }
    }

    /**
     * Loads a study's StudyInfo. For a file URL it queries the local directory. Otherwise it
     * queries the server for image data and then for non-image data, merging the second result
     * into the first. The parent directory of the cached server query file is returned through
     * element 0 of the array argument.
     */
    public static StudyInfo getStudyInfo( ServerInfo theServerInfo,
            String theStudyInstanceUID,
            File[] theStudyDirectoryReturn )
    throws StudyCacherFatalTransferException
    {
        StudyInfo aStudyInfo = null;
        boolean aCleanupRequired = false;
        // Holds the cached query files of the image and non-image queries, so that both can be
        // deleted if loading fails.
        File[] aCleanupFileList = { null, null };

        // Starts as null, so callers see null for a file URL or a query that has no cached file.
        theStudyDirectoryReturn[ 0 ] = null;

        try
        {
            if( "file".equalsIgnoreCase(
                    theServerInfo.getURL().getProtocol( ) ) ){

                URI aURI = new URI( theServerInfo.getURL().toExternalForm( ) );
                FileStudyInfoQuery aQuery =
                        new FileStudyInfoQuery( new File( aURI ),
                                theStudyInstanceUID );
                aStudyInfo = aQuery.execute();
            }
            else
            {
                ServerStudyInfoQuery aQuery =
                        new ServerStudyInfoQuery(
                                theServerInfo.getURL().toExternalForm( ),
                                theServerInfo.getAuthorization(),
                                theStudyInstanceUID,
                                TorvodorApplicationDirectoryLocator.getImageCachePathFile( ),
                                true,
                                true );

                aCleanupFileList[ 0 ] = aQuery.getCachedFile( );
                theStudyDirectoryReturn[ 0 ] =
                        ((aCleanupFileList[ 0 ] == null) ? null :
                            aCleanupFileList[ 0 ].getParentFile( ));

                aStudyInfo = aQuery.execute();

                // A null StudyInfo from the server query is returned as it is, without the
                // non-image query; retrieveStudy then ends the pass with status 5.
                if( aStudyInfo != null )
                {
                    try
                    {
                        if( aCleanupFileList[ 0 ] != null )
                        {
                            StudyCacheManagerServiceInvoker.getInstance().
                            mkdirsAndSetStatusAutocaching(theStudyInstanceUID,
                                    aCleanupFileList[ 0 ].getParentFile( ).getAbsolutePath( ), -1L);
                        }
                    }
                    catch( Exception anException )
                    {
                        // Thrown inside the outer try, so it is rewrapped below, and the cached
                        // query files are deleted as well.
                        throw new StudyCacherFatalTransferException("Caught exception while creating file \""
                                + aCleanupFileList[ 0 ].getParentFile( ).getAbsolutePath( ) + "\"", 0, anException);
                    }
                   
                    aQuery = new NonImageServerStudyInfoQuery(
                            theServerInfo.getURL().toExternalForm(),
                            theServerInfo.getAuthorization(),
                            theStudyInstanceUID,
                            TorvodorApplicationDirectoryLocator.getImageCachePathFile(),
                            true,
                            true );
                    
                    aCleanupFileList[1] = aQuery.getCachedFile();

                    // Passing the image StudyInfo to the non-image query merges the non-image
                    // series into that same result.
                    aStudyInfo = aQuery.execute(aStudyInfo);
                }
            }
            return aStudyInfo;
        }
        catch( Exception anException )
        {
            // On any failure the partly built StudyInfo is freed, and the finally block deletes
            // the cached query files, so a later attempt does not reuse them. The wrapping
            // exception carries code 1.
            aCleanupRequired = true;
            if( aStudyInfo != null )
            {
                aStudyInfo.freeInstance();
            }
            throw new StudyCacherFatalTransferException("Unable to retrieve StudyInfo for study with StudyInstanceUID "
                    + theStudyInstanceUID, 1, anException);
        }
        finally
        {
            if( aCleanupRequired )
            {
                if (aCleanupFileList[ 0 ] != null)
                {
                    try { aCleanupFileList[ 0 ].delete(); }
                    catch( Exception ignored ) { }
                }

                if (aCleanupFileList[ 1 ] != null)
                {
                    try { aCleanupFileList[ 1 ].delete(); }
                    catch( Exception ignored ) { }
                }
            }
        }
    }

    public synchronized boolean isInterrupted()
    {
        return(itsInterrupted);
    }

    /**
     * Flags every task, drops queued tasks and interrupts running workers through shutdownNow,
     * then zeroes both counters, since dropped tasks never deliver results. Because it holds the
     * lock that guards submission, no task is submitted to the stopped pools after it returns.
     */
    public synchronized void interrupt()
    {
        // Clear all pending and running tasks....
        cancelOperations();

        itsFileDownloadExecutor.purge();
        itsFileDecompressionExecutor.purge();

        itsFileDownloadExecutor.shutdownNow( );
        itsFileDecompressionExecutor.shutdownNow();
        itsFileDownloadsInProgress.set(0);
        itsFileDecompressionsInProgress.set(0);

        if( itsLogger.isDebugEnabled( ) )
            itsLogger.debug("StudyCacher is interrupted. the executors has been shutdown. and itsInterrupted is set to TRUE");
        itsInterrupted = true;
    }

    /**
     * Called by preparing only after new pools have been built, so the flag is never cleared while
     * the stopped pools are still in use.
     */
    public synchronized void clearInterrupted()
    {
        itsInterrupted = false;
    }

    /**
     * Interface StudyCachingStatisticsLogging. The logger of this interface
     * is separate from the other loggers used in this class so that
     * statistics logging can be configured independently.
     */
    public interface StudyCachingStatisticsLogging { }
}
