package com.torvodor.study.loader;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest.RequestSourceType;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.viewer.model.MFImageLoaderWrapper;
import com.torvodor.viewer.model.MFRequestsManager;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class represents a MF (multiframe) image loader thread. When requests for images are queued up, this class 
 * creates a dedicated MFImageFrameLoader to load in requested images on a frame-by-frame basis. 
 * In addition, this class
 * follows up on completed and failed frame load requests to ensure the correct action is taken.
 */
public class MFImageLoader extends BasicImageLoader implements RenderableAvailableListener    {
	private static final Logger LOGGER = Logger.getLogger (MFImageLoader.class);
	private volatile boolean requestProcessingInProgress=false;
	private final CompletedFrameRequestHandlerThread completedFrameRequestHandlerThread;
	
	private MFImageFrameLoader mfImageFrameLoader;
	private MFRequestsManager requestsManager;
	
	private MFImageLoaderWrapper mfLoaderWrapper;
	
	private ArrayList<CacheRequestCompletedObserver> cacheRequestCompletedObservers;
	
	public MFImageLoader(int theNumber, List<?> theImageLoadingRequestsQueue,
						Deque<?> theImageLoadingCompletedQueue, MFRequestsManager m, MFImageLoaderWrapper mfiWrapper) {
		super("MFImageLoader", theNumber, theImageLoadingRequestsQueue,
				 theImageLoadingCompletedQueue);
		

		completedFrameRequestHandlerThread=new CompletedFrameRequestHandlerThread();
		
		requestsManager = m;
		mfLoaderWrapper = mfiWrapper;
		cacheRequestCompletedObservers = new ArrayList<CacheRequestCompletedObserver>();
		
		//requestsManager is the object that observes load request completions while this object itself is the one
		//which observes load request completions from the frame loader
		addCacheRequestCompletedObserver (requestsManager);
		
	}
	
	public void setThreadPriority(int newPriority) {
		this.setPriority(newPriority);
		
		// The frame loader exists only between run() start and termination, so it can be null
		// here.
		if(mfImageFrameLoader!=null) {
			mfImageFrameLoader.setThreadPriority (newPriority);
		}
	}
	
	public final void addCacheRequestCompletedObserver(CacheRequestCompletedObserver o) {
		synchronized (cacheRequestCompletedObservers)
		{
			// Adding the same observer twice has no effect.
			if (!cacheRequestCompletedObservers.contains (o)) cacheRequestCompletedObservers.add (o);
		}
	}
	
	public final void removeCacheRequestCompletedObserver(CacheRequestCompletedObserver o) {
		synchronized (cacheRequestCompletedObservers)
		{
			cacheRequestCompletedObservers.remove(o);
		}
	}

	/**
	 * Busy if a request is being handled, requests are waiting, or the frame loader still has
	 * work.
	 */
	public boolean isBusy() {
		//condition 1: a request is being processed
		if (requestProcessingInProgress)
			return true;
		
		//condition 2: queued up request
		synchronized (requestsQueue){
			if (requestsQueue.size()>0)
				return true;
		}
		
		//condition 3: the frame loader is busy
		if (mfImageFrameLoader!=null && mfImageFrameLoader.isBusy()) {
			return true;
		}
		
		return false;
	}
	
	public void dispose() {
		completedFrameRequestHandlerThread.requestTermination();
	}
	
	/**
	 * Stops the handler thread when this object is finalized.
	 */
	public void finalize() throws Throwable {
		dispose();
		super.finalize();
	}
	
	private void createAndStartMFImageFrameLoader() {
		mfImageFrameLoader = new MFImageFrameLoader(number,
				 imageFrameLoaderRequestQueue, imageFrameLoaderCompletedQueue, requestsManager);
		mfImageFrameLoader.setMFImageLoader (this);
		mfImageFrameLoader.start ();
	}
	
	private void terminateMFImageFrameLoader() {
		if (mfImageFrameLoader!=null) {
			mfImageFrameLoader.requestTermination ();
			// Cleared so isBusy(), interruptCurrentRequest() and the other delegating methods
			// treat the frame loader as gone.
			mfImageFrameLoader =  null;
		}
	}
	
