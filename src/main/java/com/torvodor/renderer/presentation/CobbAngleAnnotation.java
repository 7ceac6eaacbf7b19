package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * Annotation made of two reference lines. The label holds the angle between them, and the anchor
 * point ties the label back to one of the four line end points.
 */
public class CobbAngleAnnotation extends ConfigurableAnnotationLine {
	/*
	 * Starting Point of reference Line 1
	 */
	private Point itsStartPointFirstRef;
	/*
	 * End Point of reference Line 1
	 */
	private Point itsEndPointFirstRef;
	/*
	 * Starting Point of reference Line 2
	 */
	private Point itsStartPointSecondRef;
	/*
	 * End Point of reference Line 2
	 */
	private Point itsEndPointSecondRef;
	/*
	 * COBB Angle Label
	 */
	private String itsLabel;
	/*
	 * Label Coordinates
	 */
	private Point itsLabelCoordinate;
	/*
	 * Label Anchor state
	 */
	private boolean itsLabelAnchor;
	/*
	 * Highlight state
	 */
	private boolean itsHighlight;
	/*
	 * Label Highlight state
	 */
	private boolean itsLabelHighlight;
	/*
	 * Start Point First Ref Highlight state
	 */
	private boolean itsStartPointFirstRefHighlight;
	/*
	 * end Point First Ref Highlight state
	 */
	private boolean itsEndPointFirstRefHighlight;

	/*
	 * Start Point Second Ref Highlight state
	 */
	private boolean itsStartPointSecondRefHighlight;
	/*
	 * end Point Second Ref Highlight state
	 */
	private boolean itsEndPointSecondRefHighlight;
	/**
	 * When true, isSelected always reports false, so the whole annotation cannot be hit.
	 */
	private boolean isLocked = false;
	/**
	 * When true, updateLabelCoordinates changes only the label size and keeps its location.
	 * setLabelAnchor also sets this flag.
	 */
	private boolean isLabelLocked = false;

	/*
	 * Anchor point is point from the angle which is closest to the center of the
	 * angle label.
	 */
	private Point itsAnchorPoint;

	/*
	 * Indicates whether cobb angle creation is completed or not
	 */
	private boolean itsIsCompleted = false;
	
	/*
	 * Layer Name for COBB Angle Line
	 */
	public static final String AMLAYER_COBB = "AM_COBB";

	/**
	 * Constructs a CobbAngleAnnotation object
	 */
	public CobbAngleAnnotation(Point theStartPointFirstRef, Point theEndPointFirstRef,
			Point theStartPointSecondRef, Point theEndPointSecondRef, String theLabel) {

		// The Point references are kept, not copied. Both move methods then shift these same
		// objects in place, so the caller's points move with them. No listener is notified here.
		itsStartPointFirstRef = theStartPointFirstRef;
		itsEndPointFirstRef = theEndPointFirstRef;
		itsStartPointSecondRef = theStartPointSecondRef;
		itsEndPointSecondRef = theEndPointSecondRef;
		itsLabel = theLabel;
	}

	/**
	 * Updates values of this object
	 */
	public void update(Point theStartPointFirstRef, Point theEndPointFirstRef,
			Point theStartPointSecondRef, Point theEndPointSecondRef, String theLabel) {
		itsStartPointFirstRef = theStartPointFirstRef;
		itsEndPointFirstRef = theEndPointFirstRef;
		itsStartPointSecondRef = theStartPointSecondRef;
		itsEndPointSecondRef = theEndPointSecondRef;
		itsLabel = theLabel;
		// The five values are replaced together and listeners get a single "Update" event.
		notifyListener("Update");
	}

	/**
	 * @return whether cobb angle creation is completed or not
	 */
	public boolean isCompleted() {
		return itsIsCompleted;
	}

	/**
	 * Sets the whether cobb angle creation is completed or not
	 */
	public void setIsCompleted(boolean itsIsCompleted) {
		this.itsIsCompleted = itsIsCompleted;
	}

