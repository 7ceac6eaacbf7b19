package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

public class FreeTextAnnotation extends TextAnnotation {
	private NativeFont itsTextFont = null;

	private Color itsColor = null;

	/**
	 * Floors for resizing; a side is only shrunk while it is larger than these.
	 */
	public static final int MIN_WIDTH = 50;
	public static final int MIN_HEIGHT = 40;
	
	// When dicom object is de-serialized and if the zoom factor of image 
	// does not match with the current zoom factor of ImageWindow, then
	// zoom factor will be calculated and text will be resized
	// according to current image window
	private float itsZoomFactor = 0;

	/**
	 * Field initializers run after the super constructor returns, so these corners start from the
	 * m_labelBoundingBox it set up.
	 */
	private Point itsTopLeft = new Point(m_labelBoundingBox.x, m_labelBoundingBox.y);

	private Point itsBottomRight = new Point(m_labelBoundingBox.x + m_labelBoundingBox.width, m_labelBoundingBox.y
			+ m_labelBoundingBox.height);

	// Text coordinates in IC Coordinate System
	private Point itsTopLeftIC;
	private Point itsBottomRightIC;
	
	public FreeTextAnnotation(String theText, Point theCoordinate,
			Color theColor, FontMetrics theFontMetrics) {
		this(theText, theCoordinate, theColor, theFontMetrics, null);
	}

	public FreeTextAnnotation(String theText, Point theCoordinate,
			Color theColor, FontMetrics theFontMetrics,
			IPSOverlayInterface ipsOverlayInterface) {
		super(theText, theCoordinate, theFontMetrics);

		// Without an overlay interface the image-coordinate corners stay null, and
		// getTopLeftPoint/getBottomRightPoint then return null for any interface that is not an
		// ImageWindow.
		if (ipsOverlayInterface != null) {
			itsTopLeftIC = ipsOverlayInterface
					.getPointInImageCoordinates(itsTopLeft);
			itsBottomRightIC = ipsOverlayInterface
					.getPointInImageCoordinates(itsBottomRight);
		}

		// Only the name and size of the AWT font are kept; the style is always bold.
		Font aFont = theFontMetrics.getFont();
		itsTextFont = new NativeFont(aFont.getName(), aFont.getSize(),
				EnumPreferenceTypes.NativeFontStyle.FW_BOLD);
		itsColor = theColor;
	}

	public NativeFont getTextFont() {
		return itsTextFont;
	}

	public int getTextSize() {
		return itsTextFont.getFontSize();
	}

	public void setTextFont(NativeFont theTextFont) {
		itsTextFont = theTextFont;
	}

	public Color getColor() {
		return itsColor;
	}

	@Override
	public boolean isSelected(Point theCurrentPoint,
			ImageWindow theImageWindow) {
		/*
		 * for free text annotation, m_labelBoundigBox has same dimension as
		 * rectangular box the width of box does not include the rectangle
		 * border, so increased it by 5 pixels; height of box does not
		 * include the rectangle border, so increased it by 5 pixels
		 */

		Point aTopLeftLocation = this.getTopLeftPoint(theImageWindow);
		Point aBottomRightLocation = this.getBottomRightPoint(theImageWindow);
		// Distance along one axis is the absolute difference: top y 10 and bottom y 50 give a
		// height of 40.
		double aHeight = Point2D.distance(aTopLeftLocation.x,
				aTopLeftLocation.y, aTopLeftLocation.x, aBottomRightLocation.y);
		double aWidth = Point2D.distance(aTopLeftLocation.x,
				aTopLeftLocation.y, aBottomRightLocation.x, aTopLeftLocation.y);
		/*
		 * if intersection of bounding box is inside the boundig of text
		 * annotation text
		 */
		if (PresentationStateUtils.isLabelSelected(theImageWindow,
				theCurrentPoint, this.getLabelBoundingBox(theImageWindow))) {
			return true;
		}
		/*
		 * if intersection of bounding box is inside the bounding box of
		 * retangular box
		 */
		else if (PresentationStateUtils.isLabelSelected(theImageWindow,
				theCurrentPoint, new Rectangle(aTopLeftLocation.x,
						aTopLeftLocation.y, (int) aWidth + 5, (int) aHeight
								+ 5))) {
			return true;
		} else
			return false;
	}

