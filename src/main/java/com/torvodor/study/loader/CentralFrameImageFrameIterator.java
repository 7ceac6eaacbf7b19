package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

public class CentralFrameImageFrameIterator extends SpecificFramesImageFrameIterator {

    /**
     * Creates an iterator over the central frame of the image (frame 0 when
     * the number of frames is unknown).
     *
     * @param theImageLoadingRequest	the image loading request that owns all image frame requests that will be iterated by this iterator
     * @param theImageFrameLoadingRequestFactory the factory used to build image frame loading requests
     * @param theImage	the image to create image frame loading requests for
     */
    public CentralFrameImageFrameIterator(DefaultImageLoadingRequest theImageLoadingRequest, ImageFrameLoadingRequestFactory theImageFrameLoadingRequestFactory, Image theImage) {
        // Uses integer division, so 5 frames gives frame 2 and 4 frames also gives frame 2. A
        // count of -1 or 0 gives frame 0.
        super(theImageLoadingRequest, theImageFrameLoadingRequestFactory, theImage, new int[]{(theImage.getNumberOfFrames() == -1 ? 0 : theImage.getNumberOfFrames() / 2)});
    }

}
