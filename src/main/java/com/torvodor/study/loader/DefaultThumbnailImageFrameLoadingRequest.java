package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/**
 * ImageFrameLoadingRequest used to load a single frame to generate a thumbnail for an Image.
 * 
 * This request is NOT written into the cache.
 */
public class DefaultThumbnailImageFrameLoadingRequest extends NonCacheWritingDefaultImageFrameLoadingRequest
{
    
   /**
    * Used to determine the thumbnail image needed for this image
    */
   private final ThumbnailScaleFactorProvider itsThumbnailScaleFactorProvider;
    
    /**
     * A frame request whose resolution comes from theThumbnailScaleFactorProvider, not from the
     * owning DefaultImageLoadingRequest; the provider must be non-null.
     */
    public DefaultThumbnailImageFrameLoadingRequest(
        DefaultImageLoadingRequest theDefaultImageLoadingRequest,
        Image theImage,
        int theFrameNumber,
        ThumbnailScaleFactorProvider theThumbnailScaleFactorProvider
    ) {
        super(theDefaultImageLoadingRequest, theImage, theFrameNumber);
        itsThumbnailScaleFactorProvider = theThumbnailScaleFactorProvider;
    } // end of constructor

    
    /**
     * Overridden to return the scale factor needed to provide a thumbnail
     */
    @Override
    public int getRequestedResolution()
    {
        // Computed from the image on every call, so the answer follows whatever dimensions the
        // image reports at that moment.
        return itsThumbnailScaleFactorProvider.getThumbnailScaleFactor(itsImage);
    } // end getRequestedResolution()
    
    /**
     * Returns false, as thumbnails are never loaded from lossless images.
     */
    @Override
    public boolean isLoadLosslessImages() { return false; }

    
} // end class
