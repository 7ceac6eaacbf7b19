package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * <code>ArrowAnnotation</code> object contains the details of arrow annotation to be drawn.
 *
 */
public class ArrowAnnotation extends ConfigurableAnnotationLine {

    // Start point of arrow line.
    private Point itsStartPoint;

    // End point of arrow line
    private Point itsEndPoint;

    // Annotation label text.
    private String itsLabel;

    /**
     * Label bounding box in image coordinates. updateLabelCoordinates stores its location
     * converted back from screen coordinates, and the one-argument getter returns it as stored.
     */
    private Rectangle itsLabelBoundingBox;

    // Point of anchor of this annotation.
    private Point itsAnchorPoint;

    // If annotation label is not anchored, which point we need to start drawing
    // the label.
    private Point itsLabelCoordinate;

    // While highlighting, whether the whole annotation is highlighted.
    private boolean itsIsHighlight;
    
  // While highlighting, whether label is highlighted.
    private boolean itsIsLabelHighlight;
    
    // While highlighting, whether start point is highlighted.
    private boolean itsIsStartPointHighlight;
    
    // While highlighting, whether end point is highlighted.
    private boolean itsIsEndPointHighlight;
   
    // When setting overlay position, whether the label needs to be anchored 
    private boolean itsIsLabelAnchor = false;
    
    // When drawing label, decides whether to  allow the changing the label bounding box size
    private boolean itsIsLabelLocked = false;
    
    // decides whether annotation is locked
    private boolean itsIsLocked;
    
    // layer name associated with this annotation
    public static final String AMLAYER_ARROW = "AM_ARROW";
    
    /**
     * Constructor for the class
     * @param theStartPoint    start point of annotation
     * @param theEndPoint   end point of annotation
     * @param theLabel  label to be displayed
     */
    public ArrowAnnotation(Point theStartPoint,Point theEndPoint, String theLabel) {
        itsStartPoint = theStartPoint;
        itsEndPoint = theEndPoint;
        itsLabel = theLabel;
        // The box starts at the start point with a fixed 300 by 23 size. Rectangle copies the
        // point's x and y, so moving the box never moves itsStartPoint.
        itsLabelBoundingBox = new Rectangle(itsStartPoint,new Dimension(300,23));
    }
    
    /**
     * replaces the start point, end point and label while updating
     * annoatation
     * @param theStartPoint - annotation start point 
     * @param theEndPoint - annotation end point
     * @param theLabel - annotation label string
     */
    public void update(Point theStartPoint, Point theEndPoint, String theLabel) {
        // The label box and anchor point are not recomputed here.
        itsStartPoint = theStartPoint;
        itsEndPoint = theEndPoint;
        itsLabel = theLabel;
        notifyListener("Update");
    }

    /**
     * gets the anchor points in image coordinates
     * @return  Point 
     */
    public Point getAnchorPoint() {
        return itsAnchorPoint;
    }
    
    /**
     * sets the anchor point of annotation
     * @param theAnchorPoint   Point
     */
    public void setAnchorPoint(Point theAnchorPoint) {
        itsAnchorPoint = theAnchorPoint;
        notifyListener("AnchorPoint");
    }
    
    /**
     * gets the anchor point coordinates in screen
     * @param theIPOverlayInterface IPSOverlayInterface
     * @return Point
     */
    public Point getAnchorPoint(IPSOverlayInterface theIPOverlayInterface) {
        if(theIPOverlayInterface != null && itsAnchorPoint != null) {
            return theIPOverlayInterface.getPointInScreenCoordinates(itsAnchorPoint);
        } 
        // With no overlay, or no anchor yet, the stored value is returned unconverted, possibly
        // null.
        return itsAnchorPoint;
    }
   
    /**
     * gets the start point of annotation line
     * @return  Point
     */
    public Point getStartPoint() {
        return itsStartPoint;
    }

    /**
     * sets the start point of annotation line
     * @param theStartPoint start point of annotation line
     */
    public void setStartPoint(Point theStartPoint) {
        itsStartPoint = theStartPoint;
        notifyListener("StartPoint");
    }
    
