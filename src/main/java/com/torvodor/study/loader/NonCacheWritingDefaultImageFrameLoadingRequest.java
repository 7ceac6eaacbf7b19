package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/**
 * A frame loading request that never writes the renderable or the source file to the cache,
 * whatever the owning image loading request asks for.
 */
public class NonCacheWritingDefaultImageFrameLoadingRequest extends DefaultImageFrameLoadingRequest
{
    public NonCacheWritingDefaultImageFrameLoadingRequest(DefaultImageLoadingRequest theDefaultImageLoadingRequest, 
                                               Image theImage, int theFrameNumber)
    {
        super(theDefaultImageLoadingRequest, theImage, theFrameNumber);
    }
    
    /**
     * Indicates whether the renderable file for the specific
     * ImageFrame should be cached?
     * 
     * @return false, the renderable file is never cached
     */
    @Override
    public boolean isCacheRenderable()
    {
        return false;
    }
    
    /**
     * Indicates whether the source file from a server for the specific
     * ImageFrame should be cached?
     * 
     * @return false, the source file is never cached
     */
    @Override
    public boolean isCacheSourceFile()
    {
        return false;
    }
}