	/*
	 * Translate rectangle
	 * 
	 * @param theDeltaX
	 * 
	 * @param theDeltaY
	 * 
	 * @param theRenderdImageBounds
	 */
	@Override
	public void move(int theDeltaX, int theDeltaY,
			Rectangle theRenderdImageBounds) {
		// A move that would put the top-left exactly on x 0 or y 0 is ignored.
		if ((itsTopLeft.x + theDeltaX) == 0 || (itsTopLeft.y + theDeltaY) == 0)
			return;

		if (theRenderdImageBounds != null) {
			Rectangle displayArea = theRenderdImageBounds;
			/*
			 * if (rectangle width + theDeltaX > total width of displayed image
			 * OR rectangle height + theDeltaX > total width of displayed image)
			 * then do not allow to draw rectangle outside of renderedImage
			 * bounds
			 * 
			 */
			if ((this.getWidth() + theDeltaX > displayArea.width)
					|| (this.getHeight() + theDeltaX > displayArea.width))
				return;
		}
		
		// Both corners are computed before either is changed, and both are shifted by the same
		// delta.
		Point newEndPoint = new Point(itsBottomRight.x + theDeltaX, itsBottomRight.y + theDeltaY);
		Point newStartPoint = new Point(itsTopLeft.x + theDeltaX, itsTopLeft.y + theDeltaY);
		
		if(newStartPoint != null && newEndPoint != null)
		{
			itsTopLeft.setLocation(newStartPoint);
			itsBottomRight.setLocation(newEndPoint);
			// The label box is rebuilt from the corners so hit testing follows the moved
			// rectangle.
			m_labelBoundingBox = new Rectangle(itsTopLeft.x,
					itsTopLeft.y, this.getWidth(), this.getHeight());
			notifyListener("Update");
		}
		
	}

	/*
	 * Translate rectangle
	 * 
	 * @param theDeltaX
	 * 
	 * @param theDeltaY
	 */
	@Override
	public void move(int theDeltaX, int theDeltaY,
			IPSOverlayInterface theIPSOverlayInterface) {
		Point newEndPoint = new Point(itsBottomRight.x + theDeltaX, itsBottomRight.y + theDeltaY);
		Point newStartPoint = new Point(itsTopLeft.x + theDeltaX, itsTopLeft.y + theDeltaY);
		itsTopLeft.setLocation(newStartPoint);
		// Image-coordinate corners are recomputed after each screen move, so the interface must be
		// non-null.
		itsTopLeftIC = theIPSOverlayInterface
				.getPointInImageCoordinates(itsTopLeft);
		itsBottomRight.setLocation(newEndPoint);
		itsBottomRightIC = theIPSOverlayInterface
				.getPointInImageCoordinates(itsBottomRight);
		notifyListener("Update");
	}

	/*
	 * Translate start point of rectangle
	 * 
	 * @param deltax
	 * 
	 * @param deltay
	 */
	public boolean updateStartPoint(int deltax, int deltay,
			IPSOverlayInterface ipsOverlayInterface) {
		Point newStartPointPoint = canUpdateStartPoint(deltax, deltay);
		if (newStartPointPoint != null) {
			itsTopLeft.setLocation(newStartPointPoint);
			itsTopLeftIC = ipsOverlayInterface
					.getPointInImageCoordinates(itsTopLeft);
			m_labelBoundingBox = new Rectangle(itsTopLeft.x, itsTopLeft.y,
					this.getWidth(), this.getHeight());
			notifyListener("Update");
			return true;
		}

		return false;
	}

	/*
	 * translate end point of rectangle
	 * 
	 * @param deltax
	 * 
	 * @param deltay
	 */
	public boolean updateEndPoint(int deltax, int deltay,
			IPSOverlayInterface ipsOverlayInterface) {
		Point newPoint = canUpdateEndPoint(deltax, deltay);
		if (newPoint != null) {
			itsBottomRight.setLocation(newPoint);
			itsBottomRightIC = ipsOverlayInterface
					.getPointInImageCoordinates(itsBottomRight);
			m_labelBoundingBox = new Rectangle(itsTopLeft.x, itsTopLeft.y,
					this.getWidth(), this.getHeight());
			notifyListener("Update");
			return true;
		}

		return false;
	}

	/**
	 * A positive delta moves the left or top edge inward and is applied only while that side
	 * exceeds its minimum. Negative deltas always grow the box. The test uses the current size,
	 * not the resulting one: width 60 with deltax 20 is applied and leaves width 40.
	 */
	private Point canUpdateStartPoint(int deltax, int deltay) {
		Point newTopLeftPoint = new Point(itsTopLeft);

		if (deltax > 0) {
			// only shrink while wider than the minimum width
			if (this.getWidth() > MIN_WIDTH)
			{
				newTopLeftPoint.x += deltax;
			}
		} else {
			newTopLeftPoint.x += deltax;
		}
		if (deltay > 0) {
			if (this.getHeight() > MIN_HEIGHT) {
				newTopLeftPoint.y += deltay;
			}
		} else {
			newTopLeftPoint.y += deltay;
		}
		return newTopLeftPoint;
	}

	/**
	 * Mirrors canUpdateStartPoint for the bottom-right corner. Growing is always applied;
	 * shrinking happens only while the side exceeds its minimum. Neither helper returns null.
	 */
	private Point canUpdateEndPoint(int deltax, int deltay) {
		Point newEndPoint = new Point(itsBottomRight);
		if (deltax > 0) {
			newEndPoint.x += deltax;
		} else if (this.getWidth() > MIN_WIDTH)
			newEndPoint.x += deltax;
		if (deltay > 0) {
			newEndPoint.y += deltay;
		} else if (this.getHeight() > MIN_HEIGHT)
			newEndPoint.y += deltay;
		return newEndPoint;
	}

