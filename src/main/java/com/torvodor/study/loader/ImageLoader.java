package com.torvodor.study.loader;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manages a thread used to process <code>ImageLoadingRequest</code>s and to use
 * an {@link ImageFrameLoader} to load the individual images in each request.
 */
public class ImageLoader
        extends BasicImageLoader {
    /** Log4j instance for ImageLoader */
    private static final Logger LOGGER = Logger.getLogger(ImageLoader.class);

    /**
     * Loads the individual images for each instance of
     * <code>ImageLoadingRequest</code> assigned to this object.
     */
    private ImageFrameLoader imageFrameLoader;

    /**
     * Constructs an ImageLoader instance
     *
     * @param number
     *            ImageLoader number
     * @param imageLoadingRequestsQueue
     *            In: Image Loading request queue. The order of this parameter
     *            with respect to the completedQueue parameter must match the
     *            parent class's constructor.
     * @param completedQueue
     *            In: Image Loading completed queue. The order of this parameter
     *            with respect to the imageLoadingRequestsQueue parameter must
     *            match the parent class's constructor.
     */
    public ImageLoader(int number, List<?> imageLoadingRequestsQueue, Deque<?> completedQueue) {
        // The first argument is the worker name passed to the parent. The queue arguments keep the
        // parent's order, with requests first and completions second.
        super("ImageLoader", number, imageLoadingRequestsQueue, completedQueue);
    }

    /**
     * Called once at the start of run, so the frame loader lives only as long as this worker's
     * loop. It reads the frame request queue and writes the frame completion queue that this class
     * fills and drains.
     */
    private void createAndstartImageFrameLoader() {
        // Create and start an ImageFrameLoader to actually load the images,
        // working on the frame request and frame completed queues.
        imageFrameLoader = new ImageFrameLoader(number, imageFrameLoaderRequestQueue,
                imageFrameLoaderCompletedQueue);
        imageFrameLoader.start();
    }

    private void terminateImageFrameLoader() {
        // The null check lets this be called from both requestTermination and run's finally block.
        // Only the first call terminates the frame loader, because the field is then cleared.
        if (imageFrameLoader != null) {
            imageFrameLoader.requestTermination();
            imageFrameLoader = null;
        }
    }

    /**
     * An {@link ImageLoadingRequest} is added to the request queue of the
     * ImageLoader, which then loops through all the individual
     * {@link ImageFrameLoadingRequest}s that make up that
     * <code>ImageLoadingRequest</code>, adding each one to the request queues
     * of the internal {@link ImageFrameLoader} to process.
     * <p>
     * After all <code>ImageFrameLoadingRequest</code>s have been added to the
     * <code>ImageFrameLoader</code> queue, the ImageLoader waits for all of
     * them to complete, then sets the completion status of the
     * <code>ImageLoadingRequest</code>.
     */
    @Override
    public void run() {
        ImageLoadingRequest imageLoadingRequest;

        // Start up an internal ImageFrameLoader to actually load the
        // individual images
        createAndstartImageFrameLoader();

        try {
            while (!terminationRequested) {
                // Get the next ImageLoadingRequest from the queue, or wait
                // if none are available
                synchronized (requestsQueue) {
                    // Any thread waiting for the queue to drain is notified on every pass that
                    // finds the queue empty, before this thread itself waits.
                    if (requestsQueue.size() == 0) {
                        // Ensure any objects waiting for the queue to empty
                        // know that it is empty
                        requestsQueue.notifyAll();
                    }

                    // The half-second timeout means terminationRequested is rechecked even if no
                    // notify arrives. The loop also covers wakeups that find the queue still
                    // empty.
                    while (requestsQueue.size() == 0 && !terminationRequested) {
                        try {
                            // Mark "not active" while we wait
                            setActive(false);

                            // Wait for something to become available or for us
                            // to be interrupted or terminated.
                            requestsQueue.wait(500L);
                        } catch (InterruptedException exception) {
                            // We can interrupt either to wake up and process
                            // something on the queue or to exit if termination
                            // has been requested. Handled in the loop.
                        }
                    }

                    // Exit if told to do so whilst waiting for work on the
                    // queue
                    if (terminationRequested) {
                        // Returning here still runs the finally block, which marks the worker
                        // inactive, flushes the queue and terminates the frame loader.
                        return;
                    }

                    // Remove the next item to process from the queue
                    imageLoadingRequest = requestsQueue.removeFirst();
                }

                // Having obtained the next request from the queue, process it
                // if there is one
                if (imageLoadingRequest != null) {
                    long startTime;

                    // Mark "active"
                    setActive(true);


                    // A one-element array acts as an out parameter, so processImageLoadingRequest
                    // can return the frame total and also report the already-loaded count.
                    int[] alreadyCompletedCount = new int[1];
                    alreadyCompletedCount[0] = 0;

                    // Record when the individual images for this
                    // ImageLoadingRequest have started loading.
                    startTime = System.currentTimeMillis();

                    // Queue up all of the individual ImageFrameLoadingRequests
                    // which make up this request.
                    int frameRequestCount = processImageLoadingRequest(imageLoadingRequest, alreadyCompletedCount);

                    // Having started processing the individual image frames,
                    // wait for them all to complete and take them from the
                    // completion queue.
                    waitForRequestCompletion(imageLoadingRequest, frameRequestCount, alreadyCompletedCount[0],
                            startTime);

                    // ImageLoadingRequest processing timings are only relevant
                    // as a diagnostic, so only output if appropriate
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("PROFILE: Time to process the request for " + frameRequestCount + " frames: "
                                     + imageLoadingRequest.getProcessingTime() + "ms");
                    }

                    // Report whether or not the request was completed
                    // successfully.
                    completeRequest(imageLoadingRequest);
                }
            }
        } catch (Exception exception) {
            // Any Exception ends the loop rather than killing the thread silently. The cleanup in
            // finally runs either way.
            LOGGER.error("Unhandled exception in run loop", exception);
        } finally {
            // Mark ourselves no longer active
            setActive(false);
            // Leftover requests are flushed with status 4, the same status a request gets when
            // termination cuts short waitForRequestCompletion.
            flushQueue((byte) 4);

            // Also terminate the ImageFrameLoader we've been working with
            terminateImageFrameLoader();
        }
    }

    /**
     * Iterates through all <code>ImageFrameLoadingRequest</code>s for the given
     * <code>ImageLoadingRequest</code>.
     *
     * Frames that are already loaded are counted in
     * {@code alreadyCompletedCountReturn} and marked complete; frames whose
     * demo file failed to load go straight to the completion queue; all others
     * are added to the ImageFrameLoader request queue.
     *
     * @return the number of frame requests handled
     */
    private int processImageLoadingRequest(ImageLoadingRequest imageLoadingRequest,
                                           int[] alreadyCompletedCountReturn) {
        int frameRequestCount = 0;

        alreadyCompletedCountReturn[0] = 0;
        ImageFrameIterator imageFrameIterator;
        // Each iterator is one set of frames that shares a demo file. The flags below reset per
        // set, so the demo file is loaded at most once per set.
        while ((imageFrameIterator = imageLoadingRequest.getNextImageFrameIterator()) != null) {
            ImageFrameLoadingRequest imageFrameLoadingRequest;
            boolean demoFileLoaded = false;
            boolean demoFileLoadFailed = false;
            Exception demoFileLoadException = null;

            while ((imageFrameLoadingRequest = imageFrameIterator.getNextImageFrameLoadingRequest()) != null) {
                // If we've not already successfully loaded the demo file for
                // this set of requests, attempt to load it, handling any
                // failure. The outcome is remembered so the load is not
                // repeated for the rest of this set.
                if (!demoFileLoaded && !demoFileLoadFailed) {
                    // If the image already has a DICOMObject the required
                    // DICOM file has already been loaded, so skip the demo
                    // file load
                    DICOMDataObjectProxy dicomObject = imageFrameLoadingRequest.getImage().getDICOMObject();
                    if (dicomObject != null) {
                        imageFrameLoadingRequest.getImage().setDICOMObject(dicomObject);
                        demoFileLoaded = true;
                    } else {
                        // Else, we need to load the demo file before we can
                        // load any images from it
                        try {
                            loadImageDemoFile(imageFrameLoadingRequest);
                            demoFileLoaded = true;
                        } catch (InterruptedException exception) {
                            demoFileLoadFailed = true;
                            demoFileLoadException = exception;
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Interrupted while loading demo file for image: "
                                             + imageFrameLoadingRequest.toString(), exception);
                            }
                        } catch (Exception exception) {
                            demoFileLoadFailed = true;
                            demoFileLoadException = exception;
                            LOGGER.error("Failed to load demo file for image: "
                                         + imageFrameLoadingRequest.toString(), exception);
                        }
                    }
                }
    
                // If this is an ImageLoadingRequest that is only intended to
                // load the frame to use for the thumbnail image and not all
                // frames, and the file is loaded, override the frame to load
                // to be the representative frame.
                if (demoFileLoaded && imageLoadingRequest instanceof SingleFrameImageLoadingRequest
                    && ((SingleFrameImageLoadingRequest) imageLoadingRequest).isFrameForThumbnailRequest()) {
                    // Applied only when the file is loaded. A representative frame number of 1
                    // becomes frame 0.
                    int repFrameNumber = imageFrameLoadingRequest.getImage().getRepresentativeFrameNumber() - 1;
                    imageFrameLoadingRequest.setFrameNumber(repFrameNumber);
                }
    
                // If the frame is already loaded (or being loaded), the loader
                // manager notifies it, so mark it as complete immediately.
                if (!demoFileLoadFailed && RemoteDicomLoaderManager.getInstance().notifyIfAlreadyLoaded(imageFrameLoadingRequest)) {
                    alreadyCompletedCountReturn[0]++;
                    imageFrameLoadingRequest.setStatus((byte) 2);
                } else {
                    if (demoFileLoadFailed) {
                        // If we failed to load the demo file then there is no
                        // point queueing the frame request for loading
                        imageFrameLoadingRequest.setThrowable(demoFileLoadException);
                        // waitForRequestCompletion counts status 3 as interrupted. It counts
                        // status 5 as an error and adds it to the request's failed list, carrying
                        // the demo file exception.
                        imageFrameLoadingRequest.setStatus(demoFileLoadException instanceof InterruptedException ? (byte) 3
                                                                                                                 : (byte) 5);
    
                        // These frames are counted in frameRequestCount but not as already
                        // completed. Posting them straight to the completion queue keeps the
                        // number waited for equal to the number posted.
                        synchronized (imageFrameLoaderCompletedQueue) {
                            imageFrameLoaderCompletedQueue.add(imageFrameLoadingRequest);
    
                            // Ensure anyone waiting on the queue is woken up
                            imageFrameLoaderCompletedQueue.notify();
                        }
                    } else {
                        // Add the individual image to the ImageFrameLoader
                        // request queue.
                        synchronized (imageFrameLoaderRequestQueue) {
                            imageFrameLoaderRequestQueue.add(imageFrameLoadingRequest);
    
                            // Ensure the ImageFrameLoader waiting on the queue is
                            // woken up
                            imageFrameLoaderRequestQueue.notify();
                        }
                    }
                }
                // Keep track of the number of individual
                // ImageFrameLoadingRequests handled.
                frameRequestCount++;

                // Exit early if requested
                if (terminationRequested) {
                    // The count already includes this frame. Every frame posted so far is
                    // therefore waited for, and that wait ends with status 4 once the queue runs
                    // dry.
                    return frameRequestCount;
                }
            }
        }

        return frameRequestCount;
    }

    /**
     * Having added the value {@code theFrameRequestCount} of
     * <code>ImageFrameLoadingRequest</code> objects to the request queue, we
     * now have to wait for those objects to complete before completing the
     * <code>ImageLoadingRequest</code> which is managing those objects.
     * <p>
     * The relevant number of requests is removed from the completion queue
     * and the status and counts of the full request are set.
     * 
     * @param imageLoadingRequest
     *            the high level request reference
     * @param theFrameRequestCount
     *            count of the frame requests
     * @param theAlreadyCompletedCount
     *            count of requests that have already completed
     * @param theStartTime
     *            the start time
     */
    protected void waitForRequestCompletion(ImageLoadingRequest imageLoadingRequest, int theFrameRequestCount,
                                            int theAlreadyCompletedCount, long theStartTime) {
    	
        // No frame requests were created, so there is nothing to wait for
        if (theFrameRequestCount == 0) {
            // With no frames, the status, counts and processing time are left unchanged before
            // completeRequest runs.
            return;
        }

        // Only continue if parameters themselves are valid
        if (theFrameRequestCount < 0 || theAlreadyCompletedCount < 0
            || theAlreadyCompletedCount > theFrameRequestCount) {
            throw new IllegalArgumentException("Parameter theFrameRequestCount (" + theFrameRequestCount
                                               + ") or theAlreadyCompletedCount (" + theAlreadyCompletedCount
                                               + ") has an invalid value");
        }

        // Loop round until each queued ImageFrameLoadingRequest has been
        // removed from the completion queue. Already completed requests were
        // never queued, so they are not waited for.
        int aFrameRequestCount = theFrameRequestCount;
        // For example, 10 frames with 3 already loaded means waiting for 7 completions.
        aFrameRequestCount -= theAlreadyCompletedCount;

        int okCount = 0;
        int errorCount = 0;
        int interruptCount = 0;
        int terminatedCount = 0;
        int otherCount = 0;

        while (aFrameRequestCount-- > 0) {
            ImageFrameLoadingRequest completedFrameRequest = null;

            // Wait [safely] for an completed request to be produced
            // by the ImageFrameLoader.
            synchronized (imageFrameLoaderCompletedQueue) {
                // Termination is checked only while the queue is empty, so completions already
                // posted are still drained first. An early return leaves the counts and processing
                // time unset.
                while (imageFrameLoaderCompletedQueue.size() == 0) {
                	 // Exit if told to do so whilst waiting for work on the
                    // queue
                    if (terminationRequested) {
                        // flush queue - handled in parent class
                        imageLoadingRequest.setStatus((byte) 4);
                        return;
                    }

                    try {
                        // Wait for something to become available or for us to
                        // be interrupted or terminated.
                        imageFrameLoaderCompletedQueue.wait(500L);
                    } catch (InterruptedException exception) {
                        // Normally our termination or removing an item from the
                        // queue, so nothing to do here
                    }
                }

                // Having obtained the next completion from the queue,
                // process it if there is one (there should be)
                try {
                    // The queue is non-empty while the lock is held, so this returns an element. A
                    // RuntimeException is rethrown to run's handler, which stops the worker.
                    completedFrameRequest = imageFrameLoaderCompletedQueue.removeFirst();
                } catch (RuntimeException exception) {
                    LOGGER.error("Caught RuntimeException while reading completion queue", exception);
                    // Pass the exception on to the parent thread to finish it off.
                    throw exception;
                }
            }

            if (completedFrameRequest != null) {
                // Having removed the next item from the completion queue, we
                // must handle the request's different possible outcomes
                switch (completedFrameRequest.getStatus()) {
                case 0: // NEW
                    LOGGER.error("Received completed request with invalid status: RequestStatus.NEW");
                    otherCount++;
                    break;

                case 1: // IN_PROGRESS
                    LOGGER.error("Received completed request with invalid status: RequestStatus.IN_PROGRESS");
                    otherCount++;
                    break;

                // Status 2 is the one counted as OK and the one given to already-loaded frames.
                case 2:
                    okCount++;
                    break;

                case 3:
                    interruptCount++;
                    break;

                case 4:
                    terminatedCount++;
                    break;

                case 5:
                case 6:
                    // Add the failed item to the failed requests for the
                    // high level request.
                    imageLoadingRequest.addFailedRequest(completedFrameRequest);
                    errorCount++;
                    break;

                default:
                    LOGGER.error("Received completed request with invalid status: "
                                 + completedFrameRequest.getStatus());
                    otherCount++;
                    break;
                }
            }
        }

        // And finally we can complete the request to the outside world by
        // setting the status and other information now.

        // Record how long it all took
        imageLoadingRequest.setProcessingTime(System.currentTimeMillis() - theStartTime);

        boolean setFirstException = false;
        // The order matters. With 10 frames, 3 already loaded and 7 OK, the status is 2. With 3
        // already loaded, 4 OK and 3 errors, it is 6, even if some frames were also interrupted.
        // Status 5 here requires every frame to have failed, so none can be already loaded.
        if (okCount + theAlreadyCompletedCount == theFrameRequestCount) {
            imageLoadingRequest.setStatus((byte) 2);
        } else if (okCount + theAlreadyCompletedCount > 0 && errorCount > 0) {
            imageLoadingRequest.setStatus((byte) 6);
            setFirstException = true;
        } else if (errorCount == theFrameRequestCount) {
            imageLoadingRequest.setStatus((byte) 5);
            setFirstException = true;
        } else if (interruptCount > 0) {
            imageLoadingRequest.setStatus((byte) 3);
        } else if (terminatedCount > 0) {
            imageLoadingRequest.setStatus((byte) 4);
        } else {
            // This fallback is reached, for example, by errors mixed only with invalid statuses.
            // The throwable is set only if the failed list has an entry.
            imageLoadingRequest.setStatus((byte) 5);
            setFirstException = true;
        }

        if (setFirstException) {
            List<ImageFrameLoadingRequest> failedList = imageLoadingRequest.getFailedRequests();
            // The request's throwable comes from the first failed frame in the list.
            if (failedList != null && failedList.size() > 0) {
                Iterator<ImageFrameLoadingRequest> iter = failedList.iterator();
                if (iter.hasNext()) {
                    imageLoadingRequest.setThrowable(((iter.next()).getThrowable()));
                }
            }
        }

        // The OK count passed on includes already-loaded frames. For example, 3 already loaded
        // plus 7 OK gives 10.
        imageLoadingRequest.setCounts(theFrameRequestCount, theAlreadyCompletedCount,
                                      okCount + theAlreadyCompletedCount, errorCount, interruptCount,
                                      terminatedCount, otherCount);
    }

    /**
     * Request that this worker thread terminates
     */
    @Override
    public void requestTermination() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Termination requested");
        }

        // Setting the flag and notifying under the queue lock pairs with the run loop's wait on
        // the same lock. Only the first call gets past the early return.
        synchronized (requestsQueue) {
            // Only bother to terminate if we internally think we're not
            // going to already
            if (terminationRequested) {
                return;
            }

            terminationRequested = true;

            // Also terminate the ImageFrameLoader we've been working with
            terminateImageFrameLoader();

            // Ensure thread waiting on the queue wakes up and completes
            requestsQueue.notifyAll();

        }

        // Interrupt current processing
        interrupt();
    }

    /*
     * Wait for the thread to complete
     *
     * @throws InterruptedException
     * if the current thread is interrupted while waiting for the worker thread
     * to complete.
     *
     */
    @Override
    public void waitForTermination() throws InterruptedException {
        // Keep the ImageFrameLoader reference, as requesting termination
        // clears it
        ImageFrameLoader frameLoader = imageFrameLoader;

        // Ensure we are told to stop
        requestTermination();

        // Also terminate the ImageFrameLoader worker thread and wait for it
        if (frameLoader != null) {
            // frameLoader is null once termination was requested earlier or run has finished. In
            // that case only this thread is joined.
            frameLoader.requestTermination();
            try {
                frameLoader.waitForTermination();
            } catch (InterruptedException anException) {
                LOGGER.warn("Interrupted while waiting for ImageFrameLoader to terminate");
                // Continue despite this
            }
        }

        // We can only wait for our worker thread to terminate if we are not
        // already running on it.
        if (this != Thread.currentThread()) {
            // A thread joining itself would block forever.
            super.join();
        }
    }
}