	public void run() {
		completedFrameRequestHandlerThread.start ();
		
		createAndStartMFImageFrameLoader();
		
		try {
			// Repeat until termination requested.
			while (!terminationRequested) {
				ImageLoadingRequest imageLoadingRequest;
				// Get one request from the request queue
				synchronized (requestsQueue) {
					// If the queue is empty, wake up threads waiting on it
					if (requestsQueue.size() == 0) {
						// Threads waiting for the request queue to drain are woken here.
						requestsQueue.notifyAll();
					}
					// Wait until a request is added to the queue
					while (requestsQueue.size() == 0 && !terminationRequested) {
						try {
							// The timed wait means terminationRequested is checked again at least
							// every 500 ms, even without a notify.
							requestsQueue.wait(500);
						} catch (InterruptedException e) {
							// Ignore this exception
						}
					}
					if (terminationRequested) { // Quit the thread immediately
						return;
					}
					// Set while still holding the queue lock and before the request is removed, so
					// isBusy() never sees an empty queue with no request in progress during the
					// hand-over.
					requestProcessingInProgress=true;
					
					imageLoadingRequest=requestsQueue.removeFirst();
				}
				
				// Null entries in the queue are dropped without processing.
				if (imageLoadingRequest == null) {
					requestProcessingInProgress=false;
					continue;
				}
				
				try {
					// Hand over the request to processing
					processImageLoadingRequest(imageLoadingRequest);
				}
				catch (Exception e) {
					LOGGER.error("Exception occurred while processing image loading request", e);
				}
				requestProcessingInProgress = false;
			}
		}
		catch( Exception e)
		{
			LOGGER.error("Unhandled exception in run loop", e );
		}
		finally
		{
			requestProcessingInProgress = false;

			// The image loading thread has been stopped, so cancel all the requests in the request queue
			flushQueue((byte) 4);
			
			terminateMFImageFrameLoader();
		}
	}
	
