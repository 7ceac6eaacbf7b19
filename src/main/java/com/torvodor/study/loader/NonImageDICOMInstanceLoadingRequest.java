package com.torvodor.study.loader;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Provides the management of the nonImage objects associated with a Study.  An instance of this class
 * is constructor-populated with a Study object.
 * <p>
 *
 */
public class NonImageDICOMInstanceLoadingRequest extends DICOMInstanceLoadingRequest
{
    /*== Class Property Fields ======================================================================*/

    /*== Class Member Fields ========================================================================*/

    /*== Instance Member Fields =====================================================================*/

    /**
     * The Study object associated with this DICOMInstanceLoadingRequest.
     */
    private final Study itsStudy;

    /** Iterator over the Study's Series list. */
    Iterator<Series> itsSeriesIterator;

    /** Iterator over the current Series' non-Image DICOMInstances. */
    Iterator<DICOMInstance> itsDICOMInstanceIterator;

    /** Logging helper object */
    private static final Logger itsLogger = Logger.getLogger(NonImageDICOMInstanceLoadingRequest.class);

    /*== Constructors ===============================================================================*/

    /**
     * Constructor. Calls the super class's constructor, grabs and holds a reference to the Study
     * passed in and initializes the iterators over the Series and DICOMInstance lists.
     *
     * @param theStudy - the Study object with which this DICOMInstanceLoadingRequest is associated
     * @param theServerInfoList - an ordered array of ServerInfo objects to indicate the various servers from which
     * source data is to be retrieved. This should, at a minimum, consist of the source server associated
     * with theStudy, but may contain other servers for such purposes as failover or alternate priority.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param thePreCachingRequest - true if this request represents pre-caching; false otherwise.
     * @param theListener - the LoadingCompletedListener object to receive callbacks upon completion of this request's
     *   loading activity.
     */
    public NonImageDICOMInstanceLoadingRequest(Study theStudy, ServerInfo[] theServerInfoList,
                                               boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                               boolean theLoadLosslessImages, boolean thePreCachingRequest,
                                               LoadingCompletedListener theListener)
    {
        super(theServerInfoList, theUseCachedSourceFile, theCacheSourceFile, theLoadLosslessImages, thePreCachingRequest,
              theListener);
        itsStudy = theStudy;
        // This grab is paired with freeInstance in dispose(), so the Study's count returns to its
        // earlier value once the request is disposed. A null Study throws here, before any grab is
        // taken.
        itsStudy.grabInstance();
        // The instance iterator is primed with the first non-image Series. getNextDICOMInstance
        // can then start by draining it.
        itsSeriesIterator = theStudy.getNonImageSeriesList().iterator();
        Series aSeries = itsSeriesIterator.hasNext() ? itsSeriesIterator.next() : null;
        // With no non-image Series an empty iterator is used. itsDICOMInstanceIterator is never
        // null, and the first call simply falls through to the Series loop.
        itsDICOMInstanceIterator = (aSeries == null) ? new LinkedList<DICOMInstance>().iterator()
            : aSeries.getNonImageInstanceList().iterator();
        // The guard avoids building the message string when debug logging is off.
        if(itsLogger.isDebugEnabled())
        {
            itsLogger.debug("NonImageDICOMInstanceLoadingRequest_c-tor " + itsStudy.getStudyInstanceUID());
        }
    } // NonImageDICOMInstanceLoadingRequest

    /*== Instance Methods ===========================================================================*/

    /**
     * Gets the next DICOMInstance in the list to be loaded for this request. This list is composed
     *   of the non-Image DICOMInstances of each non-Image Series in the Study of interest.
     *
     * @return the next DICOMInstance in the list or null if no more.
     */
    public DICOMInstance getNextDICOMInstance()
    {
        DICOMInstance anInstance = null;
        if (itsDICOMInstanceIterator.hasNext())
        {
            anInstance = itsDICOMInstanceIterator.next();
        }
        else
        {
            // Series with an empty non-image list are skipped. The loop ends only when an instance
            // is found or every Series is used up, so an empty Series in the middle does not end
            // the walk early.
            while(itsSeriesIterator.hasNext())
            {
                Series aSeries = itsSeriesIterator.next();
                itsDICOMInstanceIterator = aSeries.getNonImageInstanceList().iterator();
                if(itsDICOMInstanceIterator.hasNext())
                {
                    anInstance = itsDICOMInstanceIterator.next();
                    break;
                }
            }
        }
        // Null means both iterators are exhausted. Every later call also returns null.
        return anInstance;
    } // getNextDICOMInstance

    /*-- Getter and setter methods -------------------------------------------------------------------*/

    /**
     * Get the Study
     *
     * @return the Study
     */
    public final Study getStudy()
    {
        return itsStudy;
    } // getStudy

    /*-- Overridden Super class methods ---------------------------------------------------------------*/
    
    /**
     * Method that actually disposes this request's contents.
     */
    protected synchronized void dispose()
    {
        // Verify that we're not being called improperly
        if(ReferenceCounted.itsReferenceCountTracing)
        {
            try
            {
                // The call chain is checked only while reference-count tracing is on. A failed
                // check is logged and not rethrown, so disposal goes on and the Study is still
                // freed.
                checkDisposeCallChainOK();
            }
            catch(RuntimeException anException)
            {
                itsLogger.warn("Detected that dispose() called from outside of ReferenceCounted mechanism. " +
                    "Likely an error to call dispose() directly", anException);
            }
        }
        // Return our Study
        if(itsStudy != null)
        {
            // This releases the grab taken in the constructor.
            itsStudy.freeInstance();
        }
    } // dispose
} // NonImageDICOMInstanceLoadingRequest
