package com.torvodor.viewer.model;

import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageFrameLoadingRequest;
import com.torvodor.study.loader.MFImageLoader;
import com.torvodor.study.loader.MultiframeImageLoadingRequest;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.viewer.util.StudyLocator;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class defines a wrapper for {@link MFImageLoader}.
 * 
 */
public class MFImageLoaderWrapper extends BasicImageLoaderWrapper
{
	private final static Logger LOGGER = Logger.getLogger(MFImageLoaderWrapper.class);

	private int defaultPriority;

	private int index;

	/**
	 * <code>true</code> means that a request is currently being processed in
	 * {@link #addRequest(DefaultImageLoadingRequest, StudyLocator, Image, int, boolean, boolean)}
	 * before it gets into the associated requests list.
	 */
	private volatile boolean requestProcessingInProgress = false;

	/**
	 * The loader thread priority is initially set one below threadPriority.
	 * 
	 * @param index
	 * @param requestsManager
	 * @param threadPriority
	 */
	public MFImageLoaderWrapper(int index, MFRequestsManager requestsManager, int threadPriority)
	{
		super(false);
		this.index = index;
		// requestsList and completedList are handed to the loader by reference, so the loader and
		// this wrapper share the same lists.
		this.imageLoader = new MFImageLoader(index, requestsList, completedList, requestsManager, this);
		this.defaultPriority = threadPriority;
		// For example, a threadPriority of 5 starts the loader at 4, and resetThreadPriority later
		// raises it to 5.
		int lowerPriority = this.defaultPriority - 1;
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("The default priority for the MF image loader thread is "
				+ threadPriority + ". Set the priority to " + lowerPriority + " initially.");
		}
		this.imageLoader.setPriority(lowerPriority);
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * @return <code>true</code> if a request is being added, requests are pending, or the loader itself is busy
	 */
	public boolean isBusy()
	{
		// The flag covers the time inside addRequest before the request reaches requestsList, so
		// the wrapper does not report idle during that gap.
		if (!this.requestProcessingInProgress && !hasImagesInList())
		{
			return getMFImageLoader().isBusy();
		}
		return true;
	}

	public ImageFrameLoadingRequest getInProgressDecodingRequest()
	{
		return getMFImageLoader().getInProgressDecodingRequest();
	}