	private int processImageLoadingRequest(ImageLoadingRequest imageLoadingRequest) {
		int frameRequestCount=0;
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("processImageLoadingRequest: start");
		ImageFrameIterator imageFrameIterator;
		ImageFrameLoadingRequest imageFrameLoadingRequest;
		boolean demoFileLoaded=false;
		boolean demoFileLoadFailed=false;
		Exception demoFileLoadException=null;
		
		RequestSourceType reqSourceType=null;
		if (imageLoadingRequest instanceof SingleFrameImageLoadingRequest) {
			reqSourceType = ((SingleFrameImageLoadingRequest) imageLoadingRequest).getSourceType();
		}
		
		while ((imageFrameIterator = imageLoadingRequest.getNextImageFrameIterator())!=null) {
			demoFileLoaded=false;
			demoFileLoadFailed=false;
			demoFileLoadException=null;
			while ((imageFrameLoadingRequest=imageFrameIterator.getNextImageFrameLoadingRequest())!=null) {
				// The file is loaded at most once per image iterator. The flags are reset for each
				// iterator, and after one failure every later frame of that image takes the
				// failure path.
				if (!demoFileLoaded && !demoFileLoadFailed) {
					DICOMDataObjectProxy dicomObject=imageFrameLoadingRequest.getImage().getDICOMObject();
					if(dicomObject != null) {
						//the demo file is already here
						imageFrameLoadingRequest.getImage().setDICOMObject(dicomObject);
						demoFileLoaded=true;
					} else {
						try {
							loadImageDemoFile (imageFrameLoadingRequest);
							demoFileLoaded=true;
						}
						catch(InterruptedException e) {
							demoFileLoadFailed=true;
							demoFileLoadException=e;
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("Interrupted while loading demo file for image: " + imageFrameLoadingRequest.toString(),e);
						}
						catch(Exception e) {
							demoFileLoadFailed=true;
							demoFileLoadException=e;
							LOGGER.error("Failed to load demo file for image: " + imageFrameLoadingRequest.toString(),e);
						}
					}
				}
				
				// A frame that is already loaded never reaches the frame loader; it is marked with
				// status 2 and its request is completed on this thread.
				if (!demoFileLoadFailed && RemoteDicomLoaderManager.getInstance().notifyIfAlreadyLoaded(imageFrameLoadingRequest)) {
					// Mark the frame as finished and complete the request directly.
					imageFrameLoadingRequest.setStatus((byte) 2);
					 
					String theServerSopInstanceUID=imageFrameLoadingRequest.getImage().getServerIndependentSOPInstanceUID();
					int theFrameNumber=imageFrameLoadingRequest.getFrameNumber();
					
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("processImageLoadingRequest: " + theServerSopInstanceUID + "-F" + theFrameNumber + " was found to be acceptably loaded already - no request will be sent to the frame loader");

					completeImageLoadingRequest(theServerSopInstanceUID, theFrameNumber, imageLoadingRequest);
				} else {
					// A failed file load skips the frame loader: the frame goes straight to the
					// completed queue, so the handler thread still completes the owning request.
					// Interruption gets status 3, any other failure 5.
					if (demoFileLoadFailed) {
						imageFrameLoadingRequest.setThrowable(demoFileLoadException);
						imageFrameLoadingRequest.setStatus(demoFileLoadException instanceof InterruptedException?(byte) 3:(byte) 5);

						synchronized (imageFrameLoaderCompletedQueue) {
							imageFrameLoaderCompletedQueue.add(imageFrameLoadingRequest);
							imageFrameLoaderCompletedQueue.notify();
						}
					} else {
						synchronized (imageFrameLoaderRequestQueue) {
							// Insert the frame loading request into the frame loader's queue
							if (reqSourceType != null && 
									(reqSourceType == RequestSourceType.VIEWER ||
									 reqSourceType == RequestSourceType.PRE_CACHING_3D ||
									 reqSourceType == RequestSourceType.VIEWER_FRAME_INDEX_CHANGE)) {
								//add to the front of the queue before the first frame request
								//that is not a high priority one
								int firstNonViewerReqIndex = getFirstNonViewerRequest();
								if (firstNonViewerReqIndex >= 0) {
									imageFrameLoaderRequestQueue.add(firstNonViewerReqIndex, imageFrameLoadingRequest);
								} else {
									//add to the end
									imageFrameLoaderRequestQueue.add(imageFrameLoadingRequest);
								}
							} else {
								//add to the end of the queue
								imageFrameLoaderRequestQueue.add(imageFrameLoadingRequest);
							}

							imageFrameLoaderRequestQueue.notify();
						}
					}
				}

				// Counts every frame handled, including ones completed directly or failed, not
				// only those queued for the frame loader.
				frameRequestCount++;

				// Terminate this loop immediately when termination is requested
				if (terminationRequested) {
					return frameRequestCount;
				}
			}
		}
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("processImageLoadingRequest: end");
		
		return frameRequestCount;
	}
	
	/**
	 * @return index of the first request in the queue which does not have a high priority.
	 */
	private int getFirstNonViewerRequest() {
		int firstNonViewerReqIndex = -1;
		synchronized (imageFrameLoaderRequestQueue) {
			//quick return if queue has no requests in it
			int imqSize = imageFrameLoaderRequestQueue.size();
			// An empty queue gives 0 rather than -1; inserting at index 0 of an empty list is the
			// same as appending.
			if (imqSize == 0) return 0;

			//look through to find one that is less than "high" priority and insert before that
			ImageFrameLoadingRequest imageFrameLoadingRequest;
			for (int i=0; i<imageFrameLoaderRequestQueue.size(); i++) {
				imageFrameLoadingRequest = imageFrameLoaderRequestQueue.get(i);
				if (imageFrameLoadingRequest != null) {
					ImageLoadingRequest req = imageFrameLoadingRequest.getImageLoadingRequest();
					RequestSourceType reqSourceType=null;
					if (req instanceof SingleFrameImageLoadingRequest) {
						reqSourceType = ((SingleFrameImageLoadingRequest)req).getSourceType();
					}
					// Requests whose source type is null (anything not a
					// SingleFrameImageLoadingRequest) are passed over, so a new high-priority
					// request goes after them. Returns -1 when every queued request is high
					// priority or null.
					if (reqSourceType != null && 
								reqSourceType != RequestSourceType.VIEWER &&
								reqSourceType != RequestSourceType.PRE_CACHING_3D &&
								reqSourceType != RequestSourceType.VIEWER_FRAME_INDEX_CHANGE) {
						firstNonViewerReqIndex = i;
						break;
					}
				}
			}
		}
		return firstNonViewerReqIndex;
	}

