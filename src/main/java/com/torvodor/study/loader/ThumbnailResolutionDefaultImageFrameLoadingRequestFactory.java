/*
 * Builds thumbnail-resolution frame loading requests. Each call wraps the given image and frame
 * number in a new DefaultThumbnailImageFrameLoadingRequest, which shares the one image loading
 * request and scale factor provider given at construction.
 */
package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

public class ThumbnailResolutionDefaultImageFrameLoadingRequestFactory implements ImageFrameLoadingRequestFactory
{
   public ThumbnailResolutionDefaultImageFrameLoadingRequestFactory(DefaultImageLoadingRequest theDefaultImageLoadingRequest, ThumbnailScaleFactorProvider theThumbnailScaleFactorProvider)
   {
      itsDefaultImageLoadingRequest = theDefaultImageLoadingRequest;
      itsThumbnailScaleFactorProvider = theThumbnailScaleFactorProvider;
   }

   public ImageFrameLoadingRequest createImageFrameLoadingRequest(Image theImage, int theFrameNumber)
   {
      // The factory keeps no per-frame state, so repeated calls for the same frame give separate
      // request objects.
      return new DefaultThumbnailImageFrameLoadingRequest(itsDefaultImageLoadingRequest, theImage, theFrameNumber, itsThumbnailScaleFactorProvider);
   }

   private final DefaultImageLoadingRequest itsDefaultImageLoadingRequest;
   private final ThumbnailScaleFactorProvider itsThumbnailScaleFactorProvider;

}
