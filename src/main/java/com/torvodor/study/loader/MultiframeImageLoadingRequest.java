package com.torvodor.study.loader;

import com.torvodor.decompression.Renderable;
import com.torvodor.decompression.RenderableListener;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.util.StudyLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is a different request class for multi frame compressed image. The
 * native decoder hands over the renderable of each source frame to this
 * listener; the renderable is kept in memory or saved to the disk cache, and
 * the image loading requests waiting for that frame are completed. The
 * return value of the listener tells the decoder whether to continue
 * decoding.
 */
public class MultiframeImageLoadingRequest implements RenderableListener {

	private static final Logger LOGGER = Logger.getLogger(MultiframeImageLoadingRequest.class);

	/***
	 * This holds the list of observers who can be notified of this object's
	 * state changes.
	 */
	private final ArrayList<RenderableAvailableListener> renderableAvailableListeners;

	/**
	 * The multi frame image
	 */
	private final Image image;

	/**
	 * The locator for the study to which the image belongs to
	 */
	private final StudyLocator studyLocator;

	/**
	 * The root directory of the image cache
	 *
	 */
	private String cacheRoot;

	/**
	 * this keeps a record of the renderable cache files that exist for each
	 * source frame. This helps to find out if the renderable exists for a
	 * particular source frame
	 */
	private final Map<Integer, String> llRenderableCacheFiles = new HashMap<Integer, String>();
	/**
	 * Separate maps for lossless and lossy paths are needed because FileLocator builds a different
	 * file for each lossless setting of the same frame.
	 */
	private final Map<Integer, String> renderableCacheFiles = new HashMap<Integer, String>();

	/***
	 * This keeps a record of any image loading request from a source frame
	 */
	private final Map<Integer, List<DefaultImageLoadingRequest>> imageLoadingRequests = new HashMap<Integer, List<DefaultImageLoadingRequest>>();

    /**
     * Flag that indicates if we should continue decoding multi frame image
     */
    private volatile boolean continueDecoding = true;
    
	/**
	 * Constructor of a MultiframeImageLoadingRequest
	 *
	 * @param image
	 * @param studyLocator
	 */
	public MultiframeImageLoadingRequest(Image image, StudyLocator studyLocator) {
		this.image = image;
		this.studyLocator = studyLocator;
		try {
			cacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
		} catch (FileNotFoundException fex) {
			LOGGER.warn("Cache directory is undefined", fex);
		}
		this.renderableAvailableListeners = new ArrayList<RenderableAvailableListener>();
	}

	/**
	 * return the multi frame image that is associated with this multi frame
	 * image request
	 *
	 * @return
	 */
	public Image getAssociatedImage() {
		return image;
	}

    public void interrupt() {
        continueDecoding = false;
    }
    
    public void resume() {
        continueDecoding = true;
    }
    
    public boolean isInterrupted() {
        return !continueDecoding;
    }
    
