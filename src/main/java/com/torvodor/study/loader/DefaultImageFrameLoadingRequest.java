package com.torvodor.study.loader;

import com.torvodor.study.model.Image;
import com.torvodor.util.ServerInfo;

/** Image frame loading request for a single frame of an image, taking its
 * loading options from the owning DefaultImageLoadingRequest.
 *
 */
public class DefaultImageFrameLoadingRequest extends BasicWorkRequest implements ImageFrameLoadingRequest
{

  /** The Image for which an image is being produced */
  protected final Image itsImage;

  /** The frame number being loaded */
  protected int itsFrameNumber;

  /** The ImageLoadingRequest for which images are being produced */
  protected final DefaultImageLoadingRequest itsDefaultImageLoadingRequest;

  /** Create a new DefaultImageFrameLoadingRequest object for the supplied Image.*/
  public DefaultImageFrameLoadingRequest(DefaultImageLoadingRequest theDefaultImageLoadingRequest,
                                         Image theImage, int theFrameNumber)
  {
    // The owning request must be non-null, since every option getter reads through it.
    itsDefaultImageLoadingRequest = theDefaultImageLoadingRequest;
    itsImage = theImage;
    itsFrameNumber = theFrameNumber;
  }

  /**
   * Every option getter asks the owning request at call time. Only the image and frame number are
   * stored here.
   */
  @Override
  public boolean isForceCaching()
  {
    return itsDefaultImageLoadingRequest.isForceCaching();
  }

  @Override
  public boolean isCacheRenderable()
  {
    return itsDefaultImageLoadingRequest.isCacheRenderable();
  }

  @Override
  public boolean isCacheSourceFile()
  {
    return itsDefaultImageLoadingRequest.isCacheSourceFile();
  }

  @Override
  public boolean isLoadLosslessImages()
  {
    return itsDefaultImageLoadingRequest.isLoadLosslessImages();
  }

  @Override
  public boolean isProduceRenderable()
  {
    return itsDefaultImageLoadingRequest.isProduceRenderable();
  }

  @Override
  public int getRequestedResolution()
  {
    return itsDefaultImageLoadingRequest.getRequestedResolution();
  }

  @Override
  public boolean isUseCachedRenderable()
  {
    return itsDefaultImageLoadingRequest.isUseCachedRenderable();
  }

  /** Returns whether CachedSourceFiles should be used for this request or not.
   * @return boolean indicate whether CachedSourceFiles should be used
   */
  @Override
  public boolean isUseCachedSourceFile()
  {
    return itsDefaultImageLoadingRequest.isUseCachedSourceFile();
  }

  /**
   * Returns whether this request is to perform pre-caching of the image or not.
   * @return boolean indicate whether pre-caching is being performed
   */
  @Override
  public boolean isPreCaching()
  {
    return itsDefaultImageLoadingRequest.isPreCaching();
  }

  /**
   * Returns whether this request is to perform 3dPre-caching of the image or not.
   * @return boolean indicate whether 3D pre-caching is being performed
   */
  @Override
  public boolean is3DPreCaching()
  {
    return itsDefaultImageLoadingRequest.is3DPreCaching();
  }

  /**
   * @return the requested frame for this request
   */
  @Override
  public int getFrameNumber()
  {
    return itsFrameNumber;
  }

  /**
   * @param theRequestedFrame the requested frame to replace the value in this request
   */
  @Override
  public void setFrameNumber(int theRequestedFrame)
  {
    // The frame number is the only mutable field; getFrameNumber returns whatever was set last.
    itsFrameNumber = theRequestedFrame;
  }

  /**
   * @return the Image for the frame being requested.
   */
  @Override
  public Image getImage()
  {
    return itsImage;
  }

  /** doWork implementation; does nothing. */
  @Override
  public void doWork()
  {
  }

  @Override
  public ServerInfo[] getServerInfo() {
    // Frames use the owning request's server list, so all frames of that request share it.
    return itsDefaultImageLoadingRequest.getServerInfo();
  }


  @Override
  public ImageLoadingRequest getImageLoadingRequest() {
      return itsDefaultImageLoadingRequest;
  }

  /**
   * This is not part of the interface, so it is reachable only through this concrete type.
   */
  public boolean isFrameForThumbnailRequest() {
    return itsDefaultImageLoadingRequest.isFrameForThumbnailRequest();
  }
}
