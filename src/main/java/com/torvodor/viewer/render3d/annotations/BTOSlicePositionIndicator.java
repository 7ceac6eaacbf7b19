package com.torvodor.viewer.render3d.annotations;

import com.torvodor.client.utilities.VectorMath;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.BTOUtilities.IndicatorViewType;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Slice position indicator for a single breast tomosynthesis image: a small box holding a
 * half-ellipse, a bar marking the current slice within the slab, and orientation letters.
 */
public class BTOSlicePositionIndicator extends ThreeDAnnotation {

	public static enum EditMode {NONE, MOVE_INDICATOR, MOVE_SLICEBAR}

	public static enum Orientation {AXIAL, SAGITTAL, CORONAL}

	/** Color of the indicator background */
	private static final Color itsBackgroundColor = new Color(96, 96, 96);
	/** Color of the indicator graphic */
	private static final Color itsGraphicColor = new Color(144 ,144 ,144);
	/** Color of the text in the indicator */
	private static final Color itsTextColor = new Color(208, 208, 208);
	/** Thickness of the border around the indicator */
	private static final int itsBorderThickness = 2;
	/** BasicStroke that describes line used to stroke the indicator */
	private static final BasicStroke itsLineStroke = new BasicStroke(itsBorderThickness);

	/** Fonts for scaling */
	private static final Font itsFont1 = new Font("Arial", Font.BOLD, 12);
	private static final Font itsFont2 = new Font("Arial", Font.BOLD, 13);
	private static final Font itsFont3 = new Font("Arial", Font.BOLD, 14);

	/** Tolerance used for comparing doubles */
	private static final double itsFloatTolerance = 0.000001;
	/** Minimum and maximum size of indicator */
	private static final int itsMinSize = 50;
	private static final int itsMaxSize = 100;

	/** Stores the view type (ML or CC) of the indicator */
	private IndicatorViewType itsViewType;
	/** Stores whether the user clicked on the indicator to move the indicator or the slicebar */
	private EditMode itsEditMode;
	/** Stores the location of the indicator in normalized, fractional coords where 0,0 is the upper left corner of the image and 1,1 is the lower right  */
	private Point2D itsLocation;

	/** Indicates position of the displayed slice */
	private double itsSlicePosition;
	/** Thickness of the slice, expressed as a fraction of the total slab thickness  */
	private double itsSliceThickness;
	/** Mode indicator, determines drawing behavior of BTO slices */
	private boolean itsIsFullVolumeMode;
	private Orientation itsOrientation;

	private String laterality;

	/**
	 * Read once per instance. When true, ML-style views are labelled S/I instead of H/F, and
	 * CC-style views use M plus the image laterality instead of a fixed L/R pair.
	 */
	private final boolean isOrientationIndicator = PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("UseMLIndicatorOrientation", "MG", true);

	public BTOSlicePositionIndicator(IndicatorViewType theViewType) {
		super();
		itsViewType = theViewType;
		itsEditMode = EditMode.NONE;
		// Default placement is horizontally centred and flush with the bottom border. The
		// orientation stays null until setOrientation is called, so getViewType returns the stored
		// view type unchanged.
		itsLocation = new Point2D.Double(0.5, 1.0);
		itsSlicePosition = 0.5;
		itsSliceThickness = 0.0;
		itsIsFullVolumeMode = false;
	}

	/**
	 * If theImageSet contains a single BTO image with a known view type,
	 * construct an appropriate BTOSlicePositionIndicator.
	 * Otherwise return null.
	 * @param theImageSet    The ImageSet that has been displayed
	 */
	public static BTOSlicePositionIndicator createSlicePositionIndicatorForImageSet(ReadOnlyImageSet theImageSet) {
		// Returns null unless the set is a non-empty ImageSet in which every element references
		// the same Image object, that image is breast tomo, and a view type can be derived from
		// it.
		if (theImageSet instanceof ImageSet && !theImageSet.isEmpty()) {
			ImageSet anImageSet = (ImageSet)theImageSet;
			Image anImage = anImageSet.getImageSetElement(0).getImage();
			int imageFrameNumber = anImageSet.getImageSetElement(0).getImageFrameNumber();
			for (ImageSetElement anImageSetElement : anImageSet.getImageSetElements()) {
				// Compares by reference, so two elements holding equal but distinct Image objects
				// count as different images.
				if (anImageSetElement.getImage() != anImage) {
					// if series contains more than one image, return null
					return null;
				}
			}
			if (!anImage.isBreastTomoImage()) {
				return null;
			}
			IndicatorViewType aViewType = BTOUtilities.getIndicatorViewType(anImage);
			if (aViewType == null) {
				return null;
			}
			// If you get here, you have a reasonable, single-image BTO image to work with
			BTOSlicePositionIndicator anIndicator = new BTOSlicePositionIndicator(aViewType);
			// Laterality comes from the first element's frame only.
			anIndicator.laterality = anImage.getLaterality(imageFrameNumber);

			return anIndicator;
		}

		return null;
	}

