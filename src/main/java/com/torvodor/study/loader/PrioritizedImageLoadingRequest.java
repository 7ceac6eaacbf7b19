package com.torvodor.study.loader;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ServerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Provides a prioritized means of dispensing the ImageFrames to the ImageLoader.
 * <p>
 *
 * @see ImageLoader
 * @see ImageLoadingRequest
 */
public class PrioritizedImageLoadingRequest extends DefaultImageLoadingRequest
{
	/*== Class Property Fields ======================================================================*/

	/*== Class Member Fields ========================================================================*/

	/*== Instance Member Fields =====================================================================*/

    /** The LinkedList of priority image frame iterators to dispense first. */
    private final LinkedList itsPriorityIterators;

    /** The first Images whose first frame is dispensed by a priority iterator. */
    private final HashSet itsPriorityFirstImages;

    /** Whether to return only priority images or all images */
    private final boolean itsPriorityImagesOnly;

    /** The ThumbnailScaleFactorProvider for thumbnail requests */
    private final ThumbnailScaleFactorProvider itsThumbnailScaleFactorProvider;

    /** The ImageFrameLoadingRequestFactory used for getting the first frame of each Series' first image */
    private final NonCacheWritingDefaultImageFrameLoadingRequestFactory itsNonCacheWritingDefaultImageFrameLoadingRequestFactory;

    /** The ImageFrameLoadingRequestFactory used for getting central thumbnails */
    private final ThumbnailResolutionDefaultImageFrameLoadingRequestFactory itsThumbnailResolutionDefaultImageFrameLoadingRequestFactory;

	/*== Constructors ===============================================================================*/

	/**
	 * Constructor. This form of the PrioritizedImageLoadingRequest constructor
	 *	uses the series of the Study.

     * @param theStudy - the Study object whose series are to be loaded.
     * @param theServerInfoList - an ordered array of ServerInfo objects to indicate the various servers from which
     * source data is to be retrieved. This should, at a minimum, consist of the source server associated
     * with theStudy, but may contain other servers for such purposes as failover or alternate priority.
     * @param theRequestedResolution - The requested resolution in terms of source image pixels to be rendered on the
     * screen with a return in pixels.
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theProduceRenderable - true if decoded (rendered) source images are to be sent to renderable, false otherwise
     * @param theUseCachedRenderable - true if decoded (rendered) source images are to be used from renderable cache
     * @param theCacheRenderable - true if decoded (rendered) source images are to be cached
     * @param thePriorityImagesOnly - true if only priority images should be returned, false for all images
	 */
	public  PrioritizedImageLoadingRequest(Study theStudy, ServerInfo[] theServerInfoList,
                                           int theRequestedResolution,
			                               boolean theLoadLosslessImages,
			                               boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                           boolean theProduceRenderable, boolean theUseCachedRenderable,
                                           boolean theCacheRenderable, boolean thePriorityImagesOnly)
	{
        // All constructors funnel into the last one. The Study-wide forms pass a null series list
        // and a default scale factor provider.
        this(theStudy, null, theServerInfoList, theRequestedResolution, theLoadLosslessImages, theUseCachedSourceFile,
            theCacheSourceFile, theProduceRenderable, theUseCachedRenderable, theCacheRenderable,
            new DefaultThumbnailScaleFactorProvider(), thePriorityImagesOnly);
	} // PrioritizedImageLoadingRequest c'tor

    /**
     * Constructor. This form of the PrioritizedImageLoadingRequest constructor
     *	uses the series of the Study.
     *
     * @param theStudy - the Study object whose series are to be loaded.
     * @param theServerInfo - the bucket of ServerInfo objects in order of preference
     * @param theRequestedResolution - The requested resolution in terms of source image pixels to be rendered.
     * @param theRequestedThumbnailImageSize - Size of thumbnail frames in pixels.
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theProduceRenderable - true if decoded (rendered) source images are to be sent to renderable, false otherwise
     * @param theUseCachedRenderable - true if decoded (rendered) source images are to be used from renderable cache
     * @param theCacheRenderable - true if decoded (rendered) source images are to be cached
     * @param thePriorityImagesOnly - true if only priority images should be returned, false for all images
     */
    public  PrioritizedImageLoadingRequest(Study theStudy, ServerInfo[] theServerInfo,
                                           int theRequestedResolution, int theRequestedThumbnailImageSize,
                                           boolean theLoadLosslessImages,
                                           boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                           boolean theProduceRenderable, boolean theUseCachedRenderable,
                                           boolean theCacheRenderable, boolean thePriorityImagesOnly)
    {
        // The thumbnail size is used only to build the scale factor provider.
        this(theStudy, null, theServerInfo, theRequestedResolution, theLoadLosslessImages, theUseCachedSourceFile,
            theCacheSourceFile, theProduceRenderable, theUseCachedRenderable, theCacheRenderable,
            new DefaultThumbnailScaleFactorProvider(theRequestedThumbnailImageSize), thePriorityImagesOnly);
    } // PrioritizedImageLoadingRequest c'tor

