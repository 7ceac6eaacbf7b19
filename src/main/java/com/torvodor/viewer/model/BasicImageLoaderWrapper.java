package com.torvodor.viewer.model;

import com.torvodor.study.loader.BasicImageLoader;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageFrameLoadingRequest;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.StudyEventListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base for loaders that feed requestsList to imageLoader and drain completedList on a daemon
 * thread. The subclass must assign imageLoader before start() or dispose() is called, because both
 * use it directly.
 */
public abstract class BasicImageLoaderWrapper extends BasicRequestsHandler {
	private static final Logger LOGGER = Logger.getLogger(BasicImageLoaderWrapper.class);
    
    // Keys (SOP Instance UID + frame) of frames whose load failure has already been logged.
    private static final Set<String> sopInstanceUIDErrorList = new HashSet<String>();

    // SOP Instance UIDs of the images currently being decoded or processed by this loader.
    private final List<String> imageList = new ArrayList<String>();

	/**
	 * ImageLoaderWrapper creates this and passes it requestsList and completedList.
	 */
	protected BasicImageLoader imageLoader;
	
	/**
	 * The list of image to be rendered
	 */
	protected final LinkedList<DefaultImageLoadingRequest> requestsList = new LinkedList<DefaultImageLoadingRequest>();

    /**
     * The list of completed frames
     */
    protected final Deque<DefaultImageLoadingRequest> completedList = new ArrayDeque<DefaultImageLoadingRequest>();
 
    /**
     * Consumes completedList. It reports each failed frame to the listeners waiting on it and
     * frees every request it takes.
     */
    private class CompletedRequestHandlerThread extends Thread {
        private boolean terminationRequested;
        
        CompletedRequestHandlerThread(boolean backgroundLoader) {
            super(backgroundLoader ? "BkgrndImageLoaderCompletedReqHndlr" : "ImageLoaderCompletedReqHndlr");
            setDaemon(true);
        }
        
        @Override
        public void run() {
            while (true) {
                DefaultImageLoadingRequest completedRequest = null;
                
                // Grab a completed request from the completed list.
                synchronized (completedList) {
                    
                    // The timed wait lets a termination request be seen within a second even if no
                    // notify arrives. Termination is checked before the queue, so requests still
                    // queued at that point are not freed by this thread.
                    while (true) {
                        if (terminationRequested) {
                            // We have been requested to dispose.
                            return;
                        }
                        else if (completedList.size() == 0) {
                            try {
                                completedList.wait(1000);
                            }
                            catch (InterruptedException exception) {}
                        }
                        else {
                            break;
                        }
                    }
                    
                    if (completedList.size() > 0) {
                        completedRequest = completedList.removeFirst();
                    }    
                }
                
                if (completedRequest == null)
                    continue;
                    
                // Check to see if there are any errors in the ImageLoadingRequest object that we were given.
                List<ImageFrameLoadingRequest> failedRequests = completedRequest.getFailedRequests();
                if (failedRequests != null && !failedRequests.isEmpty()) { 
                    Image image = null;
                    String key = null;
                    for (ImageFrameLoadingRequest failedRequest : failedRequests) {
                        image = failedRequest.getImage();
                        // Same key format as loadImage: UID "1.2.3" with frame 0 gives "1.2.3-F0".
                        // A different format would miss the registered listeners.
                        key = image.getSOPInstanceUID() + "-F" + failedRequest.getFrameNumber();
                        boolean logged = true;
                        
                        // Seeing the same error over and over again makes our log harder to read. So we have this list to prevent that.
                        synchronized(sopInstanceUIDErrorList) { 
                            // The set is static and never cleared, so each key's full dump is
                            // written at most once for all loaders. Later failures of that frame
                            // only notify listeners.
                            if (!sopInstanceUIDErrorList.contains(key)) {
                                sopInstanceUIDErrorList.add(key);
                                logged = false; // Start logging if the error was not in the list already.
                            }
                        }
                        
                        if (!logged) { 
                            LOGGER.debug("------IMAGELOAD FAILURE---start dump------");    
                            LOGGER.warn(failedRequest.toString() + "; objFile=" + image.getObjectFile());
                            LOGGER.debug(image.getOwner().getOwner().toString());
                            LOGGER.debug(image.getOwner().toString());
                            LOGGER.debug(image.toString());
                            LOGGER.debug("frame number:" + failedRequest.getFrameNumber());
                            LOGGER.debug("Cause", failedRequest.getThrowable());
                            LOGGER.debug("------IMAGELOAD FAILURE---end dump------");
                        }
                        
                        
                        // get returns a copy, so unregistering inside the loop below does not
                        // disturb the iteration.
                        StudyEventListener[] studyEventList = studyUpdateHandler.get(key);
                        if (studyEventList == null) {
                            LOGGER.warn("CompletedRequestHandlerThread_run: key not found " + key);
                            continue;
                        }
                        // Every listener registered under a frame key must be an
                        // ImageRequestListener, or this cast throws.
                        for (StudyEventListener studyEventListener : studyEventList) {
                            ((ImageRequestListener)studyEventListener).loadError(failedRequest.getImage().getSOPInstanceUID(), failedRequest.getFrameNumber());
                            studyUpdateHandler.unregisterLoadRequestListener(key, studyEventListener);
                        }
                    }
                    
                    completedRequest.freeInstance();
                } else { 
                    // There were no errors; so we are good to free the instance.
                    completedRequest.freeInstance();
                }
            }
        }

