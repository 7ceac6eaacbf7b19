package com.torvodor.viewer.render3d.annotations;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * This is the base class for 3D annotations. The default render, hit-test and XML methods do
 * nothing or return false, so a subclass must override each one it needs. The only state held here
 * is the selection flag.
 */
public abstract class ThreeDAnnotation implements XMLObject {

	/** The Logger for this class. */
	protected static Logger itsLogger = Logger
			.getLogger(ThreeDAnnotation.class);

	/** Font to use when rendering annotations. */
	protected static final Font THREEDANNOTATION_FONT = new Font("Arial",
			Font.BOLD, 12);

	//METRICS
	/** The font metrics to use when drawing text. */
	protected static final FontMetrics FONTMETRICS = Toolkit
			.getDefaultToolkit().getFontMetrics(THREEDANNOTATION_FONT);
	//half the font height, rounded.
	protected static final int LABELHEIGHT = Math
			.round(FONTMETRICS.getHeight() / 2.0f);

	//STROKES AND COLORS
	/** 3 pixel wide solid line */
	protected static final BasicStroke THICK_BASIC_STROKE = new BasicStroke(
			3.0f);
	/** 2 pixel wide solid line */
	protected static final BasicStroke THIN_BASIC_STROKE = new BasicStroke(
			2.0f);
	/** 1 pixel wide dashed line */
	final static float dash[] = { 8.0f };
	/**
	 * A single-element dash array makes the dashes and gaps equal, here 8 pixels each.
	 */
	protected static final BasicStroke DASHED_BASIC_STROKE = new BasicStroke(
			1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 8.0f, dash,
			0.0f);

	/** 1 pixel wide dotted line */
	final static float dot_dark[] = { 4.0f, 16.0f, };
	/**
	 * The faint pattern draws 1 pixel in every 17, and the dark pattern draws 4 pixels followed by
	 * a 16-pixel gap.
	 */
	final static float dot_faint[] = { 1.0f, 16.0f, };
	protected static final BasicStroke DOT_DARK_STROKE = new BasicStroke(1.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 8.0f, dot_dark, 0.0f);
	/**
	 * The field is referenced by this name, so renaming it changes every user.
	 */
	protected static final BasicStroke DOT_FAINT_STORKE = new BasicStroke(1.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 8.0f, dot_faint, 0.0f);

	/** Color to use when render the line. */
	protected static final Color THREEDANNOTATION_COLOR = Color.yellow;

	/** Color to use as the background for the measurement label. */
	protected static final Color THREEDBACKGROUND_COLOR = Color.black;

	/** If true, this annotation is currently selected for editing. */
	private boolean isSelected = false;

	/** Tolerance for floating point comparisons. **/
	protected static final double itsFloatTolerance = 0.0001;

	/**
	 * Render this annotation into the given graphics.
	 * 
	 * @param theGraphics
	 *            the Graphics onto which this annotation is painted.
	 */
	public void render(Graphics theGraphics) {
		// Needs to be implemented by sub-class.
	} // end render

	/**
	 * Accessor method that returns the value of isSelected.
	 */
	public boolean isSelected() {
		return isSelected;
	} // end isSelected

	/**
	 * Mutator method that sets the status of this measurement line segment.
	 * 
	 * @param theSelection
	 *            if true, this measurement line segment is selected
	 */
	public void setSelected(boolean theSelection) {
		// This flag is separate from the isSelected(Point) hit tests, which never change it.
		isSelected = theSelection;
	} // end setSelected

	/**
	 * Return true if the Point theCurrentPoint is considered close enough to
	 * this annotation for it to be selected.
	 * 
	 * @param theCurrentPoint
	 *            The current point (typically the mouse location)
	 * @return True if theCurrentPoint is close to the Point, False otherwise.
	 */
	public boolean isSelected(Point theCurrentPoint) {
		// Needs to be implemented by sub-class.
		return false;
	} // end isSelected

