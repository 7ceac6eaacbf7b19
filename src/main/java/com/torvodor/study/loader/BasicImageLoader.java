package com.torvodor.study.loader;

import com.torvodor.decompression.Renderable;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.client.utilities.Interruptible;
import com.torvodor.util.Interruptor;
import com.torvodor.util.ServerInfo;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all threads that must download/load subject images.
 */
public abstract class BasicImageLoader extends Thread implements Interruptible, Interruptor {

    /**
     * Loader number, used to identify the loader since multiple loader
     * threads may be running at the same time.
     */
    protected final int number;

    /**
     * Queue of pending load requests.
     */
    protected final LinkedList<ImageLoadingRequest> requestsQueue;

     /**
     * Queue of completed requests. This is the queue where completed requests
     * are placed. The thread which requested the load must remove the request from
     * this queue. Synchronized on itself.
     */
    private final Deque<ImageLoadingRequest> completedQueue;

     // Image frame loading request queue
    protected final LinkedList<ImageFrameLoadingRequest> imageFrameLoaderRequestQueue;

     // Image frame loading completed queue
    protected final Deque<ImageFrameLoadingRequest> imageFrameLoaderCompletedQueue;

    private boolean active;
    private final Object activeLock = new Object();
    protected volatile boolean terminationRequested;

    public static final int DEFAULT_RENDERABLE_LOADING_IO_BUFFER_SIZE = 128 * 1024;
    
    static {
        Renderable.setIOBufferSize(DEFAULT_RENDERABLE_LOADING_IO_BUFFER_SIZE);
    }

    // Loaders must be able to be terminated
    public abstract void requestTermination();

    public abstract void waitForTermination() throws InterruptedException;

    /**
     * The queues are kept by reference and cast to concrete types. Callers must pass a LinkedList
     * and an ArrayDeque, or a ClassCastException is thrown here.
     */
    protected BasicImageLoader(String name, int number, List<?> imageLoadingRequestQueue, Deque<?> completedQueue) {
        super(name + "-" + number);
        this.setDaemon(true);
        this.number = number;

        // Don't make a copy, on purpose!
        this.requestsQueue = (LinkedList) imageLoadingRequestQueue;

        this.setActive(false);

        // Don't make a copy, on purpose!
        this.completedQueue = (ArrayDeque) completedQueue;

        this.imageFrameLoaderRequestQueue = new LinkedList<ImageFrameLoadingRequest>();
        this.imageFrameLoaderCompletedQueue = new ArrayDeque<ImageFrameLoadingRequest>();

    }

    /**
     * Flushes the request queue of the requests.
     *
     * @param status the status to place on each flushed request
     */
    protected void flushQueue(byte status) {
        // Requests are copied out and the queue cleared while holding requestsQueue. Statuses are
        // then set outside that lock, so requestsQueue is never held while completedQueue is
        // locked.
        ImageLoadingRequest [] flushList;
        synchronized (requestsQueue) {
            flushList = requestsQueue.toArray(new ImageLoadingRequest[requestsQueue.size()]);
            requestsQueue.clear();
            requestsQueue.notifyAll();
        }

        // Each flushed request moves to completedQueue, and waiters are notified once at the end.
        // That notify happens even when nothing was flushed.
        for (ImageLoadingRequest req : flushList) {
            req.setStatus(status);
            synchronized (completedQueue) {
                completedQueue.add(req);
            }
        }
        synchronized (completedQueue) {
            completedQueue.notifyAll();
        }
    }

    /**
     * Requests are added to the completed queue when they have been completed. Requests
     * remain in the completed queue until they are retrieved by another thread.
     *
     * @param request the completed request
     */
    protected void completeRequest(ImageLoadingRequest request) {
        synchronized (completedQueue) {
            completedQueue.add(request);
            completedQueue.notifyAll();
        }
    }

    /**
     * Tries each server of the request in turn until the DICOM headers of the
     * requested image have been downloaded and loaded.
     *
     * @param imageFrameLoadingRequest image instance to download
     * @throws InterruptedException		thrown when the image load operation is terminated
     * @throws Exception 				server channel exceptions
     */
    protected static void loadImageDemoFile(ImageFrameLoadingRequest imageFrameLoadingRequest) throws InterruptedException, Exception {
        boolean logErrorMessage = false;
        ServerInfo[] serverList = imageFrameLoadingRequest.getServerInfo();
        ServerInfo serverInfo = null;
        // Servers are tried in array order, stopping at the first successful download. An empty
        // list, or failure on every server, returns without throwing.
        for (int serverIndex = 0; serverIndex < serverList.length; serverIndex++) {
            // Translation errors are only logged as errors for the last server
            serverInfo = serverList[serverIndex];
            // For example, with three servers only index 2 logs translation errors at error level.
            logErrorMessage = ((serverIndex + 1) == serverList.length);
            DICOMInstance loadFromInstance = BasicImageFrameLoader.translateToServerSpecificDICOMInstance(
                    serverInfo, imageFrameLoadingRequest.getImage(), logErrorMessage);
            if (loadFromInstance != null) {
                if (RemoteDicomLoaderManager.getInstance().downloadAndLoadDICOMHeaders(loadFromInstance, //
                        imageFrameLoadingRequest.getImage(), //
                        serverInfo.getURL().toExternalForm(), //
                        serverInfo.getAuthorization(), //
                        imageFrameLoadingRequest.isLoadLosslessImages(), //
                        imageFrameLoadingRequest.isUseCachedSourceFile(), //
                        null)) {
                    break;
                }
            }
        }
    }

    /**
     * Sets the loader active or inactive and notifies waiting threads.
     *
     * @param state the new active state
     */
    public void setActive(boolean state) {


        synchronized (activeLock) {
            active = state;
            activeLock.notifyAll();
        }
    }

    /**
     * Waits until the loader is inactive or termination is requested; on
     * termination the request queue is flushed.
     */
    public void waitForInactive() {


        synchronized (activeLock) {
            // Also returns on interrupt, restoring the interrupt status and skipping the flush
            // below.
            while (active && !terminationRequested) {
                try {
                    activeLock.wait(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // On termination, pending requests are completed with status 4, the same value
        // BasicWorkRequest.requestTermination sets.
        if (terminationRequested) {
            flushQueue((byte) 4);
        }
    }

}
