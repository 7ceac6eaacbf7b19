package com.torvodor.study.loader;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.util.RegistrationUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides the management of the registration objects associated with a Study.  An instance of this class
 * is constructor-populated with a Study object.
 * <p>
 *
 */
public class RegistrationDICOMInstanceLoadingRequest extends DICOMInstanceLoadingRequest
{
    /*== Class Property Fields ======================================================================*/

    /*== Class Member Fields ========================================================================*/

    /*== Instance Member Fields =====================================================================*/

    /**
     * The Study object associated with this DICOMInstanceLoadingRequest.
     */
    private final Study itsStudy;

    /** Iterator over the Study's registration DICOMInstances. */
    Iterator<DICOMInstance> itsDICOMInstanceIterator;

    /** Logging helper object */
    private static final Logger itsLogger = Logger.getLogger(RegistrationDICOMInstanceLoadingRequest.class);

    /*== Constructors ===============================================================================*/

    /**
     * Constructor. Calls the super class's constructor, grabs and holds a reference to the Study
     * passed in and initializes the iterator over the Study's registration objects.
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
    public RegistrationDICOMInstanceLoadingRequest(Study theStudy, ServerInfo[] theServerInfoList,
                                               boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                               boolean theLoadLosslessImages, boolean thePreCachingRequest,
                                               LoadingCompletedListener theListener)
    {
        super(theServerInfoList, theUseCachedSourceFile, theCacheSourceFile, theLoadLosslessImages, thePreCachingRequest,
              theListener);

        itsStudy = theStudy;
        // This grab is paired with freeInstance in dispose(). A null Study throws here, before the
        // grab.
        itsStudy.grabInstance();

        // Only an iterator over this list is kept. Instances are dispensed in the order
        // RegistrationUtils returns them, each at most once.
        List<DICOMInstance> allRegObjs = RegistrationUtils.getAllRegistrationObjects(itsStudy);
        itsDICOMInstanceIterator = allRegObjs.iterator();
    } // RegistrationDICOMInstanceLoadingRequest

    /*== Instance Methods ===========================================================================*/

    /**
     * Gets the next DICOMInstance in the list to be loaded for this request. 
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
        // Null once the list is exhausted, and on every later call.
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
                // The call chain is checked only while reference-count tracing is on. A failure is
                // logged, not rethrown, so the Study is still freed.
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
} // RegistrationDICOMInstanceLoadingRequest