	public void resetThreadPriority()
	{
		MFImageLoader loader = getMFImageLoader();
		if (loader != null)
		{
			// The priority is changed only when it differs, so repeated resets do nothing.
			if (loader.getPriority() != this.defaultPriority)
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Reset thread priority to " + this.defaultPriority + " for loader '" + this.index + "'");
				}
				loader.setThreadPriority(this.defaultPriority);
			}
		}
	}

	/**
	 * 
	 * @param keepReference
	 *            - if <code>true</code> then the image will be marked as 'active' with the loader.<br/>
	 *            The processing is delegated to {@link #addRequest(DefaultImageLoadingRequest, StudyLocator, Image, int, boolean, boolean)},
	 *            with the request treated as a priority request when keepReference is <code>false</code>.
	 */
	public void addRequest(SingleFrameImageLoadingRequest request, boolean keepReference)
	{
		if (request == null)
		{
			return;
		}
		// A null request is ignored. Requests not kept as references are treated as priority
		// requests and go to the head of the queue.
		this.addRequest(request, request.getStudyLocator(), request.getImage(), request.getFrameNumber(), keepReference, !keepReference);
	}
	
	/**
	 * 
	 * @param request
	 * @param studyLocator
	 * @param image
	 * @param frameNumber
	 * @param keepReference
	 * @param priorityRequest
	 */
	public void addRequest(DefaultImageLoadingRequest request, StudyLocator studyLocator, Image image, int frameNumber, 
			boolean keepReference, boolean priorityRequest)
	{
		// The flag is set before any work and cleared in finally, so an exception cannot leave
		// isBusy reporting true for good.
		this.requestProcessingInProgress = true;
		try
		{
			final String sop = image.getServerIndependentSOPInstanceUID();
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("addRequest: " + "request received for image " + sop + "-F" + frameNumber);
			}
			if (keepReference)
			{
				this.addImageReference(sop);
			}

			// start the loader thread if wasn't running earlier
			this.start();
			
			// Single-frame images are still queued; they only produce a warning.
			final boolean mfImage = (image.getNumberOfFrames() > 1);
			if (!mfImage)
			{
				LOGGER.warn("loadImage: MF Image Loader was invoked for a single frame image");
			}

			MultiframeImageLoadingRequest mfImageLoadingRequest = null;
			// There is one MultiframeImageLoadingRequest per SOP UID in the shared
			// ImageFrameCache. Only the first caller registers its own loader as listener; later
			// callers, including other wrappers, just add frames to the existing request.
			if (ImageFrameCache.getInstance().getMFRequest(sop) == null)
			{
				// add the request in the cache 
				LOGGER.info("loadImage: this is a first request for the MF image " + sop + " loader." + this.getIndex());

				mfImageLoadingRequest = new MultiframeImageLoadingRequest(image, studyLocator);

				// add the viewer's loader to be notified of the request processing completion
				mfImageLoadingRequest.addListener(this.getMFImageLoader());

				ImageFrameCache.getInstance().addMFRequest(sop, mfImageLoadingRequest);
			}
			else
			{
				// no need to add a request in the cache as it already exists
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("loadImage: this is not a first request for the MF image " + sop
						+ ", get the request created earlier");
				}
				mfImageLoadingRequest = ImageFrameCache.getInstance().getMFRequest(sop);
			}

			// add a single frame request for processing in the MF request
			mfImageLoadingRequest.addLoadingRequest(frameNumber, request);

			// The frame is registered with the MF request before it is queued, so whoever takes it
			// from requestsList finds the frame already known.
			synchronized (this.requestsList)
			{
				if (priorityRequest)
				{
					// Each priority request goes in at index 0, so the newest priority request is
					// served first. For example, A then B queued as priority are taken as B, A.
					this.requestsList.add(0, request);
				}
				else
				{
					this.requestsList.add(request);
				}
				// notifyAll must run while holding the requestsList lock; otherwise it throws
				// IllegalMonitorStateException.
				this.requestsList.notifyAll();
			}

			this.firstRequestStarted();
		}
		finally
		{
			this.requestProcessingInProgress = false;
		}
	}

	/**
	 * 
	 * @return the result of interrupting the loader's current request
	 */
	public ImageFrameLoadingRequest interruptViewerRequest()
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Loader '" + this.index + "' : going to interrupt the active decoding");
		}
		return this.getMFImageLoader().interruptCurrentRequest();
	}

	public boolean isDecodingNonViewportImageRequest(Set<String> viewportImageSopSet)
	{
		ImageFrameLoadingRequest inProgressRequest = getInProgressDecodingRequest();
		// No decode in progress counts as decoding a non-viewport image.
		if (inProgressRequest == null)
		{
			return true;
		}

		Image image = inProgressRequest.getImage();
		String sop = image.getServerIndependentSOPInstanceUID();

		MultiframeImageLoadingRequest mfImageLoadingRequest = ImageFrameCache.getInstance().getMFRequest(sop);

		// An MF request that is already interrupted returns false.
		if (mfImageLoadingRequest != null && mfImageLoadingRequest.isInterrupted())
		{
			return false;
		}

		boolean isDecodingNonViewportImage = false;
		// Locks the caller's set. Code that changes it must lock the same set for this check to
		// see a consistent view.
		synchronized (viewportImageSopSet)
		{
			isDecodingNonViewportImage = !viewportImageSopSet.contains(sop);
		}

		return isDecodingNonViewportImage;
	}

	/**
	 * @return viewer's image loader for multi-frame images
	 */
	public MFImageLoader getMFImageLoader()
	{
		return (MFImageLoader) this.imageLoader;
	}
}
