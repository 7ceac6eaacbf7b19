package com.torvodor.study.loader;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.util.StudyLocator;

import java.util.ArrayList;

/**
 * Provides a one-frame ImageLoadingRequest mechanism for use by the ImageLoader.  This 
 * ImageLoadingRequest provides a single ImageFrameLoadingRequest for a single frame of
 * a single Image.
 *
 * @see ImageLoader
 */
public class SingleFrameImageLoadingRequest extends DefaultImageLoadingRequest
{
	/*== Class Property Fields ======================================================================*/

    private static final long serialVersionUID = 822398084880128139L;

	/*== Class Member Fields ========================================================================*/

	/*== Instance Member Fields =====================================================================*/

    /** The ImageFrameIterator for this request */
    private SpecificFramesImageFrameIterator itsIterator;

    /** The Image object that contains the frame of interest */
    private Image itsImage;

    /** The frame number within the Image */
    private int itsFrameNumber;

    /** The source type of this ImageLoadingRequest */
    private RequestSourceType itsSourceType;

    /** Potentially a StudyLocator to be used for Viewer purposes */
    private StudyLocator itsStudyLocator;

    /** Kinds of sources from which a SingleFrameImageLoadingRequest may originate.
     * <p>
     *
     */
    public  enum RequestSourceType
    {
        /**
         * This class only stores and returns the source type. It does not change which frame is
         * loaded.
         */
        VIEWER,                           // Viewer Request
        VIEWER_FRAME_INDEX_CHANGE,        // Viewer Request after a frame index change
        THUMBNAIL,                        // Thumbnail Request
        PRE_CACHING,                      // Pre-caching Request
        PRE_CACHING_3D                    // Pre-caching Request for 3D
    } // enum RequestSourceType

	/*== Constructors ===============================================================================*/

	/**
	 * Constructor. This form of the SingleFrameImageLoadingRequest constructor uses an iterator
     * for a single frame of the specified Image
	 *
	 * @param theImage - the Image object associated with the DICOMInstance of interest
	 * @param theFrameNumber - the frame number within theImage of interest
     * @param theIsThumbnailRequest - true if the request is for a thumbnail, false otherwise.
     * @param theServerInfoList - the bucket of ServerInfo objects in order of preference
	 * @param theRequestedResolution - The requested resolution in terms of source image pixels to be rendered.
     * @param theLoadLosslessImages - true to have lossless compressed images load to lossless compressed renderable objects.
     * false to have lossless compressed images load to uncompressed renderable objects.
     * @param theUseCachedSourceFile - true if DICOMInstances already cached should be used
     * @param theCacheSourceFile - true if DICOMInstances loaded from source should be cached
     * @param theProduceRenderable - true if decoded (rendered) source images are to be sent to renderable, false otherwise
     * @param theUseCachedRenderable - true if decoded (rendered) source images are to be used from renderable cache
     * @param theCacheRenderable - true if decoded (rendered) source images are to be cached
	 */
	public  SingleFrameImageLoadingRequest(Image theImage, int theFrameNumber,
                                           boolean theIsThumbnailRequest,
                                           ServerInfo[] theServerInfoList,
                                           int theRequestedResolution,
			                               boolean theLoadLosslessImages,
			                               boolean theUseCachedSourceFile, boolean theCacheSourceFile,
                                           boolean theProduceRenderable, boolean theUseCachedRenderable,
                                           boolean theCacheRenderable)
	{
        // The Study is the owner of the image's owner, and null when the image has no owner. A
        // null image throws here. The empty series list leaves the inherited Series walk with
        // nothing to dispense.
        super(
            theImage.getOwner() == null ? null : theImage.getOwner().getOwner(),
            new ArrayList<Series>(0), // empty series list; frames come from itsIterator instead
            theServerInfoList, 
            theIsThumbnailRequest, 
            theRequestedResolution,
            theLoadLosslessImages, theUseCachedSourceFile, theCacheSourceFile,
            theProduceRenderable, theUseCachedRenderable, theCacheRenderable);
        // itsDefaultImageFrameLoadingRequestFactory is the inherited field set by the super
        // constructor. The frame number is not checked here; a bad one throws only when the
        // iterator dispenses it.
        itsIterator = new SpecificFramesImageFrameIterator(this,
            itsDefaultImageFrameLoadingRequestFactory, theImage, new int[]{theFrameNumber});
        itsImage = theImage;
        itsFrameNumber = theFrameNumber;
	} // SingleFrameImageLoadingRequest c'tor

	/*== Instance Methods ===========================================================================*/

    /**
     * Get the next ImageFrameIterator for this request.
     * <p>
     * Returns the ImageFrameIterator for this class's Image of interest on the first call
     * (and after a reset), null otherwise.
     *
     * @return the next ImageFrameIterator or null if no more.
     *
     * @see DefaultImageLoadingRequest
     * @see DefaultImageFrameIterator
     * @see ImageFrameIterator
     */
    public synchronized ImageFrameIterator getNextImageFrameIterator()
    {
        // The iterator is handed out once. Later calls return null until resetImageFrameIterator
        // is called.
        itsCurrentImageFrameIterator = itsIterator;
        itsIterator = null;
        return itsCurrentImageFrameIterator;
    } // getNextImageFrameIterator

    /**
     * Resets the single frame iterator so that the frame can be dispensed again.
     */
    public synchronized void resetImageFrameIterator()
    {
        // A fresh iterator is built because the earlier one's array index is already past its
        // single frame. itsCurrentImageFrameIterator is left unchanged.
        itsIterator = new SpecificFramesImageFrameIterator(
            this, itsDefaultImageFrameLoadingRequestFactory, itsImage, new int[]{itsFrameNumber});
    } // resetImageFrameIterator

	/*-- Class-specific Methods ----------------------------------------------*/

    public Image getImage()
    {
        return itsImage;
    } // getImage

    public int getFrameNumber()
    {
        return itsFrameNumber;
    } // getFrameNumber

    /**
     * Null until setSourceType is called; the constructor never sets it.
     */
    public RequestSourceType getSourceType()
    {
        return itsSourceType;
    } // getSourceType

    public void setSourceType(RequestSourceType theSourceType)
    {
        itsSourceType = theSourceType;
    } // setSourceType

    /**
     * Null until setStudyLocator is called.
     */
    public StudyLocator getStudyLocator()
    {
        return itsStudyLocator;
    } // getStudyLocator

    public void setStudyLocator(StudyLocator theStudyLocator)
    {
        itsStudyLocator = theStudyLocator;
    } // setStudyLocator

    /*-- Object class methods ------------------------------------------------*/

	/**
	 * Gets a String representation of this object for debugging purposes.
	 *
	 * @return a String representation of this object for debugging purposes.
	 * @see Object
	 */
    public synchronized String toString()
    {
        // For example, frame 3 of an image prints as "SingleFrameImageLoadingRequest:" then the
        // image's server-independent UID, then "-F3".
        return new StringBuffer(64).append("SingleFrameImageLoadingRequest:").append(itsImage.getServerIndependentSOPInstanceUID()).append("-F").append(itsFrameNumber).toString();
    } // toString
} // SingleFrameImageLoadingRequest