	public void requestTermination() {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Termination requested");
		
		synchronized (requestsQueue) {
			// Repeated calls are ignored, so the frame loader and handler thread are only asked to
			// stop once.
			if (terminationRequested) {
				return;
			}
			terminationRequested = true;
			terminateMFImageFrameLoader();
			completedFrameRequestHandlerThread.requestTermination();
			requestsQueue.notifyAll();
		}
		// Interrupt any sleeping states
		interrupt();
	}
	
	public void waitForTermination() throws InterruptedException {
		requestTermination();
		if (mfImageFrameLoader!=null) {
			mfImageFrameLoader.requestTermination ();
			try {
				mfImageFrameLoader.waitForTermination ();
			}catch(InterruptedException e) {
				LOGGER.warn("Interrupted while waiting for MFImageFrameLoader to terminate");
			}
		}
		// Joining from this thread itself would never return.
		if (this!=Thread.currentThread()) {
			super.join();
		}
	}
	
	/**
	 * Called by the frame loader thread (mfImageFrameLoader) daughter to this thread
	 * through the implemented interface
	 * IMPORTANT : it is called from an external calling thread
	 * @param theServerSopInstanceUID
	 * @param theFrameNumber
	 * @param theRequest
	 */
	public void renderableAvailable(String theServerSopInstanceUID, int theFrameNumber,
			DefaultImageLoadingRequest theRequest) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("renderableAvailable: for " + theServerSopInstanceUID + "-F" + theFrameNumber);
		
		// A request completed by the frame loader is taken off the pending queue so run() does not
		// process it again.
		synchronized( requestsQueue ) {
			if( requestsQueue.contains( theRequest ) ) {
				requestsQueue.remove( theRequest );
			}
		}
		
		if( theRequest instanceof CacheImageLoadingRequest ) {
			completeCacheRequest( (CacheImageLoadingRequest) theRequest );
		} else if( theRequest instanceof SingleFrameImageLoadingRequest ) {
			completeRequest( theRequest );
		}
		
