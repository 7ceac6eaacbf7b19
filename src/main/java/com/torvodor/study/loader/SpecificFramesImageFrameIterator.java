package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/**
 * Provides a specific-frames mechanism for use by the ImageFrameLoader.  This ImageFrameIterator
 * provides 0 or more ImageFrameLoadingRequest objects for THE FRAMES SPECIFIED.
 *
 * @see ImageFrameLoader
 * @see ImageFrameLoadingRequest
 * @see DefaultImageLoadingRequest
 */
public class SpecificFramesImageFrameIterator extends DefaultImageFrameIterator
{
	/*== Class Property Fields ======================================================================*/

	/*== Class Member Fields ========================================================================*/

	/*== Instance Member Fields =====================================================================*/
    
    /** The frame numbers of interest */
    int[] itsFrameNumbers;

    /** The current index into the frame numbers array */
    int itsCurrentArrayIndex;

	/*== Constructors ===============================================================================*/

	/**
	 * Constructor.
	 *
     * @param theImageLoadingRequest - the overarching request that created this request.
     * @param theImageFrameLoadingRequestFactory - a reference to the ImageFrameLoadingRequestFactory
     * used to create the ImageFrameLoadingRequests.
     * @param theImage - the Image object containing the frames of interest to this iterator.
     * @param theFrameNumbers - the frame numbers within theImage that we will dispense, in order.
	 */
	public SpecificFramesImageFrameIterator(
        DefaultImageLoadingRequest theImageLoadingRequest,
        ImageFrameLoadingRequestFactory theImageFrameLoadingRequestFactory,
        Image theImage, int[] theFrameNumbers)
	{
        // Frames are dispensed in array order. Duplicates are dispensed again, and a null array
        // dispenses nothing.
        super(theImageLoadingRequest, theImageFrameLoadingRequestFactory, theImage);
        itsFrameNumbers = theFrameNumbers;
        itsCurrentArrayIndex = 0;
	} // SpecificFramesImageFrameIterator::c'tor

	/*== Instance Methods ===========================================================================*/

    /**
     * Gets the next ImageFrameLoadingRequest in the list to be loaded for this request.
     * This iterator will contain only the requested frames of the specified image.
     *
     * @return the next ImageFrameLoadingRequest in the list or null if no more.
     */
    public synchronized ImageFrameLoadingRequest getNextImageFrameLoadingRequest()
    {
        if(itsFrameNumbers != null && itsCurrentArrayIndex < itsFrameNumbers.length)
        {
            // The index is advanced before validation, so an invalid entry is consumed. The
            // message reports its position as the index minus one.
            int aFrameNumber = itsFrameNumbers[itsCurrentArrayIndex++];
            // && binds tighter than ||, so a frame is rejected if it is negative, or if it is at
            // or beyond the frame count, except frame 0 when the count is -1. For example, count
            // -1 allows frame 0 but rejects frame 1, and count 5 rejects frame 5.
            if(aFrameNumber < 0 || aFrameNumber >= itsImage.getNumberOfFrames() &&
               (aFrameNumber != 0 || itsImage.getNumberOfFrames() != -1)) // allow for single frame images
            {
                throw new ArrayIndexOutOfBoundsException("Invalid frame number ("+aFrameNumber+") (< 0 or >= frame count (" + 
                    itsImage.getNumberOfFrames() + ")) at index "+ (itsCurrentArrayIndex-1));
            }
            itsCurrentImageFrameLoadingRequest = itsImageFrameLoadingRequestFactory.
                createImageFrameLoadingRequest(itsImage, aFrameNumber);
        }
        else
        {
            // Once the array is exhausted, this and every later call return null.
            itsCurrentImageFrameLoadingRequest = null;
        }
        return itsCurrentImageFrameLoadingRequest;
    } // getNextImageFrameLoadingRequest
} // SpecificFramesImageFrameIterator