    /**
     * Gets the start point of annotatinon in  screen coordinates
     * @param theIPSOverlayInterface IPSOverlayInterface
     * @return Point 
     */
    public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if(theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
        }
        // With no overlay the stored point itself, in image coordinates, is returned.
        return itsStartPoint;
    }
   

    /**
     * gets the end point of annotation line
     * @return  Point
     */
    public Point getEndPoint() {
        return itsEndPoint;
    }

 
    /**
     * Gets the end point of annotatinon in  screen coordinates
     * @param theIPSOverlayInterface IPSOverlayInterface
     * @return Point 
     */
    public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if(theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
        }
        return itsEndPoint;
    }
    /**
     * sets the end point of annotation line
     * @param theEndPoint end point of annotation line
     */
    public void setEndPoint(Point theEndPoint) {
        itsEndPoint = theEndPoint;
        notifyListener("EndPoint");
    }
    
    /**
     * gets the annotation label string
     * @return  String
     */
    public String getLabel() {
        return itsLabel;
    }

    /**
     * Sets the annotation label string; an empty label is stored as a single blank
     * @param theLabel  String
     */
    public void setLabel(String theLabel) {
        // The label must not be null. An empty label becomes a single blank, which moveLabel and
        // adjustLabel treat as "no label".
        if(theLabel.equalsIgnoreCase("")) {
         itsLabel = " ";
        } else {
        itsLabel = theLabel;
       }
        notifyListener("Label");
    }
  
    /**
     * whether annotation label is anchored
     * @return boolean
     */
    public boolean isLabelAnchor() {
        return itsIsLabelAnchor;
    }

    /**
     * sets the annotation label as aanchor/ not anchor
     * @param theLabelAnchor boolean
     */
    public void setLabelAnchor(boolean theLabelAnchor) {
        // Prevents unwanted update events.
        if (itsIsLabelAnchor != theLabelAnchor) {
            // Anchoring also locks the label, so updateLabelCoordinates keeps its position and
            // changes only its size. Unanchoring unlocks it, so the position is computed again.
            itsIsLabelAnchor = theLabelAnchor;
            itsIsLabelLocked = theLabelAnchor;
            notifyListener("LabelAnchor");
        }
    }

    /**
     * gets the label coordinates
     * @return Point
     */
    public Point getLabelCoordinate() {
        return itsLabelCoordinate;
    }

    /**
     * sets the label coordinates
     * @param theLabelCoordinate Point
     */
    public void setLabelCoordinate(Point theLabelCoordinate) {
        itsLabelCoordinate = theLabelCoordinate;
        notifyListener("LabelCoordinates");
    }

    /**
     * whether annotation is highlighted
     * @return boolean
     */
    public boolean isHighlight() {
        return itsIsHighlight;
    }

    /**
     * Sets the annotation highlight and clears the other highlights
     * @param theHighlight  boolean
     */
    @Override
    public void setHighlight(boolean theHighlight) {
        // At most one highlight flag is set at a time: each setter clears the other three. Passing
        // false therefore clears all of them.
        itsIsHighlight = theHighlight;
        itsIsEndPointHighlight = false;
        itsIsStartPointHighlight = false;
        itsIsLabelHighlight = false;
        notifyListener("Highlight");
    }
    
    public boolean isLabelHighlight() {
        return itsIsLabelHighlight;
    }

    /**
     * Sets the label highlight and clears the other highlights
     * @param theLabelHighlight  boolean
     */
    public void setLabelHighlight(boolean theLabelHighlight) {
        itsIsLabelHighlight = theLabelHighlight;
        itsIsEndPointHighlight = false;
        itsIsStartPointHighlight = false;
        itsIsHighlight = false;
        notifyListener("LabelHighlight");
    }
    
    /**
     * whether start point is highlighted
     * @return boolean
     */
    public boolean isStartPointHighlight() {
        return itsIsStartPointHighlight;
    }

    /**
     * Sets the start point for highlight
     * @param theAnchorPointHighlight  boolean
     */
    public void setStartPointHighlight(boolean theAnchorPointHighlight) {
        itsIsStartPointHighlight =  theAnchorPointHighlight;
        itsIsEndPointHighlight = false;
        itsIsLabelHighlight = false;
        itsIsHighlight = false;
        // Listeners receive "AnchorPointHighlight" for the start point; the event name differs
        // from the method name.
        notifyListener("AnchorPointHighlight");
    }
    
    /**
     * whether end point is highlighted
     * @return boolean
     */
    public boolean isEndPointHighlight() {
        return itsIsEndPointHighlight;
    }

    /**
     * sets the end point highlight, not part of xml
     * @param theEndPointHighlight boolean
     */
    public void setEndPointHighlight(boolean theEndPointHighlight) {
        itsIsEndPointHighlight = theEndPointHighlight;
        itsIsLabelHighlight = false;
        itsIsStartPointHighlight = false;
        itsIsHighlight = false;
        notifyListener("EndPointHighlight");
        
    }

    /**
     * Gets a String representation of the <code>ArrowAnnotation</code> object
     *
     *
     * @return String represents the Object
     */
    @Override
    public String toString() {
        StringBuffer toString = new StringBuffer();
        toString.append(this.getClass().getName());
        toString.append("[ Start Point: " + (itsStartPoint == null ? "null": itsStartPoint.toString()));
        toString.append(" , End Point: " + (itsEndPoint == null ? "null": itsEndPoint.toString()));
        toString.append(" , Label: " + (itsLabel == null ? "null": itsLabel.toString()));
        toString.append(" , Label Coordinates: " + (itsLabelCoordinate == null ? "null": itsLabelCoordinate.toString()));
        toString.append(" , Label Anchor : "+ itsIsLabelAnchor);
        toString.append(" , Label Highlight : "+itsIsLabelHighlight);
        toString.append(" , Anchor Point Highlight : "+itsIsStartPointHighlight);
        toString.append(" , End Point Highlight : "+itsIsEndPointHighlight);
        toString.append(" , Highlight :"+itsIsHighlight + "]");
        return toString.toString();
    }

    /**
     * Reads an <code>ArrowAnnotation</code> object from XML
     *
     *
     * @param theXmlNode The XML to read from
     */
    @Override
    public void readXML(Node theXmlNode) {

        // Highlights are not part of the XML and keep their current values; the label lock follows
        // the anchor flag read here. A label read here is not turned into a blank when empty.
        itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode,
                    "Label"));
        itsStartPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,
                    "StartPoint"));
        itsEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,
                "EndPoint"));
        // Read label bounding box
        itsLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "LabelBoundingBox")); 
        // Read if label needs to be anchored
        itsIsLabelAnchor = XMLUtility.getBoolean(theXmlNode, "LabelAnchor");
        itsIsLabelLocked = itsIsLabelAnchor;
        // Read the anchor point in case if label needs to be anchored
        itsAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));
        // Listeners are told only after every field has been replaced.
        notifyListener("ReadXML");
    }

    /**
     * Writes an <code>ArrowAnnotation</code> object to XML
     *
     *
     * @param thePrintStream The location to write the XML output
     */
    @Override
    public void writeXML(XMLPrintStream thePrintStream) {

        // Highlights and the two lock flags are not written, matching what readXML reads back.
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("StartPoint", itsStartPoint);
        thePrintStream.printElement("EndPoint", itsEndPoint);
        thePrintStream.printElement("Label", itsLabel);
        thePrintStream.printElement("LabelBoundingBox", itsLabelBoundingBox);
        thePrintStream.printElement("LabelAnchor", itsIsLabelAnchor);
        thePrintStream.printElement("AnchorPoint", itsAnchorPoint);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));        
    }
    
    /**
     * Determines whether the given point is near to any of the arrow obecjt
     * @param currentPoint Point point to be checked
     * @param imageWindow  ImageWindow
     * @return boolean
     */
    public boolean isSelected(Point currentPoint, ImageWindow imageWindow) {
    	// A locked annotation is never selected. The line is tested first, then the label box in
    	// screen coordinates; the image window is passed as the overlay for that conversion.
    	if (!itsIsLocked && PresentationStateUtils.isLineSelectedUsingJava2D(currentPoint, itsStartPoint, itsEndPoint,
                imageWindow.getPresentationState().getZoomFactor())) {
            return true;
        } else if (!itsIsLocked && PresentationStateUtils.isLabelSelected(imageWindow, currentPoint, getLabelBoundingBox(imageWindow))) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns bounding box for  label in image coordinates
     * 
     * @return Rectangle
     */
    public Rectangle getLabelBoundingBox() {
        return itsLabelBoundingBox;
    }
    
    /** Returns bounding box for  label in screen coordinates.
     * @param theIPsOverlayInterface IPSOverlayInterface
     * @return Rectangle
     */
    public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface) {
        if(theIPsOverlayInterface != null  && itsLabelBoundingBox != null) {
            // When the label is not anchored its location is calculated from
            // the annotation points
               if(isLabelAnchor()) {
                Point aLocation =  itsLabelBoundingBox.getLocation();
                Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
                return new Rectangle(aPointInScreenCoordinates,itsLabelBoundingBox.getSize());
            } else {
                Point aStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
                Point anEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
                // End point comes before start point, the same order used by
                // updateLabelCoordinates and updateAnchorPoint.
                Point[] anAnnotationPoint = {anEndPoint,aStartPoint};
                Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), theIPsOverlayInterface.getBounds());
                return new Rectangle(aLabelRect);  
            }    
        }
        // With no overlay, or no box, the stored image-coordinate box itself is returned, so
        // changes by the caller alter this annotation.
        return itsLabelBoundingBox;
       
    }
    
    /**
     * sets label bounding box
     * @param labelBoundingBox Rectangle
     */
    public void setLabelBoundingBox(Rectangle labelBoundingBox) {
        itsLabelBoundingBox = labelBoundingBox;
        notifyListener("BoundsPoint");
    }
    
    /**
     * moves the annotation label
     * @param deltaX
     * @param deltaY
     */
    public void moveLabel(int deltaX, int deltaY) {
        // A blank label's box is not moved here; adjustLabel moves only blank labels, so between
        // them each case is handled once.
        if(!itsLabel.equalsIgnoreCase(" ")){
            itsLabelBoundingBox.x += deltaX;
            itsLabelBoundingBox.y += deltaY;
            updateAnchorPoint();
            notifyListener("BoundsPoint");
        }
        
    }
    
    /**
     * Moves annotatinon label
     * @param deltaX int
     * @param deltaY  int
     * @param theIPSOverlayInterface  IPSOverlayInterface
     */
    public void moveLabel(int deltaX, int deltaY,IPSOverlayInterface theIPSOverlayInterface) {
            // Unlike the two-argument version, this moves the box even for a blank label, then
            // passes it to adjustLabelWithInBounds before the anchor is recomputed.
            itsLabelBoundingBox.x += deltaX;
            itsLabelBoundingBox.y += deltaY;
            adjustLabelWithInBounds(itsLabelBoundingBox,theIPSOverlayInterface);
            updateAnchorPoint();
            notifyListener("BoundsPoint");
    }
    
    /**
     * moves the annotatin line by the given delta x and delta y factors
     * @param theDeltaX int
     * @param theDeltaY int
     */
    public void move(int theDeltaX, int theDeltaY) {
        // Points are changed in place. The getters without an overlay return these same objects,
        // so any holder of them sees the move.
        itsStartPoint.x += theDeltaX;
        itsStartPoint.y += theDeltaY;
        itsEndPoint.x += theDeltaX;
        itsEndPoint.y += theDeltaY;
        itsLabelBoundingBox.x += theDeltaX;
        itsLabelBoundingBox.y += theDeltaY;
        
        updateAnchorPoint();
       notifyListener("Update");
    }
    
    /**
     * moves the annotatin line by the given delta x and delta y factors
     * @param theDeltaX int
     * @param theDeltaY int
     * @param theIPSOverlayInterface  IPSOverlayInterface
     */
    public void move(int theDeltaX, int theDeltaY,IPSOverlayInterface theIPSOverlayInterface) {
        if(theIPSOverlayInterface != null) {
            // Nothing moves, and no event is sent, when the overlay is null or
            // arePointsWithinImageBounds rejects the delta. Only the two line points are checked,
            // not the label box.
            Point[] pointsToCheck = {itsStartPoint,itsEndPoint};
            if(theIPSOverlayInterface.arePointsWithinImageBounds(pointsToCheck, theDeltaX, theDeltaY)) {
                itsStartPoint.x += theDeltaX;
                itsStartPoint.y += theDeltaY;
                itsEndPoint.x += theDeltaX;
                itsEndPoint.y += theDeltaY;
                itsLabelBoundingBox.x += theDeltaX;
                itsLabelBoundingBox.y += theDeltaY;
                adjustLabelWithInBounds(itsLabelBoundingBox,theIPSOverlayInterface);
                updateAnchorPoint();
               notifyListener("Update");
            }
        }
        
    }
    
    /**
     * Updates the label height and width based on current annotation label text.
     * 
     */
    public void updateLabelCoordinates(ImageWindow theImageWindow) {     
                // The text rectangle is computed in screen coordinates. Only its location is
                // converted back to image coordinates; the width and height are stored as
                // computed.
                Point aStartPoint = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow,itsStartPoint);
                Point anEndPoint = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, itsEndPoint);
                Point[] annotationPoint = {anEndPoint,aStartPoint};
                Rectangle anImageRect = theImageWindow.getBounds();
                Rectangle aLabelRect = AnnotationUtils.getTextRectangle(annotationPoint, getLabel(), anImageRect);
                if(itsLabelBoundingBox == null) {
                    itsLabelBoundingBox = new Rectangle();
                }
                // Change only label height and width if label is locked
                if(itsIsLabelLocked) {
                    itsLabelBoundingBox.width = aLabelRect.width;
                    itsLabelBoundingBox.height = aLabelRect.height;
                } else {
                    // if label is not locked, calculate new position also.
                    Point location = aLabelRect.getLocation();
                    itsLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(theImageWindow, location));
                    itsLabelBoundingBox.setSize(aLabelRect.getSize());
                }
                // The anchor follows the new box. No event is sent here; updateLabel sends
                // "Update" afterwards.
                updateAnchorPoint();
    }
    
    /**
     * updates the label and its dimension based on the new text
     * @param theText String
     * @param theImageWindow ImageWindow 
     */
    public void updateLabel(String theText, ImageWindow theImageWindow) {
     itsLabel = theText;
     updateLabelCoordinates(theImageWindow); 
     notifyListener("Update");
    }
    
    /**
     * Updates the anchor point to the annotation point closest to the label center
     *
     */
    private void updateAnchorPoint() {
        // Picks whichever of the end and start points is closest to the label centre. For a centre
        // (100,100), start (90,100) and end (300,100), the start point becomes the anchor. Both
        // points and the box must be non-null.
        Point[] aPoints = {itsEndPoint,itsStartPoint};
        Point2D.Double aFromPoint = new Point2D.Double(itsLabelBoundingBox.getCenterX(), itsLabelBoundingBox.getCenterY());
        Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint,aPoints);
        // A new Point, so the anchor never shares an object with an end point that move changes in
        // place.
        itsAnchorPoint  = new Point(aClosestPoint.x, aClosestPoint.y);
    }
    
    /**
     * deselects an arrow annoation
     * @param theIsNotify boolean
     */
    public void deselectArrow(boolean theIsNotify) {
        // Same as clearing every highlight, but the event can be skipped with false.
        itsIsStartPointHighlight = false;
        itsIsEndPointHighlight = false;
        itsIsLabelHighlight = false;
        itsIsHighlight = false;
        if(theIsNotify) {
            notifyListener("Highlight");
        }
    }
    
    /**
     * changes the label lock
     * @param theIsLabelLocked boolean
     */
    public void setLabelLocked(boolean theIsLabelLocked) {
        // Sends no event, unlike setLabelAnchor.
        itsIsLabelLocked = theIsLabelLocked;
    }
    
    /**
     * gets the label lock
     * @return boolean
     */
    public boolean isLablelLocked() {
        return itsIsLabelLocked;
    }
    
    /**
     * clones the arrow annotation object
     * @return ArrowAnnotation
     */
    @Override
    public ArrowAnnotation clone() {
            // Points and box are copied, so the clone moves independently. A null itsAnchorPoint
            // stays null. Highlights and itsIsLocked are not copied.
            ArrowAnnotation anAnnotation = new ArrowAnnotation(new Point(itsStartPoint.x,itsStartPoint.y),
                  new Point(itsEndPoint.x,itsEndPoint.y),getLabel());
            anAnnotation.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x,itsLabelBoundingBox.y,
                    itsLabelBoundingBox.width,itsLabelBoundingBox.height));
            // The clone starts unanchored, so this fires only when the label is anchored, and then
            // also locks the clone's label.
            anAnnotation.setLabelAnchor(itsIsLabelAnchor);
            anAnnotation.setAnchorPoint(itsAnchorPoint == null ? null : new Point(itsAnchorPoint.x,itsAnchorPoint.y));
             return anAnnotation;
    }
    
    /**
     * checks the object equality with the current object
     * @param o Object
     * @return boolean
     */
    @Override
    public boolean equals(Object o) {
         // Compares the same fields that are written to XML; highlights and locks are ignored.
         // This object's points, label and box must be non-null; the anchor may be null.
         if(o != null && o instanceof ArrowAnnotation) {
           final ArrowAnnotation arrowAnnotation = (ArrowAnnotation)o;
            final boolean isEqual = this.itsStartPoint.equals(arrowAnnotation.getStartPoint()) &&
                  this.itsEndPoint.equals(arrowAnnotation.getEndPoint())&&
                  this.itsLabel.equals(arrowAnnotation.getLabel()) && 
                  this.itsLabelBoundingBox.equals(arrowAnnotation.getLabelBoundingBox()) &&
                this.itsIsLabelAnchor == arrowAnnotation.isLabelAnchor() &&
                (this.itsAnchorPoint == null ? arrowAnnotation.getAnchorPoint() == null
                        : this.itsAnchorPoint.equals(arrowAnnotation.getAnchorPoint()));
             return isEqual;
        } else {
        return false;
        }
    }
    
    /**
     * decides whether annotation has any annotation label
     * @return boolean
     */
    public boolean hasLabel() {
        // A blank label, which setLabel stores for empty text, still counts as a label here.
        if(itsLabel != null && itsLabel.length() > 0) {
            return true;
        }
        return false;
    }
	  /**
     * @param theIsLocked boolean
     */
    public void setLocked(boolean theIsLocked) {
        itsIsLocked = theIsLocked;
    }

    public boolean isLocked() {
        return itsIsLocked;
    }
    

     /**
     * gets the layer name associated with this annotation
     * @return String
     */
    public String getLayerName() {
        return AMLAYER_ARROW;
    }
    
    /**
     * Adjusts the arrow (label )based on delta x and delta y vlues if 
     * label is hidden during the move  operation
     * @param deltaX  int
     * @param deltaY  int
     */
    public void adjustLabel(int deltaX, int deltaY) {
        // Only a blank label's box is moved, so it stays with the arrow while moveLabel ignores
        // it.
        if(itsLabel.equalsIgnoreCase(" ")){
            itsLabelBoundingBox.x += deltaX;
            itsLabelBoundingBox.y += deltaY;
            notifyListener("BoundsPoint");
        }
    }
  
}
