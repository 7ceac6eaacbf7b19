package com.torvodor.renderer.presentation;

import com.torvodor.viewer.container.ImageWindow;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Base for mask tools. It holds a size clamped between a minimum and a maximum, a location, a
 * shape, and optional image-coordinate copies of the size and location.
 */
public abstract class MaskROI extends IPSAttribute
{

	@Override
	public String getEventTag() 
	{
		// The tag is the runtime subclass's simple name, so each concrete mask reports its own
		// tag.
		return this.getClass().getSimpleName();
	}
	
	private static final Logger itsLogger = Logger.getLogger(MaskROI.class);

	public static final int DEFAULT_MASK_WIDTH	= 100;
	public static final int DEFAULT_MASK_HEIGHT	= 100;

	/**
	 * The maximum and minimum size of the mask
	 */
	private Dimension itsMaxMaskSize = new Dimension(DEFAULT_MASK_WIDTH, DEFAULT_MASK_HEIGHT);
	private Dimension itsMinMaskSize = new Dimension(DEFAULT_MASK_WIDTH, DEFAULT_MASK_HEIGHT);

	/**
	 * Size of the mask.
	 */
	private Dimension itsMaskSize = new Dimension(DEFAULT_MASK_WIDTH, DEFAULT_MASK_HEIGHT);

	/**
	 * Center of the mask.
	 */
	private Point itsLocation = new Point(0,0);

	/**
	 * mask shape
	 */
	private Enum<?> itsMaskShape;

	/**
	 * Size of mask in image coordinates
	 */
	private Dimension itsMaskSizeInImageCoord;

	/**
	 * Saved location of ROI in original image coordinate space on screen
	 */
	private Point itsLocationInOriginalIC;

	/**
	 * Create the mask object with a maximum and minimum size.
	 * @param theMaxMaskSize
	 * @param theMinMaskSize
	 * */
	public MaskROI(Dimension theMaxMaskSize, Dimension theMinMaskSize)
	{
		// The limits must be set before the size, because setMaskSize clamps against them. The
		// shape and size come from abstract methods that run during construction, before any
		// subclass fields are initialised.
		setMaxMaskSize(theMaxMaskSize);
		setMinMaskSize(theMinMaskSize);
		setMaskShape(getMaskShapeFromPreference());
		setMaskSize(getMaskSizeFromPreference());
	}

	/**
	 * Apply the mask.
	 * */
	public abstract void associateMask(ImageWindow theImageWindow);

	/**
	 * Remove the mask.
	 * */
	public abstract void clearMask(ImageWindow theImageWindow);


	/**
	 * Retrieve and return the mask shape from user preference.
	 * @return
	 * */
	public abstract Enum<?> getMaskShapeFromPreference();

	/**
	 * Retrieve and return mask size from user preference.
	 *
	 * @return
	 * */
	public abstract Dimension getMaskSizeFromPreference();

	/**
	 * Returns the maximum size to which the mask can be resized.
	 * <p> A copy of the dimension object is returned.
	 *
	 * @return the maximum size to which the mask can be resized
	 */
	public Dimension getMaxMaskSize()
	{
		return new Dimension(itsMaxMaskSize);
	}


	/**
	 * Sets the maximum size to which the mask can be resized.
	 * <p> If the maximum size provided is null, the last set value of the maximum
	 * is used.
	 *
	 * @param theSize the maximum size to which the mask can be resized
	 */
	private void setMaxMaskSize(Dimension theSize)
	{
		if (theSize != null)
		{
			// The Dimension is stored without copying, so a later change by the caller also moves
			// this limit.
			itsMaxMaskSize = theSize;
		}
		else
		{
			itsLogger.error("No effect, Setting the maximum mask size to null.");
		}
	}


	/**
	 * Returns the minimum size to which the mask can be resized.
	 * <p> A copy of the dimension object is returned.
	 *
	 * @return the minimum size to which the mask can be resized
	 */
	public Dimension getMinMaskSize()
	{
		return new Dimension(itsMinMaskSize);
	}