	/**
	 * Draws the Slice Position Indicator on theGraphics.
	 *
	 */
	public void render(Graphics theGraphics, Dimension theWindowDimensions) {
		IndicatorViewType viewType = getViewType();
		// Checked before the try block, so this exception reaches the caller instead of being
		// logged.
		if (viewType != IndicatorViewType.ML && viewType != IndicatorViewType.CC) {
			throw new IllegalStateException("Unsupported view type in BTOSlicePositionIndicator.render");
		}
		Graphics2D aGraphics2D = (Graphics2D)theGraphics;
		Color anOldColor = aGraphics2D.getColor();
		Stroke anOldStroke = aGraphics2D.getStroke();

		try {
			Rectangle anIndicatorBbox = getBoundingBox(theWindowDimensions);
			aGraphics2D.setColor(itsBackgroundColor);
			aGraphics2D.fillRect(anIndicatorBbox.x, anIndicatorBbox.y, anIndicatorBbox.width, anIndicatorBbox.height);
			aGraphics2D.setColor(itsGraphicColor);
			aGraphics2D.setStroke(itsLineStroke);
			aGraphics2D.drawRect(anIndicatorBbox.x, anIndicatorBbox.y, anIndicatorBbox.width, anIndicatorBbox.height);

			// Set up the background for the graphical part of the indicator.
			Rectangle anInnerBorder = new Rectangle(anIndicatorBbox.x + itsBorderThickness, anIndicatorBbox.y + itsBorderThickness,
													anIndicatorBbox.width - 2 * itsBorderThickness, anIndicatorBbox.height - 2 * itsBorderThickness);
			aGraphics2D.setColor(itsGraphicColor);
			int x,y,startAngle = 0;
			if (viewType == IndicatorViewType.ML) {
				// Shifting the ellipse left by half its width and sweeping 180 degrees from -90
				// leaves only its right half visible. The CC branch shifts down by half the height
				// and sweeps from 0, which leaves the upper half.
				x = anInnerBorder.x - anInnerBorder.width / 2;
				y = anInnerBorder.y;
				startAngle = -90;
			} else {
				x = anInnerBorder.x;
				y = anInnerBorder.y + anInnerBorder.height / 2;
				startAngle = 0;
			}
			aGraphics2D.fillArc(x, y, anInnerBorder.width, anInnerBorder.height, startAngle, 180);

			// Outline the inner border.
			aGraphics2D.setColor(itsBackgroundColor);
			aGraphics2D.setStroke(itsLineStroke);
			aGraphics2D.drawRect(anInnerBorder.x, anInnerBorder.y,
								 anInnerBorder.width, anInnerBorder.height);

			// Paint the normalized position of the slice relative to the entire
			// slab, expressed as an empty rectangle with a thin line. Slice location is
			// expressed relatively, so a position of 0.5 indicates that the slice intersects
			// the slice of interest.

			Rectangle aSliceBar = this.getSlicePositionBar(theWindowDimensions);
			aGraphics2D.setColor(Color.black);
			aGraphics2D.drawRect(aSliceBar.x, aSliceBar.y, aSliceBar.width, aSliceBar.height);

			// Finally, paint the orientation labels in small letters.

			Font aFont = getFont(anIndicatorBbox);
			FontMetrics aFontMetrics = theGraphics.getFontMetrics(aFont);
			int aTextAscent = theGraphics.getFontMetrics(aFont).getAscent();
			aGraphics2D.setFont(aFont);
			aGraphics2D.setColor(itsTextColor);
			if (viewType == IndicatorViewType.ML) {
				float aFontX = anInnerBorder.x + 0.7f * anIndicatorBbox.width;
				float aFontY = anInnerBorder.y + 3 + aTextAscent;

				if(!isOrientationIndicator){
					String aOrientLabel = (itsOrientation == Orientation.CORONAL) ? "P" : "H";
					aGraphics2D.drawString(aOrientLabel, aFontX, aFontY);

					aOrientLabel = (itsOrientation == Orientation.CORONAL) ? "A" : "F";
					aFontY = anInnerBorder.y + anInnerBorder.height - 4;
					aGraphics2D.drawString(aOrientLabel, aFontX, aFontY);
				}else{
					String aOrientLabel = (itsOrientation == Orientation.CORONAL) ? "P" : "S";
					aGraphics2D.drawString(aOrientLabel, aFontX, aFontY);

					aOrientLabel = (itsOrientation == Orientation.CORONAL) ? "A" : "I";
					aFontY = anInnerBorder.y + anInnerBorder.height - 4;
					aGraphics2D.drawString(aOrientLabel, aFontX, aFontY);
				}
			} else {
				float aFontX = anInnerBorder.x + 5;
				float aFontY = anInnerBorder.y + 4 + aTextAscent;

				if(!isOrientationIndicator){
					aGraphics2D.drawString("L", aFontX, aFontY);
					aFontX = anInnerBorder.x + anInnerBorder.width - 5 - aFontMetrics.stringWidth("R");
					aGraphics2D.drawString("R", aFontX, aFontY);
				}else{
					// Any laterality other than "L", including null, puts M on the left and L on
					// the right.
					if("L".equalsIgnoreCase(laterality))
					{
						aGraphics2D.drawString("L", aFontX, aFontY);
						aFontX = anInnerBorder.x + anInnerBorder.width - 5 - aFontMetrics.stringWidth("M");
						aGraphics2D.drawString("M", aFontX, aFontY);
					}else{
						aGraphics2D.drawString("M", aFontX, aFontY);
						aFontX = anInnerBorder.x + anInnerBorder.width - 5 - aFontMetrics.stringWidth("L");
						aGraphics2D.drawString("L", aFontX, aFontY);
					}
				}
			}
		} catch (Exception ex) {
			// Drawing errors are logged and swallowed, so a failed render leaves a partial
			// indicator instead of breaking the repaint.
			itsLogger.error("Error while rendering BTOSlicePositionIndicator", ex);
		} finally {
			// Restores only stroke and color. The font set above stays on the caller's Graphics.
			aGraphics2D.setStroke(anOldStroke);
			aGraphics2D.setColor(anOldColor);
		}
	}

