package com.torvodor.study.loader;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Walks the study's series in list order and hands out one ImageFrameIterator per image. It holds
 * a reference on the study until dispose(), and keeps the counts and failed requests reported by
 * toString().
 */
public class DefaultImageLoadingRequest extends ReferenceCountedWorkRequest implements ImageLoadingRequest
{
    /**
     * Default SerialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The component representing the DICOM Study to be loaded
     */
    protected final Study itsStudy;

    /**
     * The current DICOM Series being loaded
     */
    protected Series itsCurrentSeries;

    /**
     * The index to the current series within the list of Series comprising this loading request
     */
    protected int itsSeriesIndex;

    /**
     * the index to the next image within the list of images comprising the series currently being loaded
     */
    protected int itsImageIndex;

    /**
     * The list of images comprising the series currently being loaded
     */
    protected SortableArrayList<Image> itsImageList;

    /**
     * The ImageFrameIterator for the image currently being loaded
     */
    protected ImageFrameIterator itsCurrentImageFrameIterator;
    
    /**
     * A factory used to create the ImageFrameLoadingRequest passed to the PixelDataLoader
     */
    protected final DefaultImageFrameLoadingRequestFactory itsDefaultImageFrameLoadingRequestFactory;
    
    /**
     * The server connection data for the DICOM server from which the DICOM image data is to be downloaded
     */
    private final ServerInfo[] itsServerInfo;

    /**
     * The Series to be loaded
     *
     */
    protected final SortableArrayList<Series> itsSeriesList;
    
    /**
     * Set once by the constructor and returned by isFrameForThumbnailRequest(); nothing else in
     * this class reads it.
     */
    protected final boolean isFrameForThumbnailRequest;

    /**
     * If non-zero, then needed resolution of the image to be provided by the renderable data
     */
    private final int itsRequestedResolution;


    /**
     * If true, load lossless images,otherwise, load as normal images.
     */
    private final boolean itsLoadLosslessImages;

    /**
     * If true, use the cached source file if it has already been loaded, if false, always load from server
     */
    private final boolean itsUseCachedSourceFile;

    
    /**
     * If true, write the loaded source file to the cache
     */
    private final boolean itsCacheSourceFile;
    
    
    /**
     * If true, produce a renderable
     */
    private final boolean itsProduceRenderable;
    
    /**
     * If true, use the cached renderable if it has already been loaded, if false, always generate it.
     */
    private final boolean itsUseCachedRenderable;
    
    /**
     * If true, write the generated renderable to the cache
     */
    private final boolean itsCacheRenderable;
      

    /**
     * A List of failed requests.
     */
    private List<ImageFrameLoadingRequest> itsFailedRequests;
    
    /**
     * The number of ImageFrameLoadingRequests issued for this study.
     */
    private int itsFrameRequestCount;
    
    
    /**
     * The number of ImageFrameLoadingRequests that were actually read from the source file and fully processed.
     */
    private int itsOKCount;

    /**
     * The number of images that were already loaded with the needed characteristics, so an image frame loading
     * request was never issued for them.
     */
    private int itsAlreadyLoadedCount;

    
    /**
     * The number of ImageFrameLoadingRequests failing due to an error.
     */
    private int itsErrorCount;
    
    
    /**
     * The number of ImageFrameLoadingRequests that were interrupted.
     */
    private int itsInterruptCount;
    
    
    /**
     * The number of ImageFrameLoadingRequests that were terminated.
     */
    private int itsTerminatedCount;
    
    /**
     * The number of failures loading images that are not due to an interrupt.
     */
    private int itsOtherCount;
    
    /**
     * The total time elapsed in processing this image loading request (all ImageFrameLoadingRequest
     * belonging to this ImageLoadingRequest).
     */
    private long itsTotalProcessingTime;
    
    
    
