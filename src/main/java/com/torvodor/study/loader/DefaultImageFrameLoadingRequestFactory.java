/*
 * Builds a new DefaultImageFrameLoadingRequest for each image and frame number asked for, all
 * bound to the one DefaultImageLoadingRequest whose options every frame request reads.
 */
package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/**
 * This class creates DefaultImageFrameLoadingRequests.
 */
public class DefaultImageFrameLoadingRequestFactory implements ImageFrameLoadingRequestFactory {

    /**
     * Passed to every created request, which forwards its caching, lossless, resolution and server
     * queries to this object.
     */
    private final DefaultImageLoadingRequest itsDefaultImageLoadingRequest;

    public DefaultImageFrameLoadingRequestFactory(DefaultImageLoadingRequest theDefaultImageLoadingRequest)
    {
        itsDefaultImageLoadingRequest = theDefaultImageLoadingRequest;
    }

    @Override
    public ImageFrameLoadingRequest createImageFrameLoadingRequest(Image theImage, int frameNumber)
    {
        // A new object is built on every call, so asking twice for the same frame gives two
        // distinct requests.
        return new DefaultImageFrameLoadingRequest(itsDefaultImageLoadingRequest, theImage, frameNumber);
    }

}
