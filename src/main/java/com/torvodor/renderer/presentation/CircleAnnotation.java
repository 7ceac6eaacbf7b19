package com.torvodor.renderer.presentation;

import com.torvodor.presentation.usregions.USRegionMeasurementUtil;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.marktation.BreastMarktation;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.image.ERMFBasedLengthMeasurement;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class CircleAnnotation extends Annotation{

	private static final Logger itsLogger = Logger.getLogger(CircleAnnotation.class);
	/**
	 * This is in screen pixels, since the marker rectangle is built around the center's screen
	 * position.
	 */
	public static final int MARKER_RADIUS = 14;
	private static final int THICKNESS_LOW = 3;
	private static final int THICKNESS_MEDIUM = 5;
	private static final int THICKNESS_HIGH = 6;

	private Point itsBoundingBoxUpperLeftPoint;
	private Point itsBoundingBoxLowerRightPoint;
	private String itsLabel;
	private Point itsLabelCoordinate;
	private boolean itsLabelAnchor;
	private boolean itsLabelHighlight;
	private boolean itsIsHighlight;
	private boolean itsIsBoundsPointHighlight;
	private Point itsLabelAnchorPoint;
	private Rectangle itsLabelBoundingBox;  //tracks the position of the label bounding box in image coordinates
	private boolean isWithLabelMode;
	private boolean itsIsPointSelected;  //indicates that the annotation has been selected by selection by being clicked or rubber band selection

	//Points which are used to store the highlight point of the end points in image coordinates
	//They are highlighted on mouse entry so the user can see which end point is selected
	private Point itsAnchorHighlightPoint = new Point();
	private Point itsBoundsHighlightPoint = new Point();

	//Boolean to keep track if the end points should be drawn highlighted at the vertices
	//They are not drawn when the annotation is not selected and re-appear when the annotation is selected
	private boolean itsDisplayEndPoints;  
	
	private Point itsCenterPoint;
    protected boolean itsIsCenterPointVisible;
    
	/**
	 * This stores an ordinal of LabelBoundingBoxFormat, so reordering that enum changes the
	 * meaning of stored values.
	 */
	private int itsAnnotationFormat = LabelBoundingBoxFormat.SOLID.ordinal();

	private int itsLabelBoundingBoxThickness = 2;
	
	/**
	 * The markerCircleBoundingRectangle maps to the circle, with the
	 * MARKER_RADIUS
	 */
	private Rectangle itsMarkerCircleBoundingRectangle;

	/**
	 * The markerCircleLabelRectangle maps to a rectangle exactly large enough
	 * to contain the label from the marker box (usually a number)
	 */
	private Rectangle itsMarkerLabelBoundingRectangle;

	/**
	 * indicates whether the label should be displayed when the annotation is in
	 * the marker mode
	 */
	private boolean isLabelVisibile = true;

	/**
	 * indicates the number to be displayed for the annotation in the marker
	 * mode.
	 */
	private String itsMarkerLabel;

	/**
	 * represents the circle annotation color in RGB format.
	 */
	private int[] itsAnnotationColorInRGB;
	
	private Image itsImage;
	private int itsFrameNumber;
	/**
	 * The enumeration specifying the formats of the bounding box for the label
	 */
	public enum LabelBoundingBoxFormat { SOLID, DASH, DOT;}

	/** The <code>DecimalFormat</code> for formatting the circle label. */
	private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>() {
		@Override
		protected DecimalFormat initialValue() {
			return new DecimalFormat("#.##");
		}
	};

	public static final String AMLAYER_CIRCLE = "AM_CIRCLE";

	/**
	 * Creates a new circle annotation object.
	 * 
	 * @param theIsWithLabelMode
	 *            Mode indicates if the circle anntotation has label associated
	 *            with it.
	 * @param theImage
	 *            Image associated with the circle annotation.
	 * @param theFrameNumber
	 *            Frame number.
	 * @param theAnchorHighlightPoint
	 *            Anchor point in the image
	 */
	public CircleAnnotation(boolean theIsWithLabelMode,
			Image theImage, int theFrameNumber, Point theAnchorHighlightPoint,
			Marktation theMarktation) {
				
		super(theMarktation,theImage,theFrameNumber);

		// A null anchor leaves both corners and the center null. Methods that compute midpoints,
		// the bounds test in move, clone and snapshot all dereference them, so the corners must be
		// set before any of those run.
		if (theAnchorHighlightPoint != null) {
			itsBoundingBoxUpperLeftPoint = new Point(
					theAnchorHighlightPoint.x, theAnchorHighlightPoint.y);
			itsBoundingBoxLowerRightPoint = new Point(
					theAnchorHighlightPoint.x, theAnchorHighlightPoint.y);
			itsAnchorHighlightPoint = new Point(
					theAnchorHighlightPoint.x, theAnchorHighlightPoint.y);
			
			// Both corners start at the anchor, so the circle has zero size and its center is the
			// anchor until the second bounds point is set.
			itsCenterPoint = new Point();
			// Integer division truncates: corners at x 10 and 15 give a center x of 12.
			itsCenterPoint.x = (itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) / 2;
			itsCenterPoint.y = (itsBoundingBoxUpperLeftPoint.y + itsBoundingBoxLowerRightPoint.y) / 2;
		}

		setDisplayEndPoints(false);

		itsLabelBoundingBox = new Rectangle();
		itsLabelAnchorPoint = new Point();
		itsLabel = ""; // No label initially
		isWithLabelMode = theIsWithLabelMode;
		itsImage = theImage;
		itsFrameNumber = theFrameNumber;
	}

	/**
	 * Creates a new <code>CircleAnnotation</code> with the specified
	 * parameters.
	 * 
	 * @param theBoundingBoxUpperLeftPoint
	 *            Anchor Point for the <code>CircleAnnotation</code>.
	 * @param theBoundingBoxLowerRightPoint
	 *            Lower Right Bound Point for the bounding box of the circle.
	 * @param theLabel
	 *            Label for the circle annotation.
	 * @param isLabelAnchor
	 *            Indicates if the label is anchored to the circle annotation or
	 *            not.
	 * @param theLabelAnchorPoint
	 *            Label Anchor Point for the circle annotation.
	 * @param theLabelBoundingBox
	 *            Bounding box of the label of the circle annotation.
	 * @param theImage
	 *            Image associated with the circle annotation.
	 * @param theFrameNumber
	 *            Frame number.
	 */
	public CircleAnnotation(Image theImage, int theFrameNumber,
			Point theBoundingBoxUpperLeftPoint, Point theBoundingBoxLowerRightPoint,
			String theLabel, boolean isLabelAnchor, Point theLabelAnchorPoint,
			Rectangle theLabelBoundingBox, Marktation theMarktation) {

		super(theMarktation,theImage,theFrameNumber);
		
		if (theBoundingBoxUpperLeftPoint != null) {
			itsBoundingBoxUpperLeftPoint = new Point(theBoundingBoxUpperLeftPoint.x,
					theBoundingBoxUpperLeftPoint.y);
		}
		if(theBoundingBoxLowerRightPoint != null) {
			itsBoundingBoxLowerRightPoint = new Point(theBoundingBoxLowerRightPoint.x, theBoundingBoxLowerRightPoint.y);
		}
		itsLabelAnchorPoint = theLabelAnchorPoint != null ? new Point(
				theLabelAnchorPoint.x, theLabelAnchorPoint.y) : new Point();
		itsLabel = theLabel != null ? theLabel : "";
		itsLabelAnchor = isLabelAnchor;
		// With a marktation the annotation is never in label mode. Without one, label mode is on
		// only for a non-empty label.
		isWithLabelMode = itsMarktation == null ? !itsLabel.isEmpty() : false;
		if (theLabelBoundingBox != null) {
			itsLabelBoundingBox = new Rectangle(theLabelBoundingBox);
		} else {
			// Without a given box, both corners must be non-null here. The text bounds are placed
			// with their top-left at the horizontal center of the circle, on its bottom edge.
			itsLabelBoundingBox = AnnotationUtils.getTextBounds(theLabel);
			Point aTopPoint = new Point(
					(itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) / 2,
					itsBoundingBoxLowerRightPoint.y);
			itsLabelBoundingBox.setLocation(aTopPoint.x, aTopPoint.y);
		}
		itsCenterPoint = new Point();
		// The center is derived only in the constructors. The bounds point setters and move leave
		// it as it is, so code that reshapes the circle must keep it current through
		// setCenterPoint.
		itsCenterPoint.x = (itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) / 2;
		itsCenterPoint.y = (itsBoundingBoxUpperLeftPoint.y + itsBoundingBoxLowerRightPoint.y) / 2;
		
		// setMarkerLookAndNumber reads the label, so it must follow the label assignment above.
		if (isMarkerAvailable()) {
			setMarkerLookAndNumber();
			setMarkerVisible(true);
		}
		
		itsImage = theImage;
		itsFrameNumber = theFrameNumber;
	}

	/**
	 * Returns the first bounds point for the anchor point.
	 * 
	 * @return the itsFirstBoundsPoint
	 */
	public Point getFirstBoundsPoint() {
		// This returns a copy, so callers cannot move the corner by changing the returned point.
		return itsBoundingBoxUpperLeftPoint == null ? null : (Point)itsBoundingBoxUpperLeftPoint.clone();
	}

	/**
	 * Returns the serialized first bounds point.
	 * 
	 * @param theIPSOverlayInterface
	 *            <code>IPSOverlayInterface</code> used for determining
	 *            serialized data.
	 * @return the serialized first bounds point.
	 */
	public Point getFirstBoundsPoint(IPSOverlayInterface theIPSOverlayInterface) {
		// With an interface the result is in screen coordinates; without one it is an
		// image-coordinate copy.
		if (theIPSOverlayInterface != null) {
			return theIPSOverlayInterface
					.getPointInScreenCoordinates(itsBoundingBoxUpperLeftPoint);
		}
		return itsBoundingBoxUpperLeftPoint == null ? null : (Point)itsBoundingBoxUpperLeftPoint.clone();
	}

	/**
	 * Sets the first bounds point.
	 * 
	 * @param theAnchorPoint
	 *            first Bounds point to set
	 */
	public void setFirstBoundsPoint(Point theAnchorPoint) {
		// Listeners are notified only on an actual change. A null argument throws a
		// NullPointerException.
		if (itsBoundingBoxUpperLeftPoint == null  || (itsBoundingBoxUpperLeftPoint.x != theAnchorPoint.x
				|| itsBoundingBoxUpperLeftPoint.y != theAnchorPoint.y)) {
			itsBoundingBoxUpperLeftPoint = new Point(theAnchorPoint.x, theAnchorPoint.y);
			notifyListener("AnchorPoint");
		}
	}

	/**
	 * Returns the label of this <code>Annotation</code>.
	 * 
	 * @return the label of this <code>Annotation</code>
	 */
	public String getLabel() {
		
		return itsLabel;
	}

	/**
	 * Sets the label for this <code>Annotation</code>.
	 * 
	 * @param theLabel
	 *            the label to set
	 */
	public void setLabel(String theLabel, ImageWindow theImageWindow) {

		// Labels of annotations with a marktation change only through marktationContentChanged.
		if (itsMarktation != null)
			return;

		// A null label never equals the current one, so it is stored as the empty string and
		// listeners are still notified.
		if ((isWithLabelMode && itsLabel == null && theLabel != null)
				|| (!itsLabel.equals(theLabel))) {
			setLabelAndNotify(theLabel, theImageWindow);
		}
	}

	/**
	 * The label must be stored before the coordinates are recomputed from its text, and before the
	 * marker look reads it.
	 */
	private void setLabelAndNotify(String theLabel, ImageWindow theImageWindow) {

		itsLabel = theLabel != null ? theLabel : "";
		updateLabelCoordinates(theImageWindow);
		setMarkerLookAndNumber();
		notifyListener("Label");
	}
	
	/**
	 * Returns the second bounds point of the anchor point.
	 * 
	 * @return the itsBoundingBoxLowerRightPoint
	 */
	public Point getSecondBoundsPoint() {
		return itsBoundingBoxLowerRightPoint == null ? null : (Point)itsBoundingBoxLowerRightPoint.clone();
	}

	/**
	 * Returns the serialized second bounds point.
	 * 
	 * @param theIPSOverlayInterface
	 *            <code>IPSOverlayInterface</code> which is used to serialize
	 *            the points.
	 * @return the serialized second bounds point of the anchor point.
	 */
	public Point getSecondBoundsPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if (theIPSOverlayInterface != null) {
			return theIPSOverlayInterface
					.getPointInScreenCoordinates(itsBoundingBoxLowerRightPoint);
		}
		return itsBoundingBoxLowerRightPoint == null ? null
				: (Point)itsBoundingBoxLowerRightPoint.clone();
	}

	/**
	 * Sets the second bounds point.
	 * 
	 * @param theBoundsPoint
	 *            the new second bounds point
	 */
	public void setSecondBoundsPoint(Point theBoundsPoint) {
		// Listeners are notified only on an actual change. A null argument throws a
		// NullPointerException.
		if (itsBoundingBoxLowerRightPoint == null  || (itsBoundingBoxLowerRightPoint.x != theBoundsPoint.x
				|| itsBoundingBoxLowerRightPoint.y != theBoundsPoint.y)) {
			itsBoundingBoxLowerRightPoint = new Point(theBoundsPoint.x,
					theBoundsPoint.y);
			notifyListener("BoundsPoint");
		}
	}

	/**
	 * Returns whether this <code>Annotation</code> has a label.
	 * 
	 * @return true if this <code>Annotation</code> has a label; false otherwise
	 */
	public boolean isWithLabelMode() {
		return isWithLabelMode;
	}

	public boolean isLabelAnchor() {
		return itsLabelAnchor;
	}

	public void setLabelAnchor(boolean theLabelAnchor) {
		if (itsLabelAnchor != theLabelAnchor) {
			itsLabelAnchor = theLabelAnchor;
			notifyListener("LabelAnchor");
		}
	}

	/**
	 * returns whether the label for the annotation is multi line or not.
	 * @return true if the label contains a line break, otherwise false
	 */
	public boolean isMultiLineLabel() {
		
		// Only "\n" counts as a line break.
		return itsLabel != null && itsLabel.contains("\n");
	}
	
	/**
	 * Returns the label coordinate for this <code>Annotation</code> in image
	 * coordinates.
	 * 
	 * @return the itsLabelCoordinate
	 */
	public Point getLabelCoordinate() {
		return itsLabelCoordinate;
	}

	/**
	 * Sets the label coordinate for this <code>Annotation</code> in image
	 * coordinates.
	 * 
	 * @param theLabelCoordinate
	 *            the itsLabelCoordinate to set
	 */
	public void setLabelCoordinate(Point theLabelCoordinate) {
		itsLabelCoordinate = theLabelCoordinate;
		notifyListener("LabelCoordinates");
	}

	/**
	 * Returns if this <code>Annotation</code> is highlighted.
	 * 
	 * @return true if this <code>Annotation</code> is highlighted; false
	 *         otherwise
	 */
	public boolean isHighlight() {
		return itsIsHighlight;
	}

	/** 
	 * Sets if this <code>Annotation</code> is highlighted or not.
	 * @param theHighlight indicates that this <code>Annotation</code> is highlighted or not.
	 */
	@Override
	public void setHighlight(boolean theHighlight) {
		
		// Highlighting clears point selection and the center point display. The label highlight is
		// cleared only without a marktation.
		itsIsHighlight = theHighlight;
		itsIsPointSelected = false;
		itsIsCenterPointVisible = false;
		if (itsMarktation == null)
			itsLabelHighlight = false;
		notifyListener("Highlight");
	}

	/**
	 * Returns whether this <code>Annotation</code> is label highlighted.
	 * 
	 * @return true if this <code>Annotation</code> is label highlighted; false
	 *         otherwise
	 */
	public boolean isLabelHighlight() {
		return itsLabelHighlight;
	}

	/**
	 * Sets if this <code>Annotation</code> should be label highlighted.
	 * 
	 * @param theLabelHighlight
	 *            Communicates if this <code>Annotation</code> should be label
	 *            highlighted.
	 */
	public void setLabelHighlight(boolean theLabelHighlight) {

		// Outside label mode this does nothing. Inside it, a label highlight replaces the circle
		// highlight and any point selection.
		if (isWithLabelMode) {
			itsLabelHighlight = theLabelHighlight;
			itsIsHighlight = false;
			itsIsPointSelected = false;
			notifyListener("LabelHighlight");
		}
	}

	/**
	 * Returns true if the bounding box of this annotation is highlighted,
	 * otherwise false.
	 * 
	 * @return true if the bounding box of this annotation is highlighted,
	 *         otherwise false
	 */
	public boolean isBoundsPointHighlight() {
		return itsIsBoundsPointHighlight;
	}

	/**
	 * Sets whether to display the bounding box of this annotation as highlighted
	 * 
	 * @param theBoundsPointHighlight
	 *            true if the corresponding bounding box should be highlighted
	 */
	public void setBoundsPointHighlight(boolean theBoundsPointHighlight) {
		// Highlighting the bounds point clears both the circle and label highlights.
		itsIsBoundsPointHighlight = theBoundsPointHighlight;
		itsLabelHighlight = false;
		itsIsHighlight = false;
		notifyListener("BoundsPointHighlight");
	}

	/**
	 * Updates the label for this <code>Annotation</code>
	 * 
	 * @param theImageWindow
	 *            Communicates the image window the label is being updated
	 */
	public void updateLabel(ImageWindow theImageWindow) {

		// The label is recomputed from the measurement. Any exception is logged and shown as "NA",
		// so a failed measurement never leaves this method.
		if (isWithLabelMode && itsMarktation == null) {
			try {
				itsLabel = getCircleLabel(theImageWindow);
			} catch (Exception anException) {
				itsLogger.warn("Error in getting the label ", anException);
				itsLabel = "NA";
			}
			updateLabelCoordinates(theImageWindow);
			notifyListener("Label");
		} else if (itsMarktation != null) {
			updateAnchorPoint();
		}
	}

	/**
	 * Updates this <code>Annotation</code> label coordinates in screen
	 * coordinates.
	 * 
	 * @param theImageWindow
	 *            Communicates the image window the label is being placed in
	 */
	public void updateLabelCoordinates(ImageWindow theImageWindow) {
		
		Rectangle anImageRect = null;
		Point[] anAnnotationPoint = null;
		Point aTopPointInSC = null;
		Point aBottomPointInSC = null;
		Point aTopPoint = null;
		Point aBottomPoint = null;
		
		// With no window the label box is not resized, but the anchor point is still re-chosen.
		if (theImageWindow != null ) {
			
			aTopPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) /2, itsBoundingBoxUpperLeftPoint.y);
			aBottomPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) /2, itsBoundingBoxLowerRightPoint.y);
			aTopPointInSC = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, aTopPoint);
			aBottomPointInSC = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, aBottomPoint);
            anAnnotationPoint = new Point[]{
                    aTopPointInSC, aBottomPointInSC
            };
			
			anImageRect = theImageWindow.getBounds();

			Rectangle aLabelRect = AnnotationUtils.getTextRectangle(
					anAnnotationPoint, getLabel(), anImageRect, true);

			// An anchored label keeps its stored location and only takes the new text size. A free
			// label takes the whole rectangle from getTextRectangle, converted back to image
			// coordinates.
			if (isLabelAnchor()) {

				itsLabelBoundingBox.width = aLabelRect.width;
				itsLabelBoundingBox.height = aLabelRect.height;
			} else {

				Point location = aLabelRect.getLocation();
				itsLabelBoundingBox.setLocation(
						PresentationStateUtils.getPointInImageCoordinates(
								theImageWindow, location));
				itsLabelBoundingBox.setSize(aLabelRect.getSize());
			}
		}
		updateAnchorPoint();
	}

	/**
	 * Collects the midpoints of the four sides of the bounding box and lets
	 * PresentationStateUtils.getClosestPoint pick one against the label box center. Corners (0,0)
	 * and (100,60) give top (50,0), bottom (50,60), left (0,30) and right (100,30). The label
	 * bounding box must be non-null.
	 */
	private void updateAnchorPoint() {
		
		Point aTopPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) /2, itsBoundingBoxUpperLeftPoint.y);
		Point aBottomPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) /2, itsBoundingBoxLowerRightPoint.y);
		Point aLeftPoint = new Point(itsBoundingBoxUpperLeftPoint.x, (itsBoundingBoxUpperLeftPoint.y +itsBoundingBoxLowerRightPoint.y)/2);
		Point aRightPoint = new Point(itsBoundingBoxLowerRightPoint.x, (itsBoundingBoxUpperLeftPoint.y +itsBoundingBoxLowerRightPoint.y)/2);
		Point[] aPoints = new Point[]{
				aTopPoint, aBottomPoint, aLeftPoint, aRightPoint
		}; 
		
		Point2D.Double aFromPoint = new Point2D.Double(itsLabelBoundingBox.getCenterX(), itsLabelBoundingBox.getCenterY()); 
		Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aPoints);
		itsLabelAnchorPoint = new Point(aClosestPoint.x, aClosestPoint.y);
	}

	/**
	 * To string for <code>CircleAnnotation</code> , which displays the anchor
	 * point, bounds point , label, label coordinates, label anchor, highlights
	 * specified for this <code>Annotation</code>
	 */
	@Override
	public String toString() {

		StringBuilder toString = new StringBuilder();
		toString.append(getClass().getName() + " [");
		toString.append(" Anchor Point  :" + (itsBoundingBoxUpperLeftPoint == null ? "null"
						: itsBoundingBoxUpperLeftPoint.toString()));
		toString.append(" Bounds Point  :"+ (itsBoundingBoxLowerRightPoint == null ? "null"
						: itsBoundingBoxLowerRightPoint.toString()));
		toString.append(" , Label  :" + itsLabel);
		toString.append(" , Label Coordinates: "+ (itsLabelCoordinate == null ? "null": itsLabelCoordinate.toString()));
		toString.append(" , Label Anchor : " + itsLabelAnchor);
		toString.append(" , Label Highlight : " + itsLabelHighlight);
		toString.append(" , Bounds Point Highlight : "+ itsIsBoundsPointHighlight);
		toString.append(" , Highlight :" + itsIsHighlight + "]");
		return toString.toString();
	}

	/**
	 * Reads the xml node
	 */
	@Override
	public void readXML(Node theXmlNode) {

		// Geometry is replaced as read, without recomputing the center or the label anchor point.
		itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(
				theXmlNode, "Label"));
		itsBoundingBoxUpperLeftPoint = XMLUtility.getPoint(XMLUtility
				.findSingleChildElement(theXmlNode, "FirstBoundsPoint"));
		itsBoundingBoxLowerRightPoint = XMLUtility.getPoint(XMLUtility
				.findSingleChildElement(theXmlNode, "SecondBoundsPoint"));
		itsLabelBoundingBox = XMLUtility.getRectangle(XMLUtility
				.findSingleChildElement(theXmlNode, "LabelBoundingBox"));
		// The label anchor is forced off while the label is hidden, as in marker mode.
		itsLabelAnchor = isLabelVisibile && XMLUtility.getBoolean(theXmlNode, "LabelAnchor");
		itsLabelAnchorPoint = XMLUtility.getPoint(XMLUtility
				.findSingleChildElement(theXmlNode, "AnchorPoint"));
		itsCenterPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(
				theXmlNode, "CirclePoint"));
		notifyListener("ReadXML");
	}

	/**
	 * Writes the xml node
	 */
	@Override
	public void writeXML(XMLPrintStream thePrintStream) {

		// The element names here must match those looked up in readXML.
		thePrintStream.println(XMLUtility.startTag(getNodeName()));
		thePrintStream.printElement("FirstBoundsPoint",
				itsBoundingBoxUpperLeftPoint);
		thePrintStream.printElement("SecondBoundsPoint",
				itsBoundingBoxLowerRightPoint);
		thePrintStream.printElement("Label", itsLabel);
		thePrintStream.printElement("LabelBoundingBox", itsLabelBoundingBox);
		thePrintStream.printElement("LabelAnchor", itsLabelAnchor);
		thePrintStream.printElement("AnchorPoint", itsLabelAnchorPoint);
		thePrintStream.printElement("CirclePoint", itsCenterPoint);
		thePrintStream.println(XMLUtility.endTag(getNodeName()));
	}

	/**
	 * Clones the <code>CircleAnnotation</code> object into a new object with
	 * all features sustained
	 * 
	 * @return clone the clone of the current object
	 */
	@Override
	public CircleAnnotation clone() {
		
		// The copy gets a null marktation, so it is never in marker mode, and its label mode
		// follows only whether the label is non-empty. Highlight, marker, format and color state
		// are not copied. All four points and the label box must be non-null.
		CircleAnnotation annotation = new CircleAnnotation(
				itsImage, itsFrameNumber,
				new Point(itsBoundingBoxUpperLeftPoint),
				new Point(itsBoundingBoxLowerRightPoint), new String(this
						.getLabel()), isLabelAnchor(), new Point(
						itsLabelAnchorPoint),
				new Rectangle(itsLabelBoundingBox), null);
		return annotation;
	}

	/**
	 * Deselects the <code>CircleAnnotation</code> and notifies the listeners if
	 * needed
	 * 
	 * @param notify
	 *            decides to notify the listeners
	 */
	public void deselectCircle(boolean notify) {
		
		itsIsHighlight = false;
		itsLabelHighlight = false;
		itsIsPointSelected = false;
		if(notify) {
			notifyListener("Highlight");
		}
	}

	/**
     * Checks whether the <code>CircleAnnotation</code> is selected by a click or within a selection box
     * 
     * @param theCurrentPoint
     * @param theImageWindow
     * @return true if current point is within label bounds or bounding box bounds of this circle annotation else false
     */
	public boolean isSelected(Point theCurrentPoint,
			ImageWindow theImageWindow) {
		
		// The image window serves as the overlay interface, so these points are in screen
		// coordinates.
		Point anAnchorPoint = getFirstBoundsPoint(theImageWindow);
		Point aBoundsPoint = getSecondBoundsPoint(theImageWindow);

		// In marker mode only the marker circle is hit-tested; the label box, handles and outline
		// are ignored.
		if (isMarkerVisible) {
			if (PresentationStateUtils.isLabelSelected(theImageWindow,
					theCurrentPoint, getMarkerCircleBoundingRectangle(theImageWindow))) {
				
				return true;
			}
		} else {
		
			// The tests run in this order: label box, then ROI handles, then ellipse interior,
			// then the plain bounding rectangle. The first hit returns true.
			if (PresentationStateUtils.isLabelSelected(theImageWindow,
					theCurrentPoint, getLabelBoundingBox(theImageWindow))) {
				
				return true;
			}
            
			if(PresentationStateUtils.isROIPointSelected(theImageWindow, anAnchorPoint, aBoundsPoint, theCurrentPoint))
				return true;
            
            // Check if the current point is inside the ellipse drawn
            // Start with reference point 
            Point aReferencePoint = new Point();
            // The reference point is the top-left corner whichever way the circle was dragged.
            // Anchor (50,40) with bounds (10,20) gives reference (10,20), width 40 and height 20.
            aReferencePoint.x = (anAnchorPoint.x > aBoundsPoint.x ? aBoundsPoint.x : anAnchorPoint.x);
            aReferencePoint.y = (anAnchorPoint.y > aBoundsPoint.y ? aBoundsPoint.y : anAnchorPoint.y);
            
            // Compute width and height
            int aWidth = Math.abs(anAnchorPoint.x - aBoundsPoint.x);
            int aHeight = Math.abs(anAnchorPoint.y - aBoundsPoint.y);
            
            // Test if point is within ellipse
            if(PresentationStateUtils.isEllipseSelected(theCurrentPoint, theImageWindow, aReferencePoint, aWidth, aHeight)) {
            	
                return true;
            }
            
            // This last test uses the stored image-coordinate corners directly rather than the
            // screen points above.
            if (itsBoundingBoxLowerRightPoint != null
					&& itsBoundingBoxUpperLeftPoint != null) {
            	
	            Dimension dim = new Dimension();	    		
				dim.setSize(itsBoundingBoxLowerRightPoint.y - itsBoundingBoxUpperLeftPoint.y,
	            			itsBoundingBoxLowerRightPoint.x - itsBoundingBoxUpperLeftPoint.x);
	
				if (PresentationStateUtils.isPointsWithInBounds(
						new Point[] { theCurrentPoint }, 0, 0, new Rectangle(
								itsBoundingBoxUpperLeftPoint, dim))) {
					
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Returns the anchor point for the label of this <code>CircleAnnotation</code>
	 * @return anchor point
	 */
	public Point getLabelAnchorPoint() {
		return itsLabelAnchorPoint;
	}

	/**
	 * Returns the serialized anchor point for the label of this
	 * <code>CircleAnnotation</code>
	 * 
	 * @param theIPSOverlayInterface
	 *            <code>IPSOverlayInterface</code> which is used to serialize
	 *            the points.
	 * @return the serialized anchor point for the label of this
	 *         <code>CircleAnnotation</code>.
	 */
	public Point getLabelAnchorPoint(
			IPSOverlayInterface theIPSOverlayInterface) {
		if (theIPSOverlayInterface != null) {
			return theIPSOverlayInterface
					.getPointInScreenCoordinates(itsLabelAnchorPoint);
		}
		return itsLabelAnchorPoint;
	}

	/**
	 * sets the anchor point for the label of this <code>CircleAnnotation</code>
	 * @param theLabelAnchorPoint new point for the label
	 */
	public void setLabelAnchorPoint(final Point theLabelAnchorPoint) {
		itsLabelAnchorPoint = theLabelAnchorPoint;
		notifyListener("AnchorPoint");
	}

	/**
	 * Returns the rectangle that represents the label bounding box.
	 * @return the label bounding box
	 */
	public Rectangle getLabelBoundingBox() {
		return itsLabelBoundingBox;
	}

	/**
	 * Returns the label bounding.
	 * 
	 * @param theIPsOverlayInterface
	 *            <code>IPSOverlayInterface</code> which is used to serialize
	 *            the points.
	 * @return the serialized label bounding box of this <code>CircleAnnotation</code>.
	 */
	public Rectangle getLabelBoundingBox(
			IPSOverlayInterface theIPsOverlayInterface) {
		
		// An anchored label, or one in marker mode, keeps its stored size and only has its
		// location moved to screen coordinates. A free label is rebuilt from the text on every
		// call.
		if (theIPsOverlayInterface != null && itsLabelBoundingBox != null) {
			
			//Check if the label is anchored
			if (isLabelAnchor() || isMarkerVisible()) {
				Point aLocation = itsLabelBoundingBox.getLocation();
				Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
				return new Rectangle(aPointInScreenCoordinates,
					itsLabelBoundingBox.getSize());				
			} else {
				//Calculate the bounding rectangle for Label

				Point aTopPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x)/2, itsBoundingBoxUpperLeftPoint.y);
				Point aBottomPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) /2, itsBoundingBoxLowerRightPoint.y);
				Point aEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aBottomPoint);
				Point aStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aTopPoint);
	            Point[] anAnnotationPoint = new Point[]{
	                    aEndPoint, aStartPoint
	            };

	            Rectangle aLabelRect = AnnotationUtils.getTextRectangle(
						anAnnotationPoint, getLabel(),
						theIPsOverlayInterface.getBounds(), true);
				return new Rectangle(aLabelRect);
			}
		} else {
			// Without an overlay interface this is the internal rectangle itself, so changes made
			// by the caller change this annotation.
			return itsLabelBoundingBox;
		}
	}

	/**
	 * Sets the label bounding box for this <code>CircleAnnotation</code>
	 * @param theLabelBoundingBox the new bounding box for the <code>CircleAnnotation</code>
	 */
	public void setLabelBoundingBox(final Rectangle theLabelBoundingBox) {
		itsLabelBoundingBox = theLabelBoundingBox;
		notifyListener("BoundsPoint");
	}

	/**
	 * Moves the label position by the given delta values.
	 * @param theDeltaX
	 * @param theDeltaY
	 */
	public void moveLabel(int theDeltaX, int theDeltaY) {
		
		// This overload moves the label only in label mode or with a marktation, and does not keep
		// it within bounds.
		if (isWithLabelMode || itsMarktation != null) {
			itsLabelBoundingBox.x += theDeltaX;
			itsLabelBoundingBox.y += theDeltaY;
            updateAnchorPoint();
			notifyListener("BoundsPoint");
		}
	}
	
	/**
	 * Used for moving the label position by the given delta values.
	 * @param theDeltaX the change in x.
	 * @param theDeltaY the change in y.
	 * @param theIPSOverlayInterface used by the method.
	 */
	public void moveLabel(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface){
		// This overload always moves the label, then keeps it within the bounds of the given
		// interface.
		itsLabelBoundingBox.x += theDeltaX;
		itsLabelBoundingBox.y += theDeltaY;        
        updateAnchorPoint();
        adjustLabelWithInBounds(itsLabelBoundingBox, theIPSOverlayInterface);
		notifyListener("BoundsPoint");
	}
	
	/**
	 * Move the <code>CircleAnnotation</code> by the given delta values
	 * @param theDeltaX delta value in x
	 * @param theDeltaY delta value in y
	 * @param theImageWindow Communicates the image window the <code>CircleAnnotation</code> is moved in
	 */
	public void move(int theDeltaX, int theDeltaY,ImageWindow theImageWindow) {
		// A null window, or a move that would take either corner outside the image, leaves
		// everything unchanged. The label moves with the circle, is pulled back within bounds, and
		// is then re-measured by updateLabel.
		if (theImageWindow != null) {
			Point[] aPointsToCheck = { itsBoundingBoxUpperLeftPoint, itsBoundingBoxLowerRightPoint };
			if (theImageWindow.arePointsWithinImageBounds(aPointsToCheck, theDeltaX, theDeltaY)) {
				itsBoundingBoxUpperLeftPoint.x += theDeltaX;
				itsBoundingBoxUpperLeftPoint.y += theDeltaY;
				itsBoundingBoxLowerRightPoint.x += theDeltaX;
				itsBoundingBoxLowerRightPoint.y += theDeltaY;
				itsLabelBoundingBox.x += theDeltaX;
				itsLabelBoundingBox.y += theDeltaY;	 
				adjustLabelWithInBounds(itsLabelBoundingBox, theImageWindow);
				updateLabel(theImageWindow);
				notifyListener("Update");
			}
		}
	}

	public boolean isPointSelected() {
		return itsIsPointSelected;
	}

	public void setPointSelected(boolean theFlag) {
		if (itsMarktation == null)
			itsLabelHighlight = false;
		itsIsPointSelected = theFlag;
		notifyListener("Highlight");
	}

	/**
	 * Checks whether the given object is an equal <code>CircleAnnotation</code> or not.
	 * 
	 * @param o
	 *            <code>CircleAnnotation</code> to compare.
	 * @return true if both the <code>CircleAnnotation</code> obejcts are equal,
	 *         otherwise false.
	 */
	@Override
	public boolean equals(final Object o) {
		// Only the geometry, the label text and the anchor flag are compared; highlight, marker
		// and color state are not. The receiver's own points, label and box must be non-null.
		if (o != null && o instanceof CircleAnnotation) {			
			final CircleAnnotation theAnnotation = (CircleAnnotation) o;
			final boolean isEqual = itsBoundingBoxUpperLeftPoint
					.equals(theAnnotation.getFirstBoundsPoint())
					&& itsBoundingBoxLowerRightPoint.equals(theAnnotation
							.getSecondBoundsPoint())
					&& itsLabel.equals(theAnnotation.getLabel())
					&& itsLabelBoundingBox.equals(theAnnotation
							.getLabelBoundingBox())
					&& itsLabelAnchor == theAnnotation.isLabelAnchor()
					&& itsLabelAnchorPoint.equals(theAnnotation
							.getLabelAnchorPoint());
			return isEqual;
		}
		return false;
	}

	/**
	 * Returns the layer name where the <code>CircleAnnotation</code> belongs to
	 * @return Layer name where the <code>CircleAnnotation</code> belongs to
	 */
	public String getLayerName() {
		return AMLAYER_CIRCLE;
	}
	
	/**
     * Calculates the value of the label with <code>theImageWithLabel</code> Image in which circle is present
     * 
     * @return label of this <code>CircleAnnotation</code>.
     */
	private String getCircleLabel(final ImageWindow theImageWindow) {
		// The diameter is measured along the vertical line through the bounding box center, from
		// the top midpoint to the bottom midpoint. For example, corners (10,20) and (70,100)
		// measure from (40,20) to (40,100), which is 80 image pixels of height; the width plays no
		// part. Ultrasound images with region data use region calibration, and all others use the
		// ERMF-based measurement.
		final Image anImage = theImageWindow.getImageModel();
		String aLabel = "NA";
		
		Point aTopPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) /2, itsBoundingBoxUpperLeftPoint.y);
		Point aBottomPoint = new Point((itsBoundingBoxUpperLeftPoint.x + itsBoundingBoxLowerRightPoint.x) /2, itsBoundingBoxLowerRightPoint.y);
		
		if (anImage != null && anImage.getOwner() != null
				&& "US".equals(anImage.getOwner().getModality())
				&& (anImage.getUSRegionsSequence() != null && anImage.getUSRegionsSequence().getItemCount() > 0)) {

			aLabel = USRegionMeasurementUtil.calculateMeasurementLength(anImage,
					theImageWindow.getPresentationState(), aTopPoint, aBottomPoint);
			return aLabel + " diam";
		} else {
			final ERMFBasedLengthMeasurement aMeasurementLabel = AnnotationUtils
					.getERMFBasedMeasurementLabel(
							anImage, theImageWindow.getImageFrameNumber(), theImageWindow.getPresentationState(),
							aTopPoint, aBottomPoint);
			double aMeasurementValue = aMeasurementLabel.getMeasurementValue();
			aLabel = DECIMAL_FORMAT.get().format((aMeasurementValue * 10.00) / 10.00);
			// The text is the formatted value, the units, " diam " and the calibration indicator,
			// in that order.
			return aLabel + " " + aMeasurementLabel.getMeasurementunits() + " diam " + aMeasurementLabel.getCalibrationIndicator();
		}
	}
    
    /**
     * Returns the serialized point of the first bounds point highlight point (a.k.a the anchor).
     * 
     * @param theIPSOverlayInterface
     *            <code>IPSOverlayInterface</code> which is used to serialize
     *            the points.
     * @return Returns the serialized point of the highlight point
     */
    public Point getAnchorHighlightPoint(IPSOverlayInterface theIPSOverlayInterface) {
    	// The point is converted to screen coordinates only while end points are displayed.
    	// Otherwise the stored point is returned as it is.
    	if (theIPSOverlayInterface != null && itsDisplayEndPoints) {
			return theIPSOverlayInterface
					.getPointInScreenCoordinates(itsAnchorHighlightPoint);
		}
		return itsAnchorHighlightPoint;

    }
    
    /**
     * Sets the point of the highlight of the first bounds point (anchor)
     * @param theAnchorHighlightPoint
     */
    public void setAnchorHighlightPoint(Point theAnchorHighlightPoint) {
        itsAnchorHighlightPoint = theAnchorHighlightPoint;
    }
	
	/**
	 * Returns a serialized points of the second bounds point highlight point to
	 * indicate highlight (used in notification)
	 * 
	 * @param theIPSOverlayInterface
	 *            <code>IPSOverlayInterface</code> which is used to serialize
	 *            the points.
	 * @return Returns the serialized point of the second bounds point highlight
	 *         point.
	 */
	public Point getBoundsHighlightPoint(
			IPSOverlayInterface theIPSOverlayInterface) {
		// The point is converted to screen coordinates only while end points are displayed.
		// Otherwise the stored point is returned as it is.
		if (theIPSOverlayInterface != null && itsDisplayEndPoints) {
			return theIPSOverlayInterface
					.getPointInScreenCoordinates(itsBoundsHighlightPoint);
		}
		return itsBoundsHighlightPoint;
	}

    /**
     * Sets the point of the visual highlight of the second bounds point
     * @param theBoundsHighlightPoint
     */
    public void setBoundsHighlightPoint(Point theBoundsHighlightPoint) {
        itsBoundsHighlightPoint = theBoundsHighlightPoint;
    }
        
    /**
     * Returns if the endpoints (handles) of this annotation should be displayed
     * @return true if the end points should be displayed
     */
	public boolean canDisplayEndPoints() {
		return itsDisplayEndPoints;
	}

    /**
     * Sets whether the endpoints of this annotation can be displayed
     * @param canDisplayEndPoints Indicates if the end points can be displayed
     */
	public void setDisplayEndPoints(boolean canDisplayEndPoints) {
		itsDisplayEndPoints = canDisplayEndPoints;
	}

	/**
	 * @return the itsAnnotationFormat
	 */
	public int getAnnotationFormat() {
		return itsAnnotationFormat;
	}

	/**
	 * Sets the anntotation format
	 * @param theAnnotationFormat the anntotation format to set
	 */
	public void setAnnotationFormat(int theAnnotationFormat) {
		this.itsAnnotationFormat = theAnnotationFormat;
	}

	/**
	 * Returns the bounding box thickness
	 * @return the itsLabelBoundingBoxThickness
	 */
	public int getLabelBoundingBoxThickness() {
		return itsLabelBoundingBoxThickness;
	}

	/**
	 * Sets the thickness for the label bounding box
	 * @param theLabelBoundingBoxThickness the itsLabelBoundingBoxThickness to set
	 */
	public void setLabelBoundingBoxThickness(int theLabelBoundingBoxThickness) {
		this.itsLabelBoundingBoxThickness = theLabelBoundingBoxThickness;
	}
	
	/**
	 * Shows or hides the marker; the label, its highlight and the center
	 * point are shown only while the marker is hidden.
	 */
	@Override
	public void setMarkerVisible(boolean isMarkerCircleAnnotationVisible) {

		// While the marker is visible, the label, its highlight and the center point are all
		// hidden, and they reappear when it is hidden.
		isMarkerVisible = isMarkerCircleAnnotationVisible;
		
		isLabelVisibile = !isMarkerCircleAnnotationVisible;
		itsLabelHighlight = !isMarkerCircleAnnotationVisible;
		itsIsCenterPointVisible = !isMarkerCircleAnnotationVisible;
        notifyListener("Highlight");
           
	}
	
	public boolean isLabelVisibile() {
		return isLabelVisibile;
	}

	public void setLabelVisibile(boolean isLabelVisibile) {
		this.isLabelVisibile = isLabelVisibile;
		// The label highlight follows label visibility.
		itsLabelHighlight  = isLabelVisibile;
		notifyListener("LabelHighlight");
	}

	public String getMarkerLabel() {
		return itsMarkerLabel;
	}

	public void setMarkerLabel(String theMarkerLabel) {
		this.itsMarkerLabel = theMarkerLabel;
		notifyListener("Label");
	}
	
	public Rectangle getMarkerCircleBoundingRectangle() {
		return itsMarkerCircleBoundingRectangle;
	}

    public Rectangle getMarkerCircleBoundingRectangle(IPSOverlayInterface theIPSOverlayInterface) {
        
        // The marker is a fixed 28 by 28 screen-pixel square around the center's screen position,
        // independent of zoom. A center at (100,80) gives (86,66,28,28).
        if (theIPSOverlayInterface != null && itsCenterPoint != null) {

        	Point aCenterPointInScreenCoordinates = new Point();
        	aCenterPointInScreenCoordinates.x = getCenterPoint(theIPSOverlayInterface).x;
        	aCenterPointInScreenCoordinates.y = getCenterPoint(theIPSOverlayInterface).y;
        	
        	Point aFirstBoundsPointInScreenCoordinates = new Point();
        	aFirstBoundsPointInScreenCoordinates.x = aCenterPointInScreenCoordinates.x - MARKER_RADIUS;
        	aFirstBoundsPointInScreenCoordinates.y = aCenterPointInScreenCoordinates.y - MARKER_RADIUS;
            
        	Rectangle markerCircleRectangle = new Rectangle();
                
        	markerCircleRectangle.setBounds(aFirstBoundsPointInScreenCoordinates.x,
                aFirstBoundsPointInScreenCoordinates.y, MARKER_RADIUS * 2, MARKER_RADIUS * 2);
            
        	Point aFirstBoundsPointInImageCoordinates = new Point();
        	aFirstBoundsPointInImageCoordinates.x =aFirstBoundsPointInScreenCoordinates.x ;
        	aFirstBoundsPointInImageCoordinates.y = aFirstBoundsPointInScreenCoordinates.y;
        	
            theIPSOverlayInterface.getPointInImageCoordinates(aFirstBoundsPointInImageCoordinates);
            
            return markerCircleRectangle;
        }
        // Without an interface or a center, this returns the stored rectangle, created empty on
        // first use.
        if (itsMarkerCircleBoundingRectangle == null) {
            itsMarkerCircleBoundingRectangle  = new Rectangle();
        }
		return itsMarkerCircleBoundingRectangle;
	}

	public Rectangle getMarkerLabelBoundingRectangle() {
		return itsMarkerLabelBoundingRectangle;
	}
	
	public void setMarkerLabelBoundingRectangle(
			Rectangle markerLabelBoundingRectangle) {
		this.itsMarkerLabelBoundingRectangle= markerLabelBoundingRectangle;
	}
	
	/**
	* Returns the bounding rectangle for the marker label  for this <code>CircleAnnotation</code>.
	* 
	* @param theIPsOverlayInterface
	*            a <code>IPSOverlayInterface</code> which is used to serialize
	*            the points.
	* @return the bounding rectangle for the marker label for this <code>CircleAnnotation</code>.
	*/
	public Rectangle getMarkerLabelBoundingRectangle(
		IPSOverlayInterface theIPsOverlayInterface) {
		
		// The marker label box is centered on the screen position of the center. A 20 by 12 text
		// at center (100,80) gives (90,74,20,12).
		if (theIPsOverlayInterface != null && itsCenterPoint != null && itsMarkerLabel != null) {

	        	Dimension markerCircleRectangleDim = AnnotationUtils.getTextSize(itsMarkerLabel);
	        	
	        	Point aBoundingRectangleLocation = new Point(getCenterPoint(theIPsOverlayInterface));
	        	
	        	aBoundingRectangleLocation.x -= (markerCircleRectangleDim.width / 2) ;
	        	aBoundingRectangleLocation.y -= (markerCircleRectangleDim.height / 2) ;
	        	

	        	Rectangle markerCircleRectangle = new Rectangle();
	                
	        	markerCircleRectangle.setBounds(aBoundingRectangleLocation.x,
	                aBoundingRectangleLocation.y, markerCircleRectangleDim.width, markerCircleRectangleDim.height);
	        	
	            return markerCircleRectangle;
	        }
	        if (itsMarkerLabelBoundingRectangle == null) {
	            itsMarkerLabelBoundingRectangle  = new Rectangle();
	        }
		return itsMarkerLabelBoundingRectangle;
	}
	

     /**
     * Returns the center point of this <code>CircleAnnotation</code> in image coordinates.
     * @return Center point in image coordinates
     */
    public Point getCenterPoint()
    {
        return itsCenterPoint;
    }
    
    /**
    * Returns a serialized point of the center point of <code>CircleAnnotation</code> in
    * screen coordinates.
    * 
    * @param theIPSOverlayInterface
    *            <code>IPSOverlayInterface</code> which is used to serialize
    *            the center point of <code>CircleAnnotation</code>.
    * @return a serialized point of the center point of <code>CircleAnnotation</code> in
    *         screen coordinates.
    */
   public Point getCenterPoint(IPSOverlayInterface theIPSOverlayInterface) {
       if (theIPSOverlayInterface != null) {
           return theIPSOverlayInterface.getPointInScreenCoordinates(itsCenterPoint);
       }
       return itsCenterPoint == null ? null : (Point)itsCenterPoint.clone();
   }
    
    /**
     * Sets center point of the <code>CircleAnnotation</code> to given point in image 
     * coordinates
     * 
     * @param theCenterPoint
     *            <code>Point</code> representing center of this
     *            <code>CircleAnnotation</code>.
     */
    public void setCenterPoint(Point theCenterPoint) {
		// Listeners are notified only on an actual change, under the "AnchorPoint" event. A null
		// argument throws a NullPointerException.
		if (itsCenterPoint == null  || (itsCenterPoint.x != theCenterPoint.x
				|| itsCenterPoint.y != theCenterPoint.y)) {
			itsCenterPoint = new Point(theCenterPoint.x, theCenterPoint.y);
			notifyListener("AnchorPoint");
		}
    }
    
    /**
     * Method for getting the visibility of center point
     * @return booleanValue which tells whether to show center point or not
     */
    public boolean isCenterPointVisible() {
    	return itsIsCenterPointVisible;
    }
    
    /**
     * Method for setting the visibility of center point
     * @param theIsCenterPointVisible boolean value which tells whether center point should be shown or not
     */
    public void setCenterPointVisibility(boolean theIsCenterPointVisible) { 
	   itsIsCenterPointVisible = theIsCenterPointVisible;
	   notifyListener("Highlight");
    }
    
    /**
     * Returns an array of int which contains the RGB color.
     * 
     * @return an array of int which contains the RGB color.
     */
    public int[] getAnnotationColorInRGB() {
        return itsAnnotationColorInRGB;
    }

    /**
     * Sets the RGB color values associated with Circle annotation. These color
     * values along with theImageWindow are used to construct the color used
     * with this circle annotation.
     * 
     * @param theAnnotationColorInRGB
     *            an array of int which contains the RGB color.
     */
    public void setAnnotationColorInRGB(final int[] theAnnotationColorInRGB) {
        this.itsAnnotationColorInRGB = theAnnotationColorInRGB;
    }
    
    /**
     * Starts editing the label; an annotation with a marktation is first
     * switched to its highlighted, center point display.
     * @param imageWindow
     * @param editorPoint
     * @param actionListener
     */
	@Override
    public void editLabel(ImageWindow imageWindow, Point editorPoint,
            ActionListener actionListener) {

		if(itsMarktation != null){
			
			this.setHighlight(true);
			this.setLabelVisibile(false);
			this.setLabelAnchor(false);
			this.setPointSelected(false);
			// setHighlight just above clears the center point flag, so center point visibility
			// must be switched on after it, not before. The marktation is placed at the center
			// before the base editor opens.
			this.setCenterPointVisibility(true);
			itsMarktation.setPosition(this.getCenterPoint());
		}
		
       super.editLabel(imageWindow, editorPoint, actionListener);
    }

	@Override
	public void editLabelComplete(ActionListener theActionListener,
			ActionEvent theActionEvent) {
		
		if(itsMarktation != null ) {
		
			this.setHighlight(false);
			this.setCenterPointVisibility(false);
			// setMarkerVisible runs last so its flags win: label hidden, label highlight and
			// center point off.
			this.setMarkerVisible(true);
		}
			
		super.editLabelComplete(theActionListener,theActionEvent);
	}
	
	@Override
	protected void marktationContentChanged(ImageWindow theImageWindow)
	{	
		// The wrapped marktation text becomes the label through setLabelAndNotify, which bypasses
		// the marktation check in setLabel.
		setLabelAndNotify(getWrappedText(itsMarktation.toString()),theImageWindow);
	}

	@Override
	public void snapshot()
	{
		// The snapshot stores copies, so later edits do not alter it. The copy constructors need
		// every point and the label box to be non-null.
		itsSnapshot.put(AnnotationSnapshotState.STATE_FIRSTBOUNDSPOINT.name(), new Point(itsBoundingBoxUpperLeftPoint));
		
		itsSnapshot.put(AnnotationSnapshotState.STATE_SECONDBOUNDSPOINT.name(), new Point(itsBoundingBoxLowerRightPoint));
		itsSnapshot.put(AnnotationSnapshotState.STATE_LABEL.name(), itsLabel);
		itsSnapshot.put(AnnotationSnapshotState.STATE_LABELBOUNDINGBOX.name(), new Rectangle(itsLabelBoundingBox));
		itsSnapshot.put(AnnotationSnapshotState.STATE_LABELANCHOR.name(), itsLabelAnchor);
		itsSnapshot.put(AnnotationSnapshotState.STATE_LABELANCHORPOINT.name(), new Point(itsLabelAnchorPoint));
		itsSnapshot.put(AnnotationSnapshotState.STATE_CENTERPOINT.name(), new Point(itsCenterPoint));
		super.snapshot();
	}
	
	/**
	 * Reverts the annotation using the snapshot data.
	 */
	@Override
	public void revert() {

		itsBoundingBoxUpperLeftPoint = (Point) itsSnapshot.get(AnnotationSnapshotState.STATE_FIRSTBOUNDSPOINT.name());
		itsBoundingBoxLowerRightPoint = (Point) itsSnapshot.get(AnnotationSnapshotState.STATE_SECONDBOUNDSPOINT.name());
		itsLabel = (String) itsSnapshot.get(AnnotationSnapshotState.STATE_LABEL.name());
		itsLabelBoundingBox = (Rectangle) itsSnapshot.get(AnnotationSnapshotState.STATE_LABELBOUNDINGBOX.name());
		// As in readXML, the label anchor is forced off while the label is hidden.
		itsLabelAnchor  = isLabelVisibile && (Boolean) itsSnapshot.get(AnnotationSnapshotState.STATE_LABELANCHOR.name());
		itsLabelAnchorPoint = (Point) itsSnapshot.get(AnnotationSnapshotState.STATE_LABELANCHORPOINT.name());
		itsCenterPoint  = (Point) itsSnapshot.get(AnnotationSnapshotState.STATE_CENTERPOINT.name());
		
		super.revert();
		notifyListener("Annotation");
	}
	    
    @Override
    public void toggleToFullAnnotation(boolean permanent)
    {
    	// Only annotations with a marktation can toggle to the full annotation.
    	if (itsMarktation == null)
    		return;
    	
    	super.toggleToFullAnnotation(permanent);
    	
    	// setHighlight clears the center point flag, so it has to run before
    	// setCenterPointVisibility(true) below.
    	this.setHighlight(true);
		if (  !isWithLabelMode()) {
			setCenterPointVisibility(true);
            
            if(this.isMarkerVisible()) {
                // When leaving marker mode the label box is drawn with thickness 1.
                setLabelBoundingBoxThickness(1);
                setMarkerVisible(false);
            }
        }
    }
    
    private void setMarkerLookAndNumber()
    {
    	// The style is picked by substring match on the label, and the first matching description
    	// wins. Reordering these branches can change the style of a label that contains more than
    	// one description. With no match, format, color and thickness stay as they were, but the
    	// marker number is still set. The cast below requires the marktation to be a
    	// BreastMarktation.
    	if(isMarkerAvailable()) {
			if (getLabel().contains(BreastMarktation.Severity.PROBABLY_BENIGN.getDescription())) {
				setAnnotationFormat(LabelBoundingBoxFormat.SOLID.ordinal());
				setAnnotationColorInRGB(new int[]{Color.ORANGE.getRed(), Color.ORANGE.getGreen(), Color.ORANGE.getBlue()});
				setThickness(THICKNESS_LOW);
                setLabelBoundingBoxThickness(1);
			} else if (getLabel().contains(BreastMarktation.Severity.BENIGN.getDescription())) {
				setAnnotationFormat(LabelBoundingBoxFormat.DOT.ordinal());
				setAnnotationColorInRGB(new int[]{Color.GREEN.getRed(), Color.GREEN.getGreen(), Color.GREEN.getBlue()});
				setThickness(THICKNESS_MEDIUM);
                setLabelBoundingBoxThickness(1);
			} else if (getLabel().contains(BreastMarktation.Severity.SUSPICIOUS.getDescription())) {
				setAnnotationFormat(LabelBoundingBoxFormat.SOLID.ordinal());
				setAnnotationColorInRGB(new int[]{Color.RED.getRed(), Color.RED.getGreen(), Color.RED.getBlue()});
				setThickness(THICKNESS_HIGH);
                setLabelBoundingBoxThickness(2);
			}
			setMarkerLabel(String.valueOf(((BreastMarktation)itsMarktation).getNumber()));
		}
    }
}
