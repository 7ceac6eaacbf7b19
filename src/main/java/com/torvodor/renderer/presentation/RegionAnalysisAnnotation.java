package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;
import com.torvodor.viewer.util.PETUtils;
import com.torvodor.viewer.util.RegionAnalysisUtils;
import com.torvodor.viewer.util.ZoomPanUtilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Circular region-of-interest annotation that labels itself with pixel statistics. It runs in one
 * of two modes, fixed by the constructor: area mode uses RegionAnalysisModel, and volume mode uses
 * RegionAnalysisVolumeModel around a 3D centre. Both corners of the bounding box are in image
 * coordinates, and the centre is their integer midpoint.
 */
public class RegionAnalysisAnnotation  extends Annotation{
	private static final Logger itsLogger = Logger.getLogger(RegionAnalysisAnnotation.class);
	private Point itsBoundingBoxUpperLeftPointInIC; // upper left corner of the bounding box, in image coordinates
	private Point itsBoundingBoxLowerRightPointInIC; // lower right corner of the bounding box, in image coordinates
	private String itsLabel; // the label to display for the annotation
	private Point itsLabelCoordinate; // the absolute coordinate of the label
	private boolean itsLabelAnchor; // (boolean whether the label is anchored to this annotation)
	private boolean itsLabelHighlight; // (boolean whether the label is selected)
	private boolean itsIsHighlight; // (boolean whether it's selected)
	private boolean itsIsBoundsPointHighlight; // (boolean whether the free end of the annotation is being selected)
	// Label anchoring properties
	private Point itsLabelAnchorPoint; // the point within this annotation that the label anchors to
	private Rectangle itsLabelBoundingBox;
	private boolean isWithLabelMode;
	private boolean itsIsPointSelected;
	private boolean itsIsVolumeMeasurement = true;
	private Point3d itsCenterPoint3d;
	/**
	 * Stays 1.0 until initialize reads it from the window; radius conversions divide or multiply
	 * by it.
	 */
	private double itsPixelSpacing = 1.0;
	public static final double itsDefaultSphereRadius = 7.816; // radius of the default sphere for volume measurement
	public static final double itsDefaultCircleRadius = 10.0;
	private Point itsAnchorPointInIC = new Point(); // the center point in image coordinates
	private Point itsBoundsHighlightPoint = new Point(); // the point within this annotation which is the free end of the annotation

	private boolean itsDisplayEndPoints;
	
	private Point itsCenterPointInIC;
	protected boolean itsIsCenterPointVisible;
	private int itsAnnotationFormat = CircleAnnotation.LabelBoundingBoxFormat.SOLID.ordinal();
	private int itsLabelBoundingBoxThickness = 2;
	private boolean isLabelVisibile = true;
	private int[] itsAnnotationColorInRGB;
	/**
	 * Millimetres, fixed at construction; initialize uses it for the box and the volume model.
	 */
	private double itsRadius; // annotation radius in millimeters
	private RegionAnalysisModel itsRegionAnalysisModel;
	private RegionAnalysisVolumeModel itsRegionAnalysisVolumeModel;
	private boolean itsUpdateMeasurements = true;

	/**
	 * "###.##" keeps at most two decimals and drops trailing zeros (3.14159 gives "3.14", 2.50
	 * gives "2.5"). "###" prints whole numbers.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##");
	private static final DecimalFormat DECIMAL_FORMAT_NO_DECIMAL = new DecimalFormat ("###");
	public static final String AMLAYER_REGIONANALYSIS = "AMLAYER_REGIONANALYSIS";

	/**
	 * Constructor
	 */

	public RegionAnalysisAnnotation(Point theAnchorHighlightPoint, double theRadius, boolean theIsVolume) {

		// markers are not shown for this annotation
		isMarkerVisible  = false;
		// The anchor point object is stored as given. The centre below is a separate copy, so
		// moving the box does not change the anchor.
		itsIsVolumeMeasurement = theIsVolume;
		itsRadius = theRadius;
		itsAnchorPointInIC = theAnchorHighlightPoint;
		setDisplayEndPoints(false);
		itsLabelBoundingBox = new Rectangle();
		itsLabelAnchorPoint = new Point();
		itsLabel = "";
		isWithLabelMode = true;
		itsRegionAnalysisModel = new RegionAnalysisModel(itsRadius); 
		if( itsIsVolumeMeasurement){
				// itsCenterPoint3d is still null at this point; initialize builds a new model once
				// the 3D centre is known.
				itsRegionAnalysisVolumeModel = new RegionAnalysisVolumeModel(itsCenterPoint3d, itsRadius);
				itsRegionAnalysisVolumeModel.setTwoDRegionAnalysisAnnotation(this);
		}
		itsCenterPointInIC = new Point();
		itsCenterPointInIC.x = itsAnchorPointInIC.x;
		itsCenterPointInIC.y = itsAnchorPointInIC.y;
	}

	/**
	 * Gets the first point that bounds this annotation, in image coordinates.
	 */
	public Point getFirstBoundsPoint() {
	   // Returns a copy, so callers cannot move the corner.
	   return itsBoundingBoxUpperLeftPointInIC == null ? null : (Point)itsBoundingBoxUpperLeftPointInIC.clone();
	}