	/**
	 * Return the mode that The SPI is in (moving indicator, moving bar, or not
	 * interested in mouse clicks)
	 */
	public EditMode getEditMode() {
		return itsEditMode;
	}

	/**
	 * Return true if theMousePoint lies on the indicator or slice bar
	 *
	 * @param theMousePoint a Point in screen coordinates
	 */
	@Override
	public boolean isSelected(Point theMousePoint, AbstractSeries3DWindow theWindow) {
		// Has a side effect: each hit test overwrites the edit mode that later drag handling
		// reads.
		updateEditMode(theMousePoint, theWindow);
		return itsEditMode != EditMode.NONE;
	}

	/* (non-Javadoc)
	 * Determine where theMousePoint lies with respect to the indicator or slice bar
	 * and update itsEditMode accordingly
	 */
	public void updateEditMode(Point theMousePoint, AbstractSeries3DWindow theWindow) {
		JComponent aControl = theWindow.getRenderControl().asHdrcRenderControl();
		Dimension aWindowDimensions = new Dimension(aControl.getWidth(), aControl.getHeight());
		Rectangle anIndicatorBbox = getBoundingBox(aWindowDimensions);
		int aTolerance = itsBorderThickness;
		Rectangle aSliceBarBoundingBox = getSlicePositionBar(aWindowDimensions);
		IndicatorViewType viewType = getViewType();
		// you only want to be forgiving in one dimension or the other based on type-o-view
		if (viewType == IndicatorViewType.CC) {
			aSliceBarBoundingBox.grow(aTolerance, 0);
		} else {
			aSliceBarBoundingBox.grow(0, aTolerance);
		}
		// The bar lies inside the indicator box, so it must be tested first. Otherwise a click on
		// the bar would always select MOVE_INDICATOR.
		if (aSliceBarBoundingBox.contains(theMousePoint)) {
			itsEditMode = EditMode.MOVE_SLICEBAR;
		} else if (anIndicatorBbox.contains(theMousePoint)) {
			itsEditMode = EditMode.MOVE_INDICATOR;
		} else {
			itsEditMode = EditMode.NONE;
		}
	}