	/**
	 * Return true if the Point theCurrentPoint is considered close enough to
	 * this annotation for it to be selected.
	 * 
	 * @param theCurrentPoint
	 *            The current point (typically the mouse location)
	 * @return True if theCurrentPoint is close to the Point, False otherwise.
	 */
	public boolean isSelected(Point theCurrentPoint,
			AbstractSeries3DWindow theWindow) {
		// Needs to be implemented by sub-class.
		return false;
	} // end isSelected

	/**
	 * Given a print stream, write out the XML representation of this annotation.
	 * 
	 * @param thePrintStream
	 *            The stream with which to write out the XML
	 */
	@Override
	public void writeXML(XMLPrintStream thePrintStream) {
		// Needs to be implemented by sub-class.

	} // end writeXML

	/**
	 * The supplied DOM node contains DOM information from which this annotation
	 * should be completely initialized.
	 * 
	 * @param theXmlNode
	 *            the xml node associated with this object.
	 */
	@Override
	public void readXML(Node theXmlNode) {
		// Needs to be implemented by sub-class.

	} // end readXML

	/**
	 * This method should return the name/type of this measurement line segment.
	 * 
	 * @return The name of this measurement line segment.
	 */
	@Override
	public String getNodeName() {
		// The node name is the runtime class name, so each subclass reports its own name. Renaming
		// or moving a subclass changes the name it reports.
		return getClass().getName();
	} // end getNodeName

	/**
	 * Returns true if the given point lies within a 10x10 square centred on
	 * the point to check.
	 * 
	 * @param theCurrentPoint VECTOR3D(x, y, z).
	 * @param thePointToCheck VECTOR3D(x, y, z).
	 * 
	 * @return True, if the point is within x +- 5 and y + - 5 of the point to
	 * check; False, otherwise.
	 */
	public static boolean isPointSelected(VECTOR3D theCurrentPoint, VECTOR3D thePointToCheck) {
		// static, as sometimes it is neccessary to check whether a point is
		// selected that is not part of the annotation.
		Rectangle2D.Double scLabelRect = new Rectangle2D.Double(
				thePointToCheck.x - 5.0, thePointToCheck.y - 5.0, 10.0, 10.0);
		// Rectangle2D.contains includes the left and top edges and excludes the right and bottom
		// ones. For a check point at (100,100), (95,95) selects and (105,100) does not. The z
		// value is ignored.
		return scLabelRect.contains(new Point2D.Double(theCurrentPoint.x,
				theCurrentPoint.y));
	} // end isPointSelected
	
	/**
	 * Returns true if the given point lies within a 10x10 square centred on
	 * the point to check.
	 * 
	 * @param theCurrentPoint Point(x, y).
	 * @param thePointToCheck VECTOR3D(x, y, z).
	 * 
	 * @return True, if the point is within x +- 5 and y + - 5 of the point to
	 * check; False, otherwise.
	 */
	public static boolean isPointSelected(Point theCurrentPoint, VECTOR3D thePointToCheck) {
		// static, as sometimes it is neccessary to check whether a point is
		// selected that is not part of the annotation.
		Rectangle2D.Double scLabelRect = new Rectangle2D.Double(
				thePointToCheck.x - 5.0, thePointToCheck.y - 5.0, 10.0, 10.0);
		// This uses the same half-open 10x10 square as the VECTOR3D overload, here with an integer
		// screen point.
		return scLabelRect.contains(new Point2D.Double(theCurrentPoint.x,
				theCurrentPoint.y));
	} // end isPointSelected
	
	
	/**
	 * Returns true if the point is near the perimeter of the ellipse bounded
	 * by the two given corners.
	 * 
	 * @param theStartPoint
	 *            the first corner of a diagonal
	 * @param theEndPoint
	 *            the last corner on the same diagonal as theStartPoint
	 * @return True, if the point is near the perimeter of this ellipse; False,
	 *         otherwise.
	 */
	public static boolean isEllipseSelected(VECTOR3D theStartPoint,
			VECTOR3D theEndPoint, VECTOR3D thePointToCheck) {
		// i.e. width and height
		final int aWidth = (int) Math.abs(theEndPoint.x - theStartPoint.x);
		// Width and height are truncated to int, but the corner offsets keep their fractional
		// part.
		final int aHeight = (int) Math.abs(theEndPoint.y - theStartPoint.y);
		// The selectable band runs from 5 pixels inside the ellipse to 5 pixels outside it.
		// The top-left corner takes the smaller x and y of the two corners, and width and height
		// are absolute. If
		// either side is under 10 pixels, the inner ellipse has a negative size and contains
		// nothing, so the whole outer ellipse selects.
		final double aLeft = Math.min(theStartPoint.x, theEndPoint.x);
		final double aTop = Math.min(theStartPoint.y, theEndPoint.y);
		Ellipse2D.Double innerEllipse = new Ellipse2D.Double(aLeft
				+ 5.0, aTop + 5.0,
				aWidth - 10, aHeight
						- 10);
		Ellipse2D.Double outerEllipse = new Ellipse2D.Double(aLeft
				- 5.0, aTop - 5.0,
				aWidth + 10, aHeight
						+ 10);
		// A point inside the inner ellipse is not on the perimeter band, so it does not select.
		if (outerEllipse.contains(new Point2D.Double(thePointToCheck.x,
				thePointToCheck.y))
				&& (!innerEllipse.contains(new Point2D.Double(
						thePointToCheck.x, thePointToCheck.y)))) {
			return true;
		}
		return false;
	} // isEllipseSelected