	/**
	 *
	 * @param sopInstanceUID
	 * @param sourceFrameNumber
	 * @param lastRenderable
	 */
	private void saveRenderable(String sopInstanceUID, int sourceFrameNumber, Renderable lastRenderable) {
		if (lastRenderable == null)
			return;
		String lastRenderableCacheFileName = null;
		File lastRenderableCacheFile = null;
		boolean lossless = StudyManager.getLossless();
		// The cache file path for a frame is built once per lossless setting and then reused from
		// the map.
		if (lossless) {
			synchronized (llRenderableCacheFiles) {
				lastRenderableCacheFileName = llRenderableCacheFiles.get(sourceFrameNumber);
			}
		} else {
			synchronized (renderableCacheFiles) {
				lastRenderableCacheFileName = renderableCacheFiles.get(sourceFrameNumber);
			}
		}
		if (!StringUtils.isNullOrEmpty(lastRenderableCacheFileName)) {
			lastRenderableCacheFile = new File(lastRenderableCacheFileName);
		} else {
			FileLocator lastRenderableFileLocator = new FileLocator(image, cacheRoot, (studyLocator == null ? ""
					: studyLocator.getServerURL()), null, lossless, sourceFrameNumber);
			lastRenderableCacheFile = lastRenderableFileLocator.getCachedRenderableFile().getAbsoluteFile();
			String lastRenderableFilePath = lastRenderableCacheFile.getAbsolutePath();
			if (lossless) {
				synchronized (llRenderableCacheFiles) {
					llRenderableCacheFiles.put(sourceFrameNumber, lastRenderableFilePath);
				}
			} else {
				synchronized (renderableCacheFiles) {
					renderableCacheFiles.put(sourceFrameNumber, lastRenderableFilePath);
				}
			}
		}
		boolean displayed = isFrameDisplayed(sourceFrameNumber);
		ImageFrame renderableImageFrame = null;
		try {
			// save to disk if the frame is not displayed and the memory cache
			// is full, or if decoding was interrupted
			if ((!displayed && ImageFrameCache.getInstance().isCacheMemoryFull(lastRenderable.getPixelDataSize() * 2L)) || isInterrupted()) {
				// save the renderable to disk right away
				if (!lastRenderableCacheFile.exists()) {
					BasicImageFrameLoader.saveRenderableToDiskCache(lastRenderable, lastRenderableCacheFile);
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("saveRenderable: renderable for " + sopInstanceUID + "-F" + sourceFrameNumber
								+ " was saved to disk - cache file " + lastRenderableCacheFile);
				}
				// This runs even when the cache file already existed, so the in-memory copy is
				// always released on this branch.
				lastRenderable.delete();
			} else {
				// create the corresponding ImageFrame
				renderableImageFrame = ImageFrameCache.getInstance().createImageFrame(
						image.getServerIndependentSOPInstanceUID(), sourceFrameNumber, lastRenderable,
						lastRenderableCacheFile,
						(displayed ? ImageFrameDiskCacheWriter.Priority.MEDIUM : ImageFrameDiskCacheWriter.Priority.LOW),
						true);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("saveRenderable: creating a new ImageFrame for " + sopInstanceUID + "-F"
							+ sourceFrameNumber);
				image.setImageFrame(renderableImageFrame);
			}
			// switch the status of the relevant requests for this renderable
			// from waiting to completed
			completeRequests(sopInstanceUID, sourceFrameNumber);
		} catch (Exception ex) {
			LOGGER.error("saveRenderable: failed to save renderable to disk or create a new ImageFrame for "
					+ sopInstanceUID + "-F" + sourceFrameNumber, ex);
		} finally {
			// release the reference to the new ImageFrame
			if (renderableImageFrame != null)
				renderableImageFrame.freeInstance();
		}
	} // end of saveRenderable(String, int, Renderable)

	/**
	 * Called by the decoder when the renderable for a source frame is
	 * available.
	 *
	 * @param sourceFrameNumber
	 * @param renderable
	 * @return true if decoding should continue
	 */
	@Override
	public boolean renderableAvailable(int sourceFrameNumber, Renderable renderable) {
		String sopInstUID = image.getServerIndependentSOPInstanceUID();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("renderableAvailable: SOPInstanceUID " + sopInstUID + "-F" + sourceFrameNumber);
		saveRenderable(sopInstUID, sourceFrameNumber, renderable);
        // The frame just delivered is still saved above. Only the frames after it are cancelled.
        if (!continueDecoding) {
            LOGGER.info("Let the native decoding know that the decoding for image " + sopInstUID + " should be interrupted after frame " + sourceFrameNumber + " " + this);
        }
		return continueDecoding;
	} // end of renderableAvailable(int, Renderable)