	/**
	 * Return the type of indicator to draw
	 */

	public IndicatorViewType getViewType() {
		IndicatorViewType viewType = itsViewType;
		// The displayed view type depends on the reformat orientation. ML under SAGITTAL is drawn
		// as CC, and CC under SAGITTAL or CORONAL is drawn as ML. Rendering, hit testing and bar
		// layout all use this value, never itsViewType directly.
		if (itsViewType == IndicatorViewType.ML && itsOrientation == Orientation.SAGITTAL) {
			viewType = IndicatorViewType.CC;
		}
		if (itsViewType == IndicatorViewType.CC && (itsOrientation == Orientation.SAGITTAL || itsOrientation == Orientation.CORONAL) ) {
			viewType = IndicatorViewType.ML;
		}
		return viewType;
	}

	/**
	 * Set the Orientation of this indicator
	 */
	public void setOrientation(Orientation theOrientation) {
		itsOrientation = theOrientation;
	}
    /**
     * Return true iff the indicator is in COR orientation.
     */
    public boolean isCoronal () {
        return itsOrientation == Orientation.CORONAL;
    }

	/**
	 * Set the position of the indicator, in normalized, fractional coordinates
	 *
	 * @param theLocation               A Point containing the new normalized location, where 0,0 is the upper left corner of the image and 1,1 is the lower right
	 * @param theConstrain              Optional constraint on theLocation that true iff theLocation should be constrained to lie within the image bounds <br>If this flag is false, the location is set to theLocation and can
	 *                                  extend beyond the image boundaries
	 */
	public void setLocation(Point2D theLocation, boolean theConstrain) {
		Point2D.Double aNewLocation;
		// A null location places the indicator at the top-left. The input is always copied, so
		// later changes to the caller's point do not move the indicator.
		if (theLocation == null) {
			aNewLocation = new Point2D.Double(0.0, 0.0);
		} else {
			aNewLocation = new Point2D.Double(theLocation.getX(), theLocation.getY());
		}
		if (theConstrain) {
			if (aNewLocation.x < 0) {
				aNewLocation.x = 0;
			}
			if (aNewLocation.y < 0) {
				aNewLocation.y = 0;
			}
			if (aNewLocation.x > 1) {
				aNewLocation.x = 1;
			}
			if (aNewLocation.y > 1) {
				aNewLocation.y = 1;
			}
		}
		itsLocation = aNewLocation;
	}


	/**
	 * return the position of the indicator in normalized, fractional coordinates
	 *
	 * @return a Point containing the normalized location, where 0,0 is the upper left corner of the image and 1,1 is the lower right
	 */
	public Point2D.Double getLocation() {
		// Returns a copy, so callers cannot move the indicator by mutating the result.
		return (Point2D.Double)(itsLocation.clone());
	}


	/**
	 * Sets the relative slice position.
	 *
	 * @param theSlicePosition A double between 0 and 1, the fractional position of the slice within the slab of interest
	 */
	public void setSlicePosition(double theSlicePosition) {
		// Not validated. Positions outside 0..1 are handled only by the clipping in
		// getSlicePositionBar.
		itsSlicePosition = theSlicePosition;
	}


	/**
	 * Sets the slice thickness relative to the slab thickness, and the slab mode so that we can make slight adjustments as necessary to draw the slice bar
	 *
	 * @param theSliceThickness  A double between 0 and 1, the fractional thickness of the slice relative to the slab of interest
	 * @param theIsFullVolumeMode A boolean that indicates if the visible volume is in full volume mode
	 */
	public void setSliceThickness(double theSliceThickness, boolean theIsFullVolumeMode) {
		// Zero is accepted and still draws a one-pixel bar.
		if (theSliceThickness < 0) {
			throw new IllegalArgumentException("Invalid slice thickness passed to SlicePositionIndicator.setSliceThickness: " + theSliceThickness);
		}
		itsSliceThickness = theSliceThickness;
		itsIsFullVolumeMode = theIsFullVolumeMode;
	}

	public double getSliceThickness() {
		return itsSliceThickness;
	}

	/**
	 * Return a Rectangle that describes the indicator bounding box
	 */
	public Rectangle getBoundingBox(Dimension theWindowDimensions) {
		Point aTopLeft = convertFractionalCoordsToScreen(itsLocation, theWindowDimensions);
		Dimension aSize = getSize(theWindowDimensions);
		return new Rectangle(aTopLeft.x, aTopLeft.y, aSize.width, aSize.height);
	}