    /**
     * A null series list is passed on, so every series of theStudy is walked. theStudy must
     * therefore be non-null, because the other constructor then calls getSeriesList() on it.
     */
    public DefaultImageLoadingRequest(
        final Study theStudy,
        final ServerInfo[] theServerInfoList,
        final boolean isFrameForThumbnailRequest,
        int theRequestedResolution,
        final boolean theLoadLosslessImages,
        final boolean theUseCachedSourceFile,
        final boolean theCacheSourceFile,
        final boolean theProduceRenderable,
        final boolean theUseCachedRenderable,
        final boolean theCacheRenderable
    ) {
        this( // Invoke this(..., ArrayList<Series>, ...) with all series of the study
            theStudy,
            null,
            theServerInfoList,
            isFrameForThumbnailRequest,
            theRequestedResolution,
            theLoadLosslessImages,
            theUseCachedSourceFile,
            theCacheSourceFile,
            theProduceRenderable,
            theUseCachedRenderable,
            theCacheRenderable
        );
    } // end of constructor

    
    public DefaultImageLoadingRequest(
        final Study theStudy,
        final ArrayList<Series> theSeriesList,
        final ServerInfo[] theServerInfo,
        final boolean isFrameForThumbnailRequest,
        int theRequestedResolution,
        final boolean theLoadLosslessImages,
        final boolean theUseCachedSourceFile,
        final boolean theCacheSourceFile,
        final boolean theProduceRenderable,
        final boolean theUseCachedRenderable,
        final boolean theCacheRenderable
    ) {
      this.isFrameForThumbnailRequest = isFrameForThumbnailRequest;
    	
        itsStudy = theStudy;

        // The reference grabbed here is released only in dispose(), which runs when the reference
        // count reaches zero.
        if (itsStudy != null)
        {
            itsStudy.grabInstance();
        } // end if itsStudy non-null

        
        if (theSeriesList == null)
        {
            // With no list given, all series of the study are walked.
            itsSeriesList = theStudy.getSeriesList();
        } // end if
        else
        {
            // The caller's list is copied, so later changes to that ArrayList do not change which
            // series are walked.
            itsSeriesList = new SortableArrayList<Series>(theSeriesList.size());
            itsSeriesList.addAll(theSeriesList);
        } // end if

        itsServerInfo = theServerInfo;

        itsRequestedResolution = theRequestedResolution;

        itsLoadLosslessImages = theLoadLosslessImages;

        itsUseCachedSourceFile = theUseCachedSourceFile;
        itsCacheSourceFile = theCacheSourceFile;
         
        itsProduceRenderable = theProduceRenderable;
        itsUseCachedRenderable = theUseCachedRenderable;
        itsCacheRenderable = theCacheRenderable; 
           
        
        // Failed requests are only appended and later read in order by toString().
        itsFailedRequests = new LinkedList<ImageFrameLoadingRequest>();
        // Created last, so the factory receives this with every other field already assigned.
        itsDefaultImageFrameLoadingRequestFactory = new DefaultImageFrameLoadingRequestFactory(this);
    } // end of constructor


    /**
     * Gets the next image to be loaded
     * @return The next image to be loaded or null if there are no more to be loaded
     */
    @Override
    public synchronized ImageFrameIterator getNextImageFrameIterator()
    {
        // Cleared first, so that once the series are exhausted both this method and
        // getCurrentImageFrameIterator() return null.
        itsCurrentImageFrameIterator = null;

        // Keeps going until an image is found or setNextSeries() finds no further series of this
        // study. A series with a null or empty image list is passed over by clearing
        // itsCurrentSeries, which makes the next pass call setNextSeries().
        while ((itsCurrentImageFrameIterator == null) && ((itsCurrentSeries != null) || setNextSeries()))
        {
            /* If the image list is non-null and we have remaining images in the
             * current series, get the next image
             */
            if ((itsImageList != null) && (itsImageIndex < itsImageList.size()))
            {
                // The post-increment makes each image of the series produce exactly one iterator.
                itsCurrentImageFrameIterator = new DefaultImageFrameIterator (
                    this,
                    itsDefaultImageFrameLoadingRequestFactory,
                    itsImageList.get(itsImageIndex++)
                ); // end of new DefaultImageFrameIterator()
                
            } // end if image list non-null and we are within it
            else
            {
                // Setup for processing the next series
                itsCurrentSeries = null;
            } // end else setup for the next series

        } // end while iterator null and more Series need processing

        return itsCurrentImageFrameIterator;

    } // end method getNextImageFrameIterator()

    
    @Override
    public synchronized ImageFrameIterator getCurrentImageFrameIterator()
    {
        return itsCurrentImageFrameIterator;
    } // end method getCurrentImageFrameIterator()
    
    
    