	/**
	 * Returns true if a request that is not pre-caching is waiting for this
	 * frame.
	 *
	 * @param frameNumber
	 * @return
	 */
	private boolean isFrameDisplayed(int frameNumber) {
		synchronized (imageLoadingRequests) {
			if (imageLoadingRequests.containsKey(Integer.valueOf(frameNumber))) {
				List<DefaultImageLoadingRequest> aRequestList = imageLoadingRequests.get(Integer.valueOf(frameNumber));
				for (DefaultImageLoadingRequest aRequest : aRequestList)
					if (!aRequest.isPreCaching() && !aRequest.is3DPreCaching())
						return true;
			}
		}
		return false;
	}

	/**
	 * Add a Loading request for a particular frame index to this multi frame
	 * image request.
	 *
	 * @param sourceFrameNumber
	 * @param imgLoadingRequest
	 */
	public void addLoadingRequest(int sourceFrameNumber, DefaultImageLoadingRequest imgLoadingRequest) {
		synchronized (imageLoadingRequests) {
			List<DefaultImageLoadingRequest> aRequestList = imageLoadingRequests.get(Integer.valueOf(sourceFrameNumber));
			if (aRequestList == null) {
				aRequestList = new ArrayList<DefaultImageLoadingRequest>();
				imageLoadingRequests.put(Integer.valueOf(sourceFrameNumber), aRequestList);
			}
			// A request is grabbed once per frame it is added to. The matching freeInstance
			// happens in removeRequest, completeRequest or removeAllLoadingRequests.
			if (!aRequestList.contains(imgLoadingRequest)) {
				imgLoadingRequest.grabInstance();
				aRequestList.add(imgLoadingRequest);
			}
		}
	} // end of addLoadingRequest(int, DefaultImageLoadingRequest)

	/**
	 * remove a loading request for a certain source frame from the multi frame loading request
	 *
	 * @param sourceFrameNumber
	 * @param imageLoadingRequest
	 * @return true if the remove operation is successful
	 */
	public boolean removeRequest(int sourceFrameNumber, DefaultImageLoadingRequest imageLoadingRequest) {

        synchronized (imageLoadingRequests) {
            List<DefaultImageLoadingRequest> aRequestList = imageLoadingRequests.get(Integer.valueOf(sourceFrameNumber));
            if (aRequestList == null)
                return false;
            if (!aRequestList.contains(imageLoadingRequest))
                return false;
            aRequestList.remove(imageLoadingRequest);
            imageLoadingRequest.freeInstance();
            // Empty lists are dropped so that containsKey means at least one request is waiting
            // for the frame.
            if (aRequestList.isEmpty())
                imageLoadingRequests.remove(Integer.valueOf(sourceFrameNumber));
            return true;
        }
	} // end of removeRequest(int, DefaultImageLoadingRequest)

    /**
     * Returns the removed requests only when interruptAllRequests is true, and null otherwise.
     * With true, every request must be a SingleFrameImageLoadingRequest or the cast throws.
     */
    public List<DefaultImageLoadingRequest> removeAllLoadingRequests(boolean interruptAllRequests) {
        List<DefaultImageLoadingRequest> ret = new ArrayList<DefaultImageLoadingRequest>();
        synchronized (imageLoadingRequests) {
            Set<Integer> allFrameNumbers = imageLoadingRequests.keySet();
            List<DefaultImageLoadingRequest> aRequestList = null;
            for (Integer frmNum : allFrameNumbers) {
                aRequestList = imageLoadingRequests.get(frmNum);
                if (aRequestList == null) {
                    continue;
                }
                ret.addAll(aRequestList);
                for (DefaultImageLoadingRequest aRequest : aRequestList) {
                    aRequest.freeInstance();
                    if (interruptAllRequests)
                        ((SingleFrameImageLoadingRequest)aRequest).resetImageFrameIterator();
                }
            }
            imageLoadingRequests.clear();
        }
        if (interruptAllRequests)
            return ret;
        else
            return null;
    }
    