		//let the frame loader clean up any pending frame requests belonging to theRequest
		if (mfImageFrameLoader != null)
			mfImageFrameLoader.removeFrameRequest(theRequest);
	}
	
	/**
	 * Interrupts the frame request currently being processed by the frame loader, if any.
	 * 
	 * @return ImageFrameLoadingRequest if one was present and interrupted
	 */

	public ImageFrameLoadingRequest interruptCurrentRequest() {
		if (mfImageFrameLoader == null)
			return null;
		
		return mfImageFrameLoader.interruptCurrentRequest();
	}
	
	private void completeCacheRequest( CacheImageLoadingRequest theRequest ) {
		// Notify the observers directly on the current thread
		fireCacheRequestCompletedNotification( theRequest );
	}
	
	final void fireCacheRequestCompletedNotification(CacheImageLoadingRequest theRequest )	{
		if( cacheRequestCompletedObservers == null || cacheRequestCompletedObservers.isEmpty() )
			return;
		
		Iterator<CacheRequestCompletedObserver> it=null;
		synchronized( cacheRequestCompletedObservers) {
			// Observers are notified from a copy taken under the lock, so they can add or remove
			// observers during the callback without breaking the iteration. The lock is not held
			// while observers run.
			it=((ArrayList<CacheRequestCompletedObserver>) cacheRequestCompletedObservers.clone()).iterator();
		}
		
		while( it.hasNext() ) {
			CacheRequestCompletedObserver observer=it.next();
			if( observer == null ) {
				continue;
			}
			try {
				observer.notifyCacheRequestCompleted( theRequest );
			} catch (Exception e) {
				//Don't let one failing listener propagate an exception to the loader thread.
				LOGGER.error("fireCacheRequestCompletedNotification: exception occured while notifying listeners",e);
			}
		}
	}
	
	
	/**
	 * Executes generic image loading request completion logic for a single loaded frame
	 * 
	 * @param sopInstanceUID
	 * @param frameNumber
	 * @param imageLoadingRequest
	 */
	private void completeImageLoadingRequest(String sopInstanceUID, int frameNumber, ImageLoadingRequest imageLoadingRequest) {
		MultiframeImageLoadingRequest mfImageLoadingRequest = ImageFrameCache.getInstance().getMFRequest(sopInstanceUID);
		// If the cache holds no multiframe request for this UID, nothing is completed.
		if (mfImageLoadingRequest==null)
			return;
		
		// removeRequest returns false if this frame was already removed, so completion is fired at
		// most once for each frame and request.
		boolean requestRemoved = mfImageLoadingRequest.removeRequest(frameNumber, (DefaultImageLoadingRequest)imageLoadingRequest);

		//a request already processed (and removed) cannot be further slated for removal again
		if (!requestRemoved)
			return;
		
		if (imageLoadingRequest instanceof CacheImageLoadingRequest) {
			completeCacheRequest((CacheImageLoadingRequest)imageLoadingRequest);
		}
		else if (imageLoadingRequest instanceof SingleFrameImageLoadingRequest) {
			completeRequest(imageLoadingRequest);
		}
	}

	public ImageFrameLoadingRequest getInProgressDecodingRequest() {
		if (mfImageFrameLoader == null)
			return null;
		
		return mfImageFrameLoader.getInProgressDecodingRequest();
	}
	
	/**
	 * Daemon thread that takes finished frame requests off the completed queue and completes their
	 * image loading requests. It is created in the constructor but only started in run().
	 */
	private class CompletedFrameRequestHandlerThread extends Thread {
		private boolean terminationRequested;
		
		CompletedFrameRequestHandlerThread() {
			super("FrameLoaderCompletedReqHndlr");
			setDaemon(true);
		}
		
		public void run() {
			ImageFrameLoadingRequest completedFrameRequest;
			
			for(;;) {
				completedFrameRequest=null;
				
				synchronized(imageFrameLoaderCompletedQueue) {
					// terminationRequested is only read and written while holding the
					// completed-queue lock. The 1 s timeout bounds how long a missed notify can
					// delay it.
					while(terminationRequested==false && imageFrameLoaderCompletedQueue.size()==0) {
						try {
							imageFrameLoaderCompletedQueue.wait(1000);
						} catch(InterruptedException e) {}
					}
					
					// On termination, any completions still in the queue are left unprocessed.
					if (terminationRequested)
						return;
					
					if (imageFrameLoaderCompletedQueue.size()>0) {
						completedFrameRequest=imageFrameLoaderCompletedQueue.removeFirst();
					}
				}
				
				if (completedFrameRequest!=null) {
					ImageLoadingRequest anImageLoadingRequest = completedFrameRequest.getImageLoadingRequest();
					String aSop = completedFrameRequest.getImage().getServerIndependentSOPInstanceUID();
					completeImageLoadingRequest(aSop, 
							completedFrameRequest.getFrameNumber(), anImageLoadingRequest);
				}
			}
		}
		
		public void requestTermination() {
			synchronized(imageFrameLoaderCompletedQueue) {
				terminationRequested=true;
				imageFrameLoaderCompletedQueue.notifyAll();
			}
		}
		
	}
	
	public MFImageLoaderWrapper getMFImageLoaderWrapper() {
		return mfLoaderWrapper;
	}
}
