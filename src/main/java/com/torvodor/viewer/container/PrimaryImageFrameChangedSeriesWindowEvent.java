package com.torvodor.viewer.container;

import com.torvodor.viewer.model.ImageSetElement;

import javax.vecmath.Point3d;

/**
 * notifies listeners of change of image focus in a series
 */
public class PrimaryImageFrameChangedSeriesWindowEvent extends ImageFrameChangedSeriesWindowEvent
{
      /**
       * the Cartesian offset (position of the center of the primary display relative to the linked position.
       * For example if a linked image is sent to the baseline image the positional deltas are negative of the
       * difference between the positions. This will have the same value for all linked windows.
      */
      private final Point3d itsPositionalDeltas;

	   /**
	    * Positional deltas may be null; the three-argument constructor passes null when there is
	    * no linked position.
	    */
	   public PrimaryImageFrameChangedSeriesWindowEvent(final AbstractSeries2DWindow theSource, final int theDelta, final ImageSetElement theNewImage, final Point3d thePositionalDeltas)
	   {
	      super(theSource,theDelta,theNewImage);
	      itsPositionalDeltas = thePositionalDeltas;
	   }

   /**
    * Leaves the positional deltas null, so getPositionalDeltas() returns null for events built
    * this way.
    */
   public PrimaryImageFrameChangedSeriesWindowEvent(final AbstractSeries2DWindow theSource, final int theDelta, final ImageSetElement theNewImage) {
      this(theSource,theDelta,theNewImage,null);
   }

   public final Point3d getPositionalDeltas()
   {
      return itsPositionalDeltas;
   }

}
