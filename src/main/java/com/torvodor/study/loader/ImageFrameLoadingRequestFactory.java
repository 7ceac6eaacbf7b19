package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/**
 * Interface to generate the ImageFrameLoadingRequest used to load a single frame from an
 * ImageLoadingRequest's Image.
 * 
 * Typically, the createImageFrameLoadingRequest() method will be invoked by an ImageFrameIterator.
 * 
 */
public interface ImageFrameLoadingRequestFactory
{
    
    /**
     * Creates the request for a single frame, theFrameNumber, of theImage; each call builds one
     * request.
     */
    public ImageFrameLoadingRequest createImageFrameLoadingRequest(Image theImage, int theFrameNumber);
    
} // end of interface