	/**
	 * Sets the minimum size to which the mask can be resized.
	 * <p> If the minimum size provided is null, the last set value of the minimum
	 * is used.
	 *
	 * @param theSize the minimum size to which the mask can be resized
	 */
	private void setMinMaskSize(Dimension theSize)
	{
		if (theSize != null)
		{
			itsMinMaskSize = theSize;
		}
		else
		{
			itsLogger.error("No effect, Setting the minimum mask size to null.");
		}
	}


	/**
	 * Returns the size of the mask.
	 *
	 * @return the size of the mask
	 *
	 * @see #setMaskSize(Dimension)
	 */
	public Dimension getMaskSize()
	{
		return new Dimension(itsMaskSize);
	}


	/**
	 * Sets the size of the mask.
	 * <p> If the size is outside the minimum and the maximum range, the size is
	 * adjusted to lie within the range. If the size provided is null, the last
	 * set value of the mask is used.
	 *
	 * @param theMaskSize the size of the mask.
	 *
	 * @see #getMaskSize()
	 */
	public void setMaskSize(Dimension theMaskSize)
	{
		if (theMaskSize != null)
		{
			// The maximum check runs first, and either dimension alone triggers the clamp. With
			// max 200x200 and min 50x50, a size of 300x40 becomes 200x200, not a mix of the two.
			// After clamping, itsMaskSize can be the same object as a limit; getMaskSize returns a
			// copy.
			if (theMaskSize.height > itsMaxMaskSize.height || theMaskSize.width > itsMaxMaskSize.width)
			{
				itsMaskSize = itsMaxMaskSize;
			}
			else if (theMaskSize.height < itsMinMaskSize.height || theMaskSize.width < itsMinMaskSize.width)
			{
				itsMaskSize = itsMinMaskSize;
			}
			else
			{
				itsMaskSize = theMaskSize;
			}
		}
		else
		{
			itsLogger.error("No effect, Setting the mask size to null.");
		}
	}


	/**
	 * Returns the mask center position.
	 *
	 * @return the mask center position.
	 *
	 * @see #setLocation(Point)
	 */
	public Point getLocation()
	{
		// Returns the live point. Changing it directly bypasses notifyListeners.
		return itsLocation;
	}


	/**
	 * Sets the mask center position.
	 * <p> If the location provided is null, the last set value of the location
	 * is used.
	 *
	 * @param theLocation the actual position of the mask in image coordinates
	 *
	 * @see #getLocation()
	 */
	public void setLocation(Point theLocation)
	{
		if (theLocation != null)
		{
			// The values are copied into the existing point, so references obtained earlier from
			// getLocation see the new position.
			itsLocation.setLocation(theLocation.x, theLocation.y);
			notifyListeners();
		}
		else
		{
			itsLogger.error("No effect, Setting the location to null.");
		}
	}


	/**
	 * Returns the shape of the mask.
	 *
	 * @return the shape of the mask
	 *
	 * @see #setMaskShape(Enum<?>)
	 */
	public Enum<?> getMaskShape()
	{
		return itsMaskShape;
	}


	/**
	 * Sets the shape of the mask.
	 *
	 * @param theMaskShape the shape of the mask
	 *
	 * @see #getMaskShape()
	 */
	public void setMaskShape(Enum<?> theMaskShape)
	{
		itsMaskShape = theMaskShape;
	}

	/**
	 * Get the ordinal value of the mask shape
	 * @return int value, -1 if there is no mask shape
	 */
	public int getMaskShapeValue()
	{
		int aShapeValue=-1;
		if(itsMaskShape != null)
		{
			// The ordinal depends on the declaration order of the shape enum.
			aShapeValue = itsMaskShape.ordinal();
		}
		return aShapeValue;
	}

