package com.torvodor.renderer.presentation;

import com.torvodor.client.utilities.VectorMath;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.BTOUtilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.w3c.dom.Node;

/**
 * Models the BTO Slice Position Indicator.
 * 
 */
public class BTOSlicePositionIndicator extends
		com.torvodor.renderer.presentation.Annotation {

	/**
	 * The tolerance when comparing doubles.
	 */
	private static final double itsFloatTolerance = 0.0001;
	/**
	 * The view type.
	 */
	private BTOUtilities.IndicatorViewType itsViewType;
	/**
	 * Current location of the indicator, as fractional coordinates.
	 */
	private Point2D itsLocation;

	/**
	 * Relative slice position in the view.
	 */
	private double itsSlicePosition;

	/**
	 * Relative slice thickness in the view.
	 */
	private double itsSliceThickness;

	/**
	 * The minimum pixel size of this indicator.
	 */
	private static final int itsMinSize = 50;

	/**
	 * The maximum pixel size of this indicator.
	 */
	private static final int itsMaxSize = 100;

	/**
	 * The default thickness of the lines in the drawing
	 */
	private static final int itsDefaultLineThickness = 2;

	/**
	 * The current slice number
	 */
	private int itsSliceNumber;

	/**
	 * The number of slices
	 */
	private int itsNumSlices;

	/**
	 * Laterality of the current frame, returned by getPosteriorEdge. It stays null until
	 * getSlicePositionIndicatorForCurrentFrame assigns it.
	 */
	private String itsLaterality;

	/**
	 * This boolean determines if we use ML indicator (X) sign or orientation
	 * indicator(A/P)
	 */
	private final boolean isOrientationIndicator = PreferenceManager
			.getInstance().getPreferenceForModalityAsBoolean(
					"UseMLIndicatorOrientation", "MG", true);

	/**
	 * Creates an indicator for the given view type.
	 * 
	 * @param theViewType
	 *            must be CC or ML
	 */
	public BTOSlicePositionIndicator(BTOUtilities.IndicatorViewType theViewType) {
		itsViewType = theViewType;

		// Default location in lower center
		itsLocation = new Point2D.Double(0.5, 1.0);

		itsSlicePosition = 0.5;// These will be calculated when it is parsed;
		itsSliceThickness = 0.0;

		itsSliceNumber = 1;
		itsNumSlices = 1;

		setThickness(itsDefaultLineThickness); // The expected border thickness
	}

	/**
	 * Copy-constructor.
	 * 
	 * @param theSource
	 */
	public BTOSlicePositionIndicator(BTOSlicePositionIndicator theSource) {
		itsViewType = theSource.itsViewType;
		// The cast holds because the constructors and setLocation only ever store Point2D.Double
		// instances.
		itsLocation = (Point2D.Double) theSource.itsLocation.clone();
		itsSlicePosition = theSource.itsSlicePosition;
		itsSliceThickness = theSource.itsSliceThickness;
		itsSliceNumber = theSource.itsSliceNumber;
		itsNumSlices = theSource.itsNumSlices;

		setThickness(theSource.getThickness());
		setHighlightThickness(theSource.getHighlightThickness());
		setLoadedFromLatestAnnotations(theSource
				.isLoadedFromLatestAnnotations());
	}

	/**
	 * Utility method that returns the slice position indicator from the
	 * PresentationState, or null if the indicator cannot be created from the
	 * given PresentationState and ImageFrame.
	 * 
	 * @param theImageWindow
	 *            -- contains the PresentationState and Image Object.
	 * @return the SlicePositionIndicator for the given PresentationState, or
	 *         null of the indicator cannot be created.
	 */
	public static BTOSlicePositionIndicator getSlicePositionIndicatorForCurrentFrame(
			ImageWindow theImageWindow) {
		if (theImageWindow == null) {
			return null;
		}

		Image aCurrentImage = theImageWindow.getImageModel();
		ImageFrame aCurrentImageFrame = theImageWindow.getImageFrameModel();
		PresentationState aPresentation = theImageWindow
				.getPresentationState();

		// If either is null, don't create the indicator.
		if (aCurrentImage != null && aCurrentImageFrame != null
				&& aPresentation != null
				&& aCurrentImage.isBreastTomoImage() == true) {
			// Test whether the slice positions exist for this SR.
			if (aCurrentImage.isRegularStack() == false) {
				return null;
			}

			BTOUtilities.IndicatorViewType aViewType = BTOUtilities
					.getIndicatorViewType(aCurrentImage);

			// This will be null if the presentation state is say CC, but the
			// image being shown is ML
			// If that is the case we are currently Showing a Synthetic views and
			// don't need to draw new indicators
			if (aViewType == null) {
				return null;
			}

			// This will be null if the presentation state has never been viewed
			// before. If that is the case, we
			// need to write a new indicator.
			BTOSlicePositionIndicator anIndicator = aPresentation
					.getSlicePositionIndicator();

			// If does not exist, create it.
			if (anIndicator == null) {
				// A newly created indicator is only returned; this method does not attach it to
				// the presentation state.
				anIndicator = new BTOSlicePositionIndicator(aViewType);
			}

			// Set the slice position information in the indicator.
			int aCurrentFrameNumber = aCurrentImageFrame.getFrameNumber();
			double aSliceThickness = aCurrentImage
					.getSliceThickness(aCurrentFrameNumber);
			double aSlicePos = BTOUtilities.getRelativeSlicePosition(
					aCurrentImage, aCurrentFrameNumber, aViewType);

			/* The SR provides slice thickness / position values as fractions
			 * of the stackDepth, but we need them as fractions of the 
			 * Dview dimension. These dimensions are always orthogonal to the
			 * view dimension, so to get correct results we can just divide
			 * the values we've been given by the stackDepth value.
			 */
			Double aStackDepth = aCurrentImage.getStackDepth();
			// Returning here leaves an indicator taken from the presentation state unchanged,
			// because nothing has been set on it yet.
			if (aStackDepth == null) {
				return null;
			}

			// Both values become fractions of the stack depth. For example, position 25 and
			// thickness 1 with depth 50 give 0.5 and 0.02.
			anIndicator.setSlicePosition(aSlicePos / aStackDepth);
			anIndicator.setSliceThickness(aSliceThickness / aStackDepth);

			anIndicator.setSliceNumber(aCurrentFrameNumber + 1); // We want it
																	// to show
																	// N / Total
																	// where N
																	// starts at 1

			anIndicator.setNumSlices(aCurrentImage.getNumberOfFrames());
			anIndicator.setViewType(aViewType);
			// Laterality is written directly, without notifying listeners, unlike the view type,
			// position and thickness setters.
			anIndicator.itsLaterality = aCurrentImage
					.getLaterality(aCurrentFrameNumber);

			return anIndicator;
		}

		return null;
	}

	/**
	 * @return the indicator's current view type.
	 */
	public synchronized BTOUtilities.IndicatorViewType getViewType() {
		return itsViewType;
	}

	/**
	 * @return the indicator's current view type.
	 */
	public synchronized String getViewTypeString() {
		return itsViewType.toString();
	}

	/**
	 * Sets the indicator's current view type.
	 * 
	 * @exception IllegalArgumentException
	 *                if theViewType is null.
	 */
	public void setViewType(BTOUtilities.IndicatorViewType theViewType) {
		if (theViewType == null) {
			throw new IllegalArgumentException("ViewType cannot be null");
		}

		// The flag carries the result out of the lock so that notifyListener runs without holding
		// this monitor.
		boolean aNeedToNotify = false;
		synchronized (this) {
			if (!theViewType.equals(itsViewType)) {
				itsViewType = theViewType;
				aNeedToNotify = true;
			}
		}
		// Put notification outside of synchronized block to avoid
		// synchronization problems.
		if (aNeedToNotify) {
			notifyListener("Update");
		}
	}

	/**
	 * @return the current relative slice position in the image view. A 0 value
	 *         means that the position is at the left or top of the view, while
	 *         1.0 is at the right or bottom of the view, depending on the view
	 *         orientation.
	 */
	public synchronized double getSlicePosition() {
		return itsSlicePosition;
	}

	/**
	 * @return the current relative slice thickness with respect to the view (as
	 *         fraction of full image width or height for each view
	 *         respectively).
	 */
	public synchronized double getSliceThickness() {
		return itsSliceThickness;
	}

	/**
	 * @return the current slice number
	 */
	public synchronized int getSliceNumber() {
		return itsSliceNumber;
	}

	/**
	 * Sets the current slice number.
	 * 
	 */
	public synchronized void setSliceNumber(int theValue) {
		// Unlike the position and thickness setters, this setter does not notify listeners.
		itsSliceNumber = theValue;
	}

	/**
	 * @return the number of slices
	 */
	public synchronized int getNumSlices() {
		return itsNumSlices;
	}

	/**
	 * Sets the number of slices in the series.
	 * 
	 * @param theValue
	 */
	public synchronized void setNumSlices(int theValue) {
		// No listener notification is sent here either.
		itsNumSlices = theValue;
	}

	/**
	 * @return a String representing the current slice number and number of
	 *         slices in the series.
	 */
	public synchronized String getSliceNumberString() {
		return String.valueOf(itsSliceNumber) + " / "
				+ String.valueOf(itsNumSlices);
	}

	/**
	 * @return the size of this indicator, as a Point, where x is the width and
	 *         y is the height. The indicator's current size is calculated using
	 *         the given Viewer.
	 */
	public synchronized Point getSize(
			IPSOverlayInterface theIPSOverlayInterface) {
		Dimension aDrawingAreaSize = this
				.getDrawingAreaSize(theIPSOverlayInterface);

		// Compute size as fraction of smallest dimension between width and
		// height of the viewer.
		int minWindowDimension = Math.min(aDrawingAreaSize.width,
				aDrawingAreaSize.height);
		// The size is 7% of the smaller drawing-area side, clamped to 50..100 pixels. For example,
		// 1000x800 gives 56 wide and 70 high, and a 400-pixel side gives 28, which is raised to 50
		// (62 high). The extra 25% in height leaves room for the slice count text.
		int aSize = (int) (0.07 * minWindowDimension);

		// Apply max and min size limits.
		if (aSize < itsMinSize) {
			aSize = itsMinSize;
		}
		if (aSize > itsMaxSize) {
			aSize = itsMaxSize;
		}

		// Add some space for the count display in the y-direction
		return new Point(aSize, (int) (1.25 * aSize));
	}

	/**
	 * @return a clone of the center of the indicator, expressed as relative
	 *         screen coordinates from 0 to 1.0. Each direction is considered 0
	 *         to 1, independently. The reference is to the top-left corner of
	 *         the viewer in which the indicator is drawn.
	 */
	public synchronized Point2D.Double getLocation() {
		return (Point2D.Double) itsLocation.clone();
	}

	/**
	 * @return the location of the top-left corner of bounding square of this
	 *         indicator.
	 */
	public synchronized Point getLocation(IPSOverlayInterface theImageWindow) {
		return convertFractionalCoordsToScreen(itsLocation, theImageWindow);
	}

	/**
	 * Sets the screen location of this indicator.
	 * 
	 * @param theLocation
	 *            the new center location of the indicator, expressed as
	 *            fractional coordinates relative to the current window. If this
	 *            value is null, uses default value.
	 * @param theConstrain
	 *            if true, the location is constrained between 0 and 1 for each
	 *            axis. If false, the indicator may be placed outside of the
	 *            window.
	 * @param thePersist
	 *            if true, then the location is persisted across sessions.
	 * @param theEdge
	 *            defines which edge is the posterior edge.
	 */
	public void setLocation(Point2D theLocation, boolean theConstrain,
			boolean thePersist, int theEdge) {
		// A null location resets to the same lower-center default as the constructor. Otherwise a
		// new point is built, so the caller's object is never stored.
		Point2D.Double aNewLocation = theLocation == null ? new Point2D.Double(
				0.5, 1.0) // Use default location
				: new Point2D.Double(theLocation.getX(), theLocation.getY());

		// Without constraining, fractions outside 0..1 are kept and the indicator can be placed
		// off the window.
		if (theConstrain) {
			if (aNewLocation.x < 0.0) {
				aNewLocation.x = 0.0;
			}
			if (aNewLocation.y < 0.0) {
				aNewLocation.y = 0.0;
			}
			if (aNewLocation.x > 1.0) {
				aNewLocation.x = 1.0;
			}
			if (aNewLocation.y > 1.0) {
				aNewLocation.y = 1.0;
			}
		}

		boolean aNeedToNotify = false;
		synchronized (this) {
			// Point2D.equals compares exact coordinates, so the preference is written and
			// listeners are notified only when the location really changes.
			if (!aNewLocation.equals(itsLocation)) {
				itsLocation = aNewLocation;
				aNeedToNotify = true;
				if (thePersist){
					// The persisted value has the form "x,y,L" or "x,y,R", for example
					// "0.5,1.0,L". Only edge value 3 gives L; every other value gives R.
					StringBuilder builder = new StringBuilder();
					builder.append(itsLocation.getX());
					builder.append(",");
					builder.append(itsLocation.getY());
					builder.append(",");
					// Edge value 3 is the left edge
					if (theEdge == 3) {
						builder.append("L");
					} else {
						builder.append("R");
					}
					PreferenceManager.getInstance().setPreference(
							"slicePosIndicatorLocation", builder.toString());
				}
			}
		}
		// Put notification outside of synchronized block to avoid
		// synchronization problems.
		if (aNeedToNotify) {
			notifyListener("Update");
		}
	}

	/**
	 * Sets the relative position of the slice in the image view: A value of 0
	 * indicates a position at the left for CC view and top for ML view, while
	 * a value of 1.0 indicates the right or bottom, respectively.
	 */
	public void setSlicePosition(double theSlicePosition) {
		boolean aNeedToNotify = false;
		synchronized (this) {
			// Values are compared with itsFloatTolerance through VectorMath. Only when they are
			// reported unequal is the position stored and "Update" sent, which avoids notifying on
			// negligible changes.
			if (!VectorMath.significantEqualsWithPrecision(theSlicePosition,
					itsSlicePosition, itsFloatTolerance)) {
				itsSlicePosition = theSlicePosition;
				aNeedToNotify = true;
			}
		}
		// Put notification outside of synchronized block to avoid
		// synchronization problems.
		if (aNeedToNotify) {
			notifyListener("Update");
		}
	}

	/**
	 * Sets the relative slice thickness in the view.
	 * 
	 * @param theSliceThickness
	 *            a fractional measure of the view breadth.
	 * @exception IllegalArgumentException
	 *                if theSliceThickness is less than zero.
	 */
	public synchronized void setSliceThickness(double theSliceThickness) {
		// Zero is accepted, and it is the constructor default. NaN also passes this check, because
		// NaN < 0 is false.
		if (theSliceThickness < 0) {
			throw new IllegalArgumentException(
					"Invalid slice thickness passed to SlicePositionIndicator.setSliceThickness: "
							+ theSliceThickness);
		}

		boolean aNeedToNotify = false;
		synchronized (this) {
			if (!VectorMath.significantEqualsWithPrecision(theSliceThickness,
					itsSliceThickness, itsFloatTolerance)) {
				itsSliceThickness = theSliceThickness;
				aNeedToNotify = true;
			}
		}
		if (aNeedToNotify) {
			notifyListener("Update");
		}
	}

	/**
	 * @return a Rectangle in screen coordinates, representing the current image
	 *         position and slice thickness. Both values, which are relative to
	 *         the view dimension, must be between 0 and 1. If the slice
	 *         position is less than 0, returns an empty Rectangle. If the view
	 *         type is unknown, this method throws an IllegalStateException.
	 */
	public synchronized Rectangle getSlicePositionBar(
			IPSOverlayInterface theIPSOverlayInterface) {
		// A negative position yields an empty rectangle at the origin, not translated to the
		// indicator, so hit tests against it fail.
		if (itsSlicePosition < 0) {
			return new Rectangle(0, 0, 0, 0);
		}

		int aBorderThickness = this.getThickness();
		// Get the location of the indicator and the size of its internal
		// drawing area.
		Point anIndicatorTopLeft = this.getLocation(theIPSOverlayInterface);

		Point anIndicatorSize = getSize(theIPSOverlayInterface);
		// Each side loses the border plus one pixel. Both components come from the indicator
		// width, so the inner area is square; the extra height from getSize is not part of it. For
		// example, size 56 with border 2 gives a 50x50 area.
		Point aDwgAreaSize = new Point(anIndicatorSize.x - 2
				* (aBorderThickness + 1), anIndicatorSize.x - 2
				* (aBorderThickness + 1));

		if (itsViewType.equals(BTOUtilities.IndicatorViewType.CC)) {
			// Calculate absolute location and slice thickness.
			double aSliceCenter = aDwgAreaSize.x * itsSlicePosition;
			double aSliceThickness = aDwgAreaSize.x * itsSliceThickness;

			// Calculate the current slice bar.
			int aBarTop = aBorderThickness + 1;
			int aBarBottom = aBarTop + aDwgAreaSize.y - 2;
			int aBarLeft = 1 + aBorderThickness
					+ (int) Math.round(aSliceCenter - aSliceThickness / 2.0);
			int aBarRight = aBarLeft + (int) Math.round(aSliceThickness) - 1;
			// Constrain within borders.
			if (aBarLeft < aBorderThickness) {
				aBarLeft = aBorderThickness;
			}
			if (aBarRight >= aBorderThickness + aDwgAreaSize.x + 2) {
				aBarRight = aBorderThickness + aDwgAreaSize.x + 1;
			}
			// Check for degenerate Bar -- make at least 1 pixel wide.
			if (aBarRight < aBarLeft + 1) {
				aBarRight = aBarLeft + 1;
			}

			Rectangle aBar = new Rectangle(aBarLeft, aBarTop, (aBarRight
					- aBarLeft + 1), (aBarBottom - aBarTop + 1));
			aBar.translate(anIndicatorTopLeft.x, anIndicatorTopLeft.y);
			return aBar;

		} else if (itsViewType.equals(BTOUtilities.IndicatorViewType.ML)) {
			// Calculate absolute location and slice thickness.
			double aSliceCenter = aDwgAreaSize.y * itsSlicePosition;
			double aSliceThickness = aDwgAreaSize.y * itsSliceThickness;

			// Calculate the current slice bar.
			int aBarLeft = aBorderThickness + 2;
			int aBarRight = aBarLeft + aDwgAreaSize.x - 2;

			int aBarTop = 1 + aBorderThickness
					+ (int) Math.round(aSliceCenter - aSliceThickness / 2.0);
			int aBarBottom = aBarTop + (int) Math.round(aSliceThickness) - 1;
			// Constrain within borders.
			if (aBarTop < aBorderThickness) {
				aBarTop = aBorderThickness;
			}
			if (aBarBottom >= aBorderThickness + aDwgAreaSize.y + 2) {
				aBarBottom = aBorderThickness + aDwgAreaSize.y + 1;
			}
			// Check for degenerate Bar -- make at least 1 pixel wide.
			if (aBarBottom < aBarTop + 1) {
				aBarBottom = aBarTop + 1;
			}

			Rectangle aBar = new Rectangle(aBarLeft, aBarTop, (aBarRight
					- aBarLeft + 1), (aBarBottom - aBarTop + 1));
			aBar.translate(anIndicatorTopLeft.x, anIndicatorTopLeft.y);
			return aBar;

		} else {
			throw new IllegalStateException(
					"Unknown ViewType in SlicePositionIndicator.getSliceBar");
		}
	}

	/**
	 * @return 'true' if the given point lies inside of this object's
	 *         square. Expects the point expressed in screen coordinates.
	 */
	public synchronized boolean isSelected(Point thePoint,IPSOverlayInterface theIPSOverlayInterface) {
		Point aLocation = getLocation(theIPSOverlayInterface);
		Point aSize = getSize(theIPSOverlayInterface);
		// The box includes the extra height reserved for the slice count, so clicks on the count
		// also select the indicator.
		Rectangle aBoundingBox = new Rectangle(aLocation.x, aLocation.y,
				aSize.x, aSize.y);
		return aBoundingBox.contains(thePoint);
	}

	/**
	 * @return 'true' if the given point lies on the image position bar. Expects
	 *         the point expressed in screen coordinates.
	 * @see #getSlicePositionBar
	 */
	public synchronized boolean isSliceBarSelected(Point thePoint,IPSOverlayInterface theIPSOverlayInterface) {
		// The point must first lie inside the indicator's bounding box, so the grown tolerance
		// never reaches beyond the indicator.
		if (!isSelected(thePoint,theIPSOverlayInterface)) {
			return false;
		}

		// Fixed selection tolerance in pixels.
		int aTolerance = 2;

		// Expand the bounding box of the slice bar and test membership.
		Rectangle aBoundingBox = getSlicePositionBar(theIPSOverlayInterface);
		// The tolerance grows only along the axis the bar moves on. Any type other than CC is
		// treated as ML here.
		if (itsViewType == BTOUtilities.IndicatorViewType.CC) {
			aBoundingBox.grow(aTolerance, 0);
		} else {
			aBoundingBox.grow(0, aTolerance);
		}
		return aBoundingBox.contains(thePoint);
	}

	/**
	 * Converts the given screen location (expressed as fractional coordinates
	 * independently between 0 and 1) into a Point.
	 * 
	 * @return the Point corresponding to the coordinates. 0,0 is at top left
	 *         corner.
	 */
	public synchronized Point convertFractionalCoordsToScreen(
			Point2D theFractionalCoords,
			IPSOverlayInterface theIPSOverlayInterface) {
		Point aSize = getSize(theIPSOverlayInterface);
		Dimension aDrawingAreaSize = getDrawingAreaSize(theIPSOverlayInterface);

		// Fractions are scaled over the drawing area minus the indicator size, so 1.0 puts the
		// indicator's far edge flush with the area's edge. For example, width 1000 and size 56 map
		// x = 0.5 to 472. The default (0.5, 1.0) therefore sits at the lower center, fully
		// visible.
		int aX = (int) Math.round(theFractionalCoords.getX()
				* (aDrawingAreaSize.width - aSize.x));
		int aY = (int) Math.round(theFractionalCoords.getY()
				* (aDrawingAreaSize.height - aSize.y));
		return new Point(aX, aY);
	}

	/**
	 * Converts the given screen location (expressed as screen coordinates) to
	 * fractional coordinates independently between 0 and 1.
	 * 
	 * @return a new Point2D.Double
	 */
	public synchronized Point2D.Double convertScreenCoordsToFractional(
			Point theScreenCoords, IPSOverlayInterface theIPSOverlayInterface) {
		Point aSize = getSize(theIPSOverlayInterface);
		Dimension aDrawingAreaSize = getDrawingAreaSize(theIPSOverlayInterface);
		// This is the inverse of convertFractionalCoordsToScreen. If the drawing area is no larger
		// than the indicator, the divisor is zero or negative, and double division gives infinity,
		// NaN or a negative fraction rather than throwing.
		double aX = theScreenCoords.getX()
				/ (aDrawingAreaSize.width - aSize.x);
		double aY = theScreenCoords.getY()
				/ (aDrawingAreaSize.height - aSize.y);
		return new Point2D.Double(aX, aY);
	}

	/**
	 * @return the drawable area within a given viewer, taking into account the
	 *         viewer's border size.
	 */
	public synchronized Dimension getDrawingAreaSize(
			IPSOverlayInterface theIPSOverlayInterface) {
		Rectangle aBounds = theIPSOverlayInterface.getBounds();

		int aWidth = aBounds.width;
		int aHeight = aBounds.height;

		int aBorderThickness = 0;

		if (theIPSOverlayInterface instanceof ImageWindow) {
			Border aBorder = ((ImageWindow) theIPSOverlayInterface).getBorder();

			if (aBorder instanceof LineBorder) {
				aBorderThickness = ((LineBorder) aBorder).getThickness();
			}
		}

		// The border is removed from both sides. Only a LineBorder on an ImageWindow is counted;
		// any other border or overlay counts as zero.
		return new Dimension(aWidth - 2 * aBorderThickness, aHeight - 2
				* aBorderThickness);
	}

	/**
	 * A String representing the layer in which annotations of this class should
	 * be drawn.
	 */
	public static String getLayerName() {
		return "AM_SLICE_POS";
	}

	/**
	 * @return a string representation of the indicator state.
	 */
	public synchronized String toString() {
		StringBuffer aToString = new StringBuffer();
		aToString.append(this.getClass().getName() + " [");
		aToString.append(" Type  :" + itsViewType.toString());
		aToString.append(" , Location  :" + itsLocation.toString());
		aToString.append(" , Slice Position  :" + itsSlicePosition);
		aToString.append(" , Slice Thickness  :" + itsSliceThickness);

		return (aToString.toString());
	}

	public Annotation clone() {
		return null;
	}

	/**
	 * Read the component from XML save state.
	 */
	public void readXML(Node theXmlNode) {
	}

	/**
	 * Save the component's state out to XML.
	 */
	public void writeXML(XMLPrintStream thePrintStream) {
	}

	/**
	 * This flag allows us to turn on X marker instead of ML marker we could, of
	 * course turn orientation marker off completely
	 * 
	 * @return boolean
	 */
	public boolean isMLOrientationIndicatorSet() {
		return this.isOrientationIndicator;

	}

	/**
	 * @return the itsLaterality
	 */
	public String getPosteriorEdge() {
		return itsLaterality;
	}

}