	/**
	 * Return true if the VECTOR3D thePointToCheck is considered close enough to
	 * the line between theStartPoint and theEndPoint for it to be selected.
	 * 
	 * @param theStartPoint
	 *            One end of the line
	 * @param theEndPoint
	 *            The other end of the line
	 * @param thePointToCheck
	 *            The point that we want to validate.
	 * @param theSensitivity
	 *            The distance from the line that we are checking.
	 * @return True if thePointToCheck is close to the line, False otherwise.
	 */
	protected static boolean isLineSelected(VECTOR3D thePointToCheck, VECTOR3D theStartPoint,
			VECTOR3D theEndPoint, int theSensitivity) {
		// static, as sometimes it is neccessary to check whether a point is
		// selected that is not part of the annotation.
		return PresentationStateUtils.isLineSelected( new Point(
				(int) thePointToCheck.x, (int) thePointToCheck.y), new Point(
				(int) theStartPoint.x, (int) theStartPoint.y), new Point(
				(int) theEndPoint.x, (int) theEndPoint.y), theSensitivity);
	} // isLineSelected

	/**
	 * Return true if the VECTOR3D thePointToCheck is considered close enough to
	 * the line between theStartPoint and theEndPoint for it to be selected.
	 * 
	 * @param theStartPoint
	 *            One end of the line
	 * @param theEndPoint
	 *            The other end of the line
	 * @param thePointToCheck
	 *            The point that we want to validate.
	 * @return True if thePointToCheck is close to the line, False otherwise.
	 */
	protected static boolean isLineSelected(VECTOR3D thePointToCheck, VECTOR3D theStartPoint,
			VECTOR3D theEndPoint) {
		// static, as sometimes it is neccessary to check whether a point is
		// selected that is not part of the annotation.
		return PresentationStateUtils.isLineSelected(new Point(
				(int) thePointToCheck.x, (int) thePointToCheck.y), new Point(
				(int) theStartPoint.x, (int) theStartPoint.y), new Point(
				(int) theEndPoint.x, (int) theEndPoint.y));
	} // isLineSelected

	/**
	 * Returns true if the point (x, y) is within the bounds of the specified
	 * label. The label position is a VECTOR3D(x, y, z) and the label size
	 * contains the width and height. The bounds are calculated from the
	 * starting location.
	 * 
	 * @param theThreeDPoint VECTOR3D(x, y, z).
	 * @param theLabelCoordinate VECTOR3D(x, y, z) of the label origin.
	 * @param theLabelSize Dimension(width, height) of the label.
	 * 
	 * @return True, if the point is on the position of the label; False, otherwise.
	 */
	protected static boolean isLabelSelected(VECTOR3D theThreeDPoint,
			VECTOR3D theLabelCoordinate, Dimension theLabelSize) {
		// static, as sometimes it is neccessary to check whether a point is
		// selected that is not part of the annotation.
		Rectangle2D.Double rectangle = new Rectangle2D.Double(
				(int) theLabelCoordinate.x, (int) theLabelCoordinate.y,
				theLabelSize.width, theLabelSize.height);
		// Both the label origin and the tested point are truncated to int first. The test is
		// half-open, so a point on the right or bottom edge is outside.
		return rectangle.contains((int) theThreeDPoint.x, (int) theThreeDPoint.y);
	} // end isLabelSelected
	
