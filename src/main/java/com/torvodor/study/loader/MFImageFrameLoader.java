package com.torvodor.study.loader;

import com.torvodor.decompression.Renderable;
import com.torvodor.io.SeekableInputStream;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.InputSource;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.NativeDebugging;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.model.MFImageLoaderWrapper;
import com.torvodor.viewer.model.MFRequestsManager;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class loads MultiFrame image frame depending on the frame resolution
 * 
 */
public class MFImageFrameLoader extends BasicImageFrameLoader implements
        DecodeCompletedObserver {

    private static final Logger LOGGER = Logger.getLogger(MFImageFrameLoader.class);

    private MFImageLoader mfImageLoader;
    private MFRequestsManager requestsManager;

    @Override
    public Logger getLogger(){
        return LOGGER;
    }

    /**
     * These hold the SOP UIDs of multiframe images whose decoding has been submitted, one list per
     * quality. They stop a second request for the same image from submitting another decode;
     * notifyDecodeRequestCompleted removes the entry.
     */
    private final List<String> losslessInProcessMFRequests = new ArrayList<String>();
    private final List<String> lossyInProcessMFRequests = new ArrayList<String>();

    public MFImageFrameLoader(int ownerNumber, LinkedList<ImageFrameLoadingRequest> requestsQueue,
                              Deque<ImageFrameLoadingRequest> completedQueue, MFRequestsManager requestsManager) {
        super("MFImageFrameLoader", ownerNumber, requestsQueue, completedQueue);

        // Each loader owns its own decoding worker, named after the owner number.
        decodingWorker = new DecodingWorker("MFDecodingWorker-" + ownerNumber, false);
        this.requestsManager = requestsManager;
    }

    /**
     * The loader thread and its decoding worker are kept at the same priority.
     */
    public void setThreadPriority(int newPriority) {
        super.setPriority(newPriority);
        decodingWorker.setPriority(newPriority);
    }

    @Override
    public void run() {
        // Enter a loop where we remove requests from the queue and process
        // them. We exit the loop when the terminationRequested member variable
        // is set to true.
        while(true) {
            ImageFrameLoadingRequest request = null;
            boolean requestFailed = false;
            try
            {
                // The loader is marked inactive while it waits for work and active only while it
                // handles a request.
                setActive(false);
                // Try to get a new request from the queue. If there are none,
                // wait until we get one. Note that the wait method releases
                // the synchronized lock that we have on requestQueue while we
                // wait for notification.
                synchronized(this.requestsQueue) {
                    while (this.requestsQueue.size() == 0) {
                        if (this.terminationRequested) {
                            // get out of the run method to finish the execution
                            return;
                        }

                        try {
                            // The timed wait lets the loop re-check terminationRequested every 500
                            // ms even without a notify.
                            this.requestsQueue.wait(500);
                        }
                        catch (InterruptedException ex) {
                            // This clears the interrupt flag so the next wait does not throw again
                            // at once.
                            this.interrupted();
                        }
                    }

                    if (this.terminationRequested) {
                        // get out of the run method to finish the execution
                        return;
                    }
                    request = this.requestsQueue.removeFirst();
                    if (this.terminationRequested) {
                        // get out of the run method to finish the execution
                        return;
                    }

                } // end synchronized (this->requestQueue)

                setActive(true);

                try {
                    String sop = request.getImage().getServerIndependentSOPInstanceUID();
                    int frameNumber = request.getFrameNumber();
                    if (LOGGER.isDebugEnabled()) {
                    	LOGGER.debug("run(): going to process the request for image " + sop + "-F" + frameNumber);
                    }
                    // Status 1 marks the request as being processed.
                    request.setStatus((byte) 1);

                    // process the request and analyse the return value
                    boolean requestCompleted = this.performRequest(request);
                            
                    // Only requests completed synchronously go to the completed queue here.
                    // Submitted ones are finished by the decode observers.
                    if (requestCompleted) {
                        if (LOGGER.isDebugEnabled()) {
                        	LOGGER.debug("run(): the request has completed immediately for image " +
                        			sop + "-F" + frameNumber);
                        }
                        // add the completed request to the queue
                        synchronized(this.completedQueue) {
                            this.completedQueue.add(request);
                            this.completedQueue.notify();
                        }
                    } else {
                    	if (LOGGER.isDebugEnabled()) {
                    		LOGGER.debug("run(): the decoding request has been"
                    				+ " submitted for image " + sop + "-F" + frameNumber);
                    	}
                    }
                }
                catch (InterruptedException e) {
                    // An interrupted request is sent to the completed queue in the outer finally,
                    // but its status is left unchanged.
                    this.interrupted();
                    requestFailed = true;
                }
                catch (Exception e) {
                    request.setStatus((byte) 5);
                    request.setThrowable(e);
                    requestFailed = true;
                }
                finally {
                    // Auto-flush is restored after every request, whether it succeeded or failed.
                    this.decoderInputQueue.setAutoFlush(true);
                }
            }
            catch (Exception e) {
                LOGGER.error("Unhandled exception in run loop", e);
                if (request != null) {
                    request.setStatus((byte) 5);
                    request.setThrowable(e);
                    requestFailed = true;
                }
            }
            finally {
                // Each request reaches the completed queue at most once. requestFailed is never
                // set on the success path that already added it.
                if (request != null && requestFailed) {
                    // failed to perform request add request to the completed queue
                    synchronized(this.completedQueue) {
                        this.completedQueue.add(request);
                        this.completedQueue.notify();
                    }
                }
            }
        } //end of Loop
    }

    public boolean isBusy() {
        boolean busy = false;
        synchronized(this.requestsQueue) {
            // The loader counts as busy while requests are queued or its decoding worker holds a
            // request.
            if (this.requestsQueue.size() > 0 || this.decodingWorker.hasRequest()) {
                busy = true;
            }
        }
        return busy;
    }

    public ImageFrameLoadingRequest getInProgressDecodingRequest() {
        ImageFrameLoadingRequest imageFrameRequest = null;
        WorkRequest request = this.decodingWorker.getInProgressRequest();
        if (request instanceof DecodingWorkRequest) {
            imageFrameRequest = ((DecodingWorkRequest)request).getImageFrameLoadingRequest();

            // This returns null when the multiframe request is no longer registered or has been
            // interrupted, so callers see only live decodes.
            if (imageFrameRequest != null) {
                String sop = imageFrameRequest.getImage().getServerIndependentSOPInstanceUID();
                MultiframeImageLoadingRequest mfImageLoadingRequest =
                        ImageFrameCache.getInstance().getMFRequest(sop);
                if (mfImageLoadingRequest == null){
                    return null;
                }

                if (mfImageLoadingRequest.isInterrupted()){
                    return null;
                }
            }
        }

        return imageFrameRequest;
    }

    /**
    * Perform the specified request, trying each available server in turn
	* until the request has been completed or submitted.
	* 
	* @param request
	* @return returns true if the request has been completed successfully,
	* returns false if the request has been submitted for asynchronous decoding
	* and is still in the progress
	* @throws Exception
	*/
	@Override
	protected boolean performRequest(final ImageFrameLoadingRequest request) throws Exception {
		ServerInfo[] serverInfoList = request.getServerInfo();
		if (serverInfoList == null) {
			throw new RuntimeException(
					"theRequest.getServerInfo() returned null - no ServerInfo available");
		}

		String sop = request.getImage().getServerIndependentSOPInstanceUID();
		int frameNumber = request.getFrameNumber();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performRequest(): start for image " + sop + "-F" + frameNumber);
		}

		int maxServerCount = serverInfoList.length;
		int serverAttemptedCount = 0;
		boolean requestCompleted = false;
		boolean logErrorMessage = false;

		// The post-increment makes the index below serverAttemptedCount - 1, so with 3 servers the
		// tries use indexes 0, 1 and 2 and the loop stops after the third. It also stops early
		// once the request reaches status 2 or a server completes it.
		while (!requestCompleted && request.getStatus() != 2
				&& serverAttemptedCount++ < maxServerCount)
		{
			ServerInfo serverInfo = request.getServerInfo()[serverAttemptedCount - 1];
			Image imageFromSelectedServer = request.getImage();

			if (imageFromSelectedServer.getNumberOfFrames() <= 1) {
				LOGGER.warn("performRequest(): MF Image Frame Loader was invoked for a single frame image");
			}

			// Only a failure on the last server is logged as an error and rethrown. Earlier
			// failures are logged at debug level and the loop moves on to the next server.
			logErrorMessage = serverAttemptedCount == maxServerCount;

			DICOMInstance theInstance = translateToServerSpecificDICOMInstance(
					serverInfo, imageFromSelectedServer, (serverAttemptedCount == maxServerCount));

			// When the translated instance is not an Image, this server is skipped without an
			// attempt.
			if (theInstance instanceof Image) {
				imageFromSelectedServer = (Image)theInstance;

				try {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("performRequest(): going to process MF image loading "
								+ "request for image " + sop + "-F" + frameNumber);
					}
					requestCompleted = this.performMultiFrameImageLoadingRequest(
							request, imageFromSelectedServer, serverInfo);
				} catch(Exception e) {
					if(logErrorMessage) {
						LOGGER.error( String.format("failed loading image sopInstanceUid: %s, from server: %s",
								imageFromSelectedServer.getSOPInstanceUID(), serverInfo.getURL()), e);
						throw e;
					}
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug( String.format("failed loading image sopInstanceUid: %s,"
								+ " from closest server: %s", imageFromSelectedServer.getSOPInstanceUID(),
								serverInfo.getURL()), e);
					}
				}
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performRequest(): end for SOP " + sop + "-F" + frameNumber);
		}

		return requestCompleted;
	}
	
    /**
    * Loads the requested frame of a multiframe image. It performs
    * several actions:
    * <ul>
    * <li>use a renderable already held in memory or load it from the
    * renderable cache file and set it on the Image Frame for a given request</li>
    * <li>otherwise take the source image from the cache or download it from
    * a server and submit it for asynchronous multiframe decoding</li>
    * </ul>
    * @param request ImageFrameLoadingRequest the Image load request</p>
    * @return true if the request has been completed, false if it has been
    * submitted for decoding or is already being decoded
    * @throws Exception
    */
	private boolean performMultiFrameImageLoadingRequest(
			ImageFrameLoadingRequest request,
			Image imageFromSelectedServer,
			ServerInfo serverInfo) throws Exception {

		final boolean loadLossless = request.isLoadLosslessImages();
		final String serverSOPInstanceUID = request.getImage().getServerIndependentSOPInstanceUID();

		// When none of the three outputs is requested there is nothing to load, so the request is
		// marked status 2 and reported completed.
		if (!(request.isCacheSourceFile()
				|| request.isProduceRenderable()
				|| request.isCacheRenderable())) {

			// We don't do anything here but we still treat it as a completed request
			request.setStatus((byte) 2);
			return true;
		}

		final String sop = (imageFromSelectedServer!= null)? (imageFromSelectedServer.getServerIndependentSOPInstanceUID()): "null";
		final String file = (imageFromSelectedServer != null) ? imageFromSelectedServer.getObjectFile() : "null";
		final int frameNumber = request.getFrameNumber();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performMultiFrameImageLoadingRequest start " + file + " " + sop + "-F" + frameNumber);
		}

		if (NativeDebugging.isNativeDebuggingEnabled()) {
			try {
				if (!NativeDebugging.validateAllHeaps(true)) {
					LOGGER.fatal("performMultiFrameImageLoadingRequest():"
							+ " upon entry, native heap is corrupted. theRequest = " + request, 
							new RuntimeException("fatal CRT heap error"));
				}
			} catch (Exception anException) {
				LOGGER.fatal("performMultiFrameImageLoadingRequest():"
						+ " upon entry, native heap is corrupted theRequest = " + request, anException);
			}
		}

		BasicWorkRequest decodingWorkRequest = null;
		CacheFileLockManager.SharedCacheFileLock lock = null;

		if (imageFromSelectedServer != null) {
			String cacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
			FileLocator fileLocator = new FileLocator(imageFromSelectedServer, cacheRoot, serverInfo.getURL().toExternalForm(),
					serverInfo.getAuthorization(), request.isLoadLosslessImages(), request.getFrameNumber());

			File renderableCacheFile = fileLocator.getCachedRenderableFile();

			InputSource encodedImageInputSource = null;
			File encodedImageCacheFile = null;

			if (request.isProduceRenderable() && request.isUseCachedRenderable() &&
					renderableCacheFile.exists()) {
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("performMultiFrameImageLoadingRequest: renderable cache file exists for " + sop + "-F" + frameNumber);
				}

				Renderable renderable = null;	// may be used later to store the cached renderable file

				ImageFrame aFrame = ImageFrameCache.getInstance().findImageFrame(
						sop, frameNumber, request.getRequestedResolution(),
						!request.isLoadLosslessImages(), false);

				renderable = (aFrame == null) ? null : aFrame.getRenderable();
				// A non-zero native pointer means the in-memory renderable still holds its pixel
				// data, so the cache file is not read.
				if (renderable != null && renderable.getNativePtr() != 0) {
					// a renderable is already allocated,
					// so no need to read it from a file
					request.setStatus((byte) 2);

					request.getImage().setImageFrame(aFrame); 

					// The renderable is nulled so it is not deleted while the frame still owns it.
					// The frame reference is then freed because the Image now holds it.
					renderable = null;
					aFrame.freeInstance(); // Image has been set

					return true;
				}

				renderable = new Renderable();

				try {
					// lock the cache file through a shared lock allowing other read locks but excluding write locks
					lock = CacheFileLockManager.lockShared(renderableCacheFile);

					// The shared lock is needed only while the file is read, so it is released
					// before the frame is built.
					if (renderable.loadFromFile(renderableCacheFile.getAbsolutePath(),
							(short)request.getRequestedResolution())) {
						lock.release();
						lock = null;

						request.setStatus((byte) 2);

						ImageFrame newFrame = null;
						try {
							// During pre-caching, no frame is created when the cache memory is
							// full, yet the request still counts as completed. The 2L makes the
							// product a long: a size of 1,500,000,000 doubles to 3,000,000,000,
							// which is beyond the int maximum of 2,147,483,647.
							if (!request.isPreCaching() || !(ImageFrameCache.getInstance().
									isCacheMemoryFull(renderable.getPixelDataSize() * 2L))) {
								newFrame = ImageFrameCache.getInstance().createImageFrame(
										serverSOPInstanceUID, frameNumber, renderable);
								request.getImage().setImageFrame(newFrame);
								renderable = null;
							}
						} catch (Exception e) {
							LOGGER.error("Caught exception while doing theRequest." +
									"getImage().setImageFrame(aNewFrame)", e);
						} finally {
							if (newFrame != null) {
								newFrame.freeInstance(); // Image has been set
							}
							// A renderable still held here was never handed to a frame, so its
							// native memory is released.
							if (renderable != null) {

								renderable.delete();
								renderable = null; // delete the unused Renderable to release the native memory
							}
						}
						return true;
					} else {
						// When the cached renderable cannot be loaded, processing falls through to
						// decoding from the source image.
						renderable.delete();
						renderable = null; // delete the unused Renderable to release the native memory

						lock.release();
						lock = null;
					}
				} catch(IOException exception) {
					// disregard the exception for now - we will try to decode the image instead
					LOGGER.warn("Exception while reading cached renderable from file."
							+ " Will attempt to decode from source instead.", exception);
				} finally {
					// This cleanup also covers the IOException path and any early exit, so no
					// renderable or lock is leaked.
					if(renderable!=null){
						renderable.delete();
						renderable=null; // delete the unused Renderable to release the native memory
					}
					if (lock != null) {
						lock.release();
					}
				}
			}
			// With an empty cache root no cached source is looked up; encodedImageInputSource
			// stays null and the image is downloaded.
			if(!cacheRoot.isEmpty()){
				// Check if the encoded image has been cached earlier and is available on the disk
				// NOTE: if the Instance's cache file is present on the disk but its length is less than
				// 256 bytes, it is downloaded again
				encodedImageInputSource = fileLocator.getCachedImageInputSource();
				encodedImageCacheFile = encodedImageInputSource.getFile();

				boolean canCacheFileLockBeShared = false;
				if (encodedImageCacheFile != null) {
					if (encodedImageCacheFile.exists()) {
						try {
							canCacheFileLockBeShared = CacheFileLockManager.canLockBeShared(encodedImageCacheFile);
						} catch (InterruptedException e) {
							// the lock is treated as not shareable
						}
					}
				}
				// A cached file shorter than 256 bytes is treated as incomplete and downloaded
				// again.
				final int imageDownloadBufferSize = 256;
				// A file whose lock cannot be shared, including when that check was interrupted,
				// is also treated as unusable.
				if (encodedImageCacheFile == null 
						|| !encodedImageCacheFile.exists() 
						|| encodedImageCacheFile.length() < imageDownloadBufferSize
						|| (encodedImageCacheFile.exists() && !canCacheFileLockBeShared)) {
					// the cache file is invalid, must download from the server again
					encodedImageInputSource = null;
				}
			}

			// Make sure the same MF image is not being decoded by another request already
			synchronized(losslessInProcessMFRequests) {
				// The check and the add happen under the same lock, so only one thread can submit
				// a given image per quality. Returning false tells the caller the frame is still
				// pending; it is not a failure.
				if (loadLossless) {
					if (losslessInProcessMFRequests.contains(serverSOPInstanceUID)) {
						// The image is about to be decoded
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("performMultiFrameImageLoadingRequest: lossless"
									+ " decoding request is being processed for MF Image "
									+ serverSOPInstanceUID + "-F" + frameNumber + ", wait to be renderred");
						}
						return false;
					}
					// mark the image as being decoded
					losslessInProcessMFRequests.add(serverSOPInstanceUID);
				}
			}

			// This does the same for lossy requests, using the lossy list and its own lock.
			synchronized(lossyInProcessMFRequests) {
				if (!loadLossless) {
					if (lossyInProcessMFRequests.contains(serverSOPInstanceUID)) {
						// The image is about to be decoded
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("performMultiFrameImageLoadingRequest: lossy"
									+ " decoding request is being processed for MF Image "
									+ serverSOPInstanceUID + "-F" + frameNumber + ", wait to be renderred");
						}
						return false;
					}
					// mark the image as being decoded
					lossyInProcessMFRequests.add(serverSOPInstanceUID);
				}
			}

			// The image is downloaded when cached sources may not be used or no valid cached file
			// was found.
			if (!(request.isUseCachedSourceFile() && encodedImageInputSource != null)) {
				// download the source image from the server
				try {
					encodedImageInputSource = RemoteDicomLoaderManager.getInstance().
							downloadFullImage(imageFromSelectedServer, 
									serverInfo.getURL().toExternalForm(), 
									serverInfo.getAuthorization(),
									request.isLoadLosslessImages(),
									request.isUseCachedSourceFile());
				} catch (Exception e) {
					clearInProcessMarker(loadLossless, serverSOPInstanceUID);
					throw e;
				}

			}

			// Now decode the image.
			SeekableInputStream sourceInputStream = null;
			try {
				// Only file sources are locked; stream sources are read without a lock.
				if (encodedImageInputSource.isFileSource()) {
					// Get the shared read lock on the file
					try {
						lock = CacheFileLockManager.lockShared(encodedImageInputSource.getFile());
					} catch(InterruptedException anException) {
						// If the lock wait is interrupted, nothing is submitted and the exception
						// is passed on to the caller.
						throw anException; // we want to return immediately if we can't get the lock
					}
				}

				sourceInputStream = encodedImageInputSource.getSeekableInputStream();

				// Set up a MultiframeImageDecodingWorkRequest... use a special form of Decoding
				// Request because we are decoding multiframe image and want to be notified 
				// when the decoding has completed!
				LOGGER.info("submitting decoding request for MF Image " 
						+ serverSOPInstanceUID + " " + this + " ThreadID = " + this.getId());

				// Both this loader and the requests manager observe completion. This loader's
				// callback clears the in-process marker added above.
				decodingWorkRequest = new MultiframeImageDecodingWorkRequest(request, 
						sourceInputStream, imageFromSelectedServer.getMIMEType(), mfImageLoader);

				((MultiframeImageDecodingWorkRequest)decodingWorkRequest). addDecodingCompletedObserver(this);
				((MultiframeImageDecodingWorkRequest)decodingWorkRequest). addDecodingCompletedObserver(this.requestsManager);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Start work for decoding work request " + decodingWorkRequest);
				}

				this.decodingWorker.startWork(decodingWorkRequest);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("the decoding request for MF Image " + serverSOPInstanceUID + " has been submitted");
				}
			}
			catch (Exception e) {
				clearInProcessMarker(loadLossless, serverSOPInstanceUID);
				throw e;
			}
			finally {
				// The shared lock on the source file is released once startWork returns, whether
				// or not submission succeeded.
				if (lock != null) {
					lock.release();
					lock = null;
				}

				if (NativeDebugging.isNativeDebuggingEnabled()) {
					try {
						if (!NativeDebugging.validateAllHeaps(true)) {
							LOGGER.fatal("performMultiFrameImageLoadingRequest():"
									+ " after loading, native heap is corrupted. theRequest = " + request, 
									new RuntimeException("fatal CRT heap error"));
						}
					} catch (Exception anException) {
						LOGGER.fatal("performMultiFrameImageLoadingRequest(): after"
								+ " loading, native heap is probably theRequest = " + request, anException);
					}
				}
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performMultiFrameImageLoadingRequest end " + file + " " + sop + "-F" + frameNumber);
		}

		// False means decoding was submitted and completion arrives through
		// notifyDecodeRequestCompleted.
		return false;
	}

    // DecodeCompletedObserver interface methods
    @Override
    public void notifyDecodeRequestCompleted(DecodingWorkRequest decodingRequest) throws Exception {
        if (decodingRequest == null) {
            return;
        }

        ImageFrameLoadingRequest request = decodingRequest.getImageFrameLoadingRequest();
        String sop = request.getImage().getServerIndependentSOPInstanceUID();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("notifyDecodeRequestCompleted: decoding completed for MF image " + sop);
        }

        // the image is no longer being decoded
        final boolean loadLossless = request.isLoadLosslessImages();
        // The marker is removed from the list matching the request's quality, so a later request
        // for the same image can submit a new decode.
        clearInProcessMarker(loadLossless, sop);

        // The image reference is dropped once decoding ends, whether it succeeded or failed.
        MFImageLoaderWrapper loaderWrapper = this.mfImageLoader.getMFImageLoaderWrapper();
        if(loaderWrapper != null){
            loaderWrapper.removeImageReference(sop);
        }

        // Any status other than 2 is a failure. It is only logged here and is not rethrown to the
        // decoding worker.
        if (decodingRequest.getStatus() != 2) {

            LOGGER.error("notifyDecodeRequestCompleted: DecoderResult was not successfull for"
                    + " image " + sop + " , decoding request status is " + decodingRequest.getStatus());

            Exception lastException;
            if (decodingRequest.getThrowable() instanceof Exception) {
                lastException = (Exception)decodingRequest.getThrowable();
            } else {
                if (decodingRequest.getThrowable() == null) {
                    lastException = new RuntimeException("Unknown decoder exception (null throwable)");
                } else {
                    lastException = new RuntimeException("Decoder threw Throwable");
                }
            }

            LOGGER.error("notifyDecodeRequestCompleted: decoding failed with the error: " + lastException.getMessage());
        }
    }
    
    private void clearInProcessMarker(boolean loadLossless, String sop) {
        if (loadLossless) {
            synchronized(this.losslessInProcessMFRequests) {
                this.losslessInProcessMFRequests.remove(sop);
            }
        } else {
            synchronized(this.lossyInProcessMFRequests) {
                this.lossyInProcessMFRequests.remove(sop);
            }
        }
    }

    /**
     * Remove the first queued frame request that belongs to the given
     * image loading request.
     * 
     */
    public void removeFrameRequest(final DefaultImageLoadingRequest request) {
        if (this.requestsQueue == null)
            return;

    	synchronized(this.requestsQueue) {
    	    // find the first request matching the supplied DefaultImageLoadingRequest
    	    for(Iterator<ImageFrameLoadingRequest> iter = this.requestsQueue.iterator(); iter.hasNext(); ) {
    	 	    ImageFrameLoadingRequest frameRequest = iter.next();

    	 	    // Requests are matched by reference, not equals, and only the first match is
    	 	    // removed.
    	 	    if (frameRequest != null && frameRequest.getImageLoadingRequest() == request) {
    	 		    iter.remove();
    	 		    break;
    	 	    }
    	    }
    	}    
    }

    /**
     * Interrupt the multiframe image decoding currently in progress.
     * @return image frame loading request corresponding to the interrupted 
     * MF image request, or null if there is none
     */
    public ImageFrameLoadingRequest interruptCurrentRequest() {

        LOGGER.info("MF image loader: interruptCurrentRequest() start " + this);

        WorkRequest activeRequest = this.decodingWorker.getInProgressRequest();
        if (!(activeRequest instanceof DecodingWorkRequest)) {
            return null;
        }
    	
    	ImageFrameLoadingRequest imageFrameRequest = ((DecodingWorkRequest)activeRequest).getImageFrameLoadingRequest();
    	if (imageFrameRequest == null) {
    		return null; // there is no image set for processing
    	}

    	// Look up the MF request of the image the Decoding Worker is busy with
        String sop = imageFrameRequest.getImage().getServerIndependentSOPInstanceUID();
        MultiframeImageLoadingRequest mfImageLoadingRequest =
                ImageFrameCache.getInstance().getMFRequest(sop);
        if (mfImageLoadingRequest == null){
            return null;
        }
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("interruptCurrentRequest(): going to interrupt the native decoding for " + sop + " " + this);
        }
        // This interrupts native decoding through the registered multiframe request. With no
        // registered request, nothing is interrupted and null is returned.
        mfImageLoadingRequest.interrupt();

        ImageLoadingRequest imageRequest = imageFrameRequest.getImageLoadingRequest();
        // For single-frame loading requests, the frame iterator is rewound after the interrupt.
        if (imageRequest instanceof SingleFrameImageLoadingRequest) {
            ((SingleFrameImageLoadingRequest) imageRequest).resetImageFrameIterator();
        }
        return imageFrameRequest;
    }

    /**
     * This must be set before any decode is submitted or completes, because both paths dereference
     * mfImageLoader.
     */
    protected void setMFImageLoader(MFImageLoader theMFImageLoader) {
        this.mfImageLoader = theMFImageLoader;
    }  
}