    public boolean isFrameForThumbnailRequest() { return this.isFrameForThumbnailRequest; }
    
    
    /**
     * Advances to the next series belonging to the study and prepares its image list
     * @return true if such a series was found, false if there are none left
     */
    protected boolean setNextSeries()
    {
        // Only series whose StudyInstanceUID equals the study's are loaded. Series of other
        // studies in the list are skipped, and itsStudy must be non-null here.
        String aStudyInstanceUID = itsStudy.getStudyInstanceUID();

        boolean aReturn = false;

        /* If the series list is non-null and we have remaining series
         * get the next one belonging to this study.
         */
        if ((itsSeriesList != null) && (itsSeriesIndex < itsSeriesList.size()))
        {
            // Scans forward from itsSeriesIndex and leaves the index one past the last series
            // examined. For example, with [other, match, other] and index 0, the scan returns the
            // second entry and leaves the index at 2. The next call examines the third entry, the
            // loop ends with the index at 3, and that entry fails the check below.
            do
            {
                itsCurrentSeries = itsSeriesList.get(itsSeriesIndex);
            } // end do process next series
            while ((++itsSeriesIndex < itsSeriesList.size()) && (!aStudyInstanceUID.equals(itsCurrentSeries.getStudyInstanceUID())));

            // The loop also stops when the list runs out, so the last series examined may belong
            // to another study; it is checked again here.
            if ((itsCurrentSeries != null) && aStudyInstanceUID.equals(itsCurrentSeries.getStudyInstanceUID()))
            {
                itsImageIndex = 0;
                // The image list may be null; getNextImageFrameIterator() then treats the series
                // as having no images.
                itsImageList = itsCurrentSeries.getImageList();
                aReturn = true;
            } // end if valid series found
            else
            {
                // Cleared so that a series from another study is never left as current.
                itsCurrentSeries = null;
            } // end else no series of this study left

        } // end if series list was non-null and still has series
        
        return aReturn;
        
    } // end setNextSeries()

    
    public synchronized ServerInfo[] getServerInfo() { return itsServerInfo; }

    
    /**
     * If true, forces caching of source file, precluding use of pre-cached source or renderables.
     * 
     * Defaults to false, requests not forcing caching. Subclasses should override to change this behavior.
     * 
     */
    public boolean isForceCaching() { return false; }
    
    
    /**
     * If true, it is a pre-caching request
     * 
     * Defaults to false, requests not being pre-caching requests. Subclasses should 
     * override to change this behavior.
     * 
     */
    public boolean isPreCaching() { return false; }
    
    /**
     * If true, it is a 3D pre-caching request
     * 
     * Defaults to false, requests not being 3D pre-caching requests. Subclasses should 
     * override to change this behavior.
     * 
     */
    public boolean is3DPreCaching() { return false; }
    
    /**
     * If true, cause the generated Renderable to be cached
     */
    public boolean isCacheRenderable() { return itsCacheRenderable; }

    /**
     * If true, cause the loaded source file to be cached
     */
    public boolean isCacheSourceFile() { return itsCacheSourceFile; }

   
    /**
     * If true, load lossless images,otherwise, load as normal images.
     */
    public boolean isLoadLosslessImages() { return itsLoadLosslessImages; }

    /**
     * If true, produce a renderable
     */
    public boolean isProduceRenderable() { return itsProduceRenderable; }
    
