package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * This class is the presentation model for angle annotation.
 */
public class AngleAnnotation extends ConfigurableAnnotationLine {

	/**
	 * Returned by getLayerName for every angle annotation.
	 */
	public final static String AMLAYER_ANGLE = "AM_ANGLE";

	protected Point itsVertexPoint;
	protected Point itsFirstEndPoint;
	protected Point itsSecondEndPoint;
	protected String itsLabel;
	protected Point itsLabelCoordinate;
	protected boolean itsIsLabelAnchor;
	protected Point itsAnchorPoint;
	protected Rectangle itsLabelBoundingBox;
	protected boolean itsIsHighlight;
	protected boolean itsIsLabelHighlight;
	protected boolean itsIsVertexPointHighlight;
	protected boolean itsIsFirstEndPointHighlight;
	protected boolean itsIsSecondEndPointHighlight;
	private boolean itsIsLocked = false;
	private boolean itsIsLabelLocked = false;
	private boolean itsIsCompleted = false;
	
	/**
	 * The AngleAnnotation constructor.
	 * 
	 * @param theVertexPoint - IN - The vertex point.
	 * @param theFirstEndPoint - IN - The first end point.
	 * @param theSecondEndPoint - IN - The second end point.
	 * @param theLabel - IN - The angle label.
	 */
	public AngleAnnotation ( Point theVertexPoint, Point theFirstEndPoint, Point theSecondEndPoint, String theLabel )
	{
		itsVertexPoint = theVertexPoint;
		itsFirstEndPoint = theFirstEndPoint;
		itsSecondEndPoint = theSecondEndPoint;
		itsLabel = theLabel;
	}
	
	/**
	 * Updates the AngleAnnotation data members.
	 * 
	 * @param theVertexPoint - IN - The new vertex point.
	 * @param theFirstEndPoint - IN - The new first end point.
	 * @param theSecondEndPoint - IN - The new second end point.
	 * @param theLabel - IN - The new label.
	 */
	public void update ( Point theVertexPoint, Point theFirstEndPoint, Point theSecondEndPoint, String theLabel )
	{
		itsVertexPoint = theVertexPoint;
		itsFirstEndPoint = theFirstEndPoint;
		itsSecondEndPoint = theSecondEndPoint;
		itsLabel = theLabel;
		// One "Update" notification covers all four changes.
		notifyListener("Update");
	}
	
	/**
	 * Gets the completion status of this angle.
	 */
	public boolean isCompleted() {
		return itsIsCompleted;
	}

	/**
	 * Sets the completion status of this angle.
	 */
	public void setIsCompleted(boolean itsIsCompleted) {
		this.itsIsCompleted = itsIsCompleted;
	}
	