	/**
	 * @return The Starting point of 1st reference Line
	 */
	public Point getStartPointFirstRef() {
		return itsStartPointFirstRef;
	}

	/**
	 * This method returns the starting point of first reference line in screen coordinates
	 * 
	 * @param theIPOverlayInterface
	 * @return
	 */
	public Point getStartPointFirstRef(IPSOverlayInterface theIPOverlayInterface) {
		if (theIPOverlayInterface != null) {
			// The stored points are in image coordinates. With a null overlay they are returned
			// unconverted.
			return theIPOverlayInterface.getPointInScreenCoordinates(itsStartPointFirstRef);
		}
		return itsStartPointFirstRef;
	}

	/**
	 * Sets the starting point of 1st reference Line
	 */
	public void setStartPointFirstRef(Point theStartPointFirstRef) {
		itsStartPointFirstRef = theStartPointFirstRef;
		notifyListener("StartPointFirstRef");
	}

	/**
	 * @return end point of first reference Line
	 */
	public Point getEndPointFirstRef() {
		return itsEndPointFirstRef;
	}

	/**
	 * This method returns the end point of first reference line
	 * 
	 * @param theIPsOverlayInterface
	 * @return the Point object
	 */
	public Point getEndPointFirstRef(IPSOverlayInterface theIPsOverlayInterface) {
		if (theIPsOverlayInterface != null) {
			return theIPsOverlayInterface.getPointInScreenCoordinates(itsEndPointFirstRef);
		}
		return itsEndPointFirstRef;
	}

	/**
	 * Sets the end point of first reference line
	 */
	public void setEndPointFirstRef(Point theEndPointFirstRef) {
		itsEndPointFirstRef = theEndPointFirstRef;
		notifyListener("EndPointFirstRef");
	}

	/**
	 * @return starting point of 2nd reference line
	 */
	public Point getStartPointSecondRef() {
		return itsStartPointSecondRef;
	}