    /**
     * If non-zero, then needed resolution of the image to be provided by the renderable data
     */
    public int getRequestedResolution() { return itsRequestedResolution; }
    
    
    /**
     * If true, use the cached renderable if it has already been loaded, if false, always loading the Renderable 
     * again.
     */
    public boolean isUseCachedRenderable() { return itsUseCachedRenderable; }

    /**
     * If true, use the cached source file if it has already been loaded, if false, always reading the
     * source file again
     */
    public boolean isUseCachedSourceFile() { return itsUseCachedSourceFile; }

    
    /**
     * Does nothing; this request only hands out frame iterators and holds the results.
     */
    @Override
    public void doWork() { }


    /**
     * Adds a failed ImageFrameLoadingRequest to the list of failed requests.
     */
    @Override
    public synchronized void addFailedRequest(ImageFrameLoadingRequest theRequest)
    {
        itsFailedRequests.add(theRequest);
    } // end addFailedRequest() 
    
    
    /**
     * Returns the List of failed ImageFrameLoadingRequests 
     */
    @Override
    public synchronized List<ImageFrameLoadingRequest> getFailedRequests()
    {
        // Returns the internal list itself rather than a copy, so requests added later still show
        // up in it.
        return itsFailedRequests;
    } // end getFailedRequests() 
    
    
    /**
     * Sets the counts for stats sending at end of this ImageLoadingRequest.
     * 
     * @param theFrameRequestCount          The number of ImageFrameLoadingRequests issued for this study.
     * @param theAlreadyLoadedCount         The number of ImageFrameLoadingRequests that were already loaded 
     *                                      with the needed characteristics, so not read from the source 
     *                                      file.
     * @param theOKCount                    The number of ImageFrameLoadingRequests actually read from the 
     *                                      source file and fully processed.
     * @param theErrorCount                 The number of ImageFrameLoadingRequests that failed with 
     *                                      something other than an interrupt.
     * @param theInterruptCount             The number of ImageFrameLoadingRequests that failed as they
     *                                      were interrupted.
     * @param theTerminatedCount            The number of ImageFrameLoadingRequests that failed due to having 
     *                                      already been terminated.
     * @param theOtherCount                 The number of ImageFrameLoadingRequests that failed due to some 
     *                                      cause other than interrupt, terminated, or error.
     *
     */
    @Override
    public synchronized void setCounts(
        final int theFrameRequestCount,
        final int theAlreadyLoadedCount,
        final int theOKCount,
        final int theErrorCount,
        final int theInterruptCount,
        final int theTerminatedCount,
        final int theOtherCount
    ) {
        // Overwrites every count; nothing is added to the previous values.
        itsFrameRequestCount = theFrameRequestCount;
        itsOKCount = theOKCount;
        itsAlreadyLoadedCount = theAlreadyLoadedCount;
        itsErrorCount = theErrorCount;
        itsInterruptCount = theInterruptCount;
        itsTerminatedCount = theTerminatedCount;
        itsOtherCount = theOtherCount;
    } // end method setCounts()
    
    public synchronized Study getStudy() { return itsStudy; }

    /**
     * Returns the number of ImageFrameLoadingRequests that encountered an error.
     */
    @Override
    public synchronized int getErrorCount() { return itsErrorCount; }
    
    /**
     * Sets the error count.
     */
    @Override
    public synchronized void setErrorCount(int theErrorCount) { itsErrorCount = theErrorCount; }
    
    /**
     * Returns the number of ImageFrameLoadingRequests issued for this study.
     */
    @Override
    public synchronized int getFrameRequestCount() { return itsFrameRequestCount; }
    
    @Override
    public synchronized void setFrameRequestCount(int theFrameRequestCount)
    {
        itsFrameRequestCount = theFrameRequestCount;
    } // end setFrameRequestCount()
    
    /**
     * Returns the number of ImageFrameLoadingRequests that were interrupted.
     */
    @Override
    public synchronized int getInterruptCount() { return itsInterruptCount; }