	/**
	 * Returns true if the point (x, y) is within the bounds of the specified
	 * label.
	 * 
	 * @param theThreeDPoint
	 *            The point to check.
	 * @param theLabelCoordinate
	 *            The origin of the label.
	 * @param theLabelSize
	 *            The width and height of the label.
	 * @return True if the point is on the label, False otherwise.
	 */
	protected static boolean isLabelSelected(VECTOR3D theThreeDPoint, Point theLabelCoordinate,
			Dimension theLabelSize) {
		// static, as sometimes it is necessary to check whether a point is
		// selected that is not part of the annotation.
		Rectangle2D.Double rectangle = new Rectangle2D.Double(
				theLabelCoordinate.x, theLabelCoordinate.y,
				theLabelSize.width, theLabelSize.height);
		// Only the tested point is truncated, because the label origin is already an integer
		// Point.
		return rectangle.contains((int) theThreeDPoint.x, (int) theThreeDPoint.y);
	} // end isLabelSelected
	
	/**
	 * Calculates and returns the 2D length of the line after projecting both
	 * volume points onto the projection plane.
	 * @param theStartPoint the starting point of the line in volume coordinates.
	 * @param theEndPoint the end point of the line in volume coordinates.
	 * @return the planar length of the projected line.
	 */
	protected double getLength(RENDER_PARAMS theRenderParam, VOLUME_DATA_PARAMS theVolumeDataParam, VECTOR3D theStartPoint, VECTOR3D theEndPoint) {
		VECTOR3D[] line = new VECTOR3D[2];
		// Spacing.x is the only spacing value passed to the projection. Only x and y of the
		// projected points enter the length.
		line[0] = hdrc3DHelpers.volume2ProjectionPlane(theStartPoint.x, theStartPoint.y, theStartPoint.z, theRenderParam.Zoom, theVolumeDataParam.Spacing.x, theRenderParam.Transform, theRenderParam.RenderImageSize);
		line[1] = hdrc3DHelpers.volume2ProjectionPlane(theEndPoint.x, theEndPoint.y, theEndPoint.z, theRenderParam.Zoom, theVolumeDataParam.Spacing.x, theRenderParam.Transform, theRenderParam.RenderImageSize);

		final double deltaX = Math.abs(line[0].x - line[1].x);
		final double deltaY = Math.abs(line[0].y - line[1].y);

		return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
	}// end getLength

	/**
	 * Calculates and returns the 2D length of the line after projecting the
	 * start point onto the projection plane.
	 * @param theStartPoint the starting point of the line in volume coordinates.
	 * @param theEndPoint the end point, already in projection plane coordinates.
	 * @return the planar length of the line.
	 */
	protected double getLength(RENDER_PARAMS theRenderParam, VOLUME_DATA_PARAMS theVolumeDataParam, VECTOR3D theStartPoint, Point theEndPoint) {
		VECTOR3D[] line = new VECTOR3D[2];
		// theEndPoint must already be in projection-plane coordinates, because only the start
		// point is projected.
		line[0] = hdrc3DHelpers.volume2ProjectionPlane(theStartPoint.x, theStartPoint.y, theStartPoint.z, theRenderParam.Zoom, theVolumeDataParam.Spacing.x, theRenderParam.Transform, theRenderParam.RenderImageSize);

		final double deltaX = Math.abs(line[0].x - theEndPoint.x);
		final double deltaY = Math.abs(line[0].y - theEndPoint.y);

		return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
	}// end getLength
	
