package com.torvodor.study.loader;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ServerInfo;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A loading request for an explicit set of frames of a single image. It hands out its one
 * SpecificFramesImageFrameIterator from getNextImageFrameIterator.
 */
public class MultipleFrameImageLoadingRequest extends DefaultImageLoadingRequest
{
    /**
     * Creates a new instance.
     * 
     * @param theImage The zero-based (Displayed)Image for which to load
     *                 frames
     * @param theFrameNumberList An array containing the zero-based
     *                           frame numbers to load
     * @param theServerInfoList The array of servers from which to load the
     *                          (first) image by SOP instance UID
     * @param theRequestedResolution Indicates the desired resolution of
     *                               the image
     * @param theLoadLosslessImages Indicates if ImageFrames fetched in
     *                              response to this ImageLoadingRequest
     *                              must be from the "lossless switchedDisplay"
     *                              (High Quality Display)?
     * @param theUseCachedSourceFile Indicates if the source file may be
     *                               fetched from the cache?
     * @param theCacheSourceFile Indicates if the source file should be
     *                           cached?
     * @param theProduceRenderable Indicates if the renderable form should be
     *                             produced and placed in the ImageFrame?
     * @param theUseCachedRenderable Indicates if the renderable
     *                               file may be fetched from the cache?
     * @param theCacheRenderable Indicates if the renderable file should be
     *                           cached?
     */
    public MultipleFrameImageLoadingRequest(Image theImage, int[] theFrameNumberList, ServerInfo[] theServerInfoList,
                                            int theRequestedResolution, boolean theLoadLosslessImages,
                                            boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                            boolean theProduceRenderable, boolean theUseCachedRenderable,
                                            boolean theCacheRenderable)
    {        
        // The study is the image owner's owner, or null when the image has no owner. An empty
        // series list is passed because the frames come from the iterator built below.
        super(theImage.getOwner() == null ? null : theImage.getOwner().getOwner(), new ArrayList<Series>(0), theServerInfoList,
              false, theRequestedResolution, theLoadLosslessImages, theUseCachedSourceFile, theCacheSourceFile,
              theProduceRenderable, theUseCachedRenderable, theCacheRenderable);
        int[] aFrameNumberList = new int[theFrameNumberList.length];
        // The frame numbers are copied, so later changes to the caller's array do not affect this
        // request.
        System.arraycopy(theFrameNumberList, 0, aFrameNumberList, 0, aFrameNumberList.length);
        itsIterator = new SpecificFramesImageFrameIterator(this, itsDefaultImageFrameLoadingRequestFactory, theImage,
                                                           aFrameNumberList);
    }

    /**
     * Creates a new instance.
     * 
     * @param theImage The zero-based (Displayed)Image for which to load
     *                 frames
     * @param theFirstFrame The zero-based number of the image frame that
     *                      will start a contiguous sequence of frames
     * @param theNumberOfFrames The number of frames to load
     * @param theRequestedResolution Indicates the desired resolution of
     *                               the image
     * @param theServerInfo The server list
     * @param theLoadLosslessImages Indicates if ImageFrames fetched in
     *                              response to this ImageLoadingRequest
     *                              must be from the "lossless switchedDisplay"
     *                              (High Quality Display)?
     * @param theUseCachedSourceFile Indicates if the source file may be
     *                               fetched from the cache?
     * @param theCacheSourceFile Indicates if the source file should be
     *                           cached?
     * @param theProduceRenderable Indicates if the renderable form should be
     *                             produced and placed in the ImageFrame?
     * @param theUseCachedRenderable Indicates if the renderable
     *                               file may be fetched from the cache?
     * @param theCacheRenderable Indicates if the renderable file should be
     *                           cached?
     */
    public MultipleFrameImageLoadingRequest(Image theImage, int theFirstFrame, int theNumberOfFrames,
                                            ServerInfo[] theServerInfo, int theRequestedResolution,
                                            boolean theLoadLosslessImages, boolean theUseCachedSourceFile,
                                            boolean theCacheSourceFile, boolean theProduceRenderable,
                                            boolean theUseCachedRenderable, boolean theCacheRenderable)
    {
        super(theImage.getOwner() == null ? null : theImage.getOwner().getOwner(), new ArrayList<Series>(0), theServerInfo,
              false, theRequestedResolution, theLoadLosslessImages, theUseCachedSourceFile, theCacheSourceFile,
              theProduceRenderable, theUseCachedRenderable, theCacheRenderable);
        // A negative theNumberOfFrames throws NegativeArraySizeException, and zero gives an empty
        // list.
        int[] aFrameNumberList = new int[theNumberOfFrames];

        for (int anIndex = 0; anIndex < aFrameNumberList.length; anIndex++)
        {
            // This builds a contiguous run. For example, first frame 5 with 3 frames gives {5, 6,
            // 7}.
            aFrameNumberList[anIndex] = theFirstFrame++;
        }

        itsIterator = new SpecificFramesImageFrameIterator(this, itsDefaultImageFrameLoadingRequestFactory, theImage,
                                                           aFrameNumberList);
    }
    
    /**
     * Gets the single ImageFrameIterator. This method should not generally
     * be called more than once; later calls return null.
     * 
     * @return theImageFrameIterator The ImageFrameIterator
     */
    @Override
    public synchronized ImageFrameIterator getNextImageFrameIterator()
    {
        // The first call returns the iterator and every later call returns null. The iterator is
        // also kept as the current one.
        itsCurrentImageFrameIterator = itsIterator;
        itsIterator = null; // Allow FrameIterator to be garbage collected
        return itsCurrentImageFrameIterator;
    }

    /** The ImageFrameIterator for the request */
    private SpecificFramesImageFrameIterator itsIterator;
    
    /** Visible for logging and debug */
    private static final Logger itsLogger = Logger.getLogger(MultipleFrameImageLoadingRequest.class);
}