    @Override
    public synchronized void setInterruptCount(int theInterruptCount)
    {
        itsInterruptCount = theInterruptCount;
    } // end setInterruptCount()
    
    
    /**
     * Returns the number of ImageFrameLoadingRequests that loaded OK.
     */
    @Override
    public synchronized int getOKCount() { return itsOKCount; }
    
    @Override
    public synchronized void setOKCount(int theCount) { itsOKCount = theCount; }
    
    
    /**
     * Returns the number of images that were already loaded with the characteristics needed (for instance 
     * in terms of resolution) by the request, so no ImageFrameLoadingRequest had to be issued for them.
     */
    @Override
    public synchronized int getAlreadyLoadedCount() { return itsAlreadyLoadedCount; }
    
    @Override
    public synchronized void setAlreadyLoadedCount(int theCount) { itsAlreadyLoadedCount = theCount; }
    
    
    /**
     * Failures caused by something other than an error, an interrupt or termination.
     */
    @Override
    public synchronized int getOtherCount() { return itsOtherCount; }
    
    @Override
    public synchronized void setOtherCount(int theOtherCount) { itsOtherCount = theOtherCount; }
    
    /**
     * Returns the number of ImageFrameLoadingRequests that were terminated.
     */
    @Override
    public synchronized int getTerminatedCount() { return itsTerminatedCount; }
    
    @Override
    public synchronized void setTerminatedCount(int theTerminatedCount)
    {
        itsTerminatedCount = theTerminatedCount;
    } // end setTerminatedCount()
    
    /**
     * Returns the elapsed time processing this image loading request (all ImageFrameLoadingRequest
     * belonging to this ImageLoadingRequest).
     */
    @Override
    public synchronized long getProcessingTime() { return itsTotalProcessingTime; }
    
