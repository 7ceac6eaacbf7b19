package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/**
 * Creates NonCacheWritingDefaultImageFrameLoadingRequest objects as required by DefaultImageLoadingRequests.
 *
 */
public class NonCacheWritingDefaultImageFrameLoadingRequestFactory implements ImageFrameLoadingRequestFactory
{
	/*== Instance Member Fields =====================================================================*/

	/** The parent DefaultImageLoadingRequest object to be used in creating the frame loading requests. */
    private final DefaultImageLoadingRequest itsDefaultImageLoadingRequest;

	/*== Constructors ===============================================================================*/

	/**
	 * Constructor
	 *
	 * @param theDefaultImageLoadingRequest - the associated default image loading request object.
	 */
	public NonCacheWritingDefaultImageFrameLoadingRequestFactory(
		DefaultImageLoadingRequest theDefaultImageLoadingRequest)
	{
        // Only a reference is kept; no grab is taken on the parent request. Every frame request
        // this factory creates shares this one parent.
        itsDefaultImageLoadingRequest = theDefaultImageLoadingRequest;
	} // NonCacheWritingDefaultImageFrameLoadingRequestFactory

	/*== Instance Methods ===========================================================================*/

    /** {@inheritDoc} */
	public ImageFrameLoadingRequest createImageFrameLoadingRequest(Image theImage, int theFrameNumber)
    {
        // A new frame request is built on every call. The image and frame number are passed on
        // without any range check here.
        return new NonCacheWritingDefaultImageFrameLoadingRequest(
            itsDefaultImageLoadingRequest, theImage, theFrameNumber);
    } // createImageFrameLoadingRequest
} // NonCacheWritingDefaultImageFrameLoadingRequestFactory