	/**
	 * With an overlay the result is in screen coordinates; without one it is a copy in image
	 * coordinates.
	 */
	public Point getFirstBoundsPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if(theIPSOverlayInterface != null){
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsBoundingBoxUpperLeftPointInIC);
		}else{
			return itsBoundingBoxUpperLeftPointInIC == null ? null : (Point)itsBoundingBoxUpperLeftPointInIC.clone();	
		}
	}

	/**
	 * Both corners must already be set, because the centre is recomputed from both of them.
	 * Integer division truncates: x corners 3 and 6 give a centre x of 4. Listeners are notified
	 * only when the point actually changes.
	 */
	public void setFirstBoundsPoint(ImageWindow imageWindow, Point theAnchorPoint) {
		if (itsBoundingBoxUpperLeftPointInIC == null || itsBoundingBoxUpperLeftPointInIC.x != theAnchorPoint.x ||
				itsBoundingBoxUpperLeftPointInIC.y != theAnchorPoint.y) { // don't set it until it changes (to avoid too many events)
			itsBoundingBoxUpperLeftPointInIC = new Point(theAnchorPoint.x, theAnchorPoint.y);
			itsCenterPointInIC = new Point();
			itsCenterPointInIC.x = (itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2;
			itsCenterPointInIC.y = (itsBoundingBoxUpperLeftPointInIC.y + itsBoundingBoxLowerRightPointInIC.y)/2;
			if( itsIsVolumeMeasurement && imageWindow != null)
				updateCenterPointIn3D(imageWindow);
			itsUpdateMeasurements = true;
			notifyListener("AnchorPoint");
		}
	}
	
	/**
	 * Maps the 2D centre to patient coordinates using the geometry of plane 0. If there is no
	 * geometry, the previous 3D centre is kept.
	 */
	private void updateCenterPointIn3D(ImageWindow imageWindow){
		Image anImage = imageWindow.getImageModel();
		ImageOrientationPositionSpacingAndSize anIOPSS = anImage.getImagePlanePositionAndBounds(0);
		Point aPointInImageCordinates = getCenterPoint();
		if (anIOPSS != null) {
			itsCenterPoint3d = anIOPSS.getImagePositionRelativeToPatient(aPointInImageCordinates.x, aPointInImageCordinates.y).getPosition();
		}
	}

	public String getLabel() {
		return itsLabel;
	}

	public void setLabel(String theLabel) {

		// Applies only in label mode. A null label is ignored, and an equal label causes no
		// notification.
		if (isWithLabelMode) {
			if (theLabel != null && (itsLabel == null || !itsLabel.equals(theLabel))) {
				setLabelAndNotify(theLabel);
			}
		}
	}

	private void setLabelAndNotify(String theLabel) {
		// Null becomes the empty string.
		itsLabel = (theLabel != null) ? theLabel : "";
		notifyListener("Label");
	}

	/**
	 * Gets the second point that bounds this annotation, in image coordinates.
	 */
	public Point getSecondBoundsPoint() {
	   return itsBoundingBoxLowerRightPointInIC == null ? null : (Point)itsBoundingBoxLowerRightPointInIC.clone();
	}

	public void setBoundsPoints(Point firstBoundPoint, Point secondBoundPoint) {
		itsBoundingBoxUpperLeftPointInIC = firstBoundPoint;
	  	itsBoundingBoxLowerRightPointInIC = secondBoundPoint;
	}
	
	/**
	 * Gets the second point that bounds this annotation, in screen coordinates.
	 */
	public Point getSecondBoundsPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if(theIPSOverlayInterface != null){
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsBoundingBoxLowerRightPointInIC);
		}else{
			return itsBoundingBoxLowerRightPointInIC == null ? null : (Point)itsBoundingBoxLowerRightPointInIC.clone();	
		}
	}

	/**
	 * Same rule as setFirstBoundsPoint: the upper-left corner must already be set.
	 */
	public void setSecondBoundsPoint(ImageWindow imageWindow, Point theBoundsPoint) {
		if (itsBoundingBoxLowerRightPointInIC == null || itsBoundingBoxLowerRightPointInIC.x != theBoundsPoint.x ||
				itsBoundingBoxLowerRightPointInIC.y != theBoundsPoint.y) { // don't set it until it changes (to avoid too many events)
			itsBoundingBoxLowerRightPointInIC = new Point(theBoundsPoint.x, theBoundsPoint.y);
			itsCenterPointInIC = new Point();
			itsCenterPointInIC.x = (itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2;
			itsCenterPointInIC.y = (itsBoundingBoxUpperLeftPointInIC.y + itsBoundingBoxLowerRightPointInIC.y)/2;
			if( itsIsVolumeMeasurement && imageWindow != null)
				updateCenterPointIn3D(imageWindow);
			itsUpdateMeasurements = true;
			notifyListener("BoundsPoint");
		}
	}

	/**
	 * This method checks the flag isWithLabel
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

	public boolean isMultiLineLabel() {
		// getLabelString joins its lines with "\n", so computed labels count as multi-line.
		return itsLabel != null && itsLabel.contains("\n");
	}

	public Point getLabelCoordinate() {
		return itsLabelCoordinate;
	}

	public void setLabelCoordinate(Point theLabelCoordinate) {
		itsLabelCoordinate = theLabelCoordinate;
		notifyListener("LabelCoordinates");
	}

	public boolean isHighlight() {
		return itsIsHighlight;
	}

	@Override
	public void setHighlight(boolean theHighlight) {
		// Highlighting the whole annotation also clears point selection and hides the centre
		// point.
		itsIsHighlight = theHighlight;
		itsIsPointSelected = false;
		itsIsCenterPointVisible = false;

		notifyListener("Highlight");
	}

	public boolean isLabelHighlight() {
		return itsLabelHighlight;
	}

	public void setLabelHighlight(boolean theLabelHighlight) {
		if (isWithLabelMode) {
			// no two annotation components can be selected simultaneously
			itsLabelHighlight = theLabelHighlight;
			itsIsHighlight = false;
			itsIsPointSelected = false;
			notifyListener("LabelHighlight");
		}

	}

	/**
	 * The argument is in image pixels and is stored in millimetres, e.g. 20 px * 0.5 mm = 10 mm.
	 * Only the model for the current mode is updated; itsRadius is not changed.
	 */
	public void setRadius(double theRadiusInIC) {
		double radius = theRadiusInIC * itsPixelSpacing;
		if (itsIsVolumeMeasurement) {
			itsRegionAnalysisVolumeModel.setRadius(radius);
		}else {
			itsRegionAnalysisModel.setRadius(radius);
		}
	}

	public double getRadius() {
		if (itsIsVolumeMeasurement) {
			return itsRegionAnalysisVolumeModel.getRadius();
		}else {
			return itsRegionAnalysisModel.getRadius();
		}
	}

	public boolean isBoundsPointHighlight() {
		return itsIsBoundsPointHighlight;
	}

	public void setBoundsPointHighlight(boolean theBoundsPointHighlight) {
		itsIsBoundsPointHighlight = theBoundsPointHighlight;
		itsLabelHighlight = false;
		itsIsHighlight = false;
		notifyListener("BoundsPointHighlight");
	}

	/**
	 * Initializes this annotation.  Must be called after the anchor point is set.
	 */
	public void initialize(ImageWindow imageWindow) {
		if (itsAnchorPointInIC != null) {
			double[] pixelSpacingAndZoom = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow(imageWindow);
			// Element 0 of the returned array is the pixel spacing.
			itsPixelSpacing = pixelSpacingAndZoom[0];
			itsBoundingBoxUpperLeftPointInIC = new Point((int)(itsCenterPointInIC.x - itsRadius/itsPixelSpacing), (int)(itsCenterPointInIC.y - itsRadius/itsPixelSpacing));
			itsBoundingBoxLowerRightPointInIC = new Point((int)(itsCenterPointInIC.x + itsRadius/itsPixelSpacing), (int)(itsCenterPointInIC.y + itsRadius/itsPixelSpacing));
		}
		if(itsIsVolumeMeasurement){
			updateCenterPointIn3D(imageWindow);
			// Replaces the volume model made in the constructor, which was built before any 3D
			// centre existed.
			itsRegionAnalysisVolumeModel = new RegionAnalysisVolumeModel(itsCenterPoint3d, itsRadius);
			itsRegionAnalysisVolumeModel.setTwoDRegionAnalysisAnnotation(this);
			itsRegionAnalysisVolumeModel.calculateVolumeMeasurements(itsCenterPoint3d, itsRadius, imageWindow);
		} else {
			itsRegionAnalysisModel.calculateAreaMeasurements(imageWindow, itsBoundingBoxUpperLeftPointInIC, itsBoundingBoxLowerRightPointInIC);
		}
		updateLabel(imageWindow);

	}

	/**
	 * Does nothing unless in label mode. Statistics are recomputed only when itsUpdateMeasurements
	 * is set. The flag is cleared before computing, so a failure is not retried on the next call,
	 * and the label becomes "NA". Coordinates are refreshed and listeners notified even after a
	 * failure.
	 */
	public void updateLabel(ImageWindow theImageWindow) {

		if (isWithLabelMode) {
			try {
				if (itsUpdateMeasurements) {
					itsUpdateMeasurements = false;
					if (itsIsVolumeMeasurement) {
						if (itsCenterPoint3d != null) {
							// Volume statistics are skipped while no 3D centre has been resolved.
							itsRegionAnalysisVolumeModel.calculateVolumeMeasurements(itsCenterPoint3d, getRadius(), theImageWindow);
						}
					} else {
						itsRegionAnalysisModel.calculateAreaMeasurements(theImageWindow, itsBoundingBoxUpperLeftPointInIC, itsBoundingBoxLowerRightPointInIC);
					}
				}

				Image anImage = theImageWindow.getImageModel();
				itsLabel = getLabelString(anImage);
				// A label update (e.g. after calibration) clears the highlights and selects nothing.
				setLabelHighlight (false);
			} catch (Exception anException) {
				itsLogger.warn("Error in getting the label ", anException);
				itsLabel = "NA";
			}

			// update the label coordinates (using the new label size)
			updateLabelCoordinates(theImageWindow);
			notifyListener("Update");
		}
	}
	
	public void updateLabelCallback(String label, ImageWindow imageWindow) {
		try {
			itsLabel = label;
		} catch (Exception anException) {
			itsLogger.warn("Error in getting the label ", anException);
			itsLabel = "NA";
		}
		updateLabelCoordinates(imageWindow);
		notifyListener("Update");
	}
	
	/**
	 * The label is placed around the top-centre and bottom-centre of the box, converted to screen
	 * coordinates. When anchored, only the size is taken and the stored location is kept.
	 * Otherwise the new location is converted back to image coordinates. Both corners must be
	 * non-null.
	 */
	public void updateLabelCoordinates(ImageWindow theImageWindow) {
		if(theImageWindow != null){
			Point aTopPoint = new Point((itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2, itsBoundingBoxUpperLeftPointInIC.y);
			Point aBottomPoint = new Point((itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2, itsBoundingBoxLowerRightPointInIC.y);
			Point aTopPointInSC = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, aTopPoint);
			Point aBottomPointInSC = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, aBottomPoint);
			Point[] anAnnotationPoint = { aTopPointInSC, aBottomPointInSC };
			
			Rectangle anImageRect = theImageWindow.getBounds();
			Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), anImageRect, true);
			
			if (isLabelAnchor()) {
				itsLabelBoundingBox.width = aLabelRect.width ;
				itsLabelBoundingBox.height = aLabelRect.height;
			}else{
				Point location = aLabelRect.getLocation();
				itsLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(theImageWindow, location));
				itsLabelBoundingBox.setSize(aLabelRect.getSize());
			}
		}
		updateAnchorPoint();
	}
	
	// calculate the anchor point within this annotation to which the label will anchor
	public void updateAnchorPoint() {
 		Point aTopPoint = new Point((itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2, itsBoundingBoxUpperLeftPointInIC.y);
		Point aBottomPoint = new Point((itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2, itsBoundingBoxLowerRightPointInIC.y);
		Point aLeftPoint = new Point(itsBoundingBoxUpperLeftPointInIC.x, (itsBoundingBoxUpperLeftPointInIC.y + itsBoundingBoxLowerRightPointInIC.y)/2);
		Point aRightPoint = new Point(itsBoundingBoxLowerRightPointInIC.x, (itsBoundingBoxUpperLeftPointInIC.y + itsBoundingBoxLowerRightPointInIC.y)/2);
		
		Point[] aPoints = {aTopPoint, aBottomPoint, aLeftPoint, aRightPoint};
		Point2D.Double aFromPoint = new Point2D.Double(itsLabelBoundingBox.getCenterX(), itsLabelBoundingBox.getCenterY());
		Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aPoints);
		itsLabelAnchorPoint = new Point(aClosestPoint.x, aClosestPoint.y);
	}

	/**
	 *  Overrides Object.toString.
	 */
	@Override
	public String toString() {
		return new StringBuilder(getClass().getName()).append(" [")
		.append(" Anchor Point  :").append((itsBoundingBoxUpperLeftPointInIC == null) ? "null" : itsBoundingBoxUpperLeftPointInIC.toString())
		.append(" Bounds Point  :").append((itsBoundingBoxLowerRightPointInIC == null) ? "null" : itsBoundingBoxLowerRightPointInIC.toString())
		.append(" , Label  :").append(itsLabel)
		.append(" , Label Coordinates: ").append((itsLabelCoordinate == null) ? "null" : itsLabelCoordinate.toString())
		.append(" , Label Anchor : ").append(itsLabelAnchor)
		.append(" , Label Highlight : ").append(itsLabelHighlight)
		.append(" , Bounds Point Highlight : ").append(itsIsBoundsPointHighlight)
		.append(" , Highlight :").append(itsIsHighlight)
		.append("]")
		.toString();
	}
	
	/**
	 * Reads this Annotation's properties from a DOM subtree.
	 *
	 * @param theXmlNode the DOM node to parse
	 */
	@Override
	public void readXML(Node theXmlNode)
	{
		// read the label-related attributes
		itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));

		// set the bounds point properties
		itsBoundingBoxUpperLeftPointInIC = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "FirstBoundsPoint"));
		itsBoundingBoxLowerRightPointInIC = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "SecondBoundsPoint"));

		// read the label anchor properties
		itsLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "LabelBoundingBox"));

		// set the label anchoring properties - only allow anchored label if it's visible
		itsLabelAnchor = isLabelVisibile && XMLUtility.getBoolean(theXmlNode, "LabelAnchor");
		itsLabelAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));
		itsCenterPointInIC = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "CirclePoint"));
		
		notifyListener("ReadXML");
	}

	/**
	 * Writes the properties of this Annotation object to an XML stream
	 *
	 * @param thePrintStream the stream to write to
	 */
	@Override
	public void writeXML(XMLPrintStream thePrintStream) {
		// Element names must match readXML; the centre is written as "CirclePoint".
		thePrintStream.println(XMLUtility.startTag(getNodeName()));

		// set the bounds point properties
		thePrintStream.printElement("FirstBoundsPoint", itsBoundingBoxUpperLeftPointInIC);
		thePrintStream.printElement("SecondBoundsPoint", itsBoundingBoxLowerRightPointInIC);

		// set the label properties
		thePrintStream.printElement("Label", itsLabel);
		// set the label anchor properties
		thePrintStream.printElement("LabelBoundingBox", itsLabelBoundingBox);
		thePrintStream.printElement("LabelAnchor", itsLabelAnchor);
		thePrintStream.printElement("AnchorPoint", itsLabelAnchorPoint);
		thePrintStream.printElement("CirclePoint", itsCenterPointInIC);
		thePrintStream.println(XMLUtility.endTag(getNodeName()));
	}
	/*
	 * Creates a copy of this annotation.
	 * @see com.torvodor.renderer.presentation.Annotation#clone()
	 */
	@Override
	public RegionAnalysisAnnotation clone () {
		// The corner points are copied; the volume model is shared with the copy, not duplicated,
		// because its setter stores the reference. The label goes through setLabel, which applies
		// because label mode is true after construction.
		RegionAnalysisAnnotation annotation = new RegionAnalysisAnnotation(itsAnchorPointInIC, getRadius(), itsIsVolumeMeasurement);
		annotation.setBoundingBoxUpperLeftPoint(getFirstBoundsPoint());
		annotation.setBoundingBoxLowerRightPoint(getSecondBoundsPoint());
		annotation.setLabel(itsLabel);
		if (itsLabelBoundingBox != null) {
			annotation.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x,itsLabelBoundingBox.y,itsLabelBoundingBox.width,itsLabelBoundingBox.height));
		}
		if (itsLabelCoordinate != null) {
			annotation.setLabelCoordinate(new Point(itsLabelCoordinate.x, itsLabelCoordinate.y));
		}
		if (itsIsVolumeMeasurement && itsRegionAnalysisVolumeModel !=null) {
			annotation.setRegionAnalysisVolumeModel(itsRegionAnalysisVolumeModel);
		}
		return annotation;
	}
	
	@Override
	public boolean hasTextBackground() {
		return true;
	}
	
	public void deselectRegionAnalysis(boolean notify) {
		itsIsHighlight = false;
		itsLabelHighlight = false;
		itsIsPointSelected = false;
		if(notify)
			notifyListener("Highlight");
    }

	/**
	 * Returns whether the point (theCurrentPoint) lies with in the circle
	 * or near the circumference of the annotation or its label
	 * @param theCurrentPoint
	 * @param theImageWindow 
	 * @return boolean
	 */
	public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow) {
		// theImageWindow is used as the overlay, so both corners come back in screen coordinates.
		// Checks run in order: label, handle points, ellipse, then the bounding rectangle.
		Point anAnchorPoint = getFirstBoundsPoint(theImageWindow);
		Point aBoundsPoint = getSecondBoundsPoint(theImageWindow);

		// Check if the point lies within the Label Selected
		if(PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint, getLabelBoundingBox(theImageWindow))){
			return true;
		}
		// Check if the point is selected at the ROI Highlight Point
		if(PresentationStateUtils.isROIPointSelected(theImageWindow, anAnchorPoint, aBoundsPoint, theCurrentPoint))
		{
			return true;
		}

		Point aReferencePoint = new Point();
		// Taking the smaller coordinate and the absolute size keeps width and height non-negative,
		// whichever way the box was dragged.
		aReferencePoint.x = (anAnchorPoint.x > aBoundsPoint.x ? aBoundsPoint.x : anAnchorPoint.x);
		aReferencePoint.y = (anAnchorPoint.y > aBoundsPoint.y ? aBoundsPoint.y : anAnchorPoint.y);
		int aWidth = Math.abs(anAnchorPoint.x - aBoundsPoint.x);
		int aHeight = Math.abs(anAnchorPoint.y - aBoundsPoint.y);

		// Check if the point lies within the RegionAnalysisAnnotation
		if(PresentationStateUtils.isEllipseSelected(theCurrentPoint, theImageWindow, aReferencePoint, aWidth, aHeight)){
			return true;
		}
		if((itsBoundingBoxLowerRightPointInIC != null) && (itsBoundingBoxUpperLeftPointInIC != null))
		{
			Dimension dim = new Dimension();
			dim.setSize(aWidth, aHeight);

			if(PresentationStateUtils.isPointsWithInBounds(new Point[]{theCurrentPoint},0,0 ,new Rectangle(aReferencePoint, dim)))
					return true;
		}
		// None of the conditions are satisfied, so the point is not selected
		return false;
	}

	/**
	 * Gets the anchor point (point within this annotation to which the 
	 * label anchors).
	 */
	public Point getLabelAnchorPoint() {
		return itsLabelAnchorPoint;
	}

	public Point getLabelAnchorPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if(theIPSOverlayInterface != null){
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsLabelAnchorPoint);
		}
		return itsLabelAnchorPoint;
	}

	/**
	 * Sets the anchor point .
	 */
	public void setLabelAnchorPoint(Point theLabelAnchorPoint) {
		itsLabelAnchorPoint = theLabelAnchorPoint;
		notifyListener("AnchorPoint");
	}

	/**
	 * Gets the label bounding box
	 */
	public Rectangle getLabelBoundingBox() {
		return itsLabelBoundingBox;
	}
	
	/**
	 * Gets the label bounding box(in screen coordinates)
	 */
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface) {
		// When anchored, the stored box keeps its size and only its location is converted to
		// screen. Otherwise the box is recomputed from the current label text and corners, and the
		// stored box is ignored. With no overlay or no stored box, the stored object itself is
		// returned.
		if(theIPsOverlayInterface != null && itsLabelBoundingBox != null){
			if (isLabelAnchor()) {
				Point aLocation = itsLabelBoundingBox.getLocation();
				Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
				return  new Rectangle (aPointInScreenCoordinates, itsLabelBoundingBox.getSize());
			}
			Point aTopPoint = new Point((itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2, itsBoundingBoxUpperLeftPointInIC.y);
			Point aBottomPoint = new Point((itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2, itsBoundingBoxLowerRightPointInIC.y);

			Point aEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aBottomPoint);
			Point aStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aTopPoint);
			Point[] anAnnotationPoint = { aStartPoint, aEndPoint };
			Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), theIPsOverlayInterface.getBounds(), true);
			return new Rectangle (aLabelRect);
		}
		return itsLabelBoundingBox;
	}

	/**
	 * Sets the annotation label bounding box. This property is used by
	 * displays to anchor the label to the annotation bounding box under certain
	 * conditions.
	 *
	 * @param theLabelBoundingBox the Rectangle to set as the label bounding box
	 */
	public void setLabelBoundingBox(Rectangle theLabelBoundingBox) {
		itsLabelBoundingBox = theLabelBoundingBox;
		notifyListener("BoundsPoint"); // setting bounding box is notifying the bounds point listeners
	}

	/**
	 * Moves the location of the label by the specified number of pixels.
	 *
	 * @param xPixels the number of pixels to move right (negative to move left)
	 * @param yPixels the number of pixels to move down (negative to move up)
	 */
	public void moveLabel(int xPixels, int yPixels) {
		if (isWithLabelMode) {
			itsLabelBoundingBox.x += xPixels;
			itsLabelBoundingBox.y += yPixels;

			// update the anchor point
			updateAnchorPoint();
			notifyListener("BoundsPoint");
		}
	}

	/**
	 * Moves the location of the label by the specified number of pixels.
	 * 
	 * @param xPixels
	 *            the number of pixels to move right (negative to move left)
	 * @param yPixels
	 *            the number of pixels to move down (negative to move up)
	 */
	public void moveLabel(int xPixels, int yPixels,
			IPSOverlayInterface theIPSOverlayInterface) {

		// Without an overlay nothing moves. With one, the label is also kept inside the image
		// bounds.
		if (isWithLabelMode && theIPSOverlayInterface != null) {
			
			itsLabelBoundingBox.x += xPixels;
			itsLabelBoundingBox.y += yPixels;

			// update the anchor point
			updateAnchorPoint();

			// check if the labelbounding box is with in the bounds
			// of the image
			adjustLabelWithInBounds(itsLabelBoundingBox, theIPSOverlayInterface);
			notifyListener("BoundsPoint");
		}
	}

	/**
	 * Moves only if both corners stay inside the image after the shift; otherwise nothing changes.
	 * The corners are changed in place, the label moves by the same amount and is clamped, and
	 * measurements are forced to recompute.
	 */
	public void move(int xPixels, int yPixels, ImageWindow theImageWindow) {
		if(theImageWindow != null){
			Point[] aPointsToCheck = { itsBoundingBoxUpperLeftPointInIC, itsBoundingBoxLowerRightPointInIC };

			if (theImageWindow.arePointsWithinImageBounds(aPointsToCheck, xPixels, yPixels)) {
				itsBoundingBoxUpperLeftPointInIC.x += xPixels;
				itsBoundingBoxUpperLeftPointInIC.y += yPixels;
				itsBoundingBoxLowerRightPointInIC.x += xPixels;
				itsBoundingBoxLowerRightPointInIC.y += yPixels;
	    		itsCenterPointInIC = new Point((itsBoundingBoxUpperLeftPointInIC.x + itsBoundingBoxLowerRightPointInIC.x)/2,
						(itsBoundingBoxUpperLeftPointInIC.y + itsBoundingBoxLowerRightPointInIC.y)/2);
		
				itsLabelBoundingBox.x += xPixels;
				itsLabelBoundingBox.y += yPixels;
	
				adjustLabelWithInBounds(itsLabelBoundingBox, theImageWindow);
	
				if( itsIsVolumeMeasurement)
					updateCenterPointIn3D(theImageWindow);
				itsUpdateMeasurements = true;
				updateLabel(theImageWindow);
				notifyListener("Update");
			}

		}
	}

	/**
	 * Indicates whether the measurement point (i.e., the end point of the annotation used for measurements) is selected
	 * @return a <code>boolean</code> indicating whether this annotation's measurement point is selected
	 */
	public boolean isPointSelected() {
		return itsIsPointSelected;
	}

	/**
	 * Sets the measurement point for this annotation to be selected or unselected.
	 * @param theFlag the new selection state of the measurement point
	 */
	public void setPointSelected(boolean theFlag) {
		itsIsPointSelected = theFlag;
		notifyListener("Highlight");

	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so null returns false. The corners, label, label box and
		// anchor point of this object must all be non-null.
		if (!(obj instanceof RegionAnalysisAnnotation))
			return false;

		if (obj == this)
			return true;

		// typecast obj to RegionAnalysisAnnotation class and compare the parameters.
		RegionAnalysisAnnotation other = (RegionAnalysisAnnotation) obj;
		return (itsBoundingBoxUpperLeftPointInIC.equals(other.getFirstBoundsPoint()) && itsBoundingBoxLowerRightPointInIC.equals(other.getSecondBoundsPoint())
				&& itsLabel.equals(other.getLabel()) && itsLabelBoundingBox.equals(other.getLabelBoundingBox()) 
				&& (itsLabelAnchor == other.isLabelAnchor()) && itsLabelAnchorPoint.equals(other.getLabelAnchorPoint())); 
	}

	public String getLayerName() {
		return AMLAYER_REGIONANALYSIS;
	}
   
	/**
	 * Any exception yields an empty label, because aLabel is assigned only at the end. PET labels
	 * either use raw values with units or list SUV lines. Other images get Max/Min/Ave/SD plus the
	 * rescale type. Every label then ends with a volume or area line.
	 */
	public String getLabelString(Image anImage) {
		String aLabel = "";
		try {
			Series series   = anImage.getOwner(); 
	
			StringBuilder value = new StringBuilder();
			double[] aPixelStatistics;
			if( itsIsVolumeMeasurement){
				aPixelStatistics = new double [] {itsRegionAnalysisVolumeModel.getMin(), itsRegionAnalysisVolumeModel.getMax(),
						itsRegionAnalysisVolumeModel.getMean(), itsRegionAnalysisVolumeModel.getStdDev()};
			} else {
				aPixelStatistics = new double [] {itsRegionAnalysisModel.getMin(), itsRegionAnalysisModel.getMax(),
						itsRegionAnalysisModel.getMean(), itsRegionAnalysisModel.getStdDev()};
			}
			if (anImage.isPETImage()) {
				StringBuilder anUnits = new StringBuilder(" ");
	
				// anUnits is appended after the values, so whatever isSUVAvailable leaves in it
				// becomes the unit text.
				if (!series.isSUVAvailable(anUnits)) {
					String aPixelValueAsString = PETUtils.getFormattedSUVString(aPixelStatistics, 1.0) + " ";
					value.append(aPixelValueAsString);
					value.append(anUnits);
				} else {
					String[] meas = PETUtils.getSUVMeas(series, aPixelStatistics);
					// Expects at least four entries; null entries are skipped. Each entry is
					// preceded by a newline, so the label starts with one.
					for( int i = 0; i < 4; i++ ) {
						if( meas[i] != null ) {
							value.append("\n");
							value.append(meas[i]);
						}
					}
				}
			} else {
				value.append(getFormattedMeasurements(aPixelStatistics));
				// The rescale type is appended after the statistics; a CT image without one
				// defaults to HU.
				String aRescaleType = anImage.getRescaleType();
			    // default to HU for CT images without a rescale type
			    if( StringUtils.isNullOrEmpty(aRescaleType) && anImage.isCTImage()) {
				    aRescaleType = "HU";
		      }
	
				if(!StringUtils.isNullOrEmpty(aRescaleType)) {
					value.append(" ").append(aRescaleType);
				}
			}
			
			if( itsIsVolumeMeasurement){
				value.append("\n");
				// A radius within 0.01 of the default sphere radius gets a whole-number volume.
				if ( Math.abs(getRadius() - itsDefaultSphereRadius) < 0.01 ) // no decimals for the default sphere volume
					value.append("Vol: ").append(DECIMAL_FORMAT_NO_DECIMAL.format(itsRegionAnalysisVolumeModel.getVolume())).append(" mm3");
				else
					value.append("Vol: ").append(DECIMAL_FORMAT.format(itsRegionAnalysisVolumeModel.getVolume())).append(" mm3");
				if ( itsRegionAnalysisVolumeModel.getIsClipped()) {
					value.append(" CLIPPED");
              }
			} else{
				value.append("\n");
				value.append(RegionAnalysisUtils.formatArea(itsRegionAnalysisModel.getArea()));
			}
			aLabel = value.toString();
						
		} catch (Exception x) {
			itsLogger.error("RegionAnalysisAnnotation", x);
			
		}
		return aLabel;
	}
	   
    /**
     * Order is {min, max, mean, SD}, but Max is printed before Min. A max still equal to
     * Double.MIN_VALUE or a min still equal to Double.MAX_VALUE is printed as 0; note that
     * Double.MIN_VALUE is the smallest positive double, not the most negative one. The caller's
     * array is changed in place. Example output: "Max=120\nMin=-5.5\nAve=30.25\nSD=12.1".
     */
    public static String getFormattedMeasurements(double[] theValues) {
		if(theValues[1] == Double.MIN_VALUE)
			theValues[1] = 0;
		if(theValues[0] == Double.MAX_VALUE)
			theValues[0] = 0;

		String result = "Max=" + DECIMAL_FORMAT.format(theValues[1]) + "\n"
				+ "Min=" + DECIMAL_FORMAT.format(theValues[0]) + "\n" + "Ave="
				+ DECIMAL_FORMAT.format(theValues[2]) + "\n" + "SD="
				+ DECIMAL_FORMAT.format(theValues[3]);

		return result;
	}

	/**
	 * Converted to screen only when end points are displayed, which the constructor turns off;
	 * otherwise the image-coordinate point is returned.
	 */
	public Point getAnchorHighlightPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if(theIPSOverlayInterface != null && itsDisplayEndPoints){
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsAnchorPointInIC);
		}
		return itsAnchorPointInIC;
	}

	public void setAnchorHighlightPoint(Point theAnchorHighlightPoint) {
		itsAnchorPointInIC = theAnchorHighlightPoint;
	}

	public Point getBoundsHighlightPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if(theIPSOverlayInterface != null && itsDisplayEndPoints){
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsBoundsHighlightPoint);
		}
		return itsBoundsHighlightPoint;
	}

	public void setBoundsHighlightPoint(Point theBoundsHighlightPoint) {
		itsBoundsHighlightPoint = theBoundsHighlightPoint;
	}

	public boolean canDisplayEndPoints() {
		return itsDisplayEndPoints;
	}

	// set this to true for display of free end of annotation that changes when annotation location is changed.
	public void setDisplayEndPoints(boolean canDisplayEndPoints) {
		itsDisplayEndPoints = canDisplayEndPoints;
	}

	public int getAnnotationFormat() {
		return itsAnnotationFormat;
	}

	public void setAnnotationFormat(int theAnnotationFormat) {
		itsAnnotationFormat = theAnnotationFormat;
	}

	public int getLabelBoundingBoxThickness() {
		return itsLabelBoundingBoxThickness;
	}

	public void setLabelBoundingBoxThickness(int theLabelBoundingBoxThickness) {
		itsLabelBoundingBoxThickness = theLabelBoundingBoxThickness;
	}

	public boolean isLabelVisibile() {		
		return isLabelVisibile;
	}

	public void setLabelVisibile(boolean isLabelVisibile) {
		this.isLabelVisibile = isLabelVisibile;
		// Label highlight follows visibility.
		itsLabelHighlight = isLabelVisibile;
		notifyListener("LabelHighlight");
	}

	public Point getCenterPoint() {
		return itsCenterPointInIC;
	}

	public Point getCenterPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if(theIPSOverlayInterface != null){
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsCenterPointInIC);
		}else{
			return itsCenterPointInIC == null ? null : (Point)itsCenterPointInIC.clone();	
		}
	}

	public void setCenterPoint(Point theCenterPoint){
		if (itsCenterPointInIC == null || itsCenterPointInIC.x != theCenterPoint.x ||
			itsCenterPointInIC.y != theCenterPoint.y) { // don't set it until it changes (to avoid too many events)
			itsCenterPointInIC = new Point(theCenterPoint.x, theCenterPoint.y);
			notifyListener("AnchorPoint");
		}
	}
	public Point getBoundingBoxUpperLeftPoint() {
		return itsBoundingBoxUpperLeftPointInIC;
	}

	public void setBoundingBoxUpperLeftPoint(Point itsBoundingBoxUpperLeftPoint) {
		this.itsBoundingBoxUpperLeftPointInIC = itsBoundingBoxUpperLeftPoint;
	}

	public Point getBoundingBoxLowerRightPoint() {
		return itsBoundingBoxLowerRightPointInIC;
	}

	public void setBoundingBoxLowerRightPoint(
			Point itsBoundingBoxLowerRightPoint) {
		this.itsBoundingBoxLowerRightPointInIC = itsBoundingBoxLowerRightPoint;
	}

	public boolean isCenterPointVisible() {
		return itsIsCenterPointVisible;
	}

	public void setCenterPointVisibility(boolean theIsCenterPointVisible) {
		itsIsCenterPointVisible = theIsCenterPointVisible;
		notifyListener("Highlight");		
	}

	public int[] getAnnotationColorInRGB() {
		return itsAnnotationColorInRGB;
	}

	public void setAnnotationColorInRGB(int[] theAnnotationColorInRGB) {
		itsAnnotationColorInRGB = theAnnotationColorInRGB;
	}
	/**
	 * Saves the state of this annotation for undo support.
	 * @see com.torvodor.renderer.presentation.Annotation#snapshot()
	 */
	@Override
	public void snapshot() {
		// Copies are taken, so later in-place moves do not alter the saved state. The corners,
		// label box, anchor point and centre must all be non-null.
		itsSnapshot.put(Annotation.AnnotationSnapshotState.STATE_FIRSTBOUNDSPOINT.name(), new Point(itsBoundingBoxUpperLeftPointInIC));
		itsSnapshot.put(Annotation.AnnotationSnapshotState.STATE_SECONDBOUNDSPOINT.name(), new Point(itsBoundingBoxLowerRightPointInIC));
		itsSnapshot.put(Annotation.AnnotationSnapshotState.STATE_LABEL.name(), itsLabel);
		itsSnapshot.put(Annotation.AnnotationSnapshotState.STATE_LABELBOUNDINGBOX.name(), new Rectangle(itsLabelBoundingBox));
		itsSnapshot.put(Annotation.AnnotationSnapshotState.STATE_LABELANCHOR.name(), itsLabelAnchor);
		itsSnapshot.put(Annotation.AnnotationSnapshotState.STATE_LABELANCHORPOINT.name(), new Point(itsLabelAnchorPoint));
		itsSnapshot.put(Annotation.AnnotationSnapshotState.STATE_CENTERPOINT.name(), new Point(itsCenterPointInIC));
		// save the parents state by calling super.snapshot() so that
		// it'll save(base class) whatever it has.
		super.snapshot();
	}
	/*
	 * Restores the state saved by snapshot() for undo support.
	 */
	@Override
	public void revert() {
		// Radius, measurement models and the update flag are not restored. The label anchor is
		// again allowed only while the label is visible.
		itsBoundingBoxUpperLeftPointInIC = (Point) itsSnapshot.get(Annotation.AnnotationSnapshotState.STATE_FIRSTBOUNDSPOINT.name());
		itsBoundingBoxLowerRightPointInIC = (Point) itsSnapshot.get(Annotation.AnnotationSnapshotState.STATE_SECONDBOUNDSPOINT.name());
		itsLabel = (String) itsSnapshot.get(Annotation.AnnotationSnapshotState.STATE_LABEL.name());
		itsLabelBoundingBox = (Rectangle) itsSnapshot.get(Annotation.AnnotationSnapshotState.STATE_LABELBOUNDINGBOX.name());
		itsLabelAnchor = isLabelVisibile && (Boolean) itsSnapshot.get(Annotation.AnnotationSnapshotState.STATE_LABELANCHOR.name());
		itsLabelAnchorPoint = (Point) itsSnapshot.get(Annotation.AnnotationSnapshotState.STATE_LABELANCHORPOINT.name());
		itsCenterPointInIC = (Point) itsSnapshot.get(Annotation.AnnotationSnapshotState.STATE_CENTERPOINT.name());
	
		//revert the parents state by calling super.revert()
		super.revert();
		notifyListener("Annotation");
	}

	/**
	 * updateLabel reads and clears this flag.
	 */
	public void updateMeasurements(boolean measurementsNeedToBeUpdated){
		itsUpdateMeasurements = measurementsNeedToBeUpdated;
	}
	public void setRegionAnalysisVolumeModel(RegionAnalysisVolumeModel regionAnalysisVolumeModel){
		this.itsRegionAnalysisVolumeModel = regionAnalysisVolumeModel;
	}
	public RegionAnalysisVolumeModel getRegionAnalysisVolumeModel(){
		return itsRegionAnalysisVolumeModel;
	}
	
}