        /**
         * The flag is set under the lock the thread waits on, so notifyAll wakes it at once rather
         * than after the timeout.
         */
        public void requestTermination() {
            synchronized(completedList) {
                terminationRequested = true;

                completedList.notifyAll();
            }
        }
   }

    private final CompletedRequestHandlerThread completedRequestHandlerThread;

    private boolean started;

    private boolean firstRequestQueued;

    private final Object firstRequestRendezvous = new Object();
    
    private boolean isForegroundLoader = true;
    
 
    /**
     * @param backgroundLoader
     */
    protected BasicImageLoaderWrapper(boolean backgroundLoader) {
        // The thread is created here but only started by start().
        completedRequestHandlerThread = new CompletedRequestHandlerThread(backgroundLoader);
        
        isForegroundLoader = !backgroundLoader;
    }
 
    public boolean isForegroundLoader() {
        return isForegroundLoader;
    }
    
    /**
     * This method transfers (if request for the frame exists) request from this image loader to another
     * (used for by multi-frame image to make first loaded frame always be in the foreground queue)
     * @param theImage - image of the transferred frame
     * @param theFrameNumber - number of the frame to be transferred
     * @param theStudyUpdateHandler - study update handler from new foreground loader
     * @return the transferred request, or null if nothing was transferred
     */
    public DefaultImageLoadingRequest transferRequest(Image theImage
    		                          , int theFrameNumber
    		                          , com.torvodor.viewer.model.BasicRequestsHandler.StudyEventUpdateHandler theStudyUpdateHandler) {
    	// Only frame 0 can be transferred. A positive frame number, a null image or a null handler
    	// returns null without touching the queue.
    	if (theImage == null || theStudyUpdateHandler == null || theFrameNumber > 0) return null;
        String sopInstanceUID = theImage.getSOPInstanceUID();
        // This check under the imageList lock avoids scanning requestsList for images this loader
        // never referenced.
        if (!hasImageInList(sopInstanceUID)) {
        	//no pending request for the image - nothing to transfer
        	return null;
        }
        synchronized(requestsList) {
        	//check and transfer all existing requests for the frame image
			for (int i = 0; i < requestsList.size(); i++) {
				// Every queued request must be a SingleFrameImageLoadingRequest, or this cast
				// throws.
				SingleFrameImageLoadingRequest request = (SingleFrameImageLoadingRequest)(requestsList.get(i));
				if (request.getImage().getSOPInstanceUID().equals(sopInstanceUID) &&
					request.getFrameNumber() == theFrameNumber) {
					String key = sopInstanceUID + "-F" + theFrameNumber;
                    //find what listeners (clients) are currently waiting for the loading frame (by key= uid+frame number)
					StudyEventListener[] studyEventList = studyUpdateHandler.get(key);
					//for each listener - subscribe it to the same request but in the different loader
					if(studyEventList != null) {
						for (StudyEventListener studyEventListener : studyEventList) {
							// Listeners move to the receiving handler before the request leaves
							// this queue, so completion is reported through the receiving loader.
							studyUpdateHandler.unregisterLoadRequestListener(key, studyEventListener);
							theStudyUpdateHandler.registerLoadRequestListener(key, studyEventListener);
						}
					}
					// Only the first matching request is removed. The caller must queue the
					// returned object, or it is neither loaded nor freed.
					requestsList.remove(i);	
					return request; // return transferred request
				}
			}
        }
    	return null;
    }

    /**
     * Marks the loader as having a queued request, so waitForInactive() goes on to wait for the image loader.
     */
    public void setLoaderAsActive() { 
        // No notify is sent here; a thread in waitForInactive sees the flag at its next one-second
        // wake-up.
        firstRequestQueued = true;
    }

    public void start() {
        // Only the flag is guarded. The threads start outside the lock, and any later call returns
        // at once.
        synchronized (this) {
            if (started)
                return;
            
            started = true;
        }
        
        completedRequestHandlerThread.start();
        imageLoader.start();
    }
    @Override
	public void dispose() { 
        dispose(true);
    }
    