	/**
	 * Returns the bounding rectangle for the mask in the screen coordinate space
	 *
	 * @return the bounding rectangle for the mask
	 */
	public Rectangle getMaskArea(IPSOverlayInterface theIPSOverlayInterface)
	{
		Rectangle theArea = null;
		//Use the screen coordinates when an Overlay Interface is available
		if(theIPSOverlayInterface !=null)
		{
			Point aPointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(itsLocation);
			// the offset position if mask is placed at the left and top edge
			int aMinWidthOffsetPos = (-1 *(itsMaskSize.width/2));
			int aMinHeightOffsetPos = (-1 *(itsMaskSize.height/2));

			if(aPointInSC.x < aMinWidthOffsetPos)
			{
				aPointInSC.x = aMinWidthOffsetPos;
			}
			if(aPointInSC.y < aMinHeightOffsetPos)
			{
				aPointInSC.y = aMinHeightOffsetPos;
			}

			//Center point of the mask in SC
			theArea = new Rectangle(aPointInSC);

			theArea.setSize(itsMaskSize);
		}
		//Use the ImageCoordinates Mask size and Mask location, incase if Overlay Interface is null
		else if(itsLocationInOriginalIC != null && itsMaskSizeInImageCoord != null)
		{
			theArea = new Rectangle(itsLocationInOriginalIC.x, itsLocationInOriginalIC.y, itsMaskSizeInImageCoord.width, itsMaskSizeInImageCoord.height);
		}
		return theArea;
	}

	/**
	 * Gets the recommended maximum size for the mask.
	 * Computed recommendation(in Screen Coordinates) is based on the image dimensions of both the active image window
	 * and the linked image window if provided.
	 *
	 * @param theActiveImageWindow
	 * @param theLinkedImageWindow optional
	 * @return the recommended maximum mask size
	 */
	public static Dimension getPreferredMaskSize(ImageWindow theActiveImageWindow, ImageWindow theLinkedImageWindow)
	{
		Dimension aMaxSize 		= new Dimension();

		// Initial size of the preferred mask is set to 0
		int aWidth = 0;
		int aHeight = 0;
		Rectangle aMinImageBounds = null;

		if(theActiveImageWindow != null)
		{
			// get the screen bounds of the corresponding image
			Rectangle aBounds = theActiveImageWindow.getBounds();
			// Moving the window bounds to the origin puts them in the same window-local space as
			// the rendered image bounds before they are intersected.
			aBounds.setLocation(0, 0);
			Rectangle aRenderedImageBounds = theActiveImageWindow.getRenderedImageBounds();
			aMinImageBounds = aBounds.intersection(aRenderedImageBounds);
		}

		if(theLinkedImageWindow != null)
		{
			Rectangle aImagePlaneBounds = theLinkedImageWindow.getBounds();
			aImagePlaneBounds.setLocation(0, 0);
			aImagePlaneBounds = aImagePlaneBounds.intersection(theLinkedImageWindow.getRenderedImageBounds());
			if (aMinImageBounds != null)
			{
				// The linked window's area replaces the active one when it is smaller in either
				// width or height.
				if (aImagePlaneBounds.width < aMinImageBounds.width || aImagePlaneBounds.height < aMinImageBounds.height)
				{
					aMinImageBounds= aImagePlaneBounds;
				}
			}
			else
			{
				aMinImageBounds= aImagePlaneBounds;
			}
		}

		if(aMinImageBounds != null)
		{
			// calculate the largest square size avaliable to contain the mask
			aWidth = aHeight= Math.min(aMinImageBounds.width, aMinImageBounds.height);
		}

		// remove a quarter of the size for the smaller mask
		if(aWidth > 0 )
			aWidth -= (aWidth/4);
		if(aHeight > 0)
			aHeight -= (aHeight/4);

		aMaxSize.setSize(aWidth, aHeight);

		return aMaxSize;
	}

	/**
	 * Set the mask size in image coordinate space.
	 * @param theMaskSizeInImageCord
	 */
	public void setMaskSizeInImageCoordinates(Dimension theMaskSizeInImageCord)
	{
		itsMaskSizeInImageCoord = theMaskSizeInImageCord;
	}

	/**
	 * Gets the mask size in image coordinates
	 * @return Dimension of mask in image coordinates
	 */
	public Dimension getMaskSizeInImageCoordinates()
	{
		return itsMaskSizeInImageCoord;
	}

	/**
	 * Sets the Mask location in original image coordinates.
	 *
	 * @param theLocationInOriginalIC Center point of ROI in image coordinate space
	 */
	public void setLocationInOriginalIC(Point theLocationInOriginalIC) {
		itsLocationInOriginalIC = theLocationInOriginalIC;
	}

	/**
	 * Returns the center point of the ROI in image coordinate system.
	 *
	 * @return Center point of ROI in image coordinate space
	 */
	public Point getLocationInOriginalIC() {
		return itsLocationInOriginalIC;
	}
}
