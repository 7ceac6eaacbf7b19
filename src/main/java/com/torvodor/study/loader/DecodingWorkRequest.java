package com.torvodor.study.loader;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Abstract class that handles the decoding work (i.e., decompression)
 * when a thread is assigned it.
 *
 */
public abstract class DecodingWorkRequest extends BasicWorkRequest
{
    private final static Logger LOGGER = Logger.getLogger(DecodingWorkRequest.class);
    private final ImageFrameLoadingRequest imageFrameLoadingRequest;
    private final DICOMDataObjectProxy dicomObject;
    private final File renderableCacheFile;
    private final String mimeType;
    private final int scaleFactor;
    private Renderable renderable;

    /**
     * Create a new DecodingWorkRequest object for the ImageFrameLoadingRequest.
     * Pass an DICOMDataObjectProxy if only decoding is desired.
     *
     * @param imageFrameLoadingRequest the image frame loading request for which decoding is requested
     * @param dicomObject allows getting to the DICOM data object without loading it
     * @param mimeType the MIME type of the DICOM instance being decoded
     * @param renderableCacheFile the cache file to write the rendition to, if non-null
     * @param scaleFactor the scale down factor for the image if > 1
     */
    protected DecodingWorkRequest(ImageFrameLoadingRequest imageFrameLoadingRequest, DICOMDataObjectProxy dicomObject,
            String mimeType, File renderableCacheFile, int scaleFactor)
    {
        this.imageFrameLoadingRequest = imageFrameLoadingRequest;
        this.renderableCacheFile = renderableCacheFile;
        this.dicomObject = dicomObject;
        this.mimeType = mimeType;
        // Values below 2, including 0 and negatives, are stored as 1, so getScaleFactor() is
        // always at least 1.
        this.scaleFactor = scaleFactor > 1 ? scaleFactor : 1;
    }

    /**
     * Get the rendered image.
     * @return the rendered image
     */
    public synchronized Renderable getRenderable()
    {
        // The lock makes a renderable set on the decoding thread visible to readers on other
        // threads.
        return renderable;
    }

    /**
     * Set the rendered image.
     * @param theRenderable to set
     */
    protected synchronized void setRenderable(Renderable theRenderable)
    {
        renderable = theRenderable;
    }
    
    // Return the DICOM object supplied at construction time, or load the
    // demo file for the image and return the image's DICOM object.
    // Returns null if the demo file load failed.
    protected DICOMDataObjectProxy getDicomObject()
    {
        // A supplied object is returned without loading anything. Otherwise the demo file for the
        // frame's image is loaded first, and the object is then read from the image.
        if (dicomObject != null)
        {
            // the DICOM object was supplied at construction time, use it.
            return dicomObject;
        }
        boolean demoFileLoadFailed = false;
        try
        {
            BasicImageLoader.loadImageDemoFile(imageFrameLoadingRequest);
        }
        catch (InterruptedException exception)
        {
            // Interruption is logged only at debug level. Like any other load failure, it makes
            // this method return null instead of throwing, so callers must handle null.
            demoFileLoadFailed = true;
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Interrupted while loading demo file for image: " +
                        imageFrameLoadingRequest.toString(), exception);
            }
        }
        catch (Exception exception)
        {
            demoFileLoadFailed = true;
            LOGGER.error("Failed to load demo file for image: " + imageFrameLoadingRequest.toString(),
                    exception);
        }
        // Return null if the load failed.
        return !demoFileLoadFailed ? imageFrameLoadingRequest.getImage().getDICOMObject() : null;
    }

    protected String getMimeType()
    {
        return mimeType;
    }

    protected File getRenderableCacheFile()
    {
        return renderableCacheFile;
    }

    protected int getScaleFactor()
    {
        return scaleFactor;
    }

    public ImageFrameLoadingRequest getImageFrameLoadingRequest() {
        return imageFrameLoadingRequest;
    }
}