	/**
	 * The copy keeps only the text, the color and the top-left corner. Its bottom-right comes from
	 * the super constructor's sizing of the text, and its zoom factor starts at 0. With no overlay
	 * interface, its image-coordinate corners are null.
	 */
	@Override
	public FreeTextAnnotation clone() {
		Rectangle aNewBoundingBox = new Rectangle(itsTopLeft.x, itsTopLeft.y,
				this.getWidth(), this.getHeight());
		
		// The NativeFont style is not carried over; the metrics come from a bold AWT font of the
		// same name and size.
		FontMetrics aFontMetrics = Toolkit.getDefaultToolkit()
				.getFontMetrics(
						new Font(itsTextFont.getFontName(), Font.BOLD,
								itsTextFont.getFontSize()));

		FreeTextAnnotation aFreeTextAnnotation = new FreeTextAnnotation(
				getText(), aNewBoundingBox.getLocation(), itsColor,
				aFontMetrics);
	
		return aFreeTextAnnotation;
	}

	private int getHeight() {
		// The square root of the square equals the absolute difference, so the order of the
		// corners does not matter.
		return Math.abs((int) Math.sqrt(Math.pow(itsTopLeft.y
				- itsBottomRight.y, 2)));
	}

	private int getWidth() {
		return Math.abs((int) Math.sqrt(Math.pow(itsTopLeft.x
				- itsBottomRight.x, 2)));
	}

	public float getZoomFactor() {
		return itsZoomFactor;
	}

	public void setZoomFactor(float theZoomFactor) {
		this.itsZoomFactor = theZoomFactor;
	}

	/**
	 * @param theCurrentZoomFactor
	 *            is zoom factor for current image window.
	 * 
	 *            This zoom factor is then calculated against previous zoom
	 *            factor which was set while serializing.
	 * 
	 *            e.g. Image 1 with default image window size has zoom factor
	 *            1.00 Image 2 is serialized with zoom factor as 0.56
	 *            de-serializing image 2 would parse the graphic annotation
	 *            layer and create FreeTextAnnotation graphic object and set its
	 *            zoom factor as 0.56f
	 * 
	 *            once image window size is set back to default size the font
	 *            size will be scaled by (1.00 / 0.56) with respect to previous
	 *            zoom factor.
	 * 
	 * 
	 */
	public void updateZoomSize(float theCurrentZoomFactor) {
		// Zero means no zoom factor has been recorded yet, so the first call only stores it and
		// leaves the font size alone.
		if (itsZoomFactor == 0f) {
			itsZoomFactor = theCurrentZoomFactor;
			return;
		}
		// Example: font size 18 stored at zoom 0.56 and now shown at 1.00 gives 18 × 1.00 / 0.56 ≈
		// 32.14, rounded to 32. Rounding happens on every call, so repeated zoom changes can drift
		// from the starting size.
		float val = (theCurrentZoomFactor / itsZoomFactor)
				* itsTextFont.getFontSize();
		// The font given to setTextFont is stored as is, so this resizes that same instance.
		itsTextFont.setFontSize(Math.round(val));
		itsZoomFactor = theCurrentZoomFactor;
	}

	public void setTopLeft(Point thePoint,
			IPSOverlayInterface ipsOverlayInterface) {
		// A copy is stored so later changes to the caller's Point do not move the box.
		// m_labelBoundingBox is not rebuilt here.
		this.itsTopLeft = new Point(thePoint);
		itsTopLeftIC = ipsOverlayInterface
				.getPointInImageCoordinates(itsTopLeft);
		notifyListener("Update");
	}

	public void setBottomRight(Point thePoint, boolean isNotify,
			IPSOverlayInterface ipsOverlayInterface) {
		this.itsBottomRight = new Point(thePoint);
		itsBottomRightIC = ipsOverlayInterface
				.getPointInImageCoordinates(itsBottomRight);
		// Passing false lets a caller set both corners and send a single notification.
		if (isNotify)
			notifyListener("Update");
	}

	public Point getTopLeft() {
		// Returns a copy so callers cannot move the corner without going through the setters.
		return new Point(itsTopLeft);
	}

	public Point getBottomRight() {
		return new Point(itsBottomRight);
	}

	@Override
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface) {
		// The argument is not used; the box is always in screen coordinates.
		return new Rectangle(itsTopLeft.x, itsTopLeft.y, this.getWidth(), this.getHeight());
	}

	public Point getTopLeftPoint(IPSOverlayInterface theIPsOverlayInterface) {
		// Null or an ImageWindow gets a screen-space copy. Any other interface gets the stored
		// image-coordinate point itself, not a copy.
		if (theIPsOverlayInterface != null
				&& !(theIPsOverlayInterface instanceof ImageWindow)) {
			return itsTopLeftIC;
		} else {
			return new Point(itsTopLeft);
		}
	}

	public Point getBottomRightPoint(IPSOverlayInterface theIPsOverlayInterface) {
		if (theIPsOverlayInterface != null
				&& !(theIPsOverlayInterface instanceof ImageWindow)) {
			return itsBottomRightIC;
		} else {
			return new Point(itsBottomRight);
		}
	}	
}
