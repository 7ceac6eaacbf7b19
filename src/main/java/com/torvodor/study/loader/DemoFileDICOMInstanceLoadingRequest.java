package com.torvodor.study.loader;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Request to load the images of a Study, series by series, giving precedence to any
 * high priority images added to it.
 */
public class DemoFileDICOMInstanceLoadingRequest extends DICOMInstanceLoadingRequest
{
    /**
     * Default serialVersionUID for this
     */
    private static final long serialVersionUID = 3709617122377698772L;

    /**
     * The Study to load, provided to the constructor with a reference count grabbed on it to
     * avoid it being disposed while loading of its pixel data is requested. The call to dispose()
     * frees this study instance.
     */
    private final Study itsStudy;
 
    /**
     * An iterator used to go through all of the Series to be loaded
     */
    Iterator<Series> itsSeriesIterator;
    
    /**
     * Image iterator of the series currently being walked; it is replaced as each later series is
     * reached.
     */
    Iterator<Image> itsImageIterator;
    
    /**
     * Images to hand out before the series walk. Access is guarded by locking this deque itself.
     */
    final Deque<Image> itsHighPriorityImages;
    
    /**
     * Set once a high priority image has been handed out, and cleared when the listener is told
     * the queue has drained.
     */
    final AtomicBoolean itsHighPriority;
    /**
     * Constructs a request loading all images of theStudy
     * 
     * @param theStudy
     * @param theServerInfoList
     * @param theUseCachedSourceFile
     * @param theCacheSourceFile
     * @param theLoadLosslessImages
     * @param thePreCachingRequest
     * @param theListener
     */
    public DemoFileDICOMInstanceLoadingRequest(
        final Study theStudy,
        final ServerInfo[] theServerInfoList,
        final boolean theUseCachedSourceFile,
        final boolean theCacheSourceFile,
        final boolean theLoadLosslessImages,
        final boolean thePreCachingRequest,
        final LoadingCompletedListener theListener
    ) {
        super(
            theServerInfoList,
            theUseCachedSourceFile,
            theCacheSourceFile,
            theLoadLosslessImages,
            thePreCachingRequest,
            theListener
        );
        
        itsStudy = theStudy;
        // theStudy must be non-null. The reference is released in dispose().
        itsStudy.grabInstance();
        itsSeriesIterator= theStudy.getSeriesList().iterator();
        Series aSeries = itsSeriesIterator.hasNext() ? itsSeriesIterator.next() : null;
        
        // A study without series gets an empty iterator, so getNextDICOMInstance() goes straight
        // to the series loop and returns null.
        itsImageIterator = (aSeries == null) ? new LinkedList<Image>().iterator() : aSeries.getImageList().iterator();
        itsHighPriorityImages = new ArrayDeque<>();
        itsHighPriority = new AtomicBoolean(false);
        
        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("DemoFileDICOMInstanceLoadingRequest_c-tor " + itsStudy.getStudyInstanceUID() + " " + this);
        } // end if debug response requested
        
    } // end of constructor
    
    /**
     * Null or empty input is ignored. New images go behind any still queued, and duplicates are
     * kept.
     */
    public synchronized void addHighPriorityImages(Deque<Image> images){
    	synchronized (itsHighPriorityImages) {
            if (images != null && !images.isEmpty())
            {
                for (Image image : images) {
                	itsHighPriorityImages.add(image);
                }
            } // end if high priority images found
        } // end lock on itsHighPriorityImages queue
    	// Reads the queue size after its lock has been released.
    	itsLogger.info("High priority images added to the loader request " +itsHighPriorityImages.size()+" "+itsStudy.getStudyInstanceUID());
    }
    
    
    /**
     * Returns the next image to be loaded, high priority images first. Once the high priority
     * images have been handed out, the listener is told so.
     * 
     * When no more images are available, null is returned.
     * 
     * @return The next DICOMInstance to be loaded, or null if there are no more.
     */
    @Override
    public DICOMInstance getNextDICOMInstance()
    {
    	synchronized (itsHighPriorityImages) {
	    	if(!itsHighPriorityImages.isEmpty()) {
	    		// Setting the flag here makes the first call that finds the queue empty notify the
	    		// listener exactly once.
	    		itsHighPriority.set(true);
	    		Image img = itsHighPriorityImages.remove();
	    		return img;
	    	} else if(itsHighPriority.get()) { //indicates there were high priority images
	    		// With no listener the flag stays set, so this branch is entered again on every
	    		// later call without notifying anyone.
	    		if(itsListener !=null) {
	    			itsHighPriority.set(false);
		    		itsListener.highPriorityLoadingCompleted(this);
		    		itsLogger.info("High priority images loaded "+itsStudy.getStudyInstanceUID());
	    		}
	    	}
    	}//sync ends
        // Images handed out from the high priority queue stay in the series walk, so they are
        // returned again in their normal turn.
        if (itsImageIterator.hasNext()) {
            return itsImageIterator.next();
        }
        
        // Series with no images are passed over. The iterator of the last series reached is kept,
        // even when it is empty.
        while (itsSeriesIterator.hasNext()) {
        	itsImageIterator = itsSeriesIterator.next().getImageList().iterator();
        	 if (itsImageIterator.hasNext()) {
                 return itsImageIterator.next();
             }
        }
        
        // No more images, so return null
        return null;
    } // end of getNextDICOMInstance()
    
 
    
    public final Study getStudy()
    {
        return itsStudy;
    } // end getStudy()

    
    /* (non-Javadoc)
     * @see com.torvodor.util.ReferenceCounted#dispose()
     */
    protected synchronized void dispose()
    {
        if (ReferenceCounted.itsReferenceCountTracing)
        {
            try
            {
            checkDisposeCallChainOK();
            } // end try to check call chain user case
            catch (RuntimeException anException)
            {
                itsLogger.warn("Detected that dispose() " +
                    "called from outside of ReferenceCounted mechanism. " +
                    "Likely an error to call dispose() directly",
                    anException
                ); // end of warn()
            } // end catch incorrect use case 
        } // end if tracing on
        
        // Releases the reference grabbed in the constructor.
        if (itsStudy != null)
        {
            itsStudy.freeInstance();
        } // end if study was non-null
        
    }   // end dispose()

     private static final Logger itsLogger = Logger.getLogger(DemoFileDICOMInstanceLoadingRequest.class);

} // end of class
