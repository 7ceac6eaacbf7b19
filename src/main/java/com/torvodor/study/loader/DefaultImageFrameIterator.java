package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

/** Implementation of interface for returning an iterator that returns
 * default image frame loading requests for each frame in the image,
 * based on the DICOM instance's getNumberOfFrames() attribute.
 *
 * @see Image#getNumberOfFrames
 */
public class DefaultImageFrameIterator implements  ImageFrameIterator
{
  /** Image for which frames are being requested */
  protected Image itsImage;

  /** The ImageLoadingRequest for which images are being produced */
  protected final DefaultImageLoadingRequest itsImageLoadingRequest;

  /** reference to the factory that is used to create itsCurrentImageFrameLoadingRequest */
  protected final ImageFrameLoadingRequestFactory itsImageFrameLoadingRequestFactory;

  /** Current frame number being iterated */
  protected int itsCurrentFrame;

  /** Current frame image for the current frame being iterated */
  protected ImageFrameLoadingRequest itsCurrentImageFrameLoadingRequest;

  /** First frame included in iteration */
  protected final int itsFirstFrame;

  /** Index following the last frame included in iteration */
  protected final int itsRangeEnd;


  /** Construct a new ImageFrameIterator. */
  public DefaultImageFrameIterator(DefaultImageLoadingRequest theImageLoadingRequest,
                                   ImageFrameLoadingRequestFactory theImageFrameLoadingRequestFactory,
                                   Image theImage)
  {
    // A frame count of -1 is treated as one frame, so the iteration yields frame 0 only.
    this(theImageLoadingRequest, theImageFrameLoadingRequestFactory, theImage, 0,
            theImage.getNumberOfFrames() != -1 ? theImage.getNumberOfFrames() : 1);
  }

  public DefaultImageFrameIterator(DefaultImageLoadingRequest theImageLoadingRequest,
                                   ImageFrameLoadingRequestFactory theImageFrameLoadingRequestFactory,
                                   Image theImage, int theFirstFrame, int theFrameCount)
  {
    itsImageLoadingRequest = theImageLoadingRequest;
    itsImageFrameLoadingRequestFactory = theImageFrameLoadingRequestFactory;
    itsImage = theImage;
    itsCurrentFrame = -1;
    // A null image gives an empty range, and no frame request is ever created.
    if (theImage == null)
    {
      itsFirstFrame = 0;
      itsRangeEnd = 0;
    }
    else
    {
      // A negative start is raised to 0, but the end is computed from the unclamped start. An end
      // below the start makes the range empty, and an end past the frame count is cut. Start 2,
      // count 5 on a 4-frame image yields frames 2 and 3; start -3, count 5 yields frames 0 and 1.
      itsFirstFrame = theFirstFrame < 0 ? 0 : theFirstFrame;
      int aRangeEnd = theFirstFrame + theFrameCount;
      if (aRangeEnd < itsFirstFrame)
        aRangeEnd = itsFirstFrame;
      else
      {
        int aMaxRangeEnd = theImage.getNumberOfFrames();
        if (aMaxRangeEnd == -1)
          aMaxRangeEnd = 1; //For singe frame/no metadata images
        if (aRangeEnd > aMaxRangeEnd)
          aRangeEnd = aMaxRangeEnd;
      }
      itsRangeEnd = aRangeEnd;
    }
  }


  /** Return the next ImageFrameLoadingRequest in the iteration.
   * @return next ImageFrameLoadingRequest or null
   */
  @Override
  public synchronized ImageFrameLoadingRequest getNextImageFrameLoadingRequest()
  {
    if (itsCurrentFrame < itsRangeEnd)
    {
      // -1 means iteration has not started, so the first call jumps to itsFirstFrame. After each
      // call, itsCurrentFrame holds the next frame to create, not the frame of the current
      // request.
      if (itsCurrentFrame == -1)
      {
        // Iterators are valid even if their first value is "null".
        // Make sure we have a value before trying to access it
        if (itsRangeEnd > itsFirstFrame)
        {
          itsCurrentFrame = itsFirstFrame;
          itsCurrentImageFrameLoadingRequest = itsImageFrameLoadingRequestFactory.
                  createImageFrameLoadingRequest(itsImage, itsCurrentFrame++);
        }
        else
        {
          itsCurrentImageFrameLoadingRequest = null;
        }
      }
      else
      {
        itsCurrentImageFrameLoadingRequest = itsImageFrameLoadingRequestFactory.
                createImageFrameLoadingRequest(itsImage, itsCurrentFrame++);
      }
    }
    else
    {
      itsCurrentImageFrameLoadingRequest = null;
    }
    return itsCurrentImageFrameLoadingRequest;

  }

  /** Return the current ImageFrameLoadingRequest value for the iteration.
   * @return current ImageFrameLoadingRequest or null
   */
  @Override
  public synchronized ImageFrameLoadingRequest getCurrentImageFrameLoadingRequest()
  {
    return itsCurrentImageFrameLoadingRequest;
  }

  @Override
  public ImageFrameLoadingRequestFactory getImageFrameLoadingRequestFactory() {
    return null;  //The factory is not exposed by this iterator.
  }
}
