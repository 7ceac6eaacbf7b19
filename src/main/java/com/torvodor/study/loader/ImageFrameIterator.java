package com.torvodor.study.loader;

/**
 * Interface to iterate through a sequence of ImageFrameLoadingRequest's. These requests are generated
 * using an ImageFrameLoadingRequestFactory.
 */
public interface ImageFrameIterator
{
    /**
     * Returns the current ImageFrameLoadingRequest associated with this ImageFrameIterator
     */
    public ImageFrameLoadingRequest getCurrentImageFrameLoadingRequest();
    
    
    /**
     * Returns the next ImageFrameLoadingRequest issued for the associated ImageFrameIterator.
     * @return the next ImageFrameLoadingRequest for this, or null if there are no more left to issue
     */
    public ImageFrameLoadingRequest getNextImageFrameLoadingRequest();
    

    /**
     * Returns the ImageFrameLoadingRequestFactory used by this ImageFrameIterator 
     */
    public ImageFrameLoadingRequestFactory getImageFrameLoadingRequestFactory();
    

} // end of interface