    /**
     * Runs dispose(true) on a daemon thread so the caller does not block on
     * imageLoader.waitForTermination.
     */
    public void disposeAsync() {
        Runnable runnable = new Runnable() {

            public void run() {
            	BasicImageLoaderWrapper.this.dispose(true);
            }
        };
        
        Thread runner = new Thread(runnable);
        runner.setName("ImageLoaderDisposer");
        runner.setDaemon(true);
        runner.start();
    }
    
 
    /**
     * 
     * @param discardEvents if true then all the pending requests will be discarded; 
     *   otherwise dispose will wait for the completion of all pending requests
     */
	public void dispose(boolean discardEvents) {
        // This runs before the disposed check, so the base cleanup is attempted on every call; it
        // returns early by itself once disposed is set.
        super.dispose();
        synchronized (disposeLock) {
            if (disposed)
                return;

            // Termination is requested before queued requests are freed or waited for.
            imageLoader.requestTermination();

            if(discardEvents) {
	        	synchronized(requestsList) {
	        		for (DefaultImageLoadingRequest request : requestsList) {
	        			// Discarded requests are freed here because the completed handler never
	        			// receives them.
	        			request.freeInstance();
	        		}
	        		requestsList.clear();
	        	}
            }
            // wait for all queued requests to be processed
            else
            {
            	synchronized(requestsList){
		            // The loader must remove requests for this loop to end. The one-second timeout
		            // rechecks the size even without a notify on requestsList.
		            while(requestsList.size() != 0) {
		                try {
		                    requestsList.wait(1000);
		                }
		                catch (InterruptedException interruptedException) {}
		            }
            	}
            }
               
            try {
                imageLoader.waitForTermination();
            }
            catch (InterruptedException exception) 
            {
                // Interruption does not stop disposal; the remaining steps still run.
                exception.printStackTrace();
            }

            // The completed handler is asked to stop only after imageLoader has terminated.
            completedRequestHandlerThread.requestTermination();

            // disposed is set last while disposeLock is held, so a concurrent call blocks until
            // disposal finishes and then returns.
            disposed = true;

            synchronized (firstRequestRendezvous) {
                // Wakes waitForInactive callers so they see disposed and stop waiting for a first
                // request.
                firstRequestRendezvous.notifyAll();
            }
        }
	}

	@Override
     protected void finalize() throws Throwable {
        dispose();

        super.finalize();
    }
	
	/**
	 * Wait until the loader Wrapper becomes inactive
	 * 
	 * @throws InterruptedException
	 */
	public void waitForInactive() throws InterruptedException {
		synchronized (firstRequestRendezvous) {
			// Waits until a request is queued or the loader is disposed. The one-second timeout
			// also picks up setLoaderAsActive, which sends no notify.
			while (firstRequestQueued == false) {
				// wait for a request to be started
				synchronized (disposeLock) {
					if (disposed) {
						break;
					}
				}

				firstRequestRendezvous.wait(1000);
			}
		}

		// now wait for imageLoader to be inactive
		imageLoader.waitForInactive();
	}

	/**
     * Is there an image in the image list with SOP Instance UID equal to the one passed as a parameter.
     * @param sopInstanceUID SOP instance UID for the image we are looking up.
     * @return -- true if the list has such an image; false if it doesn't.
     */
    public boolean hasImageInList(String sopInstanceUID) {
        boolean contains = false;
        synchronized (imageList) {
            contains = imageList.contains(sopInstanceUID);
        }
        return contains;
    }

    public boolean hasImagesInList() {
        synchronized (imageList) {
            return !imageList.isEmpty();
        }
    }
    
    /**
     * Add a reference to an image we will be loading.
     * @param sopInstanceUID SOP Instance UID of the image reference we are adding.
     */
    public void addImageReference(String sopInstanceUID) {
        synchronized (imageList) {
            // Duplicates are skipped, so a single removeImageReference call clears an image.
            if (!imageList.contains(sopInstanceUID)) {
                imageList.add(sopInstanceUID);
                
            }
        }
    }
    
    /**
     * Remove reference to an image that we have been loading.
     * @param sopInstanceUID SOP Instance UID of the image that has been loaded.
     */
    public void removeImageReference(String sopInstanceUID) {
        synchronized (imageList) {
            if (imageList.contains(sopInstanceUID)) {
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("removeImageReference(): remove reference to the "+sopInstanceUID+" from the list of images being decoded/processed by this loader");
                }
                imageList.remove(sopInstanceUID);
            }
        }
    }
    
	
	protected void firstRequestStarted() {
		synchronized (firstRequestRendezvous) {
			// Notifies only on the first transition; later calls just take the lock.
			if (!firstRequestQueued) {
				firstRequestQueued = true;

				firstRequestRendezvous.notifyAll();
			}
		}
	}
    
}
