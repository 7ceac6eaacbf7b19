package com.torvodor.study.loader;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performing potentially-parallel loading for {@link DICOMInstance}'s. Actual loading is carried out by
 * {@link DICOMInstanceLoadingRequest} instances, which this loader runs in a thread pool.
 */
public class DICOMInstanceLoader {
    /**
     * Flag indicating the termination was requested.
     */
    private volatile boolean itsTerminationRequested;
    /**
     * The number of this loading, for logging and diagnostics.
     */
    private final int itsNumber;

    /**
     * Creates a new instance.
     * 
     * @param theNumber The number for this loader.
     */
    public DICOMInstanceLoader(int theNumber) {
        itsNumber = theNumber;
    }

    /**
     * The service to do the work. This field can be recreated, however no tasks submitted after requesting the
     * termination will run.
     */
    private ThreadPoolExecutor itsExecutorService;

    /**
     * The maximum number of seconds after which an unused idle thread would die.
     */
    private static final long THREAD_IDLE_TIMEOUT = 45L;

    /**
     * With the unbounded LinkedBlockingQueue used below, ThreadPoolExecutor only adds threads
     * beyond the core size when the queue refuses a task. So at most one thread runs tasks at a
     * time.
     */
    private int MAXIMUM_LOADER_THREADS = 3;

    /**
     * This is read only when an executor is created. Calling setHighPriority affects only the
     * threads of the next executor created.
     */
    private boolean isHighPriority = false;

    /**
     * Thread priority for loader threads that are not high priority.
     */
    private static final int DICOM_LOADER_THREAD_PRIORITY = 3;

    /**
     * Sets the flag that this loader has high priority.
     */
    public void setHighPriority() {
        this.isHighPriority = true;
    }

    /**
     * A thread factory used to create worker threads for the executor. The threads will be pooled.
     */
    private static class DICOMInstanceLoaderThreadFactory implements ThreadFactory {

        /**
         * The atomic int used to sequentially set worker thread numbers.
         */
        final AtomicInteger itsThreadNumber = new AtomicInteger(1);
        /**
         * The number of this loader, for thread name creation.
         */
        final int itsNumber;

        /**
         * A flag indicating that this loader has a high priority.
         */
        final boolean itsHighPriority;

        /**
         * Creates a new instance.
         * 
         * @param theNumber The number of the loader which creates this object, for thread name creation.
         * @param theHighPriority The flag indicating that this loader has high priority.
         */
        DICOMInstanceLoaderThreadFactory(int theNumber, boolean theHighPriority) {
            itsNumber = theNumber;
            itsHighPriority = theHighPriority;
        }

        /**
         * {@inheritDoc} The thread is created daemon; it gets max priority for a high priority loader and
         * {@link #DICOM_LOADER_THREAD_PRIORITY} otherwise.
         */
        public Thread newThread(Runnable theRunnable) {
            Thread aThread = new Thread(theRunnable);

            // For example, the first thread of loader 2 whose thread id is 57 is named
            // "DICOMInstanceLoader-2-1-57".
            aThread.setName("DICOMInstanceLoader-" + itsNumber + "-" + itsThreadNumber.getAndIncrement() + "-" + aThread.getId());

            // Daemon threads do not keep the JVM running after the other threads end.
            aThread.setDaemon(true);

            if (itsHighPriority) {
                aThread.setPriority(Thread.MAX_PRIORITY);
            } else {
                aThread.setPriority(DICOM_LOADER_THREAD_PRIORITY);
            }

            return aThread;
        }
    }

    /**
     * Requests the processing of the given loading request. If the termination is already requested for this loader,
     * then this method will return {@code false}.
     * 
     * @param theRequest The loading request to process.
     * @return {@code true} if the request is accepted for processing, or {@code false} if the processing is not scheduled
     *         because the loader is currently being terminated.
     */
    public boolean requestLoading(DICOMInstanceLoadingRequest theRequest) {
        try {
            ThreadPoolExecutor aService = null;
            // The executor is created lazily on the first request, and only while termination has
            // not been requested.
            synchronized (this) {
                if (!itsTerminationRequested && itsExecutorService == null) {
                    createExecutorService();
                }
                aService = itsExecutorService;
            }
            // The volatile flag is checked again outside the lock, because termination may have
            // been requested after the lock was released.
            if (itsTerminationRequested || (aService == null)) {
                throw new RejectedExecutionException("The loader has already been terminated");
            }
            // If another thread shuts this executor down after it was read, execute throws
            // RejectedExecutionException, which is reported as false.
            aService.execute(theRequest);
            return true;
        } catch (RejectedExecutionException anException) {
            return false;
        }
    }

    /**
     * Returns the flag if the termination has been requested for this loader.
     * 
     * @return The flag if the termination has been requested for this loader.
     */
    public boolean isTerminationRequested() {
        return itsTerminationRequested;
    }

    /**
     * Requests the termination of this loader. Returns immediately, without waiting for the actual termination. If a
     * loading task is already being processed, then it can continue for a while.
     */
    public void requestTermination() {
        // The flag must be set before the call below. Then the call only shuts the executor down
        // and creates no replacement, and the field keeps the shut-down executor, which rejects
        // later requests.
        itsTerminationRequested = true;
        // Shuts down the current service; no new one is created once termination is requested.
        createExecutorService();
    }

    /**
     * Interrupts the loading process. The running tasks are interrupted and the queued ones are asked to terminate.
     * Unlike the {@link #requestTermination()}, this method does not block this loader for further use, and subsequent
     * calls to {@link #requestLoading(DICOMInstanceLoadingRequest)} will not fail.
     */
    public void interrupt() {
        // Running tasks are interrupted by shutdownNow, queued requests are told to terminate, and
        // a fresh executor is created unless termination was requested.
        createExecutorService();
    }

    /**
     * This private method shuts down the given executor service, if it is not {@code null}, and requests termination
     * of all {@link DICOMInstanceLoadingRequest}'s that were still waiting in its queue.
     * 
     * @param theService The service to interrupt, or {@code null}.
     */
    private static void shutdownExecutorService(ThreadPoolExecutor theService) {
        if (theService != null) {
            List<Runnable> anUnprocessedList = theService.shutdownNow();
            for (Iterator<Runnable> aList = anUnprocessedList.iterator(); aList.hasNext();) {
                Runnable aTask = aList.next();
                // Only loading requests can be told to terminate; any other queued runnable is
                // simply dropped.
                if (!(aTask instanceof DICOMInstanceLoadingRequest)) {
                    continue;
                }
                ((DICOMInstanceLoadingRequest) aTask).requestTermination();
            }
        }
    }

    /**
     * Creates a new executor service for loading {@link DICOMInstance}'s with this loader number, unless termination
     * was requested. If a previous service exists, then it is shut down before.
     */
    private void createExecutorService() {
        synchronized (this) {

            shutdownExecutorService(itsExecutorService);

            if (!itsTerminationRequested) {
                itsExecutorService = new ThreadPoolExecutor(
                        /* corePoolSize = */1, /* maximumPoolSize = */MAXIMUM_LOADER_THREADS,
                        /* keepAliveTime = */THREAD_IDLE_TIMEOUT, /* unit = */TimeUnit.SECONDS,
                        /* workQueue = */new LinkedBlockingQueue<Runnable>(), /* threadFactory = */new DICOMInstanceLoaderThreadFactory(
                                itsNumber, this.isHighPriority));
                // This lets even the single core thread die after 45 idle seconds, so an idle
                // loader holds no threads.
                itsExecutorService.allowCoreThreadTimeOut(true);
            }

        }
    }
}