    /**
     * Constructor. This form of the PrioritizedImageLoadingRequest constructor
     *	uses the series of the Study.
     *
     * @param theStudy - the Study object whose series are to be loaded.
     * @param theServerInfo - the bucket of ServerInfo objects in order of preference
     * @param theRequestedResolution - The requested resolution in terms of source image pixels to be rendered.
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theProduceRenderable - true if decoded (rendered) source images are to be sent to renderable, false otherwise
     * @param theUseCachedRenderable - true if decoded (rendered) source images are to be used from renderable cache
     * @param theCacheRenderable - true if decoded (rendered) source images are to be cached
     * @param theThumbnailScaleFactorProvider - the ThumbnailScaleFactorProvider whose scale factors inform this ImageLoadRequest
     *                                          as to how aggressively to decimate or downscale to the Renderable image.
     * @param thePriorityImagesOnly - true if only priority images should be returned, false for all images
     */
	public  PrioritizedImageLoadingRequest(Study theStudy, ServerInfo[] theServerInfo,
                                           int theRequestedResolution,
			                               boolean theLoadLosslessImages,
			                               boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                           boolean theProduceRenderable, boolean theUseCachedRenderable,
                                           boolean theCacheRenderable,
                                           ThumbnailScaleFactorProvider theThumbnailScaleFactorProvider,
                                           boolean thePriorityImagesOnly)
    {
        this(theStudy, null, theServerInfo, theRequestedResolution, theLoadLosslessImages, theUseCachedSourceFile,
            theCacheSourceFile, theProduceRenderable, theUseCachedRenderable, theCacheRenderable,
            theThumbnailScaleFactorProvider, thePriorityImagesOnly);
    } // PrioritizedImageLoadingRequest c'tor

    /**
     * Constructor. This form of the PrioritizedImageLoadingRequest constructor
     *	uses the series list specified by the caller.
     *
     * @param theStudy - the Study object containing the series.
     * @param theSeriesList - the list of series from which to create the iterator
     * @param theServerInfo - the bucket of ServerInfo objects in order of preference
     * @param theRequestedResolution - The requested resolution in terms of source image pixels to be rendered.
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theProduceRenderable - true if decoded (rendered) source images are to be sent to renderable, false otherwise
     * @param theUseCachedRenderable - true if decoded (rendered) source images are to be used from renderable cache
     * @param theCacheRenderable - true if decoded (rendered) source images are to be cached
     * @param thePriorityImagesOnly - true if only priority images should be returned, false for all images
     */
	public  PrioritizedImageLoadingRequest(Study theStudy, ArrayList theSeriesList, ServerInfo[] theServerInfo,
                                           int theRequestedResolution,
			                               boolean theLoadLosslessImages,
			                               boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                           boolean theProduceRenderable, boolean theUseCachedRenderable,
                                           boolean theCacheRenderable, boolean thePriorityImagesOnly)
	{
        this(theStudy, theSeriesList, theServerInfo, theRequestedResolution, theLoadLosslessImages,
            theUseCachedSourceFile, theCacheSourceFile, theProduceRenderable, theUseCachedRenderable,
            theCacheRenderable, new DefaultThumbnailScaleFactorProvider(), thePriorityImagesOnly);
	} // PrioritizedImageLoadingRequest c'tor

    /**
     * Constructor. This form of the PrioritizedImageLoadingRequest constructor
     *	uses the series list specified by the caller.
     *
     * @param theStudy - the Study object containing the series.
     * @param theSeriesList - the list of series from which to create the iterator
     * @param theServerInfo - the bucket of ServerInfo objects in order of preference
     * @param theRequestedResolution - The requested resolution in terms of source image pixels to be rendered.
     * @param theRequestedThumbnailImageSize - Size of thumbnail frames in pixels.
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theProduceRenderable - true if decoded (rendered) source images are to be sent to renderable, false otherwise
     * @param theUseCachedRenderable - true if decoded (rendered) source images are to be used from renderable cache
     * @param theCacheRenderable - true if decoded (rendered) source images are to be cached
     * @param thePriorityImagesOnly - true if only priority images should be returned, false for all images
     */
    public  PrioritizedImageLoadingRequest(Study theStudy, ArrayList theSeriesList, ServerInfo[] theServerInfo,
                                           int theRequestedResolution, int theRequestedThumbnailImageSize,
                                           boolean theLoadLosslessImages,
                                           boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                           boolean theProduceRenderable, boolean theUseCachedRenderable,
                                           boolean theCacheRenderable, boolean thePriorityImagesOnly)
    {
        this(theStudy, theSeriesList, theServerInfo, theRequestedResolution, theLoadLosslessImages,
            theUseCachedSourceFile, theCacheSourceFile, theProduceRenderable, theUseCachedRenderable,
            theCacheRenderable, new DefaultThumbnailScaleFactorProvider(theRequestedThumbnailImageSize),
            thePriorityImagesOnly);
    } // PrioritizedImageLoadingRequest c'tor