    @Override
    public synchronized void setProcessingTime(long theTime) { itsTotalProcessingTime = theTime; }
    
    
    /**
     * Returns a String representation of the ImageLoadingRequest, including the frame counts,
     * the loading rates and the failed ImageFrameLoadingRequest instances.
     */
    @Override
    public synchronized String toString()
    {
        int anIndex;
        StringBuffer aBuffer = new StringBuffer(512);
        aBuffer.append(super.toString());
        float aFramesPerSecond;
        
        aBuffer.append("\n[");
        
        aBuffer.append("\n\tFrames Requested              = ");
        aBuffer.append(itsFrameRequestCount);
      
        aBuffer.append("\n\tFrames Already Present        = ");
        aBuffer.append(itsAlreadyLoadedCount);
        
        aBuffer.append("\n\tFrames Incurring Loading Work = ");
        // Frames requested less frames already present, for example 100 - 30 = 70.
        aBuffer.append(itsFrameRequestCount - itsAlreadyLoadedCount);
        
        
        aBuffer.append("\n\tFrame Loading Errors          = ");
        aBuffer.append(itsErrorCount);
        
        aBuffer.append("\n\tTotal Elapsed Time            = ");
        aBuffer.append(itsTotalProcessingTime);
        aBuffer.append(" Milliseconds");
        
        // Frames/Second calculated here as a float, truncated to two decimal places
        if (itsTotalProcessingTime == 0)
        {
            // Guards the division below against a zero elapsed time.
            aBuffer.append("\n\tTotal Frames/Second           = N/A");
        } // end if no processing time elapsed
        else
        {
            // Example: 100 frames in 2500 ms gives 40.0 frames per second. The next line truncates
            // to two decimals, so 12.3456 becomes 1234 / 100 = 12.34.
            aFramesPerSecond = itsFrameRequestCount * 1000.0f / itsTotalProcessingTime;
            aFramesPerSecond = ((long)(aFramesPerSecond * 100.0f)) / 100.0f;
             
            aBuffer.append("\n\tTotal Frames/Second           = ");
            aBuffer.append(aFramesPerSecond);
            aBuffer.append(" (");
            // Milliseconds per frame are derived from the truncated rate, for example 1000 / 40.0
            // = 25. Any rate above 1000 frames per second casts to 0 and is printed as "< 1".
            anIndex = (int)(1000.0f / aFramesPerSecond);
            if (anIndex == 0)
            {
                aBuffer.append("< 1");
            } // end if processing times < 1 Millisecond/Frame
            else
            {
                aBuffer.append(anIndex);
            } // end else
            
            aBuffer.append(" Milliseconds/Frame)");
          
        } // end else processing work occurred, so can divide by non-zero value
        
        
        // Also N/A when every frame was already present, since the rate would be zero. Example:
        // 100 requested, 30 present, 2500 ms gives 70 * 1000 / 2500 = 28.0 frames per second, or
        // 35 ms per frame.
        if ((itsTotalProcessingTime == 0) || (itsFrameRequestCount == itsAlreadyLoadedCount))
        {
            aBuffer.append("\n\tFrames/Second (Not Including");
            aBuffer.append("\n\t      Frames Already Present) = N/A");
        } // end if no processing occurred or all frames were already present
        else
        {
            aFramesPerSecond = 
                (itsFrameRequestCount - itsAlreadyLoadedCount) * 1000.0f
                / itsTotalProcessingTime;
            aFramesPerSecond = ((long)(aFramesPerSecond * 100.0f)) / 100.0f;

            aBuffer.append("\n\tFrames/Second (Not Including");
            aBuffer.append("\n\t      Frames Already Present) = ");
            aBuffer.append(aFramesPerSecond);
            aBuffer.append(" (");
            
            anIndex = (int)(1000.0f / aFramesPerSecond);
            if (anIndex == 0)
            {
                aBuffer.append("< 1");
            } // end if processing occured faster than 1 Millisecond/Frame
            else
            {
                aBuffer.append(anIndex);
            } // end else
            
            
            aBuffer.append(" Milliseconds/Frame)");
        } // end else 
        
       
        if ((itsFailedRequests != null) && (itsFailedRequests.size() > 0))
        {
            Iterator<ImageFrameLoadingRequest> aList = itsFailedRequests.iterator();
            ImageFrameLoadingRequest aRequest;
            Image anImage;
            int anIndex2 = 0;
            
            while (aList.hasNext())
            {
                aRequest = aList.next();
                // Null entries and requests without an image are skipped, and the failure
                // numbering counts only the entries printed.
                anImage = (aRequest == null ? null : aRequest.getImage());
                
                if (anImage != null)
                {
                    aBuffer.append("Failed Request ");
                    aBuffer.append(anIndex2++);
                    aBuffer.append(":\n\t");
                    aBuffer.append(super.toString());
                    aBuffer.append("\n\tOrig SOPInst UID = ");
                    aBuffer.append(anImage.getServerIndependentSOPInstanceUID());
                    aBuffer.append("\n\tFrame Number = ");
                    aBuffer.append(aRequest.getFrameNumber());
                } // end if image found
               
            } // end loop processing failed requests
            
        } // end if there are failed requests
        
        aBuffer.append("\n]");
        
        return aBuffer.toString();
    } // end method toString()



    /**
     * Called when the reference count goes to zero. Frees the Study instance grabbed by the constructor.
     */
    protected synchronized void dispose()
    {
        // With tracing on, a direct call is only logged; the study is still freed below.
        if (ReferenceCounted.itsReferenceCountTracing)
        {
            try
            {
                checkDisposeCallChainOK();
            } // end try to check call chain user case
            catch (RuntimeException anException)
            {
                itsLogger.warn(
                    "Detected that dispose() called from outside of ReferenceCounted mechanism. " +
                    "Likely an error to call dispose() directly",
                    anException
                ); // end of warn()
            } // end catch incorrect use case 
        } // end if tracing on
        
        // Releases the reference grabbed in the constructor.
        if (itsStudy != null)
        {
            itsStudy.freeInstance();
        } // end if itsStudy non-null
        

    } // end dispose() method


    
    /**
     * Logger for this class
     */
    private static final Logger itsLogger = Logger.getLogger(DefaultImageLoadingRequest.class);

} // end of class