	/**
	 * Calculates and returns the 2D length of the line between two points.
	 * The render and volume parameters are not used.
	 * @param theStartPoint the starting point of the line.
	 * @param theEndPoint the end point of the line.
	 * @return the planar length of the line.
	 */
	protected double getLength(RENDER_PARAMS theRenderParam, VOLUME_DATA_PARAMS theVolumeDataParam, Point theStartPoint, Point theEndPoint) {
		// The render and volume parameters are never read, so callers may pass null.
		final double deltaX = Math.abs(theStartPoint.x - theEndPoint.x);
		final double deltaY = Math.abs(theStartPoint.y - theEndPoint.y);

		return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
	}// end getLength
	
	/**
	 * Get the bounds of the rectangle to use as the background.
	 * 
	 * @param theText
	 *            The text we want to check the bounds against (typically the
	 *            measurement value)
	 * @return bounds the bounding box of the measurement label.
	 */
	protected Rectangle getTextBounds(String theText) {
		// Measurement gets truncated by 2 pixels...
		final int theWidth = FONTMETRICS.stringWidth(theText) + 4;
		// LABELHEIGHT is half the font height, rounded, so this can be one pixel taller than the
		// font. A height of 15 rounds 7.5 up to 8, giving 16.
		final int theHeight = 2 * LABELHEIGHT;
		Rectangle bounds = new Rectangle(0, 0, theWidth, theHeight);
		return bounds;
	} // end getTextBounds
	
	/**
	 * Maps both screen points into 3D, drops the axis with the smallest
	 * difference and returns the 2D length of the line in the remaining plane.
	 * @return the length, or null if either point has no 3D position.
	 */
	public Double get3DLineDistance(Point theStartPoint, Point theEndPoint, AbstractSeries3DWindow itsSeries3DWindow) {
		// This stays null when the window gives no 3D position for either screen point.
		Double aLineDistance = null;
		VECTOR3D v3dStartPoint = itsSeries3DWindow.get3DPoint(theStartPoint);
		VECTOR3D v3dEndPoint = itsSeries3DWindow.get3DPoint(theEndPoint);
		if (v3dStartPoint != null && v3dEndPoint != null) {
			// Coordinates are truncated to int before measuring. For example, x from 0.9 to 2.1
			// measures 2 rather than 1.2.
			Point aStartPoint = new Point((int) v3dStartPoint.x, (int) v3dStartPoint.y);
			Point aEndPoint = new Point((int) v3dEndPoint.x, (int) v3dEndPoint.y);
			
			final double aXDiff = Math.abs(v3dStartPoint.x - v3dEndPoint.x);
			final double aYDiff = Math.abs(v3dStartPoint.y - v3dEndPoint.y);
			final double aZDiff = Math.abs(v3dStartPoint.z - v3dEndPoint.z);
			// The axis with the smallest difference is dropped, checked in the order z, x, y, so a
			// tie that includes z keeps the x-y plane. For example, (0,0,0) to (3,4,1) gives
			// differences 3, 4 and 1, so z is dropped and the length is 5. If any difference is
			// NaN, no branch matches and the x-y points set above are kept.
			if (Math.min(Math.min(aZDiff, aXDiff), aYDiff) == aZDiff) {
				aStartPoint = new Point((int) v3dStartPoint.x, (int) v3dStartPoint.y);
				aEndPoint = new Point((int) v3dEndPoint.x, (int) v3dEndPoint.y);
			} else if (Math.min(Math.min(aZDiff, aXDiff), aYDiff) == aXDiff) {
				aStartPoint = new Point((int) v3dStartPoint.y, (int) v3dStartPoint.z);
				aEndPoint = new Point((int) v3dEndPoint.y, (int) v3dEndPoint.z);
			} else if (Math.min(Math.min(aZDiff, aXDiff), aYDiff) == aYDiff) {
				aStartPoint = new Point((int) v3dStartPoint.x, (int) v3dStartPoint.z);
				aEndPoint = new Point((int) v3dEndPoint.x, (int) v3dEndPoint.z);
			}
			// The Point overload of getLength ignores both parameter objects, so passing null is
			// allowed here.
			aLineDistance = getLength(null, null, aStartPoint, aEndPoint);
		}
		return aLineDistance;
	}
	
}

//end class ThreeDAnnotation
