package com.torvodor.study.loader;

import com.torvodor.study.model.Image;
import com.torvodor.util.ServerInfo;

/**
 * Interface used to load a frame from an Image.
 * 
 * In this context, an Image represents either a DICOM image or its equivalent
 * in an image format such as a JPEG 2000 or JPG.
 */
public interface ImageFrameLoadingRequest extends WorkRequest
{

    /**
     * Gets the server connection data for the DICOM server from which
     * the DICOM image data is to be downloaded 
     */
    public ServerInfo[] getServerInfo();

    
    /**
     * If true, forces caching of source file, precluding use of pre-cached source or renderables.
     */
    public boolean isForceCaching();
    
    /**
     * If true, cause the Renderable to be cached
     */
    public boolean isCacheRenderable();

    /**
     * If true, cause the source file to be cached
     */
    public boolean isCacheSourceFile();

   
    /**
     * If true, load lossless images,otherwise, load as normal images.
     */
    public boolean isLoadLosslessImages();

    /**
     * If true, produce a renderable
     */
    public boolean isProduceRenderable();
    
    /**
     * If non-zero, then needed resolution of the image to be provided by the renderable data
     */
    public int getRequestedResolution();
    
    
    /**
     * If true, use the cached renderable if it has already been loaded, 
     * if false, always loading the Renderable again without using the cached version. 
     */
    public boolean isUseCachedRenderable();

    /**
     * If true, use the cached source file if it has already been loaded, 
     * if false, always reading the source file again
     */
    public boolean isUseCachedSourceFile();

    /**
     * If true, indicates a instance pre-caching request
     */
    public boolean isPreCaching();

    /**
     * If true, indicates a 3D instance pre-caching request
     */
    public boolean is3DPreCaching();

    
    /**
     * The number of the frame within the image to be loaded
     */
    public int getFrameNumber();
    
    
    /**
     * Sets the number of the frame within the image to be loaded
     */
    public void setFrameNumber(int theFrameNumber);    
    
    
    /**
     * The DICOM image to be loaded
     */
    public Image getImage();
    
    /**
     * Returns the ImageLoadingRequest that generated this request.
     */
    public ImageLoadingRequest getImageLoadingRequest();
    
} // end of interface