	/**
	 * Gets the vertex point of the angle.
	 * 
	 * @return Point - The angle's vertex point.
	 */
	public Point getVertex ( ImageWindow theImageWindow )
	{
		return PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, itsVertexPoint);
	}

	/**
	 * Gets the vertex point of the angle.
	 * 
	 * @return Point - The angle's vertex point.
	 */
	public Point getVertex ( IPSOverlayInterface theIPOverlayInterface )
	{
		// With no overlay, the stored image-coordinate point is returned unconverted.
		if (theIPOverlayInterface != null) {
			return theIPOverlayInterface.getPointInScreenCoordinates(itsVertexPoint);
		}
		return itsVertexPoint;
	}
	
	/**
	 * Gets the vertex point of the angle.
	 * 
	 * @return Point - The angle's vertex point.
	 */
	public Point getVertex ( )
	{
		return itsVertexPoint;
	}
	
	/**
	 * Sets the vertex point of this angle.
	 * 
	 * @param theVertexPoint - IN - The new vertex point.
	 */
	public void setVertex ( Point theVertexPoint )
	{
		// A null point is ignored and no listener is notified.
		if ( theVertexPoint != null )
		{
			itsVertexPoint = theVertexPoint;
			notifyListener("Vertex");
		}
	}
	
	/**
	 * Gets the first end point of the angle.
	 * 
	 * @return Point - The angle's first end point.
	 */
	public Point getFirstEndPoint ( ImageWindow theImageWindow )
	{
		return PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, itsFirstEndPoint);
	}
	
	/**
	 * Gets the first end point of the angle.
	 * 
	 * @return Point - The angle's first end point.
	 */
	public Point getFirstEndPoint ( )
	{
		return itsFirstEndPoint;
	}
	/**
	 * Gets the first end point of the angle.
	 * @return Point - The angle's first end point.
	 */
	public Point getFirstEndPoint ( IPSOverlayInterface theIPOverlayInterface )
	{
		if (theIPOverlayInterface != null) {
			return theIPOverlayInterface.getPointInScreenCoordinates(itsFirstEndPoint);
		}
		return itsFirstEndPoint;
	}
	
	/**
	 * Sets the first end point of this angle.
	 * 
	 * @param theFirstEndPoint - IN - The new angle first end point.
	 */
	public void setFirstEndPoint ( Point theFirstEndPoint )
	{
		if ( theFirstEndPoint != null )
		{
			itsFirstEndPoint = theFirstEndPoint;
			notifyListener("FirstEndPoint");
		}
	}
	
	/**
	 * Gets the second end point of the angle.
	 * @return Point - The angle's second end point.
	 */
	public Point getSecondEndPoint ( ImageWindow theImageWindow )
	{
		return PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, itsSecondEndPoint);
	}
	
	/**
	 * Gets the second end point of the angle.
	 * @return Point - The angle's second end point.
	 */
	public Point getSecondEndPoint ( )
	{
		return itsSecondEndPoint;
	}
	/**
	 * Gets the second end point of the angle.
	 * @return Point - The angle's second end point.
	 */
	public Point getSecondEndPoint ( IPSOverlayInterface theIPOverlayInterface )
	{
		if (theIPOverlayInterface != null) {
			return theIPOverlayInterface.getPointInScreenCoordinates(itsSecondEndPoint);
		}
		return itsSecondEndPoint;
	}
	
	/**
	 * Sets the second end point of this angle.
	 * 
	 * @param theSecondEndPoint - IN - The new angle second end point.
	 */
	public void setSecondEndPoint ( Point theSecondEndPoint )
	{
		if ( theSecondEndPoint != null )
		{
			itsSecondEndPoint = theSecondEndPoint;
			notifyListener("SecondEndPoint");
		}
	}
	
	/**
	 * Gets the label for the angle.
	 * 
	 * @return String - The label.
	 */
	public String getLabel ( )
	{
		return itsLabel;
	}
	
	/**
	 * Sets the label for this angle.
	 * 
	 * @param theLabel - IN - The new label.
	 */
	public void setLabel ( String theLabel )
	{
		// Unlike the point setters, null is stored and listeners are still notified.
		itsLabel = theLabel;
		notifyListener("Label");
	}
	
	/**
	 * Gets the highlight state of this angle's first end point.
	 * 
	 * @return booelan - The angle first end point highlight state, true if it is highlighted.
	 */
	public boolean isFirstEndPointHighlight ( )
	{
		return itsIsFirstEndPointHighlight;
	}
	
	/**
	 * Sets the higlight status of this angle's first end point. This defaults
	 * other components to false.
	 * 
	 * @param theIsFirstEndPointHighlight - IN - The new highlight status.
	 */
	public void setFirstEndPointHighlight ( boolean theIsFirstEndPointHighlight )
	{
		// The five highlight flags are kept mutually exclusive: each setter clears the other four
		// before notifying.
		itsIsFirstEndPointHighlight = theIsFirstEndPointHighlight;
		itsIsSecondEndPointHighlight = false;
		itsIsVertexPointHighlight = false;
		itsIsLabelHighlight = false;
		itsIsHighlight = false;	
		notifyListener("FirstEndPointHighlight");
	}
	
	/**
	 * Gets the highlight state of this angle.
	 * 
	 * @return booelan - The angle highlight state, true if it is highlighted.
	 */
	public boolean isHighlight ( )
	{
		return itsIsHighlight;
	}
	
	/**
	 * Sets the angle higlight status.
	 * 
	 * @param theIsHighlight - IN - The new highlight status.
	 */
	@Override
	public void setHighlight ( boolean theIsHighlight )
	{
		// Setting the whole-angle highlight clears every part highlight, even when the new value
		// is false.
		itsIsHighlight = theIsHighlight;
		itsIsFirstEndPointHighlight = false;
		itsIsSecondEndPointHighlight = false;
		itsIsVertexPointHighlight = false;
		itsIsLabelHighlight = false;
		notifyListener("Highlight");
	}
	
	/**
	 * Gets the highlight state of this angle's label.
	 * 
	 * @return booelan - The angle label highlight state, true if it is highlighted.
	 */
	public boolean isLabelHighlight ( )
	{
		return itsIsLabelHighlight;
	}
	
	/**
	 * Sets the higlight status of this angle's label.
	 * 
	 * @param theIsLabelHighlight - IN - The new highlight status 
	 * for label.
	 */
	public void setLabelHighlight ( boolean theIsLabelHighlight )
	{
		itsIsLabelHighlight = theIsLabelHighlight;
		itsIsFirstEndPointHighlight = false;
		itsIsSecondEndPointHighlight = false;
		itsIsVertexPointHighlight = false;
		itsIsHighlight = false;
		notifyListener("LabelHighlight");
	}
	
	/**
	 * Gets the highlight state of this angle's second end point.
	 * 
	 * @return booelan - The angle second end point highlight state, true if 
	 * it is highlighted.
	 */
	public boolean isSecondEndPointHighlight ( )
	{
		return itsIsSecondEndPointHighlight;
	}
	
	/**
	 * Sets the higlight status of this angle's second end point.
	 * 
	 * @param theSecondEndPointHighlight - IN - The new highlight status 
	 * for second end point.
	 */
	public void setSecondEndPointHighlight ( boolean theSecondEndPointHighlight )
	{
		itsIsSecondEndPointHighlight = theSecondEndPointHighlight;
		itsIsFirstEndPointHighlight = false;
		itsIsVertexPointHighlight = false;
		itsIsLabelHighlight = false;		
		itsIsHighlight = false;
		notifyListener("SecondEndPointHighlight");
	}
	
	/**
	 * Gets the highlight state of this angle's Vertex point.
	 * 
	 * @return booelan - The angle first vertex point, true if 
	 * it is highlighted.
	 */
	public boolean isVertexPointHighlight ( )
	{
		return itsIsVertexPointHighlight;
	}
	
	/**
	 * Sets the higlight status of this angle's vertex point.
	 * 
	 * @param theVertexPointHighlight - IN - The new highlight status 
	 * for vertex point.
	 */
	public void setVertexPointHighlight ( boolean theVertexPointHighlight )
	{
		itsIsVertexPointHighlight = theVertexPointHighlight;
		itsIsFirstEndPointHighlight = false;
		itsIsSecondEndPointHighlight = false;
		itsIsLabelHighlight = false;		
		itsIsHighlight = false;
		notifyListener("VertexPointHighlight");
	}
	
	/**
	 * Gets is label anchor status.
	 * @return boolean - True for label anchor, else false.
	 */
	public boolean isLabelAnchor()
	{
		return itsIsLabelAnchor;
	}
	
	/**
	 * Sets the status of the label anchor.
	 * 
	 * @param theIsLabelAnchor - IN - The new label anchor status.
	 */
	public void setLabelAnchor ( boolean theIsLabelAnchor )
	{		
	    // Nothing happens and no listener is notified when the value is unchanged. Turning the
	    // anchor on or off also locks or unlocks the label, which decides whether updateLabel may
	    // reposition it.
	    if  ( itsIsLabelAnchor != theIsLabelAnchor ) {
	    	itsIsLabelAnchor = theIsLabelAnchor;
	    	itsIsLabelLocked = theIsLabelAnchor;
			notifyListener("LabelAnchor"); 
	    }
	}
	
	/**
	 * Gets the label coordinate of the angle.
	 * 
	 * @return Point - The angle label coordinate.
	 */
	public Point getLabelCoordinate()
	{
		return itsLabelCoordinate;
	}
	
	/**
	 * The label coordinate of this angle representing the top left hand corner.
	 * 
	 * @param theLabelCoordinate - IN - The new label coordinate.
	 */
	public void setLabelCoordinate ( Point theLabelCoordinate )
	{
		// Only toString reads this value. It is neither stored in XML nor used for placement.
		itsLabelCoordinate = theLabelCoordinate;
		notifyListener("LabelCoordinates");		
	}
	
	/**
	 * Gets the label bounding box in image coordinates.
	 * 
	 * @return Rectangle - The label bounding box.
	 */
	public Rectangle getLabelBoundingBox ( )
	{
		return itsLabelBoundingBox;
	}
	
	/**
	 * Gets the label bounding box in screen coordinates. An anchored label keeps
	 * its stored position; otherwise the box is placed on the angle bisector.
	 * 
	 * @param theIPOverlayInterface - IN - The overlay used to convert to screen
	 * coordinates. If null, the stored bounding box is returned.
	 * @return Rectangle - The label bounding box.
	 */
	public Rectangle getLabelBoundingBox ( IPSOverlayInterface theIPOverlayInterface )
	{
		// An anchored label is placed at its stored location. An unanchored one is recomputed from
		// the current points and ignores the stored location. Both need a stored box to exist.
		if (theIPOverlayInterface != null && itsLabelBoundingBox != null) {
			if ( isLabelAnchor() )
			{
				Point aLocation = itsLabelBoundingBox.getLocation();
				Point aPointInScreenCoordinates = theIPOverlayInterface.getPointInScreenCoordinates(aLocation);
			  	// A new rectangle is returned, so callers cannot move the stored box through it.
			  	// The fallback at the end returns the stored instance itself.
			  	return new Rectangle(aPointInScreenCoordinates, itsLabelBoundingBox.getSize());			
		   } 
			else {
				Point aVertexSCPoint = theIPOverlayInterface.getPointInScreenCoordinates(itsVertexPoint);
				Point aSecondSCPoint = theIPOverlayInterface.getPointInScreenCoordinates(itsFirstEndPoint);
				Point aThirdSCPoint = theIPOverlayInterface.getPointInScreenCoordinates(itsSecondEndPoint);
				 
				double aBaseAngle = AnnotationUtils.angleFromXAxis(aVertexSCPoint, aSecondSCPoint);  // Base Angle
				double anAdjacentAngle = AnnotationUtils.angleFromXAxis(aVertexSCPoint, aThirdSCPoint); // Adjacent Angle
				// The rays' angles are subtracted larger minus smaller, so theta is never
				// negative. It may be above PI when the two rays lie on either side of the zero
				// direction.
				double anAngleTheta = Math.max(aBaseAngle, anAdjacentAngle) - Math.min(aBaseAngle, anAdjacentAngle); // Angle of this angle
				// Find the position of the label ( Angular bisection )
			    double aBisectAngle = 0;
			    // Both branches give the direction opposite the smaller opening between the rays.
			    // Rays at 0 and PI/2 give theta PI/2 and (PI/2 + 3PI/4) = 5PI/4, opposite the
			    // mid-direction PI/4. Rays at 0 and 3PI/2 give theta 3PI/2 and 3PI/2 - 3PI/4 =
			    // 3PI/4, opposite 7PI/4.
			    if (anAngleTheta < Math.PI)	{
			    	aBisectAngle = (Math.max(aBaseAngle, anAdjacentAngle) + (2 * Math.PI - anAngleTheta) / 2) % (2 * Math.PI);
		        } else {
		  	   	    aBisectAngle = Math.max(aBaseAngle, anAdjacentAngle) - anAngleTheta / 2;
		        }  	 	    
				AffineTransform Tx = new AffineTransform();
				Tx.setToTranslation(aVertexSCPoint.x, aVertexSCPoint.y);
				Tx.rotate(aBisectAngle);
				// After the rotation, (10, 0) lies 10 pixels beyond the vertex on the outer side
				// and (-40, 0) lies 40 pixels into the smaller opening. The text rectangle is
				// built from these two points.
				Point[] annotationPoint = { new Point(10, 0), new Point(-40, 0) };
				Tx.transform(annotationPoint[0], annotationPoint[0]);
				Tx.transform(annotationPoint[1], annotationPoint[1]);
				// The extra "X" makes the measured rectangle one character wider than the label.
				// The result is clipped against the overlay bounds.
				Rectangle aLabelRect = AnnotationUtils.getTextRectangle(annotationPoint, getLabel()+"X", theIPOverlayInterface.getBounds());
				return new Rectangle(aLabelRect);
			}
		} 
		// Reached when either the overlay or the stored box is null.
		return itsLabelBoundingBox; 
	}
	
	/**
	 * Gets the label bounding box in screen coordinates.
	 * 
	 * @param theImageWindow - IN - The image window used to convert to screen
	 * coordinates. If null, the stored bounding box is returned.
	 * @return Rectangle - The label bounding box.
	 */
	public Rectangle getLabelBoundingBox ( ImageWindow theImageWindow )
	{
		// The stored location is always converted here; this version never places the label on the
		// bisector.
		if (theImageWindow != null && itsLabelBoundingBox != null) {
			Point aLocation = itsLabelBoundingBox.getLocation();
			Point aPointInScreenCoordinates =
				PresentationStateUtils.getPointInScreenCoordinates(theImageWindow,
																	aLocation);
		  	return new Rectangle(aPointInScreenCoordinates, itsLabelBoundingBox.getSize());			
		} 
		return itsLabelBoundingBox; 
	}
	
	/**
	 * Sets the label bounding box
	 * 
	 * @param theLabelBoundingBox - IN - The new label bounding box.
	 */
	public void setLabelBoundingBox ( Rectangle theLabelBoundingBox )
	{
		// No listener is notified. Any change only shows after the next notification from another
		// call.
		itsLabelBoundingBox =  theLabelBoundingBox;
	}
	
	/**
	 * Moves the label bounding box by the given offsets.
	 * 
	 * @param theDeltaX - IN - The X offset.
	 * @param theDeltaY - IN - The Y offset.
	 */
	public void moveLabel ( int theDeltaX, int theDeltaY )
	{		 
			// The label box must already exist. The move is applied in image coordinates and the
			// anchor point follows the new centre.
			itsLabelBoundingBox.x += theDeltaX;
			itsLabelBoundingBox.y += theDeltaY;			
			updateAnchorPoint();
			notifyListener("LabelCoordinates");		
	}
	
	/**
	 * Changes label bounding box and anchor point coordinate based 
	 * on given offset.
	 * 
	 * @param theDeltaX - IN - X offset to use as current label coordinate.
	 * @param theDeltaY - IN - Y offset to use as current label coordinate.
	 * @param theIPSOverlayInterface - IN - The overlay used to keep the label
	 * within bounds.
	 */
	public void moveLabel ( int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface )
	{		 
			itsLabelBoundingBox.x += theDeltaX;
			itsLabelBoundingBox.y += theDeltaY;
			// After the offset is applied, the box is pulled back within the overlay bounds before
			// the anchor is recomputed.
			adjustLabelWithInBounds(itsLabelBoundingBox, theIPSOverlayInterface);			
			updateAnchorPoint();
			notifyListener("LabelCoordinates");		
	}
	
	/**
	 * Checks if an angle is selected by the input point.
	 * 
	 * @param theCurrentPoint - IN - The mouse location.
	 * @param theImageWindow - IN - The projector image window frame.
	 * @return boolean - True only if theCurrentPoint falls under 
	 * angle.
	 */
	public boolean isSelected ( Point theCurrentPoint, ImageWindow theImageWindow )
	{
		// A locked angle is never selected. The lines of the angle are tested before the label
		// box.
		if ( ! itsIsLocked &&
				PresentationStateUtils.isAngleSelected(theCurrentPoint, itsFirstEndPoint, itsVertexPoint, itsSecondEndPoint, theImageWindow ))
		{
			return true;
		}
		else if ( ! itsIsLocked &&
				PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint,  getLabelBoundingBox(theImageWindow)))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Updates the angle's label
	 */
	public synchronized void updateLabel ( ImageWindow theImageWindow )
	{
		// The label is derived from the current points. Calling this also fires a "Label"
		// notification through setLabel. The image window must not be null.
		double aBaseAngle = AnnotationUtils.angleFromXAxis(itsVertexPoint, itsFirstEndPoint);  // Base Angle
		double anAdjacentAngle = AnnotationUtils.angleFromXAxis(itsVertexPoint, itsSecondEndPoint); // Adjacent Angle
		double anAngleTheta = Math.max(aBaseAngle, anAdjacentAngle) - Math.min(aBaseAngle, anAdjacentAngle); // Angle of this angle
		double anAngleLabel = anAngleTheta;
		// The displayed value is folded into 0..PI. A raw theta of 3PI/2 is shown as 90.0 degrees.
		if (anAngleLabel > Math.PI) {
			anAngleLabel = 2 * Math.PI - anAngleLabel;
		}
		
		// Update the label
		String aLabel   = String.format("%.1f", Math.toDegrees(anAngleLabel));
	    setLabel(aLabel+"\u00B0");
     	    	    
	    // Find the position of the label ( Angular bisection )
	    double aBisectAngle = 0;
	    // Same bisector rule as the overlay version of getLabelBoundingBox. Here the angles come
	    // from image-coordinate points, while the rotation is centred on the vertex in screen
	    // coordinates.
	    if (anAngleTheta < Math.PI)	{
	    	aBisectAngle = (Math.max(aBaseAngle, anAdjacentAngle) + (2 * Math.PI - anAngleTheta) / 2) % (2 * Math.PI);
        } else {
  	   	    aBisectAngle = Math.max(aBaseAngle, anAdjacentAngle) - anAngleTheta / 2;
        }
  	 	    
		Point aVertexSCPoint = PresentationStateUtils.getPointInScreenCoordinates(
				theImageWindow,
				itsVertexPoint);
		AffineTransform Tx = new AffineTransform();
		Tx.setToTranslation(aVertexSCPoint.x, aVertexSCPoint.y);
		Tx.rotate(aBisectAngle);
		Point[] annotationPoint = { new Point(10, 0), new Point(-40, 0) };
		Tx.transform(annotationPoint[0], annotationPoint[0]);
		Tx.transform(annotationPoint[1], annotationPoint[1]);
		Rectangle aLabelRect = AnnotationUtils.getTextRectangle(annotationPoint, getLabel()+"X", theImageWindow.getBounds());
		// Created on first use so the anchor update below always has a box to read.
		if (itsLabelBoundingBox == null) {
			itsLabelBoundingBox = new Rectangle();			
		} 
		// A locked label keeps its stored position. Only the size is refreshed from the new text.
		if ( itsIsLabelLocked ) {
			itsLabelBoundingBox.width = aLabelRect.width;
			itsLabelBoundingBox.height = aLabelRect.height;
		} else {		

			// The stored box is kept in image coordinates, so the screen rectangle is converted
			// back before it is stored.
			Point location = aLabelRect.getLocation();
			itsLabelBoundingBox.setLocation(
					PresentationStateUtils.getPointInImageCoordinates(theImageWindow, location));
			itsLabelBoundingBox.setSize(aLabelRect.getSize());
	    } 
		updateAnchorPoint();
	}
	
	/**
	 * Sets the anchor point to the angle point closest to the label center.
	 */
	private void updateAnchorPoint() {
		Point[] points = { itsVertexPoint, itsFirstEndPoint, itsSecondEndPoint };
		// The centre is truncated to whole pixels before the nearest angle point is found.
		Point2D.Double fromPoint = new Point2D.Double((int)itsLabelBoundingBox.getCenterX(), (int)itsLabelBoundingBox.getCenterY());
		Point shortestPoint = PresentationStateUtils.getClosestPoint(fromPoint, points);
		itsAnchorPoint = new Point(shortestPoint.x, shortestPoint.y);
	}
	
    /**
     * Sets label anchor point
     * @param anchorPoint - IN - Label anchor point
     */
	public void setAnchorpoint(Point anchorPoint) {
		itsAnchorPoint = anchorPoint;
	}
	/**
	 * This moves the angle by specified offsets.
	 * 
	 * @param theDeltaX - IN - The delta X value to move angle.
	 * @param theDeltaY - IN - The delta Y value to move angle.
	 */
	public void move ( int theDeltaX, int theDeltaY )
	{
		// Nothing moves unless all three points and the label box exist, so a half-built angle
		// stays untouched.
		if ( itsLabelBoundingBox != null && itsVertexPoint != null && itsFirstEndPoint != null && itsSecondEndPoint != null )
		{
			// Points are shifted in place. Any holder of the same Point objects, such as the
			// caller that passed them to the constructor or a setter, sees the change.
			itsVertexPoint.x += theDeltaX;
			itsVertexPoint.y += theDeltaY;
			
			itsFirstEndPoint.x += theDeltaX;
			itsFirstEndPoint.y += theDeltaY;
			
			itsSecondEndPoint.x += theDeltaX;
			itsSecondEndPoint.y += theDeltaY;
			
			itsLabelBoundingBox.x += theDeltaX;
			itsLabelBoundingBox.y += theDeltaY;

			updateAnchorPoint();
			notifyListener("Update");
		}
	}
	
	/**
	 * This moves the angle by specified offsets, only if all its points
	 * stay within the image bounds.
	 * 
	 * @param theDeltaX - IN - The delta X value to move angle.
	 * @param theDeltaY - IN - The delta Y value to move angle.
	 * @param theIPSOverlayInterface - IN - The overlay used to check the
	 * image bounds. Nothing is moved if it is null.
	 */
	public void move ( int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface )
	{
		if ( theIPSOverlayInterface != null )
		{
			Point aPointsToCheck[] = new Point[] { itsVertexPoint, itsFirstEndPoint, itsSecondEndPoint};
			// The whole move is refused when any of the three shifted points would leave the
			// image. The label box is not part of this check; it is adjusted afterwards instead.
			if ( theIPSOverlayInterface.arePointsWithinImageBounds(aPointsToCheck, theDeltaX, theDeltaY)) {
				// Unlike the other move, the points and label box are not checked for null here.
				itsVertexPoint.x += theDeltaX;
				itsVertexPoint.y += theDeltaY;
				
				itsFirstEndPoint.x += theDeltaX;
				itsFirstEndPoint.y += theDeltaY;
				
				itsSecondEndPoint.x += theDeltaX;
				itsSecondEndPoint.y += theDeltaY;
				
				itsLabelBoundingBox.x += theDeltaX;
				itsLabelBoundingBox.y += theDeltaY;
				adjustLabelWithInBounds(itsLabelBoundingBox, theIPSOverlayInterface);
				
				updateAnchorPoint();
				notifyListener("Update");
			}
		}
	}
	
	/**
	 * Converts an angle into a string.
	 * 
	 * @return String - The angle data as a string.
	 */
	@Override
	public String toString ( )
	{
		StringBuffer toString = new StringBuffer();
		
		toString.append(this.getClass().getName()); 
        toString.append("[ Vertex: " + (itsVertexPoint == null ? "null" : itsVertexPoint.toString()));
        toString.append(" , First End Point: " + (itsFirstEndPoint == null ? "null" : itsFirstEndPoint.toString()));
        toString.append(" , Second End Point: " + (itsSecondEndPoint == null ? "null" : itsSecondEndPoint.toString()));
        toString.append(" , Label: " + (itsLabel == null ? "null" : itsLabel.toString()));
        toString.append(" , Label Coordinates: " + (itsLabelCoordinate == null ? "null" : itsLabelCoordinate.toString()));
        toString.append(" , Label Anchor : " + itsIsLabelAnchor);
        toString.append(" , Label Highlight : " + itsIsLabelHighlight);
        toString.append(" , First End Point Highlight :" + itsIsFirstEndPointHighlight);
        toString.append(" , Second End Point Highlight :" + itsIsSecondEndPointHighlight);
        toString.append(" , Vertex Point Highlight :" + itsIsVertexPointHighlight);
        toString.append(" , Highlight :" + itsIsHighlight + "]");
        
        return toString.toString();
	}
	
	/**
     * Reads XML object.
     * @param theXmlNode - IN - Node to read from.
     */    
    @Override
    public void readXML ( Node theXmlNode ) {
    	
        // Only label, points, label box, anchor flag and anchor point are restored; the label lock
        // follows the anchor flag. Lock, completion and highlight state keep their current values.
        itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
        itsVertexPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "VertexPoint"));
        itsFirstEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "FirstEndPoint"));
        itsSecondEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "SecondEndPoint"));
        itsLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "LabelBoundingBox"));
        itsIsLabelAnchor = XMLUtility.getBoolean(theXmlNode, "LabelAnchor");
        itsIsLabelLocked = itsIsLabelAnchor;
        itsAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));
        notifyListener("ReadXML");
    }

    /**
	 * Writes a AngleAnnotation object to XML.
	 * @param theXMLPrintStream - IN - XMLPrintStream to use for printing.
	 **/
    @Override
    public void writeXML ( XMLPrintStream theXMLPrintStream ) {
    	
        // The written elements match the ones readXML looks up by name. Renaming one on either
        // side breaks round-tripping.
        theXMLPrintStream.println(XMLUtility.startTag(getNodeName()));        
        theXMLPrintStream.printElement("VertexPoint", itsVertexPoint);
        theXMLPrintStream.printElement("FirstEndPoint", itsFirstEndPoint);
        theXMLPrintStream.printElement("SecondEndPoint", itsSecondEndPoint);
        theXMLPrintStream.printElement("Label", itsLabel);
        theXMLPrintStream.printElement("LabelBoundingBox", itsLabelBoundingBox);
        theXMLPrintStream.printElement("LabelAnchor", itsIsLabelAnchor);        
        theXMLPrintStream.printElement("AnchorPoint", itsAnchorPoint);
        theXMLPrintStream.println(XMLUtility.endTag(getNodeName()));
    }
	
	/**
	 * Clones an angle annotation.
	 * 
	 * @return AngleAnnotation - The angle annotation clone.
	 */
	@Override
	public AngleAnnotation clone ( )
	{
		// Points, box and anchor point are copied, so moving the clone does not move this angle.
		// Lock, completion and highlight state are not carried over.
		AngleAnnotation anAnnotation = new AngleAnnotation(
				new Point(itsVertexPoint.x, itsVertexPoint.y),
				new Point(itsFirstEndPoint.x, itsFirstEndPoint.y),
				new Point(itsSecondEndPoint.x, itsSecondEndPoint.y), itsLabel);
		
		if ( itsLabelBoundingBox != null )
		{
			anAnnotation.setLabelBoundingBox(new Rectangle(
					itsLabelBoundingBox.x, itsLabelBoundingBox.y, itsLabelBoundingBox.width, itsLabelBoundingBox.height));
		}
		
		if ( itsAnchorPoint != null )
		{
			anAnnotation.setAnchorpoint(new Point(itsAnchorPoint.x, itsAnchorPoint.y));
		}	
		
		// A fresh annotation starts unanchored, so this only has an effect, including locking the
		// clone's label, when the source is anchored.
		anAnnotation.setLabelAnchor(itsIsLabelAnchor);

		return anAnnotation;
	}
	
	/**
	 * Changing the lock does not notify listeners. It only affects later selection checks.
	 */
	public void setLocked(boolean flag) {
		itsIsLocked = flag;
	}
	
	public boolean isLocked() {
		return itsIsLocked;
	}
	
	public void setLabelLocked(boolean labelLocked) {
		itsIsLabelLocked = labelLocked;
	}
	
	public boolean isLablelLocked() {
		return itsIsLabelLocked;
	}
	
	public void deselectAngle(boolean theIsNotify) {
		itsIsFirstEndPointHighlight = false;
		itsIsSecondEndPointHighlight = false;
		itsIsVertexPointHighlight = false;
		itsIsLabelHighlight = false;		
		itsIsHighlight = false; 
		// Flags are always cleared. The listener is told only when asked, so callers can batch
		// several deselections.
		if (theIsNotify) {
			notifyListener("Highlight");
		}
	}
	
	/**
	 * Get the screen co-ordinates of annotation anchor point.
	 * @param theIPOverlayInterface - Interactive presentation interface
	 * @return anchor point in screen coordinates
	 */
	public Point getAnchorPoint ( IPSOverlayInterface theIPOverlayInterface )
	{
		// Null when no anchor has been computed or read yet. Without an overlay, the
		// image-coordinate anchor is returned as is.
		if (theIPOverlayInterface != null && itsAnchorPoint != null) {
			return theIPOverlayInterface.getPointInScreenCoordinates(itsAnchorPoint);
		}
		return itsAnchorPoint;
	}
	
	/**
	 * Get annotation anchor point.
	 * @return anchor point
	 */
	private Point getAnchorPoint()
	{
		return itsAnchorPoint;
	}
	
	/**
	 * Check whether the two angle annotations are equal.
	 * @param o - IN
	 * @return boolean - If annotations are equal true or false
	 */
	@Override
	public boolean  equals(Object o) {
		if ((o == null) || (o instanceof AngleAnnotation == false)) {
			return false;
		}
		AngleAnnotation anAngle = (AngleAnnotation)o;
		// The full comparison applies only when all four points match and this angle has a label
		// and a box. It also compares the label text, the box and the anchor flag.
		if (AnnotationUtils.arePointsEqual(itsVertexPoint, anAngle.getVertex())  
				&& AnnotationUtils.arePointsEqual(itsFirstEndPoint, anAngle.getFirstEndPoint())
				&& AnnotationUtils.arePointsEqual(itsSecondEndPoint, anAngle.getSecondEndPoint())
				&& AnnotationUtils.arePointsEqual(itsAnchorPoint, anAngle.getAnchorPoint())
    			&& itsLabel != null && itsLabelBoundingBox != null) {
			boolean isEqual = (itsLabel.equals(anAngle.getLabel()))
					  && (itsLabelBoundingBox.equals(anAngle.getLabelBoundingBox())
					  && (itsIsLabelAnchor == anAngle.isLabelAnchor()));		  
				
			return isEqual;
		// Otherwise fall back to comparing all three annotation points.
		} else if (AnnotationUtils.arePointsEqual(itsVertexPoint, anAngle.getVertex()) 
	    		&& AnnotationUtils.arePointsEqual(itsFirstEndPoint, anAngle.getFirstEndPoint())
	    		&& AnnotationUtils.arePointsEqual(itsSecondEndPoint, anAngle.getSecondEndPoint())) {
		    return true;
	    }
		return false;
	}
	
	/**
	 * Get Angle annotation layer name.
	 * @return Annotation layer name.
	 */
	public String getLayerName() {
		return AMLAYER_ANGLE;
	}

}
