/*
 * Supplies, per image, the short scale factor that thumbnail loading requests use.
 */
package com.torvodor.study.loader;

import com.torvodor.study.model.Image;

public interface ThumbnailScaleFactorProvider
{
   short getThumbnailScaleFactor(Image theImage);
}
