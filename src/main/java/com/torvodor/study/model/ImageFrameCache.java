package com.torvodor.study.model;

import com.torvodor.client.config.SystemInformation;
import com.torvodor.decompression.Renderable;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.MultiframeImageLoadingRequest;
import com.torvodor.util.CancelablePrioritizable;
import com.torvodor.util.DiskCachingTaskType;
import com.torvodor.util.NativeDebugging;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.MemoryUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Cache of ImageFrames.
 *
 * Managed cache contains 2 parts:
 *          itsEntriesBySOPInstanceUIDAndFrameNumber contains all cached image frames
 *          itsUnreferencedEntriesByLastUseTime contains cached image frames with frameReference = 1 (UNUSED)
 *
 * When managed cache reaches max limit, unused cached image frames are removed and new
 * in-use image frames are added to the pool.
 *
 * If there is an image frame with the same key whose renderable is not acceptable
 * (insufficient resolution or unwanted lossy compression), it will be removed from the
 * cache and replaced by the new frame.
 */
public class ImageFrameCache
{
    /**
     * Instance of this static cache
     */
    private static ImageFrameCache itsInstance;
    
    /**
     * Initial capacity of the frame maps
     */
	private static final int itsInitialSize = 1000;
    
    /**
     * Map of ImageFrameImpl objects, keyed by ImageFrameKey.getStringKey()
     * return (already in use) ImageFrame objects.
     */
    private HashMap<String,CacheableImageFrameImpl> itsEntriesBySOPInstanceUIDAndFrameNumber =
        new HashMap<String,CacheableImageFrameImpl>(itsInitialSize);
    
    /**
     * Map of ImageFrameImpl objects, keyed by ImageFrameKey.getStringKey()
     * return (not in use) ImageFrame objects in their order of last use.
     */    
    private LinkedHashMap<String,CacheableImageFrameImpl> itsUnreferencedEntriesByLastUseTime =
         new LinkedHashMap<String,CacheableImageFrameImpl>(itsInitialSize);
    
     /**
      * Maximum physical memory size in bytes
      * Default is 40MB
      */
    private long itsMaxSize = 40L * 1024L * 1024L;

    /**
     * Initial maximum physical memory size in bytes
     */
    private long itsInitialMaxSize = 0;

    /**
     * Current size of in-use frames in use in physical memory, in bytes
     */
    private long itsInUseMemoryBytes;

    /**
     * Current number of in-use frames in the cache
     */
    private int itsInUseImageFrameCount;

    /**
     * Initial VM usage on the client system
     */
    private long itsInitialVMSize;

    /**
     * Current size of cached frames in physical memory, in bytes
     */
    private long itsCachedMemoryBytes;
    
    private boolean itsUseAutoTuning;

    private static final Logger itsLogger = Logger.getLogger(ImageFrameCache.class);

    /**
     * System property which, when "true", keeps frames released by their users out of
     * the unused memory pool instead of holding on to them for a later reuse.
     */
    private static String MINIMIZE_MEMORY_FOOTPRINT_KEY =
    									"com.torvodor.study.model.ImageFrameCache.MinimizeMemoryFootprint";

    /**
     * Requests are keyed by SOP Instance UID; addMFRequest replaces any earlier request for the
     * same UID.
     */
    private HashMap<String, MultiframeImageLoadingRequest> itsMultiframeImageRequests;

	static {
		try {
			// A failed load is only printed, and class initialisation continues.
			NativeLibraryLoader.loadLibrary("SystemInformation");
		}
		catch (Exception anException) {
			anException.printStackTrace();
		}
	}
    