	/**
	 * Return a Rectangle that represents the boundaries of the slice position bar
	 */
	private Rectangle getSlicePositionBar(Dimension theWindowDimensions) {
		Point aTopLeftPoint = convertFractionalCoordsToScreen(itsLocation, theWindowDimensions);
		Dimension aSize = getSize(theWindowDimensions);
		Dimension aDrawingAreaSize = new Dimension(aSize.width - 2 * itsBorderThickness, aSize.height - 2 * itsBorderThickness);
		Rectangle aClipper = getBoundingBox(theWindowDimensions);
		aClipper.grow(-itsBorderThickness, -itsBorderThickness);

		if (itsIsFullVolumeMode) {
			// In full volume mode the whole volume is visible, so the bar fills the inner area.
			return aClipper;
		}

		// behave differently for CC views vs. ML views
		Rectangle aBar;
		IndicatorViewType viewType = getViewType();
		if (viewType.equals(IndicatorViewType.CC)) {
			// pixels, more or less equivalent to slice thickness.
			int aBarHeight = (aDrawingAreaSize.height - 1) - 2;
			// Example: indicator size 56 gives a 52x52 drawing area. With thickness 0.1 and
			// position 0.5, width = round(0.1*51) = 5 and x offset = round(0.45*51) = 23, so the
			// bar is centred on the slice position.
			int aBarWidth = (int)Math.round(itsSliceThickness * (aDrawingAreaSize.width - 1));
			// the bar is at least one pixel wide
			if (aBarWidth < 1) {
				aBarWidth = 1;
			}

			// add 1 to y to move it down from the top of the drawing space
			int aBarY = aTopLeftPoint.y + 2 + 1;
			int aBarX = aTopLeftPoint.x + 2 + (int)Math.round((itsSlicePosition - (itsSliceThickness / 2.0)) * (aDrawingAreaSize.width - 1));
			aBar = new Rectangle(aBarX, aBarY, aBarWidth, aBarHeight);
		} else if (viewType.equals(IndicatorViewType.ML)) {
			// pixels, more or less equivalent to slice thickness.
			int aBarWidth = (aDrawingAreaSize.width - 1) - 2;
			int aBarHeight = (int)Math.round(itsSliceThickness * (aDrawingAreaSize.height - 1));
			// the bar is at least one pixel high
			if (aBarHeight < 1) {
				aBarHeight = 1;
			}
			// add 2 to x to move it right from the left edge of the drawing space
			int aBarX = aTopLeftPoint.x + 2 + 2;
			int aBarY = aTopLeftPoint.y + 2 + (int)Math.round((itsSlicePosition - (itsSliceThickness / 2.0)) * (aDrawingAreaSize.height - 1));
			aBar = new Rectangle(aBarX, aBarY, aBarWidth, aBarHeight);
		} else {
			throw new IllegalStateException("Unknown ViewType in SlicePositionIndicator.getSliceBar");
		}
		// Bars at the slab ends extend past the inner border and are trimmed here. For example,
		// position 0 loses the half of the bar left of the border.
		aBar = aBar.intersection(aClipper);  // keep the bar within the clipper area

		return aBar;
	}

	/**
	 * Return a Dimension that describes the indicator size
	 */
	public Dimension getSize(Dimension theWindowDimensions) {
		int minWindowDimension = Math.min(theWindowDimensions.width, theWindowDimensions.height);
		// Scales with the smaller window side and is clamped to 50..100. Example: a 1000x800
		// window gives 0.07*800 = 56. Windows under about 715 px give 50, and windows over about
		// 1430 px give 100.
		int aSize = (int)(0.07 * minWindowDimension);
		if (aSize < itsMinSize) {
			aSize = itsMinSize;
		}
		if (aSize > itsMaxSize) {
			aSize = itsMaxSize;
		}
		return new Dimension(aSize, aSize);
	}

	public int getBorderThickness() {
		return itsBorderThickness;
	}