	/**
	 * Adds the supplied listener for loaded renderable event notifications.
	 *
	 * @param raListener
	 *            The observer.
	 */
	public void addListener(RenderableAvailableListener raListener) {
		synchronized (renderableAvailableListeners) {
			if (!renderableAvailableListeners.contains(raListener)) {
				renderableAvailableListeners.add(raListener);
			}
		}
	} // end of addListener(RenderableAvailableListener)

	/**
	 * Removes the supplied listener from the renderable event notifications.
	 *
	 * @param raListener
	 *            The observer.
	 */
	public void removeListener(RenderableAvailableListener raListener) {
		synchronized (renderableAvailableListeners) {
			renderableAvailableListeners.remove(raListener);
		}
	} // end of removeListener(RenderableAvailableListener)

	/**
	 * Fire loaded renderable event notifications.
	 *
	 * @param sopInstanceUID
	 * @param sourceFrameNumber
	 * @param request
	 */
	private final void fireRenderableAvailableNotification(String sopInstanceUID, int sourceFrameNumber,
			DefaultImageLoadingRequest request) {
		Iterator iterator;

		synchronized (renderableAvailableListeners) {
			// Listeners run on a copy, so they may add or remove listeners during the callback.
			// Removing a null entry only affects the copy.
			iterator = ((ArrayList) renderableAvailableListeners.clone()).iterator();
		}
		while (iterator.hasNext()) {
			RenderableAvailableListener raListener = (RenderableAvailableListener) iterator.next();
			if (raListener == null) {
				iterator.remove();
				continue;
			}
			try {
				raListener.renderableAvailable(sopInstanceUID, sourceFrameNumber, request);
			} catch (Exception exc) {
				LOGGER.error("fireRenderableAvailableNotification: exception occured while notifying listeners", exc);
			}
		}
	} // end of fireRenderableAvailableNotification(String, int, DefaultImageLoadingRequest)

	/**
	 * mark the associated ImageLoadingRequest to be completed and get rid of
	 * them in the waiting list
	 *
	 * @param sopInstanceUID
	 *            THE sop instance UID of the compressed frame
	 * @param sourceFrameNumber
	 *            the number of the source frame that the request need
	 */
	private void completeRequests(String sopInstanceUID, int sourceFrameNumber) {
		List<DefaultImageLoadingRequest> requestList = null;
		// The list is taken out of the map under the lock and completed outside it. This means
		// listener callbacks never run while imageLoadingRequests is locked, and each request is
		// completed only once.
		synchronized (imageLoadingRequests) {
			Integer frmNumObj = Integer.valueOf(sourceFrameNumber);
			if (!imageLoadingRequests.containsKey(frmNumObj))
				return;
			requestList = imageLoadingRequests.get(frmNumObj);
			imageLoadingRequests.remove(frmNumObj);
		}
		if (requestList == null)
			return;
		for (DefaultImageLoadingRequest aRequest : requestList) {
			completeRequest(sopInstanceUID, sourceFrameNumber, aRequest);
		}
	} // end of completeRequests(String, int)

	/**
	 * mark the associated ImageLoadingRequest to be completed and notify the
	 * listeners
	 *
	 * @param sopInstanceUID
	 *            THE sop instance UID of the compressed frame
	 * @param sourceFrameNumber
	 *            the number of the source frame that the request need
	 * @param request
	 *            the corresponding ImageLoadingRequest
	 */
	private void completeRequest(String sopInstanceUID, int sourceFrameNumber, DefaultImageLoadingRequest request) {
		if (request == null)
			return;
		// The status is set before listeners are notified, so they already see it. The reference
		// taken in addLoadingRequest is released only after notification.
		request.setStatus((byte) 2);
		fireRenderableAvailableNotification(sopInstanceUID, sourceFrameNumber, request);
		request.freeInstance();
	} // end of completeRequest(String, int, DefaultImageLoadingRequest)

} // end of MultiframeImageLoadingRequest
