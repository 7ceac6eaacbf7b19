/*
 * Base for daemon threads that carry out image frame loading requests alongside a decoding worker
 * thread, which subclasses must assign. Requests arrive in a request queue and leave through a
 * completed queue; both are supplied by the caller and stored as given. The request queue's
 * monitor guards the active and termination flags, and waiters block on it. Static helpers write
 * decoded Renderables to the disk cache and map a DICOM instance onto its counterpart in one
 * server's study info. Shutdown is requestTermination followed by waitForTermination.
 */
package com.torvodor.study.loader;

import com.torvodor.client.worklist.core.cache.StudyCacherFatalTransferException;
import com.torvodor.decompression.Renderable;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.util.InputBufferQueue;
import com.torvodor.client.utilities.Interruptible;
import com.torvodor.util.Interruptor;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class BasicImageFrameLoader extends Thread implements Interruptible, Interruptor {

    private static final Logger LOGGER = Logger.getLogger(BasicImageFrameLoader.class);

    static {
        // Load the native libraries needed for decoding when this class is first referenced.
        NativeLibraryLoader.loadLibrary("DICOMLib");
        NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
    }

    /**
     * Started in start and stopped in requestTermination without a null check, so it must be set
     * before start is called.
     */
    protected DecodingWorker decodingWorker;
    /**
     * Set by the first waitForTermination call while holding this object's lock.
     */
    protected boolean decodingWorkerWaitedFor;

    /**
     * Also the monitor for active and terminationRequested, and the object waitForInactive waits
     * on.
     */
    protected final LinkedList<ImageFrameLoadingRequest> requestsQueue;
    protected final Deque<ImageFrameLoadingRequest> completedQueue;

    protected final InputBufferQueue decoderInputQueue;
    protected final InputBufferQueue completedBufferQueue;

    protected static final int BUFFER_SIZE = 8192;
    protected static final int BUFFER_COUNT = 16;

    private boolean active;

    /**
     * Set at most once, under the requestsQueue lock.
     */
    protected boolean terminationRequested;

    protected static final long MINIMUM_ACCEPTED_ENCODED_IMAGE_SIZE = 256L;

    public abstract Logger getLogger();

    protected BasicImageFrameLoader(String name, int ownerNumber, LinkedList<ImageFrameLoadingRequest> requestsQueue, Deque<ImageFrameLoadingRequest> completedQueue) {
        super(name + "-" + ownerNumber);

        this.setDaemon(true);

        this.completedBufferQueue = new InputBufferQueue(null);
        this.completedBufferQueue.setFlushable(false);
        this.completedBufferQueue.setNoEOFMarkers(true);

        // Buffers consumed by the decoder are handed on to completedBufferQueue
        this.decoderInputQueue = new InputBufferQueue(completedBufferQueue);

        this.requestsQueue = requestsQueue;
        this.completedQueue = completedQueue;
    }

    public synchronized void start() {
        super.start();
        this.setActive(true);
        decodingWorker.start();
    }

    protected void setActive(boolean state) {
        synchronized (requestsQueue) {
            this.active = state;
            // Wakes any waitForInactive caller so it rechecks the flag at once rather than after
            // its timeout.
            requestsQueue.notifyAll();
        }
    }

    public void waitForInactive() throws InterruptedException {
        synchronized (requestsQueue) {
            // Waits in 500 ms slices, so a termination request is noticed within about half a
            // second even without a notify.
            while (this.active) {
                if (terminationRequested)
                    return;
                try {
                    requestsQueue.wait(500);
                } catch (InterruptedException ie) {
                    throw ie;
                }
            }
        }
    }

    /**
     * Performs the given image frame loading request.
     *
     * @param request the image frame loading request to perform
     * @return the result of performing the request
     * @throws Exception when performing the request fails
     */
    protected abstract boolean performRequest(ImageFrameLoadingRequest request) throws Exception;

    /**
     * Writes the renderable to the disk cache.
     *
     */
    protected static void saveRenderableToDiskCache(Renderable renderable, File cacheFile) throws InterruptedException {
        cacheFile.getParentFile().mkdirs();

        CacheFileLockManager.CacheFileLock lock = null;
        try {
            // The lock is released in the finally block whether the save succeeds or fails.
            lock = CacheFileLockManager.lockExclusiveInterThreadOnly(cacheFile);
            long aTime = System.currentTimeMillis();
            renderable.saveToFileLocked(cacheFile.getAbsolutePath());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Saved Renderable to cache file " + cacheFile.getAbsolutePath() + " in " + (System.currentTimeMillis() - aTime) + "ms");
            }
        } catch (IOException anException) {
            LOGGER.error("Error writing Renderable to cache " + cacheFile.getAbsolutePath(), anException);
            // A failed write removes the file so no partial cache entry remains; the error is
            // logged, not rethrown.
            cacheFile.delete();
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    protected static DICOMInstance translateToServerSpecificDICOMInstance(ServerInfo serverInfo, DICOMInstance dicomInstance, boolean logErrorMessage) {
        DICOMInstance translatedDICOMInstance = null;
        try {
            StudyInfo originalStudyInfo = dicomInstance.getOwner().getOwner().getOwner();
            StudyInfo studyInfo = originalStudyInfo.getStudyInfoForServer(serverInfo);
            // Example: the original study is bound to server A, and server B has no study info for
            // it. The first test fails because getServerInfo is not null, and the second branch
            // returns null.
            if ((studyInfo == null && originalStudyInfo.getServerInfo() == null) || //
                    (Objects.equals(originalStudyInfo, studyInfo))) {
                /**
                 * The instance already belongs to the study info of the given
                 * server, or the study info is not bound to any server
                 */
                translatedDICOMInstance = dicomInstance;
            } else if (studyInfo == null) {
                /**
                 * The study is not available on the given server
                 */
                translatedDICOMInstance = null;
            } else {
                /**
                 * Look up the matching instance in the study info of the
                 * given server
                 */
                Series serverSpecificSeries = studyInfo.getStudy().getSeries(dicomInstance.getOwner().getSeriesInstanceUID());
                // A missing series leaves the result null; image instances are searched before
                // non-image ones, both by server-independent SOP Instance UID.
                if (serverSpecificSeries != null) {
                    translatedDICOMInstance = serverSpecificSeries.getImage(dicomInstance.getServerIndependentSOPInstanceUID());
                    if (translatedDICOMInstance == null) {
                        translatedDICOMInstance = serverSpecificSeries.getNonImageInstance(dicomInstance.getServerIndependentSOPInstanceUID());
                    }
                }
            }
        } catch (StudyCacherFatalTransferException scfte) {
            // The result stays null; logErrorMessage picks an error entry or an info entry, and
            // the exception is attached at info level only when debug is on.
            String id = dicomInstance.getOwner().getOwner().getStudyInstanceUID();
            URL url = serverInfo.getURL();
            if (logErrorMessage) {
                LOGGER.error("Unable to retrieve StudyInfo for study with StudyInstanceUID: " + id + " from server " + url, scfte);
            } else {
                LOGGER.info(String.format(
                        "StudyInfo for study with StudyInstanceUID = %s does not exist on server: %s ", id, url));
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.info(
                            String.format(
                                    "Unable to retrieve StudyInfo for study with StudyInstanceUID = %s on server: %s ",
                                    id, url), scfte);
                }
            }
        }
        return translatedDICOMInstance;
    }

    public void requestTermination() {
        synchronized (requestsQueue) {
            // A repeated call returns here, so the shutdown steps below run only once.
            if (terminationRequested)
                return;
            terminationRequested = true;
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Termination requested");
        }
        // The decoding worker is told to stop first, then blocked queue users and request-queue
        // waiters are woken, and finally this thread is interrupted.
        decodingWorker.requestTermination();
        completedBufferQueue.interrupt();
        synchronized (requestsQueue) {
            requestsQueue.notifyAll();
        }

        interrupt();
    }

    public void waitForTermination() throws InterruptedException {
        boolean skipWait = false;
        // Reading and setting the flag together lets only the first caller join the decoding
        // worker; later callers wait on this thread only.
        synchronized (this) {
            skipWait = decodingWorkerWaitedFor;
            decodingWorkerWaitedFor = true;
        }

        if (!skipWait)
            decodingWorker.join();

        super.join();
    }

}
