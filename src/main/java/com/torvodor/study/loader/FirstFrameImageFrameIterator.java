package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

public class FirstFrameImageFrameIterator extends SpecificFramesImageFrameIterator
{
    /**
     * Constructs an ImageFrameIterator that issues a request for the first frame of theImage only
     *
     */
    public FirstFrameImageFrameIterator(
        final DefaultImageLoadingRequest theImageLoadingRequest,
        final ImageFrameLoadingRequestFactory theImageFrameLoadingRequestFactory,
        final Image theImage
    ) {
        // Frame index 0 is the first frame, so frame numbers here count from zero.
        super(theImageLoadingRequest, theImageFrameLoadingRequestFactory, theImage, new int[] { 0 });
            
        
    } // end of constructor

}