    private ImageFrameCache()
    {    	
    	itsMultiframeImageRequests = new HashMap<String, MultiframeImageLoadingRequest>();
    	// This sets the VM baseline and the initial maximum, and replaces the 40 MB field default.
    	setMaxMemory(-1); // Let system determine default value for memory image size
    	
        // The setting is read once per instance. When false, tuneMaxMemory does nothing.
        itsUseAutoTuning = StringUtils.stringToBoolean
        				(PreferenceManager.getInstance().getServerConfiguration()
        				.getTorvodorServerProperty("Viewer.AutoTuneImageCache", "false"));

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("Native heap handles in use: " + NativeDebugging.getHeapHandles());
		}
    }
    
    /**
     * Returns a singleton instance of this global RAM cache
     * @return - the singleton instance
     */
    public static synchronized ImageFrameCache getInstance()
    {
        // The instance is created lazily under the class lock, so only one is ever built.
        if (itsInstance == null)
        {
            itsInstance = new ImageFrameCache();
        }

        return itsInstance;
    }

    /**
     * Creates a new ImageFrameImpl object, inserts it into the cache, and
     * frees more cache objects if necessary.
     *
     * @param theSOPInstanceUID - Image's Dicom object's SOP Instance UID
     * @param theFrameNumber - Frame number (0 based)
     * @param theRenderable - underlying native data structure
     * @return Entry that was inserted into the cache
     */
    public ImageFrameImpl createImageFrame(String   theSOPInstanceUID,
                                           int      theFrameNumber,
                                           Renderable theRenderable)
    {
        return createImageFrame(theSOPInstanceUID, theFrameNumber, theRenderable,
                                null, ImageFrameDiskCacheWriter.Priority.LOW, false);
    }

    /**
     * Creates a new ImageFrameImpl object, inserts it into the cache, and frees more
     * cache objects if necessary.
     *
     * @param theSOPInstanceUID - Image's Dicom object's SOP Instance UID
     * @param theFrameNumber - Frame number (0 based)
     * @param theRenderable - underlying native data structure
     * @param theCacheFile - file to write the frame to on disk, or null for no disk caching
     * @param theCachingPriority - priority of the disk caching request
     * @param saveToDisk - passed on to the disk cache writer
     * @return Entry that was inserted into the cache
     */
    public ImageFrameImpl createImageFrame(String   theSOPInstanceUID,
                                           int      theFrameNumber,
                                           Renderable theRenderable,
                                           File     theCacheFile,
                                           ImageFrameDiskCacheWriter.Priority theCachingPriority,
                                           boolean	saveToDisk)
    {
        // This throws before any cache state changes.
        if (theRenderable == null || theRenderable.getNativePtr() == 0) {
            throw new RuntimeException("Unable to create ImageFrameImpl: theRenderable or its native peer is null");
        }

        CacheableImageFrameImpl aFrame = null;

        /*
         * Before seeking to remove unused image frames to free up memory, the upper
         * memory ceiling is reset by auto-tuning in case client resources have
         * been freed, so that ensureCapacity() below does not remove images that
         * would still fit into memory.
         */
        tuneMaxMemory();

        synchronized (this) {

            // The new renderable's own scale factor and lossiness act as the request. A cached
            // frame is reused when its scale factor is no greater and it is lossless or the new
            // renderable is lossy too. For example, with a new lossless renderable at scale 2, a
            // cached lossless frame at scale 1 is reused, while a cached lossy one at scale 1 is
            // replaced.
            long aSize = theRenderable.getPixelDataSize();

            // First check if an image of the same or lesser resolution is already in the cache
            int aScaleFactor = theRenderable.getScaleFactor();

            boolean aLossyCompressedRenderable = theRenderable.isLossyImageCompression();

            CacheableImageFrameImpl[] anUnacceptableFrame = new CacheableImageFrameImpl[1];

            CacheableImageFrameImpl aCachedFrame =
                  findImageFrame
                  (
                      theSOPInstanceUID,
                      theFrameNumber,
                      aScaleFactor,
                      aLossyCompressedRenderable,
                      anUnacceptableFrame,
                      saveToDisk
                  );

            if (aCachedFrame != null) {
                // If we found a frame that is of the right resolution and
                // lossy compression, then we will dispose of the renderable that was
                // provided for constructing a new frame, and use the existing frame.

            	if (itsLogger.isDebugEnabled()) {
            		StringBuilder aBuilder = new StringBuilder("ImageFrameCache.createImageFrame(): ");
            		aBuilder.append(" theSOPInstanceUID = ").append(theSOPInstanceUID);
            		aBuilder.append("; theFrameNumber = ").append(theFrameNumber);
            		aBuilder.append("; aScaleFactor = ").append(aScaleFactor);
            		aBuilder.append("; aLossyCompressedRenderable = ").append(aLossyCompressedRenderable);
            		aBuilder.append(" deleting renderable: ");
            		aBuilder.append("; Renderable = ").append(theRenderable.toString());
            		aBuilder.append("; frame already in cache; Already cached frame = ").append(aCachedFrame);
            		itsLogger.debug(aBuilder.toString());
            	}

                // findImageFrame has already taken a reference on the returned frame for the
                // caller. The new renderable is stored nowhere, so it is deleted here.
                theRenderable.delete();
                return aCachedFrame;
            }

            // The result is ignored. If only in-use frames remain, the new frame is inserted
            // anyway and the total exceeds itsMaxSize.
            ensureCapacity(aSize);

            /*
             * Check if there is already an image frame in the cache with the same key
             * (same SOP instance UID + frame number) but an unacceptable renderable.
             * In this case we must immediately remove that entry to prepare the insertion
             * of the new image frame.
             */
            aCachedFrame = anUnacceptableFrame[0];

            // A false return has marked the old frame removed, so it leaves the cache when its
            // last user releases it. Meanwhile the new renderable goes into a plain ImageFrameImpl
            // that the cache does not track.
            if (aCachedFrame != null && !removeImageFrame(aCachedFrame)) {
                // This may happen if the frame we are trying to replace
                // has active in-use references.

                itsLogger.error("Unable to replace existing ImageFrame in cache - Still in use? Must release all lossy image frames before caching lossless ones for same SOP instance, etc.");

                // Return alternate image frame which is not in cache but needed here
                return new ImageFrameImpl(theSOPInstanceUID, theFrameNumber, theRenderable);
            }

            aFrame = new CacheableImageFrameImpl(theSOPInstanceUID, theFrameNumber, theRenderable, this);
            // Both steps come before grabInstance on purpose. unmanageReference moves a frame's
            // size from cached to in-use bytes only when it finds the key in the unused pool, so
            // the new frame's bytes are first counted as cached and then transferred.
            itsUnreferencedEntriesByLastUseTime.put(aFrame.getKey(), aFrame);
            itsCachedMemoryBytes += aSize;
            aFrame.grabInstance();

            synchronized (itsEntriesBySOPInstanceUIDAndFrameNumber) {
                itsEntriesBySOPInstanceUIDAndFrameNumber.put(aFrame.getKey(), aFrame);
            }

            if (theCacheFile != null) {
                ImageFrameDiskCacheWriter.getInstance().requestDiskCaching(aFrame, theCacheFile, theCachingPriority, saveToDisk);
            }
        }

        return aFrame;
    }

    /**
     * Retrieves an ImageFrameImpl from the cache using a database key string.  Increments the
     * reference count if found.
     *
     * @param theSOPInstanceUID - Image's Dicom object's SOP Instance UID
     * @param theFrameNumber - Frame number (0 based)
     * @param theScaleFactor - Maximum scale factor allowed for the cached renderable
     * @param theLossyCompressedOK - whether a lossy-compressed frame is acceptable
     * @param saveToDisk - whether to request disk caching of a found frame
     * @return The cached image frame, or null if not found
     */
    public CacheableImageFrameImpl findImageFrame(String theSOPInstanceUID, int theFrameNumber, int theScaleFactor, boolean theLossyCompressedOK, boolean saveToDisk)
    {
        return findImageFrame(theSOPInstanceUID, theFrameNumber, theScaleFactor,
                              theLossyCompressedOK, null, saveToDisk);
    }

    /**
     * Retrieves an ImageFrameImpl from the cache using a database key string.  Increments the
     * reference count if found.
     *
     * @param theSOPInstanceUID - Image's Dicom object's SOP Instance UID
     * @param theFrameNumber - Frame number (0 based)
     * @param theUnacceptableFrameReturn - optional one-element array that receives a
     * 									   cached frame with the same key whose
     * 									   renderable is not acceptable, or null.
     * @return The cached image frame, or null if not found
     */
    private CacheableImageFrameImpl findImageFrame(String theSOPInstanceUID,
                                                   int    theFrameNumber,
                                                   int    theScaleFactor,
                                                   boolean theLossyCompressedOK,
                                                   ImageFrameImpl[] theUnacceptableFrameReturn, 
                                                   boolean saveToDisk)
    {
        // Look for existing frame for its SOP Instance UID and frame number

        ImageFrameKey aKey = new ImageFrameKey(theSOPInstanceUID, theFrameNumber);
        CacheableImageFrameImpl anImageFrame = null;

        synchronized(this) {
            // Locks are taken in the order this, then the entries map, then the frame; keep that
            // order when adding locking elsewhere.
            synchronized (itsEntriesBySOPInstanceUIDAndFrameNumber) {
                anImageFrame = itsEntriesBySOPInstanceUIDAndFrameNumber.get(aKey.getStringKey());
            }

            if (anImageFrame != null) {
                synchronized (anImageFrame)
                {
                    Renderable aRenderable = anImageFrame.getRenderableInternal();

                    if (isRenderableAcceptable(aRenderable, theScaleFactor, theLossyCompressedOK))
                    {
                        // When the array is given, it is always overwritten: with null when the
                        // frame is acceptable or missing, and with the frame when it is not.
                        if (theUnacceptableFrameReturn != null) {
                            theUnacceptableFrameReturn[0] = null; // we got an acceptable frame
                        }
                        // An acceptable frame is returned with an extra reference owned by the
                        // caller. An unacceptable one is passed back through the array without
                        // one.
                        anImageFrame.grabInstance();
                        if (saveToDisk){
                        	requestDiskCaching(anImageFrame);
                        }
                    }
                    else {
                        if (theUnacceptableFrameReturn != null) {
                            theUnacceptableFrameReturn[0] = anImageFrame;
                        }
                        anImageFrame = null;
                    }

                }
            }
            else if (theUnacceptableFrameReturn != null) {
                theUnacceptableFrameReturn[0] = null; // no unacceptable frame exists
            }
        }

        return anImageFrame;
    }
    
    /**
     * Only a CacheableImageFrameImpl whose task is a writing request is dispatched, and only while
     * not yet dispatched. The grab and free pair brackets the queuing.
     */
    public void requestDiskCaching(ImageFrame theImageFrame)
    {
    	if(!(theImageFrame instanceof CacheableImageFrameImpl)){
    		return;
    	}
		CancelablePrioritizable<DiskCachingTaskType, ImageFrameDiskCacheWriter.Priority> aDiskCachingTask =
			((CacheableImageFrameImpl)theImageFrame).getDiskCachingTask();
    	if (aDiskCachingTask instanceof ImageFrameDiskCacheWriter.ImageFrameWritingRequest) {
    		try {
    			// Grab an extra copy to ensure the image frame
    			// does not release renderable during disk caching
        		theImageFrame.grabInstance();
        		if (!((ImageFrameDiskCacheWriter.ImageFrameWritingRequest)aDiskCachingTask).isDispatched()){
        			ImageFrameDiskCacheWriter.getInstance().requestDiskCaching((ImageFrameDiskCacheWriter.ImageFrameWritingRequest)aDiskCachingTask);
        			itsLogger.info("requestDiskCaching for " + theImageFrame.getSOPInstanceUID() + '-'
        							+ 'F' + theImageFrame.getFrameNumber());
        		}
    		} finally {
    			theImageFrame.freeInstance();
    		}
    	}
    }

    /**
     * Checks that the given renderable is suitable for use as is, or whether the
     * same frame would need to be loaded again as a different renderable because
     * of insufficient resolution or other problem with the renderable stored in
     * this ImageFrameImpl element.
     * @param theRenderable - the renderable under consideration.
     * @param theRequestedScaleFactor - requested scale factor for same frame.
     * @param theLossyRenderableAcceptable - whether a lossy-compressed frame is OK
     * @return true if the renderable is as-is good enough for retrieval using
     *         the given parameters of scale factor and compression method, false
     *         if it is not of high enough quality and/or not of correct compression.
     */
    private boolean isRenderableAcceptable(Renderable theRenderable,
    									   int theRequestedScaleFactor,
    									   boolean theLossyRenderableAcceptable)
    {
        try {
            // A missing native peer is never acceptable. For example, a cached scale factor of 2
            // satisfies a request for 4, but 4 does not satisfy 2. A lossless renderable always
            // passes the compression test; a lossy one passes only when lossy is allowed.
            return (theRenderable != null  && theRenderable.getNativePtr() != 0 &&
                    theRenderable.getScaleFactor() <= theRequestedScaleFactor &&
                    ((theRenderable.isLossyImageCompression() && theLossyRenderableAcceptable) ||
                      !theRenderable.isLossyImageCompression()));
        }
        catch(NullPointerException anException) {
            throw anException;
        }
    }
    
    /**
     * Called when a frame's reference count is one; moves the frame from the in-use
     * memory pool to the unused pool, or removes it from the cache if it was marked
     * as removed or there is not enough capacity.
     * @param theImageFrame - the frame whose reference is being released
     */
    void manageReference(CacheableImageFrameImpl theImageFrame)
    {
        // A count of one marks the frame as unused, as in the class comment. Any other count
        // leaves the pools and counters untouched.
        if (theImageFrame.getReferenceCount() == 1)
        {
            String minimizeFootprintProperty = System.getProperty(MINIMIZE_MEMORY_FOOTPRINT_KEY, "false");
            boolean minimizeFootprint = "true".equalsIgnoreCase(minimizeFootprintProperty);

            tuneMaxMemory();   // make sure ensureCapacity() call below has proper data to determine if space is needed
            Renderable aRenderable = theImageFrame.getRenderableInternal();
            // A frame without a native peer has no measurable size, so only the in-use count is
            // lowered. The in-use bytes keep whatever the frame added when it was taken into use.
            if (aRenderable == null || aRenderable.getNativePtr() == 0)
            {
                itsLogger.warn("In unmanageReference: removing frame with missing native peer");
                itsInUseImageFrameCount--;
                removeImageFrame(theImageFrame);
                return;
            }

            long aSize = aRenderable.getPixelDataSize();
            // The bytes leave the in-use total here on every path that follows, whether the frame
            // is kept as unused or dropped.
            itsInUseMemoryBytes -= aSize;

            // A frame marked removed, or released while minimizing footprint, skips ensureCapacity
            // and is dropped. Otherwise ensureCapacity
            // runs before this frame enters the unused pool, so it can only evict other unused
            // frames. With this frame's bytes already taken off the in-use total, it answers
            // whether there is room to keep the frame cached.
            if(theImageFrame.isRemoved() || minimizeFootprint || !ensureCapacity(aSize))
            {
                // The frame is entered in the unused pool and its size added to cached bytes only
                // to be dropped right away. This keeps the counters balanced, because
                // removeImageFrame takes the frame out of that pool and subtracts exactly this
                // size from cached bytes.
                itsUnreferencedEntriesByLastUseTime.put(theImageFrame.getKey(), theImageFrame);
                
                if (itsInUseMemoryBytes < 0) {
                    RuntimeException anException = new RuntimeException("In-use memory bytes went below 0(1)");
                    itsLogger.error("In-use memory bytes went below 0(1)", anException);
                    throw anException;
                }

                itsInUseImageFrameCount--;
                itsCachedMemoryBytes += aSize;

                removeImageFrame(theImageFrame);
                
                if (itsLogger.isDebugEnabled())
                {
                    String aLogStr =
                    "Imageframe removed from In-use memory pool. InUseImageFrameCount: " +
                    itsInUseImageFrameCount + " UnusedImageFrameCount: "+ getCachedImageFrameCount() +
                    " SOP Instance UID: " + theImageFrame.getSOPInstanceUID() + '-' +
                    'F' + theImageFrame.getFrameNumber() + " Image Buffer Size: " + aSize;
                    itsLogger.debug(aLogStr);
                }
            }
            else
            {
                if (!minimizeFootprint)
                {
                    itsInUseImageFrameCount--;
                    if (itsInUseMemoryBytes < 0) {
                        RuntimeException anException = new RuntimeException("In-use memory bytes went below 0");
                        itsLogger.error("In-use memory bytes went below 0", anException);
                        throw anException;
                    }
                    itsCachedMemoryBytes += aSize;
                    itsUnreferencedEntriesByLastUseTime.put(theImageFrame.getKey(), theImageFrame);

                    if (itsLogger.isDebugEnabled())
                    {
                        String aLogStr =
                        "Imageframe moved from In-use to Un-used memory pool. InUseImageFrameCount: " +
                        itsInUseImageFrameCount + " UnusedImageFrameCount: "+ getCachedImageFrameCount() +
                        " SOP Instance UID: " + theImageFrame.getSOPInstanceUID() + '-' +
                        'F' + theImageFrame.getFrameNumber() + " Image Buffer Size: " + aSize;
                        itsLogger.debug(aLogStr);
                    }
                }
            }
        }
    }

    /**
     * Called when a frame's reference count is two; moves the frame from the unused
     * memory pool to the in-use pool and adjusts the memory counters.
     * @param theImageFrame - the frame being referenced
     */
    void unmanageReference(CacheableImageFrameImpl theImageFrame)
    {
        // A frame's size moves to the in-use counters only if the frame is still in the unused
        // pool. A frame that never entered the pool adds nothing to the byte counters.
        if (theImageFrame.getReferenceCount() == 2)
        {
            Renderable aRenderable = theImageFrame.getRenderableInternal();
            if (aRenderable == null || aRenderable.getNativePtr() == 0)
            {
                // The size is unknown without a native peer, so only the count is raised.
                itsLogger.warn("In unmanageReference: removing frame with missing native peer; in-use memory size measurement may now be incorrect");
                itsInUseImageFrameCount++;
                return;
            }
            long aSize = aRenderable.getPixelDataSize();

            if (itsLogger.isDebugEnabled() && itsUnreferencedEntriesByLastUseTime.containsKey(theImageFrame.getKey()))
            {
                String aLogStr =
                "Imageframe removed from Unused memory pool. UnusedImageFrameCount: "+
                getCachedImageFrameCount() + " InUseImageFrameCount: " + itsInUseImageFrameCount +
                " SOP Instance UID: " + theImageFrame.getSOPInstanceUID() + '-' +
                'F' + theImageFrame.getFrameNumber() + " Image Buffer Size: " + aSize;
                itsLogger.debug(aLogStr);
            }

            if (itsUnreferencedEntriesByLastUseTime.containsKey(theImageFrame.getKey()))
            {
                itsUnreferencedEntriesByLastUseTime.remove(theImageFrame.getKey());
                itsInUseMemoryBytes += aSize;
                itsInUseImageFrameCount++;
                itsCachedMemoryBytes -= aSize;

                if (itsCachedMemoryBytes < 0) {
                    RuntimeException anException = new RuntimeException("Cached memory bytes went below 0");
                    itsLogger.error("Cached memory bytes went below 0", anException);
                    throw anException;
                }
            }

            if (itsLogger.isDebugEnabled())
            {
                String aLogStr =
                "Imageframe added to In-use memory pool. InUseImageFrameCount: " +
                itsInUseImageFrameCount + " UnusedImageFrameCount: "+ getCachedImageFrameCount() +
                " SOP Instance UID: " + theImageFrame.getSOPInstanceUID() + '-' +
                'F' + theImageFrame.getFrameNumber() + " Image Buffer Size: " + aSize;
                itsLogger.debug(aLogStr);
            }
        }
    }

    /**
     * Checks to see if an image frame is in cache
     * @param frame to compare
     * @return true if frame is in the cache, false otherwise
     */
    public synchronized boolean isManaged(ImageFrame theImageFrame)
    {
    	if (theImageFrame == null) {
    		return false;
    	}

    	ImageFrame aFrame = null;
        synchronized (itsEntriesBySOPInstanceUIDAndFrameNumber) {
            aFrame = itsEntriesBySOPInstanceUIDAndFrameNumber.get(((ImageFrameImpl)theImageFrame).getKey());
        }
        // A different frame object mapped under the same key gives false. A frame that is not an
        // ImageFrameImpl fails the cast.
        return aFrame != null && theImageFrame.equals(aFrame);
    }

    /**
     * Remove the given image frame from the cache and reduces total cache memory size.
     * A frame that is still in use is only marked as removed.
     * @param theImageFrame - frame to remove
     * @return true if the frame was removed, false if it is still in use
     */
    private boolean removeImageFrame(CacheableImageFrameImpl theImageFrame)
    {
        // A frame still referenced elsewhere cannot be dropped. It is only marked removed and
        // stays mapped, and manageReference drops it once its count falls back to one.
        if (theImageFrame.getReferenceCount() != 1) {
		    theImageFrame.setRemoved();
		    return false;
		}

        synchronized (itsEntriesBySOPInstanceUIDAndFrameNumber) {
            
            // Removal goes ahead even when the frame is not mapped, so the unused pool and the
            // cached bytes are still adjusted.
            if (!itsEntriesBySOPInstanceUIDAndFrameNumber.containsValue(theImageFrame))
            {
                itsLogger.warn("Frame not in cache. Cannot remove: " + theImageFrame.getKey());
            }
            itsEntriesBySOPInstanceUIDAndFrameNumber.remove(theImageFrame.getKey());
        }

        Renderable aRenderable = theImageFrame.getRenderable();
        if (aRenderable == null || aRenderable.getNativePtr() == 0)
        {
            // The renderable was already deleted, so its size is unknown; only drop the
            // frame from the unused pool without adjusting the memory counters.
            Iterator<CacheableImageFrameImpl> aList = itsUnreferencedEntriesByLastUseTime.values().iterator();
            while (aList.hasNext()) {
            	CacheableImageFrameImpl aFrame = aList.next();
            	if (Objects.equals(aFrame, theImageFrame)) {
            		aList.remove();
            		itsLogger.warn("Removed frame: " + aFrame.toString() + " from cache but unable to adjust cache size due to Renderable native peer already deleted (can't get size)");
            		break;
            	}
            }
        }
        else
        {
	        long aSize = aRenderable.getPixelDataSize();

            if (itsLogger.isDebugEnabled() && itsUnreferencedEntriesByLastUseTime.containsKey(theImageFrame.getKey()))
            {
                String aLogStr =
                "Imageframe removed from Unused memory pool. UnusedImageFrameCount: "+
                getCachedImageFrameCount() + " InUseImageFrameCount: " + itsInUseImageFrameCount +
                " SOP Instance UID: " + theImageFrame.getSOPInstanceUID() + '-' +
                'F' + theImageFrame.getFrameNumber() + " Image Buffer Size: " + aSize;
                itsLogger.debug(aLogStr);
            }

	        itsUnreferencedEntriesByLastUseTime.remove(theImageFrame.getKey());
	        itsCachedMemoryBytes -= aSize;
	        if (itsCachedMemoryBytes < 0) {
            	RuntimeException anException = new RuntimeException("Cached memory bytes went below 0");
        		itsLogger.error("Cached memory bytes went below 0", anException);
        		throw anException;
        	}
        }

        // The cache's own reference is released last, after the frame is out of both maps and its
        // size has been read and subtracted.
        theImageFrame.freeInstance();
        return true;
    }

     /**
      * Ensures that cache contains at least theSize bytes unallocated.
      * If less unallocated space exists, then items are pushed out of the
      * cache, least recently used first, until this capacity is met.
      * @param theSize
      * @return true if capacity achieved, false if not (not enough unallocated space and not enough unmanaged objects)
      */
    private boolean ensureCapacity(long theSize)
    {
        long aTarget = itsMaxSize - theSize;
        boolean aCapacityAchieved = true;

        // Eviction stops only when total bytes plus theSize is strictly below itsMaxSize. For
        // example, with a 40 MB maximum and theSize 10 MB, unused frames are dropped until the
        // total falls below 30 MB. A theSize at or above the maximum makes the target zero or
        // negative, so every unused frame goes and false is returned.
        while (getTotalPixelMemoryBytes() >= aTarget)
        {
            // The unused pool is an insertion-ordered LinkedHashMap, and frames are removed from
            // it when taken into use. Its head is therefore the frame released longest ago. Each
            // pass relies on removeImageFrame dropping that head, which it does only for a
            // reference count of one.
            Iterator<CacheableImageFrameImpl> anUnusedList = itsUnreferencedEntriesByLastUseTime.values().iterator();
            if (anUnusedList.hasNext()) {
            	CacheableImageFrameImpl aFrame = anUnusedList.next();
            	
            	removeImageFrame(aFrame);
            }
            else
                break;
        }

        // False means the target was missed even with the unused pool empty. In-use frames are
        // never evicted.
        if (getTotalPixelMemoryBytes() >= aTarget)
            aCapacityAchieved = false;

        return aCapacityAchieved;
    }

    /**
     * Analyze the memory consumption rate of the client platform and decrease maximum cache
     * size accordingly.  If the client is detected to be less heavily memory-stressed again,
     * the maximum cache size is adjusted back toward the initial memory size which was set,
     * but never beyond it.
     *
     * Does nothing unless the "Viewer.AutoTuneImageCache" server property is true.
     */
    public synchronized void tuneMaxMemory()
    {
        if (!itsUseAutoTuning) {
            return; // do nothing if disabled
        }

        long aCurrentVMSize = SystemInformation.getAvailableVirtualMemory();

        // Shrinking starts only once available VM falls below a quarter of the baseline recorded
        // by the first setMaxMemory call.
        if (aCurrentVMSize < itsInitialVMSize * 0.25) // this assumes that initial VM size was actually not a problem
        {
            itsLogger.info("tuneMaxMemory(): initial VM size = " +
                            (long)(itsInitialVMSize / 1024.0 / 1024.0) + "MB; " + // convert to MB
                            "available VM upon entry: " +
                            (long)(aCurrentVMSize / 1024.0 / 1024.0) + " MB"); // convert to MB

            double aCurrentConsumptionRatio = (double)aCurrentVMSize / (double)itsInitialVMSize;
            // Since the ratio is below 0.25, the difference lies in (0, 0.25], so the new maximum
            // keeps at least 75% of the current one. For example, a 2000 MB baseline with 300 MB
            // available gives a ratio of 0.15 and a difference of 0.10, so a 400 MB maximum
            // becomes 360 MB.
            double aDifference = 0.25 - aCurrentConsumptionRatio; // should be positive

            // Set new maximum memory size to decrease current setting by reduction proportional to reduction in VM space
            int aNewMaxMemory = (int)((1 - aDifference) * itsMaxSize / 1024.0 / 1024.0);
            setMaxMemory(aNewMaxMemory);
            // After shrinking, unused frames are evicted until total bytes plus half the cached
            // bytes fall below the new maximum.
            ensureCapacity(getCachedMemoryBytes() / 2);
            aCurrentVMSize = SystemInformation.getAvailableVirtualMemory();
            itsLogger.info("tuneMaxMemory(): available VM upon exit: " +
                            (long)(aCurrentVMSize / 1024L / 1024.0) + " MB");
        }

        // if the client has more VM available again, reduced memory cache settings can be
        // adjusted back up toward the original settings (but not beyond)
        else if (itsMaxSize < itsInitialMaxSize)
        {
            // Set  maximum memory size to increase the current setting by increase proportional
            // to how much VM space is available.
            long aNewMaxMemory = (long)(itsInitialMaxSize * ((double)aCurrentVMSize / (double)itsInitialVMSize));
            if (aNewMaxMemory > itsInitialMaxSize) {
            	aNewMaxMemory = itsInitialMaxSize;
            }
            if (aNewMaxMemory > itsMaxSize) {
                // Growing never evicts, since setMaxMemory resizes only when the size decreases.
                setMaxMemory((int)(aNewMaxMemory / 1024L / 1024L));
            }
        }
    }

    /**
     * Sets the max memory size in mb of the cache and then removes items if more
     * not in use items are in cache then max memory allows.
     * @param theSize - the new maximum size in megabytes, or -1 for the suggested default
     */
    public synchronized void setMaxMemory(int theSize)
    {
    	int aRequestedSize = theSize;
    	// The first call, from the constructor, records the VM baseline that tuneMaxMemory
    	// compares against.
    	if (itsInitialVMSize == 0) {
    		itsInitialVMSize = SystemInformation.getAvailableVirtualMemory();
    	}
    	boolean aResizeCache = false; 
        // The -1 default never triggers eviction, even when the suggested size is below the
        // current maximum.
        if (theSize == -1) {
        	theSize = (int)(MemoryUtils.getSuggestedImageCacheSize() / (1024L * 1024L));
        }
        else if (theSize < itsMaxSize / (1024L * 1024L))
        {
       		aResizeCache = true;        	
        }
        // Minimum image cache size is 5MB
        if (theSize < 5) {
            theSize = 5;
        }
        // For example, 5 MB becomes 5,242,880 bytes; the long factor keeps the product from
        // overflowing int.
        itsMaxSize =  theSize * (1024L * 1024L);
        // Only the first size set, the constructor's default, becomes the ceiling that
        // tuneMaxMemory restores toward. Later calls do not move it.
        if (itsInitialMaxSize == 0)
        {
        	itsInitialMaxSize = itsMaxSize;
        }
        
        if (aResizeCache) {
            ensureCapacity(8L); // should be smaller size than requested upper limit but not equal 0
        }
        itsLogger.info("setMaxMemory(" + aRequestedSize + "): set max memory size to " +
        		(long)(itsMaxSize / 1024L / 1024.0) + " MB"); // conversion to MB
    }

    /**
     * Gets the max memory size in mb of the cache.
     * @return Maximum number of megabytes
     */
    public synchronized int getMaxMemory()
    {
        return (int)(itsMaxSize / (1024L * 1024L));
    }

    /**
     * Returns if the memory fits to the cache. Computation is based on
     * the theSize parameter and the total current memory(combination
     * in-use and cached image frame memory)
     *
     * @param theSize - current memory to fit to cache
     * @return true if theSize added to the total current memory reaches the
     * 			maximum cache size, false otherwise.
     */
    public synchronized boolean isCacheMemoryFull(long theSize)
    {
        // This uses the same threshold as ensureCapacity, so equality with the maximum already
        // counts as full.
        if ( getTotalPixelMemoryBytes() + theSize >= itsMaxSize )
        	return true;
        else
        	return false;
    }

    /**
     * Returns number of bytes occupied by cached but not-in-use frames
     * @return total number of bytes consumed by cached image objects.
     */
    public synchronized long getCachedMemoryBytes()
    {
        return itsCachedMemoryBytes;
    }

    /**
     * Returns number of cached image frame
     * @return total number of cached image frame
     */
    public synchronized int getCachedImageFrameCount()
    {
        return itsUnreferencedEntriesByLastUseTime.size();
    }

    /**
     * Returns number of bytes also occupied by in-use ImageFrames.
     * @return total number of bytes consumed by in-use objects.
     */
    public synchronized long getInUseMemoryBytes()
    {
        return itsInUseMemoryBytes;
    }

    /**
     * Returns number of in-use image frames
     * @return total number of in-use image frames
     */
    public synchronized int getInUseImageFrameCount()
    {
        return itsInUseImageFrameCount;
    }
    
    /**
     * Returns number of bytes of the total of all in-use and cached objects.
     * @return total number of bytes consumed by all objects in cache (both in-use and not)
     */
    public synchronized long getTotalPixelMemoryBytes()
    {
        return itsInUseMemoryBytes + itsCachedMemoryBytes;
    }

    /**
     * Returns number of total image frames (including in use image frames and
     * cached image frames)
     * @return total number of image frames
     */
    public synchronized int getTotalImageFrameCount()
    {
        return itsInUseImageFrameCount + itsUnreferencedEntriesByLastUseTime.size();
    }

    /**
     * Logs an analysis of the state of this cache.
     * @param theVerboseFlag - output verbose info if true, otherwise just summary info
     */
    public synchronized void analyzeCache(boolean theVerboseFlag)
    {
        Iterator<String> aKeySet = itsEntriesBySOPInstanceUIDAndFrameNumber.keySet().iterator();

        itsLogger.info("ImageFrameCache analysis follows:");

        itsLogger.info("Total frame count: " + getTotalImageFrameCount());
        itsLogger.info("Hashed frames: " + itsEntriesBySOPInstanceUIDAndFrameNumber.size());
        itsLogger.info("In use frames:" + itsInUseImageFrameCount);
        itsLogger.info("Unused cached frames:" + itsUnreferencedEntriesByLastUseTime.size());
        itsLogger.info("Total bytes used: " + getTotalPixelMemoryBytes());
        itsLogger.info("In-use bytes: " + itsInUseMemoryBytes);
        itsLogger.info("Unused cached bytes: " + itsCachedMemoryBytes);

        if (theVerboseFlag)
        {
            while (aKeySet.hasNext())
            {
                String aKey = aKeySet.next();
                CacheableImageFrameImpl aFrame = itsEntriesBySOPInstanceUIDAndFrameNumber.get(aKey);

                itsLogger.info("Key: " + aKey + " reference count: " + aFrame.getReferenceCount());
            }
        }
    }

    /**
     * Remove all the image frames that correspond to the given readOnlyImage Set from the imageFrameCache. 
     * 
     * @param theReadOnlyImageSet the ReadOnlyImageSet
     */
    public void removeImageSet(ReadOnlyImageSet theReadOnlyImageSet) 
    {  
    	int aCountNotFound = 0;
    	// Frames are numbered 0 to count minus 1 for each image. Frames still in use are only
    	// marked removed. The lock is held per image, not for the whole set.
    	for(int anImageNumber = 0; anImageNumber < theReadOnlyImageSet.getImageFrameCount(); anImageNumber++){
    		Image anImage = theReadOnlyImageSet.getImageSetElement(anImageNumber).getImage();
    		int aFrameCount = anImage.getNumberOfFrames();
    		String anInstanceUIDToRemoveFramesFor = anImage.getServerIndependentSOPInstanceUID();
   			
    		synchronized (this) {
    			for ( int aFrameNumber = 0; aFrameNumber < aFrameCount; aFrameNumber++){
    				ImageFrameKey aKey = new ImageFrameKey(anInstanceUIDToRemoveFramesFor, aFrameNumber);
    				
    				CacheableImageFrameImpl aFrame = itsEntriesBySOPInstanceUIDAndFrameNumber.get(aKey.getStringKey());
    				if (aFrame != null) {
    					removeImageFrame(aFrame);
    				}
    				else {
    					aCountNotFound++;
    				}
    			}
    		}
    	}
    	if (aCountNotFound > 0 && itsLogger.isDebugEnabled()) {
    		itsLogger.debug("Removed image set was only partially cached (" + aCountNotFound + " frames not is cache)");
    	}
    }
    
    public synchronized boolean existsMFRequest(String theSOPInstanceUID)
    {
    	boolean aRequestExists = false;
    	// Locks are taken as this, then the request map, the same order as the other request
    	// methods.
    	synchronized (itsMultiframeImageRequests) {
    		aRequestExists = itsMultiframeImageRequests.containsKey(theSOPInstanceUID);
    	}
    	
    	return aRequestExists;
    }
    
    public synchronized MultiframeImageLoadingRequest getMFRequest(String theSOPInstanceUID)
    {
    	MultiframeImageLoadingRequest aRequest = null;

    	synchronized (itsMultiframeImageRequests) {
    		if (itsMultiframeImageRequests.containsKey(theSOPInstanceUID)){
    			aRequest = itsMultiframeImageRequests.get(theSOPInstanceUID);
    		}
    	}
    	
    	return aRequest;
    }
    
    public synchronized void addMFRequest(String theSOPInstanceUID, MultiframeImageLoadingRequest theRequest)
    {
    	synchronized (itsMultiframeImageRequests) {
    		itsMultiframeImageRequests.put(theSOPInstanceUID, theRequest);
    	}

    	if (itsLogger.isDebugEnabled()) {
    		itsLogger.debug("ImageFrameCache.addMFRequest(): added MF request for " + theSOPInstanceUID);
    	}
    }

    public synchronized void removeMFRequest(String theSOPInstanceUID)
    {
    	MultiframeImageLoadingRequest aRequest = null;

    	synchronized (itsMultiframeImageRequests) {
    		aRequest = itsMultiframeImageRequests.remove(theSOPInstanceUID);
    	}

    	// The request is interrupted and its pending loads dropped before the unused frames of its
    	// image are evicted.
    	if (aRequest != null) {
    		aRequest.interrupt();
    		aRequest.removeAllLoadingRequests(false);
    		if (aRequest.getAssociatedImage() != null) {
        		removeUnusedImageFrames(aRequest.getAssociatedImage());
    		}
    	}

       	if (itsLogger.isDebugEnabled()) {
    		itsLogger.debug("ImageFrameCache.removeMFRequest(): removed MF request for " + theSOPInstanceUID);
    	}
    }

    public void interruptMFRequest(String theSOPInstanceUID)
    {
    	MultiframeImageLoadingRequest aRequest = null;

    	aRequest = getMFRequest(theSOPInstanceUID);

    	if (aRequest != null) {
    		// The interrupt state is read and changed only under the request's own lock, as in
    		// isMFRequestInterrupted and resumeMFRequest.
    		synchronized (aRequest) {
    			itsLogger.info("Interrupting MF decoding for " + theSOPInstanceUID);
    			aRequest.interrupt();
    		}
    	}
    }
    
    public boolean isMFRequestInterrupted(MultiframeImageLoadingRequest theRequest)
    {
    	if (theRequest == null) {
    		return false;
    	}
    	synchronized (theRequest) {
    		return theRequest.isInterrupted();
    	}
    }
    
    public void resumeMFRequest(String theSOPInstanceUID)
    {
    	MultiframeImageLoadingRequest aRequest = null;

    	aRequest = getMFRequest(theSOPInstanceUID);

    	if (aRequest == null) {
    		return;
    	}

        synchronized (aRequest) {
        	aRequest.resume();
        }

       	if (itsLogger.isDebugEnabled()) {
    		itsLogger.debug("ImageFrameCache.interruptMFRequest(): reset the interrupted state of the MF request for " + theSOPInstanceUID);
    	}
    }

    public void removeUnusedImageFrames(Image theImage)
    {
    	if (theImage == null || theImage.getNumberOfFrames() <= 0) {
    		return;
    	}

		// Collect the keys of all frames of the image
		String aServerIndependentSOPInstanceUID = theImage.getServerIndependentSOPInstanceUID();
    	// Keys are built outside the lock. In-use frames are neither removed nor marked.
    	Set<ImageFrameKey> aFramesToBeRemoved = new HashSet<ImageFrameKey>();
		for (int aFrameNumber = 0; aFrameNumber < theImage.getNumberOfFrames(); aFrameNumber++){
    		ImageFrameKey anImageFrameKey = new ImageFrameKey(aServerIndependentSOPInstanceUID, aFrameNumber);
    		aFramesToBeRemoved.add(anImageFrameKey);
    	}
    
		// only frames in the unused pool are removed
  	    synchronized(this){
	  	      for (ImageFrameKey aFrameKey : aFramesToBeRemoved){
	  	    	  if (itsUnreferencedEntriesByLastUseTime.containsKey(aFrameKey.getStringKey())){
	  	    		  removeImageFrame(itsUnreferencedEntriesByLastUseTime.get(aFrameKey.getStringKey()));
	  	    	  }
	  		  }
	      }

    	if (itsLogger.isDebugEnabled()) {
    		itsLogger.debug("Removed unused image frames for image " + aServerIndependentSOPInstanceUID);
    	}
    }

    @Override
	public String toString()
    {
        StringBuffer aBuffer = new StringBuffer(256);

        aBuffer.append(super.toString());

        aBuffer.append("[\n\tMaximum Memory Usage = ");
        aBuffer.append(getMaxMemory());

        aBuffer.append("\n\tCached Frame Count =   ");
        aBuffer.append(getCachedImageFrameCount());

        aBuffer.append("\n\tCached Frame Bytes =   ");
        aBuffer.append(getCachedMemoryBytes());

        aBuffer.append("\n\tIn-use Frame Count =   ");
        aBuffer.append(getInUseImageFrameCount());

        aBuffer.append("\n\tIn-use Frame Bytes =   ");
        aBuffer.append(getInUseMemoryBytes());

        aBuffer.append("\n\tTotal Frame Count =    ");
        aBuffer.append(getTotalImageFrameCount());

        aBuffer.append("\n\tTotal Frame Bytes =    ");
        aBuffer.append(getTotalPixelMemoryBytes());

        aBuffer.append("\n]");

        return aBuffer.toString();
    }

}