	/**
	 * Return a Point containing the absolute (screen) coordiates that correspond to theFractionalCoords
	 *
	 * Note that the fractional coordinate corresponds to the upper left corner of this indicator
	 *
	 * @param theFractionalCoords A Point2D containing the normalized coordinates of the mouse click in a range from (0,0) to (1,1) where 0,0 is the upper left corner of the volume
	 * @param theWindowDimensions
	 */
	public Point convertFractionalCoordsToScreen(Point2D theFractionalCoords, Dimension theWindowDimensions) {
		Dimension aSize = getSize(theWindowDimensions);
		Dimension aDrawingAreaSize = getDrawingAreaSize(theWindowDimensions);
		// The fraction spans only the free travel (drawing area minus indicator size), so 1.0
		// places the box flush against the far border. Example: 1000x800 window, size 56, drawing
		// area 996x796. Location (0.5, 1.0) gives (2+470, 2+740) = (472, 742), and the box bottom
		// lands at 798.
		int aX = itsBorderThickness + (int)Math.round(theFractionalCoords.getX() * (aDrawingAreaSize.width - aSize.width));
		int aY = itsBorderThickness + (int)Math.round(theFractionalCoords.getY() * (aDrawingAreaSize.height - aSize.height));

		return new Point(aX, aY);
	}

	/**
	 * Return a Point2D that contains the location of theScreenCoords, in normalized 0->1 coordinates.
	 *
	 * Note that the fractional coordinate corresponds to the upper left corner of this BTOSlicePositionIndicator
	 *
	 * @param theScreenCoords Mouse click in screen coordinates
	 */
	public Point2D.Double convertScreenCoordsToFractional(Point theScreenCoords, Dimension theWindowDimensions) {
		Dimension aSize = getSize(theWindowDimensions);
		Dimension aDrawingAreaSize = getDrawingAreaSize(theWindowDimensions);
		// Inverse of convertFractionalCoordsToScreen. The result is not clamped, so points beyond
		// the travel range give values below 0 or above 1.
		double aX = (theScreenCoords.getX() - itsBorderThickness) / (double)(aDrawingAreaSize.width - aSize.width);
		double aY = (theScreenCoords.getY() - itsBorderThickness) / (double)(aDrawingAreaSize.height - aSize.height);

		// Snaps values within the tolerance of 0 or 1, so a round trip through integer screen
		// coordinates can still land exactly on an edge.
		if (VectorMath.significantEqualsWithPrecision(aX, 0.0, itsFloatTolerance)) {
			aX = 0.0;
		}
		if (VectorMath.significantEqualsWithPrecision(aY, 0.0, itsFloatTolerance)) {
			aY = 0.0;
		}
		if (VectorMath.significantEqualsWithPrecision(aX, 1.0, itsFloatTolerance)) {
			aX = 1.0;
		}
		if (VectorMath.significantEqualsWithPrecision(aY, 1.0, itsFloatTolerance)) {
			aY = 1.0;
		}
		return new Point2D.Double(aX, aY);
	}

	/** Return a Dimension that describes the usable drawing area of the window  */
	private Dimension getDrawingAreaSize(Dimension theWindowDimensions) {
		return new Dimension(theWindowDimensions.width - 2 * itsBorderThickness, theWindowDimensions.height - 2 * itsBorderThickness);
	}

	private Font getFont(Rectangle theIndicatorBBox) {
		// Indicator widths are always 50..100, so 50-55 px uses 12 pt, 56-71 px uses 13 pt and 72
		// px or more uses 14 pt.
		if (theIndicatorBBox.width < 56) {
			return itsFont1;
		}
		if (theIndicatorBBox.width < 72) {
			return itsFont2;
		}
		return itsFont3;
	}

	/**
	 * Return the depth of the current stack of images in mm, along the
	 * axis given by the window's base orientation.
	 *
	 * @param aVolumeDataParams
	 */

	public double getStackDepthForSliceIndicator(VOLUME_DATA_PARAMS aVolumeDataParams,AbstractSeries3DWindow theWindow) {
		// Depth is voxel count times spacing along the stacking axis. For example, 60 slices at
		// 1.0 mm give 60 mm. Any orientation other than sagittal or coronal uses z.
		double aStackDepth =1.0;
		if (theWindow.getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION) {
			aStackDepth = aVolumeDataParams.Dimension.x * aVolumeDataParams.getSpacing().x;
		} else if (theWindow.getBaseOrientation() == RenderControl.CORONAL_ORIENTATION) {
			aStackDepth = aVolumeDataParams.Dimension.y * aVolumeDataParams.getSpacing().y;
		} else {
			aStackDepth = aVolumeDataParams.Dimension.z * aVolumeDataParams.getSpacing().z;
		}
		return aStackDepth;
	}
}