    /**
     * Constructor. This form of the PrioritizedImageLoadingRequest constructor
     *	uses the series list specified by the caller.
     *
     * @param theStudy - the Study object containing the series.
     * @param theSeriesList - the list of series from which to create the iterator
     * @param theServerInfo - the bucket of ServerInfo objects in order of preference
     * @param theRequestedResolution - The requested resolution in terms of source image pixels to be rendered.
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theProduceRenderable - true if decoded (rendered) source images are to be sent to renderable, false otherwise
     * @param theUseCachedRenderable - true if decoded (rendered) source images are to be used from renderable cache
     * @param theCacheRenderable - true if decoded (rendered) source images are to be cached
     * @param theThumbnailScaleFactorProvider - the ThumbnailScaleFactorProvider whose scale factors inform this ImageLoadRequest
     *                                          as to how aggressively to decimate or downscale to the Renderable image.
     * @param thePriorityImagesOnly - true if only priority images should be returned, false for all images
     */
	public  PrioritizedImageLoadingRequest(Study theStudy, ArrayList theSeriesList, ServerInfo[] theServerInfo,
                                           int theRequestedResolution,
			                               boolean theLoadLosslessImages,
			                               boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                           boolean theProduceRenderable, boolean theUseCachedRenderable,
                                           boolean theCacheRenderable,
                                           ThumbnailScaleFactorProvider theThumbnailScaleFactorProvider,
                                           boolean thePriorityImagesOnly)
    {
        // The request as a whole is always built as a non-thumbnail request. Only the
        // central-frame priority iterators use the thumbnail-resolution factory.
        super(theStudy, theSeriesList, theServerInfo, 
              false, // this is NOT a thumbnail request
              theRequestedResolution, theLoadLosslessImages,
              theUseCachedSourceFile, theCacheSourceFile, 
              theProduceRenderable, theUseCachedRenderable, theCacheRenderable);
        itsThumbnailScaleFactorProvider = theThumbnailScaleFactorProvider;
        // Both factories must exist before the Series loop below, which hands them to the priority
        // iterators.
        itsThumbnailResolutionDefaultImageFrameLoadingRequestFactory =
            new ThumbnailResolutionDefaultImageFrameLoadingRequestFactory(this, itsThumbnailScaleFactorProvider);
        itsNonCacheWritingDefaultImageFrameLoadingRequestFactory = 
            new NonCacheWritingDefaultImageFrameLoadingRequestFactory(this);
        // The priority list ends up holding the central frame of every qualifying Series first,
        // then the first frame of each. Example: with Series A and B the order is A-central,
        // B-central, A-first, B-first.
        itsPriorityIterators = new LinkedList();
        itsPriorityFirstImages = new HashSet();
        // When this is true, getNextImageFrameIterator returns null as soon as the priority list
        // is empty, and the Series walk is never entered.
        itsPriorityImagesOnly = thePriorityImagesOnly;

        // With a null study UID no Series passes the filter, so no priority iterators are created.
        String aStudyInstanceUID = theStudy.getStudyInstanceUID();

        // itsSeriesList is the inherited field set by the super constructor, which must run before
        // this loop.
        Iterator aSeriesList = itsSeriesList.iterator();
        LinkedList aFirstImageFrameRequestList = new LinkedList();

        while(aSeriesList.hasNext())
        {
            Series aSeries = (Series)aSeriesList.next();

            // For the priority list a Series is skipped if it is null, belongs to another study,
            // or has no images.
            if (aStudyInstanceUID != null   &&
                aSeries != null             &&
                aStudyInstanceUID.equals(aSeries.getStudyInstanceUID()) &&
                aSeries.getImageCount() > 0)
            {
                // The central index rounds down. For example, 5 images gives index 2, 4 images
                // gives index 2, and 1 image gives index 0, in which case the central and first
                // image are the same Image.
                int aCentralImageIndex = aSeries.getImageCount() / 2;
                Image anImage = aSeries.getImage(aCentralImageIndex);
                // A frame count of -1 is treated as one frame. A null central image gives 0, which
                // suppresses both priority entries for this Series.
                int aFrameCount = anImage == null ? 0 :
                    ( anImage.getNumberOfFrames() == -1 ? 1 : anImage.getNumberOfFrames() );
                // first add the central image's central frame to itsPriorityIterators if not null
                if(anImage != null && aFrameCount > 0)
                {
                    itsPriorityIterators.add(new CentralFrameImageFrameIterator(
                        this, itsThumbnailResolutionDefaultImageFrameLoadingRequestFactory, anImage));
                }
                // then add the first image's first frame to a separate list if not null
                anImage = aSeries.getImage(0);
                // This reuses aFrameCount computed from the central image.
                if(anImage != null && aFrameCount > 0)
                {
                    // The first image yields only frame 0 (start 0, count 1). It goes to a side
                    // list so it is dispensed after every central frame.
                    aFirstImageFrameRequestList.add(new DefaultImageFrameIterator(
                        this, itsNonCacheWritingDefaultImageFrameLoadingRequestFactory, anImage, 0, 1));
                    itsPriorityFirstImages.add(anImage);
                }
            }
        }
        // finally, move the first image frames to itsPriorityIterators after the central images' central frames
        itsPriorityIterators.addAll(aFirstImageFrameRequestList);
    } // PrioritizedImageLoadingRequest c'tor