	/**
	 * This method returns the starting point of second reference line
	 * 
	 * @param theIPSOverlayInterface
	 * @return the Point object
	 */
	public Point getStartPointSecondRef(IPSOverlayInterface theIPSOverlayInterface) {
		if (theIPSOverlayInterface != null) {
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPointSecondRef);
		}
		return itsStartPointSecondRef;
	}

	/**
	 * Sets the starting point of 2nd reference Line
	 */
	public void setStartPointSecondRef(Point theStartPointSecondRef) {
		itsStartPointSecondRef = theStartPointSecondRef;
		notifyListener("StartPointSecondRef");
	}

	/**
	 * @return The end point of second reference line
	 */
	public Point getEndPointSecondRef() {
		return itsEndPointSecondRef;
	}

	/**
	 * This method returns the end point of second reference line
	 * 
	 * @param theIPSOverlayInterface
	 * @return
	 */
	public Point getEndPointSecondRef(IPSOverlayInterface theIPSOverlayInterface) {
		if (theIPSOverlayInterface != null) {
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPointSecondRef);
		}
		return itsEndPointSecondRef;
	}

	/**
	 * Sets the end point of 2nd reference line
	 */
	public void setEndPointSecondRef(Point theEndPointSecondRef) {
		itsEndPointSecondRef = theEndPointSecondRef;
		notifyListener("EndPointSecondRef");
	}

	/**
	 * @return COBB Angle Label
	 */
	public String getLabel() {
		return itsLabel;
	}

	/**
	 * Sets the COBB Angle Label
	 */
	public void setLabel(String theLabel) {
		itsLabel = theLabel;
		notifyListener("Label");
	}

	/**
	 * @return whether the label is anchored
	 */
	public boolean isLabelAnchor() {
		return itsLabelAnchor;
	}

	/**
	 * Sets the label anchor state, which also locks or unlocks the label
	 */
	public void setLabelAnchor(boolean theLabelAnchor) {
		// Acts only when the value changes, so repeating the same value sends no event. Anchoring
		// also locks the label and un-anchoring unlocks it.
		if (itsLabelAnchor != theLabelAnchor) {
			itsLabelAnchor = theLabelAnchor;
			isLabelLocked = theLabelAnchor;
			notifyListener("LabelAnchor");
		}
	}

	/**
	 * @return Label Coordinates
	 */
	public Point getLabelCoordinate() {
		return itsLabelCoordinate;
	}

	/**
	 * Sets the Label Coordinates
	 */
	public void setLabelCoordinate(Point theLabelCoordinate) {
		itsLabelCoordinate = theLabelCoordinate;
		notifyListener("LabelCoordinates");
	}

	/**
	 * @return Highlight state
	 */
	public boolean isHighlight() {
		return itsHighlight;
	}

	/*
	 * Sets the highlight state
	 */
	@Override
	public void setHighlight(boolean theHighlight) {
		// The highlight flags are mutually exclusive. Every highlight setter clears the other five
		// flags, even when it is passed false.
		itsHighlight = theHighlight;
		itsLabelHighlight = false;
		itsStartPointFirstRefHighlight = false;
		itsEndPointFirstRefHighlight = false;
		itsStartPointSecondRefHighlight = false;
		itsEndPointSecondRefHighlight = false;
		notifyListener("Highlight");
	}

	/**
	 * @return whether the Label Highlight or not
	 */
	public boolean isLabelHighlight() {
		return itsLabelHighlight;
	}

	/*
	 * Sets the Label Highlight
	 */
	public void setLabelHighlight(boolean theLabelHighlight) {
		// Setting any one flag clears the others. For example, highlighting the label drops an
		// existing start-point highlight.
		itsLabelHighlight = theLabelHighlight;
		itsHighlight = false;
		itsStartPointFirstRefHighlight = false;
		itsEndPointFirstRefHighlight = false;
		itsStartPointSecondRefHighlight = false;
		itsEndPointSecondRefHighlight = false;
		notifyListener("LabelHighlight");
	}

	/**
	 * @return whether the End Point First Ref Highlight or not
	 */
	public boolean isEndPointFirstRefHighlight() {
		return itsEndPointFirstRefHighlight;
	}

	/*
	 * Sets the End Point First Ref Highlight
	 */
	public void setEndPointFirstRefHighlight(boolean theEndPointFirstRefHighlight) {
		itsEndPointFirstRefHighlight = theEndPointFirstRefHighlight;
		itsHighlight = false;
		itsLabelHighlight = false;
		itsStartPointFirstRefHighlight = false;
		itsStartPointSecondRefHighlight = false;
		itsEndPointSecondRefHighlight = false;
		notifyListener("EndPointFirstRefHighlight");
	}

	/**
	 * @return whether the End Point Second Ref Highlight or not
	 */
	public boolean isEndPointSecondRefHighlight() {
		return itsEndPointSecondRefHighlight;
	}

	/*
	 * Sets the End Point Second Ref Highlight
	 */
	public void setEndPointSecondRefHighlight(boolean theEndPointSecondRefHighlight) {
		itsEndPointSecondRefHighlight = theEndPointSecondRefHighlight;
		itsHighlight = false;
		itsLabelHighlight = false;
		itsStartPointFirstRefHighlight = false;
		itsEndPointFirstRefHighlight = false;
		itsStartPointSecondRefHighlight = false;
		notifyListener("EndPointSecondRefHighlight");
	}

	/**
	 * @return whether the Start Point First Ref Highlight or not
	 */
	public boolean isStartPointFirstRefHighlight() {
		return itsStartPointFirstRefHighlight;
	}

	/*
	 * Sets the Start Point First Ref Highlight
	 */
	public void setStartPointFirstRefHighlight(boolean theStartPointFirstRefHighlight) {
		itsStartPointFirstRefHighlight = theStartPointFirstRefHighlight;
		itsHighlight = false;
		itsLabelHighlight = false;
		itsEndPointFirstRefHighlight = false;
		itsStartPointSecondRefHighlight = false;
		itsEndPointSecondRefHighlight = false;
		notifyListener("StartPointFirstRefHighlight");
	}

	/**
	 * @return whether the Start Point Second Ref Highlight or not
	 */
	public boolean isStartPointSecondRefHighlight() {
		return itsStartPointSecondRefHighlight;
	}

	/*
	 * Sets the Start Point Second Ref Highlight
	 */
	public void setStartPointSecondRefHighlight(boolean theStartPointSecondRefHighlight) {
		itsStartPointSecondRefHighlight = theStartPointSecondRefHighlight;
		itsHighlight = false;
		itsLabelHighlight = false;
		itsStartPointFirstRefHighlight = false;
		itsEndPointFirstRefHighlight = false;
		itsEndPointSecondRefHighlight = false;
		notifyListener("StartPointSecondRefHighlight");
	}

	/**
	 * This method is for displaying the details regarding cobb angle instance which have
	 * created.
	 */
	@Override
	public String toString() {
		// Each field is null-checked, so this works on a partly built annotation.
		StringBuffer toString = new StringBuffer();
		toString.append(getClass().getName());
		toString.append("[ Start Point First Ref: "
				+ (itsStartPointFirstRef == null ? "null" : itsStartPointFirstRef.toString()));
		toString.append(" ,End Point First Ref: "
				+ (itsEndPointFirstRef == null ? "null" : itsEndPointFirstRef.toString()));
		toString.append(" ,Start Point Second Ref: "
				+ (itsStartPointSecondRef == null ? "null" : itsStartPointSecondRef.toString()));
		toString.append(" ,End Point Second Ref: "
				+ (itsEndPointSecondRef == null ? "null" : itsEndPointSecondRef.toString()));
		toString.append(" , Label: " + (itsLabel == null ? "null" : itsLabel.toString()));
		toString.append(" , Label Coordinates: "
				+ (itsLabelCoordinate == null ? "null" : itsLabelCoordinate.toString()));
		toString.append(" , Label Anchor : " + itsLabelAnchor);
		toString.append(" , Label Highlight : " + itsLabelHighlight);
		toString.append(" , Start Point First Ref Highlight : " + itsStartPointFirstRefHighlight);
		toString.append(" , End Point First Ref Highlight : " + itsEndPointFirstRefHighlight);
		toString.append(" , Start Point Second Ref Highlight : " + itsStartPointSecondRefHighlight);
		toString.append(" , End Point Second Ref Highlight : " + itsEndPointSecondRefHighlight);
		toString.append(" , Highlight :" + itsHighlight + "]");
		return toString.toString();
	}

	/*
	 * Reads the cobb angle values from the given XML node.
	 */
	@Override
	public void readXML(Node  theXmlNode) {
		// readXML and writeXML must use the same element names.
		itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
		itsStartPointFirstRef = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,
				"StartPointFirstRef"));
		itsEndPointFirstRef = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,
				"EndPointFirstRef"));
		itsStartPointSecondRef = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,
				"StartPointSecondRef"));
		itsEndPointSecondRef = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,
				"EndPointSecondRef"));

		itsLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode,
				"LabelBoundingBox"));
		// The label lock follows the anchor flag, as setLabelAnchor sets it. Label coordinate,
		// highlight, lock and completed state are not read from XML.
		itsLabelAnchor = XMLUtility.getBoolean(theXmlNode, "LabelAnchor");
		isLabelLocked = itsLabelAnchor;

		itsAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));
		notifyListener("ReadXML");
	}

	/*
	 * Writes the cobb angle values as XML to the given stream.
	 */
	@Override
	public void writeXML(XMLPrintStream thePrintStream) {
		// Points, the label box and the anchor point are written in image coordinates.
		thePrintStream.println(XMLUtility.startTag(getNodeName()));
		thePrintStream.printElement("StartPointFirstRef", itsStartPointFirstRef);
		thePrintStream.printElement("EndPointFirstRef", itsEndPointFirstRef);
		thePrintStream.printElement("StartPointSecondRef", itsStartPointSecondRef);
		thePrintStream.printElement("EndPointSecondRef", itsEndPointSecondRef);
		thePrintStream.printElement("Label", itsLabel);

		thePrintStream.printElement("LabelBoundingBox", itsLabelBoundingBox);
		thePrintStream.printElement("LabelAnchor", itsLabelAnchor);

		thePrintStream.printElement("AnchorPoint", itsAnchorPoint);
		thePrintStream.println(XMLUtility.endTag(getNodeName()));
	}
	
	/**
	 * The bounding box for the label.
	 */
	private Rectangle itsLabelBoundingBox;
	/**
	 * This method is use to update the label value as per the new
	 * start and end point of the annotation.
	 * @param imageWindow
	 */
	public synchronized void updateLabel(ImageWindow imageWindow) {
		// No label change happens when getIntersectionPoint returns null.
		Point PointIntersction = AnnotationUtils.getIntersectionPoint(itsStartPointFirstRef, itsEndPointFirstRef, 
				itsStartPointSecondRef, itsEndPointSecondRef);
		if(PointIntersction != null){
			Point v1 = AnnotationUtils.createVectorPoint(PointIntersction, itsStartPointFirstRef, itsEndPointFirstRef);
			Point v2 = AnnotationUtils.createVectorPoint(PointIntersction, itsStartPointSecondRef, itsEndPointSecondRef);
			// Both vectors start at the intersection, so the angle measured lies between the two
			// lines.
			double anAngleLabel = AnnotationUtils.getVectorAngle(v1,v2);
			// The sign is dropped and one decimal is kept, so -23.46 gives "23.5°". String.format
			// uses the default locale, so the decimal separator may be a comma. setLabel fires
			// "Label" before the box is recomputed.
			setLabel(String.format("%.1f",Math.abs(anAngleLabel))+"\u00b0");
			updateLabelCoordinates(imageWindow);
		}
	}
	
	/**
	 * This method calculates the new label coordinate and anchor point for cobb angle annotation.
	 * @param theImageWindow
	 */
	private void updateLabelCoordinates(ImageWindow theImageWindow){
		// The label is placed against the second reference line, which is measured in screen
		// coordinates.
		Point aStartPoint = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, itsStartPointSecondRef);
		Point aEndPoint = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, itsEndPointSecondRef);
		Point[] anAnnotationPoint = { aStartPoint, aEndPoint };
		Rectangle aImageRect = theImageWindow.getBounds();
		Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), aImageRect);
		// Created lazily on the first label update.
		if (itsLabelBoundingBox == null) {
			itsLabelBoundingBox = new Rectangle();
		}
		if(isLabelLocked){
			itsLabelBoundingBox.width = aLabelRect.width;
			itsLabelBoundingBox.height = aLabelRect.height;
			//if label locked then set only label size.
		}else {
			Point location = aLabelRect.getLocation();
			// Only the location is converted back to image coordinates. The size stays in screen
			// pixels as measured.
			itsLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(theImageWindow,location));
			itsLabelBoundingBox.setSize(aLabelRect.getSize());
		}
		// Must run after the box is set, because the anchor depends on the box center.
		updateAnchorPoint();
	}
	/**
	 * This method will update the anchor point in image coordinates
	 * to the cobb angle point closest to the center of the label.
	 */
	private void updateAnchorPoint() {
		// Requires a non-null label box. The box center is compared with the four image-coordinate
		// end points.
		Point[] aPoints = new Point[] { itsStartPointFirstRef, itsEndPointFirstRef, 
				itsStartPointSecondRef, itsEndPointSecondRef };
		Point2D.Double aFromPoint = new Point2D.Double(itsLabelBoundingBox
				.getCenterX(), itsLabelBoundingBox.getCenterY());
		Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aPoints);
		// A new Point is made so that later in-place moves of an end point do not drag the anchor
		// along.
		itsAnchorPoint = new Point(aClosestPoint.x,aClosestPoint.y);
	}
	/**
	 * This method will return object of anchor point point in screen coordinates
	 * @param theIPSOverlyInterface
	 * @return
	 */
	public Point getAnchorPoint(IPSOverlayInterface theIPSOverlyInterface) {
		// Returns the image-coordinate anchor, or null, when no conversion is possible.
		if(theIPSOverlyInterface != null && itsAnchorPoint != null) {
			return theIPSOverlyInterface.getPointInScreenCoordinates(itsAnchorPoint);
		}
		return itsAnchorPoint;
	}
	/** 
	 * This method will set the anchor point coordinates in image coordinates.
	 * @param thePoint
	 */
	public void setAnchorPoint(Point thePoint) {
		this.itsAnchorPoint = thePoint;
	}
	/**
	 * This method clone the data present in cobb angle instance.
	 */
	@Override
	public CobbAngleAnnotation clone() {
		// All four points are deep copied, so every one must be non-null. Highlight, lock and
		// completed state are not copied.
		CobbAngleAnnotation anAnnotation = new CobbAngleAnnotation(new Point(itsStartPointFirstRef.x,
				itsStartPointFirstRef.y), new Point(itsEndPointFirstRef.x, itsEndPointFirstRef.y),
				new Point(itsStartPointSecondRef.x, itsStartPointSecondRef.y),
				new Point(itsEndPointSecondRef.x, itsEndPointSecondRef.y), itsLabel);
		if (itsLabelBoundingBox != null)
			anAnnotation.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x, itsLabelBoundingBox.y,
					itsLabelBoundingBox.width, itsLabelBoundingBox.height));
		// Passing true on the new object also locks its label, because its anchor flag starts
		// false.
		anAnnotation.setLabelAnchor(itsLabelAnchor);
		if (itsAnchorPoint != null) {
			anAnnotation.setAnchorPoint(new Point(itsAnchorPoint.x, itsAnchorPoint.y));
		}
		return anAnnotation;
	}

	/**
	 * This method move the line and updations for cobb angle display
	 * according to the line moved by user.
	 * 
	 * @param theDeltaX delta changes in X-coordinate
	 * @param theDeltaY delta changes in Y-coordinate
	 * @param theLineToMove to move the first line or second line.
	 */
	public void move(int theDeltaX, int theDeltaY, int theLineToMove) {
		// Returns without a change or an event when the box or either start point is null.
		if (itsLabelBoundingBox == null || itsStartPointFirstRef == null || itsStartPointSecondRef == null)
			return;
		if (theLineToMove == 1) {
			itsStartPointFirstRef.x += theDeltaX;
			itsStartPointFirstRef.y += theDeltaY;
			itsEndPointFirstRef.x += theDeltaX;
			itsEndPointFirstRef.y += theDeltaY;
			// Moving line 1 shifts the label only along x.
			itsLabelBoundingBox.x += theDeltaX;
		} else if (theLineToMove == 2) {
			itsStartPointSecondRef.x += theDeltaX;
			itsStartPointSecondRef.y += theDeltaY;
			itsEndPointSecondRef.x += theDeltaX;
			itsEndPointSecondRef.y += theDeltaY;
			// Moving line 2 shifts the label only along y.
			itsLabelBoundingBox.y += theDeltaY;
		} else
			return;
		updateAnchorPoint();
		notifyListener("Update");
	}

	/**
	 * This method moves the cobb angle within the image bounds.
	 * @param theDeltaX
	 * @param theDeltaY
	 * @param theIPSOverlayInterface
	 */
	public void move(int theDeltaX, int theDeltaY,IPSOverlayInterface theIPSOverlayInterface) {
		if(theIPSOverlayInterface != null) {
			Point[] pointsToCheck = {itsStartPointFirstRef, itsEndPointFirstRef, 
					itsStartPointSecondRef, itsEndPointSecondRef};
			// All or nothing: the move happens only if all four points stay inside the image after
			// the delta. Otherwise nothing changes and no event is sent.
			if(theIPSOverlayInterface.arePointsWithinImageBounds(pointsToCheck, theDeltaX, theDeltaY)) {
				itsStartPointFirstRef.x += theDeltaX;
				itsStartPointFirstRef.y += theDeltaY;
				itsEndPointFirstRef.x += theDeltaX;
				itsEndPointFirstRef.y += theDeltaY;
				itsStartPointSecondRef.x += theDeltaX;
				itsStartPointSecondRef.y += theDeltaY;
				itsEndPointSecondRef.x += theDeltaX;
				itsEndPointSecondRef.y += theDeltaY;
				if (itsLabelBoundingBox != null) {
					itsLabelBoundingBox.x += theDeltaX;
					itsLabelBoundingBox.y += theDeltaY;
					updateAnchorPoint();
					// The label moves with the lines and is then kept inside the image bounds.
					adjustLabelWithInBounds(itsLabelBoundingBox, theIPSOverlayInterface);
				}
				notifyListener("Update");
			}
		}
	}

	/**
	 * This method deselect the cobb angle instance.
	 * @param theIsNotify weather notify the listeners or not.
	 */
	public void deselectAngle(boolean theIsNotify) {
		itsEndPointFirstRefHighlight = false;
		itsEndPointSecondRefHighlight = false;
		itsHighlight = false;
		itsLabelHighlight = false;
		itsStartPointFirstRefHighlight = false;
		itsStartPointSecondRefHighlight = false;
		// Passing false clears highlights silently, for example when a caller sends its own event
		// afterwards.
		if(theIsNotify)
			notifyListener("Highlight");
	}
	/**
	 * This method will return weather user has selected the cobb angle line or not.
	 * @param theCurrentPoint
	 * @param theImageWindow
	 * @return
	 */
	public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow) {
		if (isLocked == false) {
			// The zoom factor is handed to the line hit tests along with the point.
			double aZoomFactor = theImageWindow.getPresentationState().getZoomFactor();
			if ((PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint, itsStartPointFirstRef,
					itsEndPointFirstRef, aZoomFactor))
					|| (PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint, itsStartPointSecondRef,
							itsEndPointSecondRef, aZoomFactor))
					|| (PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint,
							getLabelBoundingBox(theImageWindow))))
				return true;
		}
		return false;
	}
	/**
	 * This method will lock or unlock the angle instance.
	 * @param theIsFlag true means lock the instance of cobb angle.
	 */
	public  void setLocked(boolean theIsFlag){
		isLocked = theIsFlag;
	}
	/**
	 * @return if is instance of cobb angle locked.
	 */
	public boolean isLocked(){
		return isLocked;
	}
	/**
	 * This method will lock the label of cobb angle instance.
	 * @param theIsLabelLocked true means its label is locked.
	 */
	public void setLabelLocked(boolean theIsLabelLocked){
		// Sets the lock without touching the anchor flag. setLabelAnchor is the only place the two
		// are set together.
		this.isLabelLocked = theIsLabelLocked;
	}
	/**
	 * @return if the label of the angle instance is locked or not.
	 */
	public boolean isLablelLocked(){
		return isLabelLocked;
	}

	/**
	 * Gets the bounding box for the label.
	 */
	public Rectangle getLabelBoundingBox() {
		return itsLabelBoundingBox;
	}
	


	/**
	 * Sets the label bounding box.
	 */
	public void setLabelBoundingBox(final Rectangle theLabelBoundingBox) {
		// Stores the caller's Rectangle itself. moveLabel and move then change it in place.
		itsLabelBoundingBox = theLabelBoundingBox;
	}
	/**
	 * This method will return bounding box of the label for cobb angle.
	 * @param theIPOverlayInterface
	 * @return
	 */
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPOverlayInterface) {
		// With a null overlay or no box, the stored box is returned in image coordinates.
		if (theIPOverlayInterface != null && itsLabelBoundingBox != null) {
			// An anchored label keeps its stored place, converted to screen coordinates, with the
			// stored size.
			if (isLabelAnchor()) {
				Point aLocation = itsLabelBoundingBox.getLocation();
				Point aPointInScreenCoordinates = theIPOverlayInterface.getPointInScreenCoordinates(aLocation);
				return new Rectangle(aPointInScreenCoordinates, itsLabelBoundingBox.getSize());
			}
			// An unanchored label ignores its stored location and is placed again against the
			// second reference line on every call.
			Point aStartPoint = theIPOverlayInterface.getPointInScreenCoordinates(itsStartPointSecondRef);
			Point aEndPoint = theIPOverlayInterface.getPointInScreenCoordinates(itsEndPointSecondRef);
			Point[] anAnnotationPoint = { aStartPoint, aEndPoint };
			Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), theIPOverlayInterface.getBounds());
			return new Rectangle(aLabelRect);
		}
		return itsLabelBoundingBox;
	}
	/**
	 * This method will move the label of cobb angle along with delta x and delta y.
	 * @param theDeltaX
	 * @param theDeltaY
	 */
	public void moveLabel(int theDeltaX, int theDeltaY){
		// Requires a non-null label box. No bounds check is done here.
		itsLabelBoundingBox.x+=theDeltaX;
		itsLabelBoundingBox.y+=theDeltaY;
		updateAnchorPoint();
		notifyListener("LabelCoordinates");
	}
	/**
	 * This method will move the label bounding box of cobb angle instance
	 * within image bounds only.
	 * @param theDeltaX
	 * @param theDeltaY
	 * @param theIPSOverlayInterface
	 */
	public void moveLabel(int theDeltaX, int theDeltaY,IPSOverlayInterface theIPSOverlayInterface){
		itsLabelBoundingBox.x+=theDeltaX;
		itsLabelBoundingBox.y+=theDeltaY;
		// The box is clamped first so that the anchor is computed from its final position.
		adjustLabelWithInBounds(itsLabelBoundingBox, theIPSOverlayInterface);
		updateAnchorPoint();
		notifyListener("LabelCoordinates");
	}
	
	/**
	 * This method used to get the location of anchor point
	 * of cobb angle line in image coordinates.
	 * @return
	 */
	private Point getAnchorPoint() {
		return itsAnchorPoint;
	}

	/**
	 * This method used to compare cobb angle annotation with another.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof CobbAngleAnnotation) {
			CobbAngleAnnotation theAngle = (CobbAngleAnnotation) o;
			if (theAngle != null) {
				// Full comparison, including anchor and label box, is done only when this object
				// has both a label box and a label.
				if (itsLabelBoundingBox != null && itsLabel != null) {
					boolean isEqual = AnnotationUtils.arePointsEqual(itsStartPointFirstRef,
							theAngle.getStartPointFirstRef())
							&& (AnnotationUtils.arePointsEqual(itsEndPointFirstRef, theAngle.getEndPointFirstRef()))
							&& (AnnotationUtils.arePointsEqual(itsStartPointSecondRef,
									theAngle.getStartPointSecondRef()))
							&& (AnnotationUtils.arePointsEqual(itsEndPointSecondRef, theAngle.getEndPointSecondRef()))
							&& (AnnotationUtils.arePointsEqual(itsAnchorPoint, theAngle.getAnchorPoint()))
							&& (itsLabel.equals(theAngle.getLabel()))
							&& itsLabelAnchor == theAngle.isLabelAnchor()
							&& itsLabelBoundingBox.equals(theAngle.getLabelBoundingBox());
					return isEqual;
				} else {
					// without label or bounding box only the first reference line is compared
					if(AnnotationUtils.arePointsEqual(itsStartPointFirstRef, theAngle.getStartPointFirstRef())
							&& (AnnotationUtils.arePointsEqual(itsEndPointFirstRef, theAngle.getEndPointFirstRef()))){
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	public String getLayerName() {
		// Every instance reports the same layer, "AM_COBB".
		return AMLAYER_COBB;
	}
	
}
