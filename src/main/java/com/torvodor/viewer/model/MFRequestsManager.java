package com.torvodor.viewer.model;

import com.torvodor.decompression.Renderable;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.CacheImageLoadingRequest;
import com.torvodor.study.loader.CacheRequestCompletedObserver;
import com.torvodor.study.loader.DecodeCompletedObserver;
import com.torvodor.study.loader.DecodingWorkRequest;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageFrameLoadingRequest;
import com.torvodor.study.loader.ImageLoadingRequest;
import com.torvodor.study.loader.MFImageLoader;
import com.torvodor.study.loader.MultiframeImageDecodingWorkRequest;
import com.torvodor.study.loader.MultiframeImageLoadingRequest;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest.RequestSourceType;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEventListener;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.ImageCacheManager.ImagePosition;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.util.StudyLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A manager class that receives the requests from the viewer and passes them to the corresponding MF loader.
 */
public class MFRequestsManager extends BasicRequestsHandler
	implements DecodeCompletedObserver, CacheRequestCompletedObserver {

	private static final Logger LOGGER = Logger.getLogger(MFRequestsManager.class);
	private final static String FRAME_PREFIX="-F";
	private static final int DEFAULT_NUMBER_OF_MF_IMAGE_LOADER_THREADS = 2;
	private static final int MAX_NUMBER_OF_MF_IMAGE_LOADER_THREADS = 4;
	
	private final Map<String, List<String>> studyToMFRequestsMap = new HashMap<String, List<String>>();
	private final List<MFImageLoaderWrapper> mfImageLoaders;
	/**
	 * Viewer and priority requests are kept toward the front. This list is also the monitor
	 * PendingRequestHandlerThread waits on.
	 */
	private final LinkedList<SingleFrameImageLoadingRequest> requestsQueue = new LinkedList<SingleFrameImageLoadingRequest>();
	private final List<SingleFrameImageLoadingRequest> pausedRequestsQueue = new ArrayList<SingleFrameImageLoadingRequest>();
	private boolean cachingPaused = false;
	private final Object pausedLock = new Object();
	
	private final PendingRequestHandlerThread pendingRequestHandlerThread;
	private int totalMFLoadingThreads;
	private int defaultThreadPriority;
	/**
	 * Guarded by its own monitor. processNextRequest prefers queued requests whose sop is in this
	 * set.
	 */
	private final Set<String> activeViewportImageSopSet;
	/**
	 * Holds sops whose decoding was interrupted until the next request for that sop is processed.
	 */
	private final Set<String> yetToBeResumedRequestSet;
	
	private StudyManager studyManager;

	private final boolean standaloneMode;

	public MFRequestsManager(StudyManager studyManager) {
		this.studyManager = studyManager;
		mfImageLoaders = new ArrayList<MFImageLoaderWrapper>();
		defaultThreadPriority = Thread.currentThread().getPriority();
		pendingRequestHandlerThread = new PendingRequestHandlerThread();
		pendingRequestHandlerThread.start();
		
		activeViewportImageSopSet = new HashSet<String>();
		yetToBeResumedRequestSet = new HashSet<String>();
		
		standaloneMode = PreferenceManager.getInstance().getServerConfiguration().isStandaloneMode();
	}
	
	private void createAndStartMFImageLoaders() {
		synchronized(mfImageLoaders) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Create MF loaders and set their default priority to " + defaultThreadPriority);
			}
			
			// The count is read from preferences each time loaders are created and always falls in
			// 1 to 4.
			totalMFLoadingThreads = getMFLoadingThreadsCount();

			for (int index = 0; index < totalMFLoadingThreads; index++) {
				MFImageLoaderWrapper loader = new MFImageLoaderWrapper(index, this, defaultThreadPriority);
				loader.start();
				mfImageLoaders.add(loader);
			}
		}
	}
	
	/**
	 * Loaders are disposed asynchronously. Clearing the list makes the next processRequest create
	 * a fresh set.
	 */
	public void disposeMFImageLoaders() {
		synchronized(mfImageLoaders) {
			for(MFImageLoaderWrapper loader : mfImageLoaders) {
				if(loader != null) {
					loader.disposeAsync();
					loader = null;
				}
			}
			
			mfImageLoaders.clear();
		}

	}
	
	@Override
	public void dispose() {
		// The base class is disposed first; then loaders are stopped and the handler thread
		// signalled while holding disposeLock.
		super.dispose();
		
		synchronized(disposeLock) {
			disposeMFImageLoaders();
			pendingRequestHandlerThread.requestTermination();
			activeViewportImageSopSet.clear();
			yetToBeResumedRequestSet.clear();
			disposed = true;
		}
	}
	
	public void increaseMFLoadersPriority() {
		synchronized(mfImageLoaders) {
			for(MFImageLoaderWrapper loader : mfImageLoaders) {
				if(loader != null) {
					loader.resetThreadPriority();
				}
			}
		}
	}
	
	public void setMFLoadersPriority(int newPriority) {
		// Only loaders created afterwards use the new priority. Existing loaders keep theirs until
		// disposeMFImageLoaders clears the list and the next request recreates them.
		defaultThreadPriority = newPriority;
	}
	
	public void setMFImageLoadersAsActive() {
		synchronized(mfImageLoaders) {
			for(MFImageLoaderWrapper loader : mfImageLoaders) {
				if(loader != null) {
					loader.setLoaderAsActive();
				}
			}
		}
	}

	@Override
	public synchronized void unregisterStudyInfo(StudyInfo studyInfo) {
		// A null study returns before super, so nothing is unregistered.
		if(studyInfo == null || studyInfo.getStudy() == null) {
			return;
		}
		
		super.unregisterStudyInfo(studyInfo);
		String studyInstanceUID = studyInfo.getStudy().getStudyInstanceUID();
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("unregisterStudyInfo: removing all MF image loading requests for study " + studyInstanceUID);
		}

		synchronized(studyToMFRequestsMap) {			
			List<String> sopsToInterrupt = new ArrayList<String>();
			List<String> mfRequests = studyToMFRequestsMap.get(studyInstanceUID);
			
			if(mfRequests != null) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("unregisterStudyInfo: there are " + mfRequests.size() + " pending and active requests for study " + studyInstanceUID);
				}
				
				ImageFrameCache imageFrameCache = ImageFrameCache.getInstance();

				// The lock order here is studyToMFRequestsMap, then requestsQueue. Queued requests
				// are removed and freed. Sops that still have an MF request in ImageFrameCache are
				// collected and removed after the queue lock is released.
				synchronized(requestsQueue) {
					// remove all the requests in the queue 
					for(String sop : mfRequests) {
						removePendingRequests(sop);
						if(imageFrameCache.existsMFRequest(sop)) {
							// there is an active loading request 
							sopsToInterrupt.add(sop);
						}
					}
				}
				
				// remove active loading requests
				for(String sop : sopsToInterrupt) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("unregisterStudyInfo: removing MF request for image " + sop);
					}
					imageFrameCache.removeMFRequest(sop);
				}
			}
			// The study entry is removed even when it had no recorded requests.
			studyToMFRequestsMap.remove(studyInstanceUID);
		}
	}

	public void unregisterLoadRequestListener(Image image, int frameNumber, ImageRequestListener listener) {
		String key = getFrameKey(image, frameNumber);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("unregister load request listener for image " + key);
		}
		
		studyUpdateHandler.unregisterLoadRequestListener(key, listener);
	}
	
	public void loadImage(StudyLocator studyLocator, Image image, int frameNumber, ImageRequestListener studyEventListener, 
			boolean lossless, int resolution, RequestSourceType sourceType) {
		String key = getFrameKey(image, frameNumber);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("MFRequestsManager loadImage: " + key + " sourceType " + sourceType);
		}
		
		// The listener is registered before the duplicate checks, so a repeated caller is still
		// notified when the first request completes. More than one listener means a request for
		// this frame is already posted.
		studyUpdateHandler.registerLoadRequestListener(key, studyEventListener);
		
		StudyEventListener[] listeners = studyUpdateHandler.get(key);
		// If listeners are more than one, a similar request is pending
		if (listeners != null && listeners.length > 1) {
			LOGGER.info("Listeners: A request for " + key + " has been already posted");
			return;
		}
		
		// A queued request counts as a duplicate only with the same frame key, compared ignoring
		// case, and the same source type.
		if(requestQueued(key, sourceType)) {
			LOGGER.info("A request for " + key + " has been already posted");
			return;
		}

		ServerInfo[] serverList = getServerInfos(studyLocator);
		
		boolean mfImage = image.getNumberOfFrames() > 1;
		if(!mfImage) {
			LOGGER.warn("loadImage: MF Image Loader was invoked for a single frame image");
		}
		
		SingleFrameImageLoadingRequest request = new SingleFrameImageLoadingRequest(image,frameNumber,false, serverList, resolution,
				lossless, useProduceCache, true, useProduceCache, useProduceCache, useProduceCache);
		request.setSourceType(sourceType);
		request.setStudyLocator(studyLocator);

		processRequest(request);
	}

	public void processRequest(SingleFrameImageLoadingRequest request) {
		if(request == null) {
			return;
		}
		
		// if this is the first request, it's time to create and start the loading threads
		synchronized(mfImageLoaders) {
			if(mfImageLoaders.isEmpty()) {
				createAndStartMFImageLoaders();
			}
		}
		
		Image image = request.getImage();
		String sop = image.getServerIndependentSOPInstanceUID();
		int frameNumber = request.getFrameNumber();
		Study study = image.getOwner().getOwner();
		String studyInstanceUID = study.getStudyInstanceUID();
		
		// Records the sop under its study so unregisterStudyInfo can later drop the queued and
		// active requests of the whole study.
		associateRequestToStudy(studyInstanceUID, sop);
		
		boolean isViewerRequest = isViewerRequest(request);
		boolean wasInterruptedEarlier = false;

		synchronized(yetToBeResumedRequestSet) {
			wasInterruptedEarlier = yetToBeResumedRequestSet.remove(sop);
		}
		
		String key = getFrameKey(image, frameNumber); 
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("processRequest " + key + " : " + (isViewerRequest ? "foreground" : "background") +
					" request, interrupted status: " + wasInterruptedEarlier + ", request type: " + request.getSourceType());
		}
			
		// A viewer request for an image that already has a queued viewer request just joins the
		// queue behind it. The exception is an image interrupted earlier, which goes on to the
		// loader logic below.
		if(isViewerRequest && hasPendingViewerRequest(sop) && !wasInterruptedEarlier) {
			// there is a previously queued viewer request for the same image
			// and this request was not interrupted earlier
			// add this to the queue as well
			synchronized(requestsQueue) {
				requestsQueue.add(request);
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("processRequest " + key + " added to the queue with size " + requestsQueue.size());
			}
			
			// be done with this request for the time being
			return;
		}
		
		// see if one of the MF loaders is currently processing a request for the same image
		// if there is an active loader associated with the same image, don't interrupt it, just
		// send the request to it
		MFImageLoaderWrapper loader = getActiveLoader(sop);
		StudyLocator studyLocator = request.getStudyLocator();
		// if we found a loader, it is processing a request for the same image
	
		if(loader != null) {
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("processRequest " + key + " found loader." + loader.getIndex() + " processing requests for the same image");			
			}
						
			// don't interrupt current decoding if the same request has been received as a general rule
			// there are some exceptions which are evaluated below
			boolean submitRequest = false;
			boolean priorityRequest = false;
			// if the request is one of the pre-caching requests, just submit it
			if(!isViewerRequest) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("processRequest " + key + " is a background request");
				}
				
				submitRequest = true;
			}
			// if this is a user request, handle the ones that were submitted but didn't reach the loader 
			// or the loader is already working on the same frame
			else {
				ImageFrameLoadingRequest inProgressRequest = loader.getInProgressDecodingRequest();
				if(LOGGER.isDebugEnabled() && inProgressRequest == null) {
					LOGGER.debug("processRequest " + key + " no active decoding found");
				}
				if(LOGGER.isDebugEnabled() && inProgressRequest != null && 
						inProgressRequest.getImage().getServerIndependentSOPInstanceUID().equals(sop)) {
					LOGGER.debug("processRequest " + key + " active decoding is running for the same image");
				}
				
				// this means the request hasn't reached the loader, so no decoding is active
				// or if there is an active decoding, it is the same request so don't touch it just let it complete
				if(inProgressRequest == null || 
						inProgressRequest.getImage().getServerIndependentSOPInstanceUID().equals(sop)) {
					submitRequest = true;
				}
				else { 
					String inProgressSop = inProgressRequest.getImage().getServerIndependentSOPInstanceUID();
					// there is an active decoding request, but is running for a different image
					
					// if there is a renderable for this frame, then submit it as a priority request
					// otherwise try another loader or interrupt a current decoding
					boolean renderableExists = renderableInMemoryExists(request);
					if(renderableExists && LOGGER.isDebugEnabled()) {
						LOGGER.debug("Renderable exists in memory for " + key);
					}
					if(!renderableExists) {
						renderableExists = renderableFileExists(request);
						if(renderableExists && LOGGER.isDebugEnabled()) {
							LOGGER.debug("Renderable exists on disk for " + key);
						}
					}
					
					if(renderableExists) {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("processRequest " + key + " renderable exists");			
						}
						
						submitRequest = true;
						priorityRequest = true;
					}
					else {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("processRequest " + key + " but loader." + loader.getIndex() + " is decoding a different image now " + inProgressSop +
								". Renderable file for this frame doesn't exist - decoding is required. Try to find another loader or interrupt the current decoding");
						}

						// first try to find an available loader to handle the request
						boolean requestSubmitted = false;
						synchronized(mfImageLoaders) {
							requestSubmitted = addRequestToInactiveLoader(request, true);
						}

						if(!requestSubmitted) {
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug("processRequest " + key + " no inactive loader was found");			
							}
							
							// check if the loader is decoding an image outside the active viewports
							MFImageLoaderWrapper loaderToInterrupt;
							// The same loader is interrupted when its decoding is outside the
							// active viewports. Otherwise another loader decoding a non-viewport
							// image is sought. A null result makes
							// queueRequestAndInterruptDecoding queue the request instead.
							if(loader.isDecodingNonViewportImageRequest(activeViewportImageSopSet)) {
								// the current decoding is not for an active viewport image - interrupt it directly
								loaderToInterrupt = loader;
								if(LOGGER.isDebugEnabled()) {
									LOGGER.debug("processRequest " + key + " loader." + 
									(loaderToInterrupt == null ? "null" : loaderToInterrupt.getIndex())+ " to interrupt ");			
								}
							}
							else {
								// current loader is working on a viewport image, so find another loader
								// to handle the interruption
								loaderToInterrupt = getBackgroundLoader(loader);
								if(LOGGER.isDebugEnabled() && loaderToInterrupt != null) {
									LOGGER.debug("processRequest " + key + " background loader." + 
											(loaderToInterrupt == null ? "null" : loaderToInterrupt.getIndex())+ " to interrupt ");			
								}
							}

							queueRequestAndInterruptDecoding(request, loaderToInterrupt);
						}
					}
				}				
			}
			
			if(submitRequest) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Add request for " + key + " to loader." + loader.getIndex());
				}
				
				synchronized(loader) {
					loader.addRequest(request, studyLocator, image, frameNumber,
							false, priorityRequest);
				}
			}
		}
		else {
			// this image is not currently associated with an MF loader
			// need to create a request entry and add it to the loader
			// the loader might be busy or available
			// try to find an available loader
			// if none is available and the new request is received from the viewer
			// we have to interrupt the current decoding
			
			boolean renderableExists = renderableInMemoryExists(request);
			if(renderableExists && LOGGER.isDebugEnabled()) {
				LOGGER.debug("Renderable exists in memory for " + key);
			}
			if(!renderableExists) {
				renderableExists = renderableFileExists(request);
				if(renderableExists && LOGGER.isDebugEnabled()) {
					LOGGER.debug("Renderable exists on disk for " + key);
				}			
			}
			
			if(!renderableExists && LOGGER.isDebugEnabled()) {
				LOGGER.debug("Image loading request received for " + key + 
					". Renderable file for this frame doesn't exist - decoding is required.");			
			}

			// mfImageLoaders.get(0) relies on the loaders created at the top of this method, and
			// getMFLoadingThreadsCount never returns less than 1. Thumbnails with an existing
			// renderable go to the first loader with the priority flag set.
			if(renderableExists && request.getSourceType() == SingleFrameImageLoadingRequest.RequestSourceType.THUMBNAIL) {
				// the first loader takes thumbnail requests that have an existing renderable
				synchronized(mfImageLoaders.get(0)) {
					mfImageLoaders.get(0).addRequest(request, studyLocator, image, frameNumber, false, renderableExists);
				}
				
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("processRequest " + key + " as a thumbnail request for a precached image ");
				}
			}
			else {

			boolean precachingRequest = request.getSourceType() == SingleFrameImageLoadingRequest.RequestSourceType.PRE_CACHING;
			
			if(standaloneMode && !renderableExists && precachingRequest && 
						!ImageCacheManager.getInstance().isEnabled()) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("pre-caching request " + key + " is skipped as pre-caching is disabled");
				}
				uncacheRequest(request);
			}
			else if(standaloneMode && !renderableExists && precachingRequest && cachingPaused) {
				synchronized(pausedRequestsQueue) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("pre-caching request " + key + " is moved out of the requests queue as pre-caching is paused");
					}
					pausedRequestsQueue.add(request);
				}
			} else {
				
			boolean requestSubmitted = false;
			
			// Pre-caching requests skip the idle-loader path and wait in the queue;
			// PendingRequestHandlerThread hands them to an idle loader later.
			if(!precachingRequest) {
				// pre-caching requests are not given to an available loader here
				synchronized(mfImageLoaders) {
					requestSubmitted = addRequestToInactiveLoader(request, !renderableExists);
				}
			}

			if(!requestSubmitted) {
				// if all the loaders are busy, check if there is 
				// a pre-caching request going on
				
				if(!isViewerRequest) {
					// if this is a background request, just add it to the queue - don't interrupt existing requests
					synchronized(requestsQueue) {
						
						// The pre-caching conditions are evaluated again just before queueing,
						// this time while the queue lock is held.
						if(standaloneMode && !renderableExists && precachingRequest && 
									!ImageCacheManager.getInstance().isEnabled()) {
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug("pre-caching request " + key + " is skipped as pre-caching is disabled");
							}
							uncacheRequest(request);
						}
						else if(standaloneMode && !renderableExists && precachingRequest && cachingPaused) {
							synchronized(pausedRequestsQueue) {
								if(LOGGER.isDebugEnabled()) {
									LOGGER.debug("pre-caching request " + key + " is moved out of the requests queue as pre-caching is paused");
								}
								pausedRequestsQueue.add(request);
							}
						}
						else {
							requestsQueue.add(request);
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug("processRequest " + key + " this is a background request, added it to the end of the queue ");
							}
						}
					}
				}
				else {
					// A viewer request whose frame needs no decoding is not worth an interruption
					// and goes to the first loader as a priority request.
					if(renderableExists) {
						// a renderable exists - add it to the first loader
						synchronized(mfImageLoaders.get(0)) {
							mfImageLoaders.get(0).addRequest(request, studyLocator, image, frameNumber, false, renderableExists);
						}
						
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("processRequest " + key + " renderable exists; added to the first loader");
						}
					}
					else {
						// if all loaders are busy, then interrupt the current non-user request
						MFImageLoaderWrapper loaderToInterrupt = getBackgroundLoader(null);
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("processRequest " + key + " found background loader." +
									(loaderToInterrupt != null  ? loaderToInterrupt.getIndex() : "null"));
						}
						queueRequestAndInterruptDecoding(request, loaderToInterrupt);
						
						if(LOGGER.isDebugEnabled()) {
							LOGGER.info("processRequest " + key + " renderable doesn't exist ");
						}
					}					
				}
			}
			}
			}
		}
	}	
	
	public void pauseCaching() {
		synchronized(pausedLock) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("pause pre-caching");
			}
			cachingPaused = true;
		}
	}
	
	/**
	 * The lock order is requestsQueue, then pausedRequestsQueue, as in processRequest. The pause
	 * flag is cleared only after the paused requests are back in the queue.
	 */
	public void resumeCaching() {
		synchronized(requestsQueue) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("resume pre-caching - requeue " + pausedRequestsQueue.size() + " paused requests");
			}
			List<DefaultImageLoadingRequest> requestsToProcess = new ArrayList<DefaultImageLoadingRequest>();
			
			synchronized(pausedRequestsQueue) {
				for(SingleFrameImageLoadingRequest request : pausedRequestsQueue) {
					requestsToProcess.add(request);
				}
				pausedRequestsQueue.clear();
			}
			// -1 appends the paused requests after the existing entries, keeping their paused
			// order; no request is ignored.
			requeueRequests(requestsToProcess, -1, null);
			
			synchronized(pausedLock) {
				cachingPaused = false;
			}

		}
	}
	
	private boolean addRequestToInactiveLoader(SingleFrameImageLoadingRequest request, boolean theKeepReference) {
		if(request == null) {
			return false;
		}
		
		MFImageLoaderWrapper nonActiveLoader = getNonActiveLoader();
		if(nonActiveLoader == null) {
			// see if an active loader exists that can process the request 
			// a request can be assigned to an active loader, if there is an active loader is working on the same image
			boolean requestSubmitted = findActiveLoaderAndAssignRequest(request);
			return requestSubmitted;
		}
		
		// Even when an idle loader exists, a loader already decoding the same image takes the
		// request first, so one image is not split across loaders.
		boolean requestSubmitted = findActiveLoaderAndAssignRequest(request);
		
		if(!requestSubmitted) {
			// there is a non-active loader need to add a request
			Image image = request.getImage();
			int frameNumber = request.getFrameNumber();
			
			if(LOGGER.isDebugEnabled()) {
				String key = getFrameKey(image, frameNumber);
				
				LOGGER.debug("Found a non-active loader." + nonActiveLoader.getIndex() + " that can process the request for " + key);
			}
			
	
			synchronized(nonActiveLoader) {
				// postpone pre-caching if pre-caching is disabled or caching is paused
				if(standaloneMode && request.getSourceType() == 
					SingleFrameImageLoadingRequest.RequestSourceType.PRE_CACHING) {
					boolean precachingEnabled = ImageCacheManager.getInstance().isEnabled();
					if(!precachingEnabled || cachingPaused) {
						return false;
					}
				}
				// theKeepReference is passed as the keep flag and its negation as the priority
				// flag.
				nonActiveLoader.addRequest(request, request.getStudyLocator(), image, frameNumber,
					theKeepReference, !theKeepReference);						
			}
			
			if(LOGGER.isDebugEnabled()) {
				String key = getFrameKey(image, frameNumber);
				
				LOGGER.debug("addRequestToInactiveLoader " + key);
			}
			
			return true;
		}	
		else {
			return true;
		}
	}
	
	private boolean findActiveLoaderAndAssignRequest(SingleFrameImageLoadingRequest request) {
		if(request == null) {
			return false;
		}
		
		Image image = request.getImage();
		String sop = image.getServerIndependentSOPInstanceUID();
		int frameNumber = request.getFrameNumber();

		MFImageLoaderWrapper activeLoader = getActiveLoader(sop);
		if(activeLoader == null) {
			return false;
		}
		
		if(LOGGER.isDebugEnabled()) {
			String key = getFrameKey(image, frameNumber);
			
			LOGGER.debug("Found a loader." + activeLoader.getIndex() + " associated with image " + key);
		}

		// if there is an active loader for the image - check what the loader is currently working on
		// the loader might be loading a frame at the moment
		ImageFrameLoadingRequest inProgressRequest = activeLoader.getInProgressDecodingRequest();
		
		// Only a loader whose current decoding is for this same image takes the request. A loader
		// that lists the image but is decoding another one yields false.
		if(inProgressRequest != null && 
				inProgressRequest.getImage().getServerIndependentSOPInstanceUID().equals(sop)) {
			// the loader is decoding the same image
			activeLoader.addRequest(request, request.getStudyLocator(), image, frameNumber, false, false);
			
			if(LOGGER.isDebugEnabled()) {
				String key = getFrameKey(image, frameNumber);
				
				LOGGER.debug("Add request " + key + " to loader." + activeLoader.getIndex());
			}

			return true;
		}
		else {
			return false;
		}				
	}
	
	/**
	 * With a loader to interrupt, its decoding is stopped and the request is handed to it. With
	 * null, the request is inserted into the queue at its priority position.
	 */
	private void queueRequestAndInterruptDecoding(SingleFrameImageLoadingRequest request, MFImageLoaderWrapper loaderToInterrupt) {
		if(request == null) {
			return;
		}
		
		if(loaderToInterrupt != null) { // interrupt current request and requeue it
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Found a loader to interrupt - loader." + loaderToInterrupt.getIndex());
			}
			
			interruptCurrentRequest(loaderToInterrupt);
			/* 
			 * This line needs to be processed after interruptCurrentRequest so that
			 * the new request doesn't get overwritten by the requests that are interrupted from the loader 
			 */
			synchronized(loaderToInterrupt) {
				processNextRequest(loaderToInterrupt, request);
			}
		}
		else {
			// there is no loader we can interrupt because all are decoding active viewport images
			// add the request to the queue
			synchronized(requestsQueue) {
				// priority loading requests go to the top of the queue,
				// others right after the queued viewer requests
				
				boolean priorityRequest = false;
				
				String studyUID = request.getImage().getOwner().getOwner().getStudyInstanceUID();
				String sopUID = request.getImage().getServerIndependentSOPInstanceUID();
				ImageSet imageSet = studyManager.getImageSet(studyUID, sopUID);
				if(imageSet != null) {
					priorityRequest = imageSet.isPriorityLoading();
				}
				
				// Priority image sets go to index 0. Others go after the viewer requests at the
				// head. Example: a queue of [viewer, viewer, pre-caching, viewer] gives index 2,
				// so the request becomes the third entry.
				int index = priorityRequest ? 0 : getLastViewerRequest();
				
				requestsQueue.add(index, request);
			}
			
			if(LOGGER.isDebugEnabled()) {
				String key = getFrameKey(request.getImage(), request.getFrameNumber());
				LOGGER.debug("queueRequestAndInterruptDecoding " + key + " added to the top of the queue");
			}
		}
	}
	
	private boolean requestQueued(String key, RequestSourceType requestType) {
		if(key == null || requestType == null) {
			return false;
		}
		
		synchronized(requestsQueue) {
			Iterator<SingleFrameImageLoadingRequest> iter = requestsQueue.iterator();
			while(iter.hasNext()) {
				SingleFrameImageLoadingRequest existingRequest = iter.next();
				if(existingRequest == null) 
					continue;
				
				String existingKey = getFrameKey(existingRequest.getImage(), existingRequest.getFrameNumber());
				if(existingKey != null && existingKey.equalsIgnoreCase(key) && requestType == existingRequest.getSourceType()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Counts the viewer requests at the head of the queue and stops at the first background one.
	 * An empty queue gives 0, and a queue of only viewer requests gives its size.
	 */
	private int getLastViewerRequest() {
		int index = 0;
		
		synchronized(requestsQueue) {
			Iterator<SingleFrameImageLoadingRequest> iter = requestsQueue.iterator();
			while(iter.hasNext()) {
				SingleFrameImageLoadingRequest request = iter.next();
	
				if(!isViewerRequest(request)) {
					break;
				}
				
				index++;
			}
			return index;
		}
	}
	
	/**
	 * Each sop is listed once per study, however many frames are requested.
	 */
	private void associateRequestToStudy(String studyInstanceUID, String sopInstanceUID) {
		synchronized(studyToMFRequestsMap) {
			List<String> mfRequests = studyToMFRequestsMap.get(studyInstanceUID);
			if(mfRequests == null) {
				mfRequests = new ArrayList<String>();
				studyToMFRequestsMap.put(studyInstanceUID, mfRequests);
			}
			if(!mfRequests.contains(sopInstanceUID)) {
				mfRequests.add(sopInstanceUID);
			}
		}
	}
	
	/**
	 * Returns null when ImageFrameCache holds no MF request for the sop; requeueRequests treats
	 * null as nothing to requeue.
	 */
	private List<DefaultImageLoadingRequest> removeAllLoadingRequests(String sopInstanceUID) {
		List<DefaultImageLoadingRequest> requests = null;
		MultiframeImageLoadingRequest mfImageLoadingRequest = ImageFrameCache.getInstance().getMFRequest(sopInstanceUID);
		if(mfImageLoadingRequest != null) {
			requests = mfImageLoadingRequest.removeAllLoadingRequests(true);
		}
		
		return requests;
	}

	@Override
	public void notifyDecodeRequestCompleted(DecodingWorkRequest decodingRequest)
			throws Exception {
		// a decoding request completed, check the queue and submit the next request to the corresponding loader		
		if(decodingRequest == null) {
			return;
		}
		
		ImageFrameLoadingRequest request = decodingRequest.getImageFrameLoadingRequest();
		if(request == null) {
			return;
		}
		
		// Only multiframe decode completions drive the queue.
		if(! (decodingRequest instanceof MultiframeImageDecodingWorkRequest)) {			
			return;
		}
		
		
		MFImageLoader imageLoader = ((MultiframeImageDecodingWorkRequest)decodingRequest).getMFImageLoader();
		if(imageLoader == null) {
			return;
		}

		MFImageLoaderWrapper loaderWrapper = imageLoader.getMFImageLoaderWrapper();
		if(loaderWrapper == null) {
			return;
		}
		
		String sop = request.getImage().getServerIndependentSOPInstanceUID();
		if(LOGGER.isDebugEnabled()) {
			String key = getFrameKey(request.getImage(), request.getFrameNumber());
			LOGGER.debug("notifyDecodeRequestCompleted received for image " + key + " in loader." + loaderWrapper.getIndex());			
		}

		// continue only if the loading request for the sop was not interrupted
		MultiframeImageLoadingRequest mfImageLoadingRequest = ImageFrameCache.getInstance().getMFRequest(sop);
		// An interrupted MF request does not pull the next queued request here. The interrupting
		// path feeds that loader through queueRequestAndInterruptDecoding instead.
		if(mfImageLoadingRequest != null && !mfImageLoadingRequest.isInterrupted()) {
			processNextRequest(loaderWrapper);
		}
	}
	
	private void processNextRequest(MFImageLoaderWrapper loader) {
		if(loader == null) {
			return;
		}
		
		SingleFrameImageLoadingRequest newRequest = null;
	
		synchronized(requestsQueue) {
			// The empty check keeps the removeFirst calls below from throwing
			// NoSuchElementException.
			if(requestsQueue.isEmpty()) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("The loader." + loader.getIndex() + " is available, but there are no requests waiting in the queue");
				}				
				
				return;
			}
			
			// With no active viewport images the head of the queue is taken. Otherwise the first
			// queued request whose image is in a viewport wins, and the head is the fallback.
			synchronized(activeViewportImageSopSet) {
				if(activeViewportImageSopSet.isEmpty()) {
					// no active viewport images, pick the top element
					newRequest = requestsQueue.removeFirst();

					if(LOGGER.isDebugEnabled() && newRequest != null) {
						String key = getFrameKey(newRequest.getImage(), newRequest.getFrameNumber());
						LOGGER.debug("request for " + key + " picked up from the queue");
					}
				}
			}
			
			if(newRequest == null) {
				// iterate through the queue and pick the first request that is in the active viewport set
				Iterator<SingleFrameImageLoadingRequest> iter = requestsQueue.iterator();
				while(iter.hasNext()) {
					SingleFrameImageLoadingRequest request = iter.next();
					if(request == null) 
						continue;
					
					Image image = request.getImage();
					synchronized(activeViewportImageSopSet) {
						if(activeViewportImageSopSet.contains(image.getServerIndependentSOPInstanceUID())) {
							newRequest = request;
							if(LOGGER.isDebugEnabled() && newRequest != null) {
								String key = getFrameKey(newRequest.getImage(), newRequest.getFrameNumber());
								LOGGER.debug("picked up request because is in activeViewportImageSopSet " + key);
							}
		
							// remove this request from the queue
							iter.remove();
							break;
						}
					}
				}
			}
			
			if(newRequest == null) {
				// pick the top element
				newRequest = requestsQueue.removeFirst();
				if(LOGGER.isDebugEnabled() && newRequest != null) {
					String key = getFrameKey(newRequest.getImage(), newRequest.getFrameNumber());
					LOGGER.debug("request for " + key + " picked up from the queue");
				}
			}
		}
		
		// Pre-caching requests are checked only after they leave the queue. When pre-caching is
		// disabled, the request is released and the loader gets nothing this round. When it is
		// paused, the request moves to the paused list, and resumeCaching requeues it.
		synchronized(loader) {
			if(standaloneMode && newRequest != null && newRequest.getSourceType() == 
								SingleFrameImageLoadingRequest.RequestSourceType.PRE_CACHING) {
				String key = getFrameKey(newRequest.getImage(), newRequest.getFrameNumber());
				
				if(!ImageCacheManager.getInstance().isEnabled()) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("pre-caching request " + key + " is skipped as pre-caching is disabled");
					}
					uncacheRequest(newRequest);
					return;
				}
				else if(cachingPaused) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("pre-caching request for " + key + " picked up from the queue, but pre-caching is paused, so moving this request to the paused list");
					}
					
					synchronized(pausedRequestsQueue) {
						pausedRequestsQueue.add(newRequest);
					}
					return;
				}
			}
			processNextRequest(loader, newRequest);
		}
	}
	
	/**
	 * Only CacheImageLoadingRequests with a position are marked uncached and freed; other requests
	 * are left as they are.
	 */
	private void uncacheRequest(SingleFrameImageLoadingRequest request) {
		if(request == null || !(request instanceof CacheImageLoadingRequest)) {
			return;
		}
		
	   	CacheImageLoadingRequest aCacheRequest = (CacheImageLoadingRequest)request;
	   	ImagePosition aPosition = aCacheRequest.getPosition();
    	if(aPosition != null) {
    		aPosition.setUncached();
    		aCacheRequest.freeInstance();
    	}		
	}
	
	private void processNextRequest(MFImageLoaderWrapper loader, SingleFrameImageLoadingRequest newRequest) {
		if(loader == null) {
			return;
		}
				
		String nextSop = newRequest.getImage().getServerIndependentSOPInstanceUID();
		
		if(LOGGER.isDebugEnabled()) {
			String key = getFrameKey(newRequest.getImage(), newRequest.getFrameNumber());
			LOGGER.debug("processNextRequest:  found a new request for image " + key + " give it to the loader." +loader.getIndex());
		}
		
		boolean aRenderableExists = renderableFileExists(newRequest);
		
		// A reference is kept only when no renderable file exists, that is, when the frame still
		// needs decoding.
		loader.addRequest(newRequest, !aRenderableExists);
		
		// Pulls every other queued request for the same image onto this loader, so all frames of
		// one image are handled by one loader.
		submitMatchingRequests(nextSop, loader);
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("processNextRequest:  submitted all the matching requests for sop " + nextSop + " to the loader." +loader.getIndex());
		}
	}
	
	private void submitMatchingRequests(String sopInstanceUID, MFImageLoaderWrapper loader) {
		synchronized(requestsQueue) {
			Iterator<SingleFrameImageLoadingRequest> iter = requestsQueue.iterator();
			boolean keepReference = false;
			boolean renderableExists = false;
			while(iter.hasNext()) {
				SingleFrameImageLoadingRequest request = iter.next();
				if(request == null) {
					iter.remove();
					continue;
				}
				
				if(!request.getImage().getServerIndependentSOPInstanceUID().equals(sopInstanceUID)) {
					continue;
				}
				
				// keepReference is reset for each request. It becomes true only when this loader
				// does not yet list the image and the frame has no renderable file.
				keepReference = false;
				// create a reference for the image only if the image doesn't exist in the current loader
				if(!loader.hasImageInList(sopInstanceUID)) {
					// if there is an existing renderable file for the request, don't create a reference 
					renderableExists = renderableFileExists(request);
					if(!renderableExists) {
						keepReference = true;
					}
				}

				if(LOGGER.isDebugEnabled()) {
					String key = getFrameKey(request.getImage(), request.getFrameNumber());

					LOGGER.debug("add request " + key + " to loader." +loader.getIndex() + " with keep reference " + keepReference);
				}

				loader.addRequest(request, keepReference);				
				iter.remove();
			}
		}
	}
	
	/**
	 * Null entries found during the scan are removed from the queue as a side effect.
	 */
	private boolean hasPendingViewerRequest(String sopInstanceUID) {
		synchronized(requestsQueue) {
			Iterator<SingleFrameImageLoadingRequest> iter = requestsQueue.iterator();
			while(iter.hasNext()) {
				SingleFrameImageLoadingRequest request = iter.next();
				if(request == null) {
					iter.remove();
					continue;
				}
				String sop = request.getImage().getServerIndependentSOPInstanceUID();

				if(sop.equals(sopInstanceUID)&& isViewerRequest(request)) {

					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("hasPendingViewerRequest for " + sop + " returns true");
					}
	
					return true;
				}
			}
			return false;
		}		
	}
	
	private void removePendingRequests(String sopInstanceUid) {
		if(requestsQueue == null) {
			return;
		}
		
		synchronized(requestsQueue) {
			Iterator<SingleFrameImageLoadingRequest> iter = requestsQueue.iterator();
			while(iter.hasNext()) {
				SingleFrameImageLoadingRequest request = iter.next();
				if(request == null) {
					continue;
				}
				Image image = request.getImage();
				if(image.getServerIndependentSOPInstanceUID().equals(sopInstanceUid)) {
					iter.remove();
					// Removed requests are freed and must not be reused.
					request.freeInstance();
				}
			}			
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("removePendingRequests for " + sopInstanceUid);
		}
	}

	private void requeueRequests(List<DefaultImageLoadingRequest> requests, int startIndex, DefaultImageLoadingRequest requestToIgnore) {
		if(requests == null) {
			return;
		}
		Iterator<DefaultImageLoadingRequest> iter = requests.iterator();

		synchronized(requestsQueue) {
			// A negative startIndex appends to the end. Example: with 3 queued entries and
			// startIndex -1, two requests land at 3 and 4; with startIndex 1 they land at 1 and 2,
			// behind the head. Only SingleFrameImageLoadingRequest entries are requeued; null
			// entries and other types are dropped.
			int index = startIndex >= 0 ? startIndex : requestsQueue.size();
			
			while(iter.hasNext()) {
				DefaultImageLoadingRequest request = iter.next();

				if(request != null && !Objects.equals(request, requestToIgnore) && request instanceof SingleFrameImageLoadingRequest) {		
					if(LOGGER.isDebugEnabled()) {
						String key = getFrameKey( ((SingleFrameImageLoadingRequest)request).getImage(), ((SingleFrameImageLoadingRequest)request).getFrameNumber());
						LOGGER.debug("requeueRequests " + key + " to index " + index);
					}

					requestsQueue.add(index, (SingleFrameImageLoadingRequest)request);
					index++;
				}
			}
		}
	}

	@Override
	public void notifyCacheRequestCompleted(
			CacheImageLoadingRequest request) throws Exception {
		if(LOGGER.isDebugEnabled()) {

			int frameNumber = ((SingleFrameImageLoadingRequest)request).getFrameNumber();
			String key = getFrameKey(request.getImage(), frameNumber);
			LOGGER.debug("notifyCacheRequestCompleted: for image " + key);
		}
		ImageCacheManager.getInstance().addCompletedRequest(request);
	}
	
	/**
	 * @return The mf loader that has this sop in its list
	 */
	private MFImageLoaderWrapper getActiveLoader(String sopInstanceUID) {
		synchronized(mfImageLoaders) {
			for (MFImageLoaderWrapper loader : mfImageLoaders) {
				if(loader != null && loader.hasImageInList(sopInstanceUID)) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Found active loader." + loader.getIndex() + "for " + sopInstanceUID);
					}
					
					return loader;
				}
			}
		}
		return null;
	}

	/**
	 * @return The first loader that is not busy
	 */
	private MFImageLoaderWrapper getNonActiveLoader() {
		
		synchronized(mfImageLoaders) {
			for (MFImageLoaderWrapper loader : mfImageLoaders) {
				if(loader != null && !loader.isBusy() ) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Found non active loader." + loader.getIndex());
					}
					
					return loader;
				}
			}
		}

		return null;
	}
	
	/**
	 * @return A loader that is decoding an image outside the active viewports
	 */
	private MFImageLoaderWrapper getBackgroundLoader(MFImageLoaderWrapper loaderToIgnore) {
		
		synchronized(mfImageLoaders) {
			for (MFImageLoaderWrapper loader : mfImageLoaders) {
				if(loaderToIgnore != null && loaderToIgnore.equals(loader)) {
					continue;
				}
				if(loader != null && loader.isDecodingNonViewportImageRequest(activeViewportImageSopSet)) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Found background loader." + loader.getIndex());
					}
					
					return loader;
				}
			}
		}
		
		return null;
	}

	/**
	 * @param imageLoadingRequest
	 * @return True if there's a renderable file in cache
	 */
	private boolean renderableFileExists(ImageLoadingRequest imageLoadingRequest) {
		// Any exception during the lookup is logged and reported as false.
		try {
			if(imageLoadingRequest == null || !(imageLoadingRequest instanceof SingleFrameImageLoadingRequest)) {
				return false;
			}
			

		   	SingleFrameImageLoadingRequest sfRequest = (SingleFrameImageLoadingRequest)imageLoadingRequest;
		   	
		   	int frameNumber = sfRequest.getFrameNumber();		   	
		   	Image image = sfRequest.getImage();
		   	ServerInfo serverInfoList[] = sfRequest.getServerInfo();
		   	boolean getLossless = sfRequest.isLoadLosslessImages();
		   	
		   	File renderableCacheFile;
		
		   	// If there is no image or serverinfoList, then there is no image to preview.
		   	if (image == null || serverInfoList == null) {
		   		return false;
		   	}
		   	// If unable to find the cache directory, there are no files to preview.
		   	String cacheRoot;
			try {
				cacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
			} catch (FileNotFoundException exception) {
				return false;
			}
			
			// Servers are tried in list order until one has the cached renderable file. Example:
			// with three servers and the file under the second, two lookups are made. An empty
			// list returns false at once.
			int maxServerCount = serverInfoList.length;
			int serverAttemptedCount = 0;
	
			do {
				if (serverAttemptedCount++ >= maxServerCount)
					return false;  // No cached files found.
				ServerInfo serverInfo = serverInfoList[serverAttemptedCount - 1];
				// Look for a cached renderable file for the requested frame.
				// Create a file locator object for this image.
				FileLocator fileLocator = new FileLocator(image, cacheRoot,
						serverInfo.getURL().toExternalForm(), serverInfo.getAuthorization(),
						getLossless, frameNumber);
				renderableCacheFile = fileLocator.getCachedRenderableFile();
			} while (!renderableCacheFile.exists());
	
			if(LOGGER.isDebugEnabled()  ) {
				String key = getFrameKey(image, frameNumber);
				LOGGER.debug("renderableFileExists: for image " + key);
			}
	
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception occurred while checking for the renderable file",e);
		}
		return false;
	}

	/**
	 * @param imageLoadingRequest
	 * @return True if a renderable for the requested frame is held in memory
	 */
	private boolean renderableInMemoryExists(ImageLoadingRequest imageLoadingRequest) {
		if(!(imageLoadingRequest instanceof SingleFrameImageLoadingRequest)) {
			return false;
		}
		try {
		   	SingleFrameImageLoadingRequest sfRequest = (SingleFrameImageLoadingRequest)imageLoadingRequest;
		   	
		   	int frameNumber = sfRequest.getFrameNumber();		   	
		   	Image image = sfRequest.getImage();
		   	if (image == null) {
		   		return false;
		   	}	
		   	Renderable renderable = null;
		   	String sop = image.getServerIndependentSOPInstanceUID();
		   	ImageFrame aFrame = ImageFrameCache.getInstance().findImageFrame(sop,
					frameNumber, sfRequest.getRequestedResolution(), true, true);
		   	renderable = (aFrame == null) ? null : aFrame.getRenderable();
		   	// A renderable whose native pointer is 0 counts as absent.
		   	if(renderable == null || renderable.getNativePtr() == 0) {
		   		return false;
		   	}

			aFrame.freeInstance();

		   	return true;

			} catch (Exception e) {
				LOGGER.error("Exception occurred while checking for the renderable in memory",e);
			}
			return false;
		}
	
	
	/**
	 * Asks the loader to interrupt its current decoding and returns if nothing was interrupted.
	 * Otherwise the interrupted frame is put back at the head of the queue, all other frame
	 * requests for that image are stopped and requeued behind it, and the loader drops its
	 * reference to the image.
	 */
	private void interruptCurrentRequest(MFImageLoaderWrapper loaderToInterrupt) {
		LOGGER.info("Going to interrupt the active decoding in loader." + loaderToInterrupt.getIndex());

		// instruct the loader to interrupt its current decoding
		ImageFrameLoadingRequest interruptedRequest = null;
		synchronized (loaderToInterrupt) {
			interruptedRequest = loaderToInterrupt.interruptViewerRequest();
		}
		
		if(interruptedRequest == null) {
			return;
		}
		// move the interrupted request to the queue and insert it at the beginning
		
		// remove all pending request for the image
		String interruptedSop = interruptedRequest.getImage().getServerIndependentSOPInstanceUID();
		String key = getFrameKey(interruptedRequest.getImage(), interruptedRequest.getFrameNumber());
		
		if(LOGGER.isDebugEnabled() ) {
			LOGGER.debug("Interrupted decoding for " + key + " in loader." + loaderToInterrupt.getIndex());
		}

		int startIndex;
		ImageLoadingRequest interruptedImageRequest = interruptedRequest.getImageLoadingRequest();
		
		// if the frame that initiated the decoding has completed, we don't need to add it to the requests queue
    	if((interruptedImageRequest.getStatus() != 2)) {			
			synchronized(requestsQueue) {
				// increase the start index because of adding the request to the queue
				requestsQueue.add(0, (SingleFrameImageLoadingRequest)interruptedImageRequest);
			}
			
			LOGGER.info("add request for " + key + " to the top of the queue");
			startIndex = 1;
		}
		else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("The request that initiated the decoding has already completed - no need to add it to the queue");
			}
			startIndex = 0;
		}
		
		if(LOGGER.isDebugEnabled() ) {
			LOGGER.debug("Stop all the frame requests associated with " + interruptedSop);
		}

		List<DefaultImageLoadingRequest> stoppedRequests = removeAllLoadingRequests(interruptedSop);
		
		synchronized(loaderToInterrupt) {
			loaderToInterrupt.removeImageReference(interruptedSop);
		}

		if(LOGGER.isDebugEnabled() ) {
			LOGGER.debug("add interrupted sop to yetToBeResumedRequestSet " + interruptedSop);
		}
		// Marking the sop lets the next viewer request for this image skip the "join the pending
		// viewer request in the queue" shortcut in processRequest and go straight to the loader
		// logic.
		synchronized(yetToBeResumedRequestSet) {
			// removed again by processRequest when the next request for this sop is processed
			yetToBeResumedRequestSet.add(interruptedSop);
		}

		// The interrupted request is passed as the one to ignore because it was already put at the
		// head of the queue above. The other stopped frame requests for the image go right behind
		// it in their old order: from index 1, or from index 0 when the interrupted request was
		// not requeued.
		requeueRequests(stoppedRequests, startIndex, (SingleFrameImageLoadingRequest)interruptedImageRequest);
	}
	
	/**
	 * VIEWER, PRE_CACHING_3D and VIEWER_FRAME_INDEX_CHANGE are foreground requests. Every other
	 * source type, including PRE_CACHING and THUMBNAIL, is background.
	 */
	private boolean isViewerRequest(SingleFrameImageLoadingRequest request) {
		SingleFrameImageLoadingRequest.RequestSourceType sourceType = request.getSourceType();
		
		return	sourceType == RequestSourceType.VIEWER || 
				sourceType == RequestSourceType.PRE_CACHING_3D || 
				sourceType == RequestSourceType.VIEWER_FRAME_INDEX_CHANGE;
	}
	
    /**
     * Example: sop "1.2.3" with frame 5 gives "1.2.3-F5". A null image gives "".
     */
    public static String getFrameKey(Image theImage, int theFrameNumber) {
    	if(theImage != null) {
    		String sop = theImage.getServerIndependentSOPInstanceUID();
    		String key = sop + FRAME_PREFIX + theFrameNumber;
    		
    		return key;
    	}
    	
    	return "";
    }
    
    private class PendingRequestHandlerThread extends Thread {
    	
    	/**
    	 * Read and written only while holding the requestsQueue lock.
    	 */
    	private boolean terminationRequested;

		PendingRequestHandlerThread() {
			super("PendingRequestHandlerThread");			    
			// As a daemon, this thread does not keep the JVM running.
			setDaemon(true);
		}
		
		@Override
		public void run() {
			while(true) {
				MFImageLoaderWrapper loader = null;
				
				synchronized(requestsQueue) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("requestsQueue size " + requestsQueue.size());
					}
					while (!terminationRequested ) {
						if(requestsQueue.size() > 0) {
							break;
						}
						
						try
	                    {		                    	
							// Waits at most one second before checking again; notifyAll in
							// requestTermination ends the wait early.
							requestsQueue.wait(1000);
	                    }
	                    catch (InterruptedException e)
	                    {
		                    // ignore
	                    }
					}


					if(terminationRequested) {
						return;
					}
					
					if(requestsQueue.size() > 0) {
						loader = getNonActiveLoader();
						if(LOGGER.isDebugEnabled() && loader != null) {
							LOGGER.debug("identified non active loader." + loader.getIndex());			
						}
					}
				}
				// Dispatched after the requestsQueue lock is released, so that the loader is
				// locked before the queue, as on every other path.
				if(loader != null) {
					processNextRequest(loader);
				}
			}			
		}
		
		public void requestTermination() {
            synchronized (requestsQueue)
            {
                // signal to the request handling loop that it is time to 
                // wrap its work off and dispose itself
            	terminationRequested = true;

            	requestsQueue.notifyAll();
            }
		}
    }
    
    /**
     * Marks the image as shown in a viewport, so its decoding is not chosen for interruption and
     * its queued requests are picked first.
     */
    public void addActiveSOP(String activeSOP) {
    	synchronized(activeViewportImageSopSet) {
    		activeViewportImageSopSet.add(activeSOP);
    	}
    	
    	if(LOGGER.isDebugEnabled()  ) {
    		LOGGER.debug("add sop to activeViewportImageSopSet " + activeSOP);
    	}
    }
    
    public void removeActiveSOP(String activeSOP) {
    	synchronized(activeViewportImageSopSet) {
    		activeViewportImageSopSet.remove(activeSOP);
    	}
    	
    	if(LOGGER.isDebugEnabled()) {
    		LOGGER.debug("remove sop from activeViewportImageSopSet " + activeSOP);
    	}
    }
    
    private static int getMFLoadingThreadsCount() {
		PreferenceManager preferenceManager = PreferenceManager.getInstance();
		// Values below 1 fall back to 2 and values above 4 are capped at 4. Examples: 0 gives 2, 3
		// gives 3, 7 gives 4.
		int totalMFLoadingThreads = preferenceManager.getPreferenceAsInt("precachingPriority",
				DEFAULT_NUMBER_OF_MF_IMAGE_LOADER_THREADS);
		
		if (totalMFLoadingThreads < 1) {
			totalMFLoadingThreads = DEFAULT_NUMBER_OF_MF_IMAGE_LOADER_THREADS;
		} else if (totalMFLoadingThreads > MAX_NUMBER_OF_MF_IMAGE_LOADER_THREADS) {
			totalMFLoadingThreads = MAX_NUMBER_OF_MF_IMAGE_LOADER_THREADS;
		}
		
		return totalMFLoadingThreads;
	}
}