	/*== Instance Methods ===========================================================================*/

    /**
     * Get the next ImageFrameIterator for this request.
     * <p>
     * More precisely, the procedure is:
     * <ul><li>Dispense the priority iterators first: the central frame of each Series' central image,
     *     then the first frame of each Series' first image.
     * <li>If only priority images are requested, return null once they are exhausted.
     * <li>Otherwise walk the Series; when the Image list of the current Series has been exhausted,
     *     move on to the next Series.
     * <li>For the first Image in a Series whose first frame was dispensed with priority, iterate over all of its
     *     frames but the first (if it has more than one).
     * <li>For any other Image in the Series, iterate over all of its frames.
     * </ul>
     *
     * @return the next ImageFrameIterator or null if no more.
     *
     * @see DefaultImageFrameIterator
     * @see ImageFrameIterator
     */
    public synchronized ImageFrameIterator getNextImageFrameIterator()
    {
        // Priority iterators are dispensed first, one per call. Each is removed, so it is handed
        // out only once.
        if(itsPriorityIterators.size() > 0)
        {
            itsCurrentImageFrameIterator = (ImageFrameIterator)itsPriorityIterators.removeFirst();
        }
        else
        {
            // The field is cleared so that a previous iterator is not returned again when
            // priority-only mode is set or nothing is left.
            itsCurrentImageFrameIterator = null;
            if(!itsPriorityImagesOnly)
            {
                // A null itsCurrentSeries means the walk must advance. When setNextSeries returns
                // false the loop ends and null is returned. One call may pass over several images
                // that yield no iterator.
                while(itsCurrentImageFrameIterator == null && (itsCurrentSeries != null || setNextSeries()))
                {
                    // A null image list, or an index past the end, finishes the current Series.
                    if(itsImageList != null && itsImageIndex < itsImageList.size())
                    {
                        Image anImage = itsImageList.get(itsImageIndex);

                        // If this is not the first image, or its first frame was not dispensed
                        // with priority, then we create an iterator for the frames of the image.
                        if(itsImageIndex > 0 || !itsPriorityFirstImages.contains(anImage))
                        {
                            // Any image after the first gets all of its frames.
                            itsCurrentImageFrameIterator = new DefaultImageFrameIterator(this,
                                itsDefaultImageFrameLoadingRequestFactory, anImage);
                        }
                        // Otherwise if this is the first image and it contains more than one
                        // frame, then we create an iterator for all of the frames but the first.
                        else if(itsImageIndex == 0 && anImage.getNumberOfFrames() > 1)
                        {
                            // Frame 0 of the first image is left out, so the range starts at 1
                            // with count n-1. For example, 10 frames gives frames 1 to 9. A
                            // single-frame first image (count 1 or -1) yields nothing here, but
                            // its index is still advanced.
                            itsCurrentImageFrameIterator = new DefaultImageFrameIterator(this,
                                itsDefaultImageFrameLoadingRequestFactory,
                                anImage, 1, anImage.getNumberOfFrames()-1);
                        }
                        // Then, move the current image index to the next image for the next iteration
                        itsImageIndex++;
                    }
                    else
                    {
                        // If there are no more images in the series, move on to the next Series.
                        itsCurrentSeries = null;
                    }
                }
            }
        }
        // Null only when the priority list is empty and either priority-only mode is set or no
        // Series remain.
        return itsCurrentImageFrameIterator;
    } // getNextImageFrameIterator
} // PrioritizedImageLoadingRequest
