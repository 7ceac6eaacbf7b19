package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * A class that represents a plumb line annotation.
 */
public class PlumbLineAnnotation extends ConfigurableAnnotationLine {
    
    /**
     * The start point of the line.
     */
    private Point itsStartPoint;
    
    /**
     * The end point of the line.
     */
    private Point itsEndPoint;

    // Whether the PlumbLine is selected or not
    private boolean isHighlight = false ;


    /**
     * The layer name that getLayerName returns for every plumb line.
     */
    public static final String AMLAYER_PLUMBLINE = "AM_PLUMBLINE" ;
    
    
    
    /**
     *Constructor for PlumbLineAnnotation class.
     * @param theStartPoint
     * @param theEndPoint
     */
    public PlumbLineAnnotation(Point theStartPoint, Point theEndPoint ) {
        // Both points are copied, so later changes to the caller's Points never move this line. A
        // null argument throws NullPointerException.
        itsStartPoint = new Point(theStartPoint.x, theStartPoint.y);
        itsEndPoint = new Point(theEndPoint.x, theEndPoint.y);
    }
    
    /**
     * update - tell the plumbline what its start and endpoints should now be
     * and notify listeners with an "Update" event.
     * @param theStartPoint the new start point
     * @param theEndPoint the new end point
     */
    public void update(Point theStartPoint, Point theEndPoint) {
        itsStartPoint = new Point(theStartPoint.x, theStartPoint.y);
        itsEndPoint = new Point(theEndPoint.x, theEndPoint.y);
        notifyListener("Update");        
    }
    
    /**
     * getStartPoint
     * @return A copy of the start point
     */
    public Point getStartPoint() {
        // A copy is returned, so callers cannot move the line without a notification.
        return new Point(itsStartPoint.x, itsStartPoint.y);
    }
    /**
     * getStartPoint
     * @param theIPSOverlayInterface the overlay interface of the displayed image
     * @return Start Point in Screen Coordinates based on the Displayed image
     */
    public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface) {
    	if(theIPSOverlayInterface != null){
    		// With an overlay interface, the stored point is converted to screen coordinates.
    		// Without one, a copy of the stored coordinates is returned.
    		return theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
    	}else{
    		return new Point(itsStartPoint.x, itsStartPoint.y);
    	}
    }
    /**
     * setStartPoint
     * @param theStartPoint The new start point
     */
    public void setStartPoint(Point theStartPoint) {
        itsStartPoint = new Point(theStartPoint.x, theStartPoint.y);
        notifyListener("StartPoint");
    }
    
    /**
     * getEndPoint
     * @return A copy of the end point
     */
    public Point getEndPoint() {
        return new Point(itsEndPoint.x, itsEndPoint.y);
    }
    /**
     * getEndPoint
     * @param theIPSOverlayInterface the overlay interface of the displayed image
     * @return End Point in Screen Coordinates based on the Displayed image
     */
    public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface) {
    	if(theIPSOverlayInterface != null){
    		return theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
    	}else{
    		return new Point(itsEndPoint.x, itsEndPoint.y);
    	}
    }
    /**
     * setEndPoint
     * @param theEndPoint The new end point
     */
    public void setEndPoint(Point theEndPoint, boolean isEventNotificationRequired) {
        // Passing false lets repeated updates, such as during a drag, change the point without
        // firing EndPoint events.
        itsEndPoint = new Point(theEndPoint.x, theEndPoint.y);
        if(isEventNotificationRequired){
        	notifyListener("EndPoint");
        }
    }
    /**
     * setEndPoint
     * @param theEndPoint The new end point
     */
    public void setEndPoint(Point theEndPoint) {
    	setEndPoint(theEndPoint, true);
    }
    
    /**
     * Methods that will set or return the highlight status of the object
     * Properties shown/hidden bases on highlight status
     * isHighlight() - Return true if the line is selected
     */
     
    public boolean  isHighlight(){
    	return isHighlight ;
    }
    

    public boolean isSelected(Point theCurrentPoint,ImageWindow theImageWindow){
        // The hit test depends on the window's zoom factor, so the same point can select at one
        // zoom and miss at another.
        if(PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint,itsStartPoint,itsEndPoint,theImageWindow.getPresentationState().getZoomFactor())){
                return true ;
        }
		return false ;
    }
    
    /**
     * Method that will move the annotation for the x and y delta
     * @param theDeltaX
     * @param theDeltaY
     */
    public void move(int theDeltaX , int theDeltaY){
    		// Moves both ends together and mutates the stored Points in place. A single Update
    		// event follows.
    		itsStartPoint.x = itsStartPoint.x+theDeltaX ;
    		itsStartPoint.y = itsStartPoint.y+theDeltaY ;
    		itsEndPoint.x  = itsEndPoint.x+theDeltaX ;
    		itsEndPoint.y  = itsEndPoint.y+theDeltaY ;
    		notifyListener("Update");
    }
    

    /**
     * Does nothing when the interface is null. The interface must be an ImageWindow, or the cast
     * throws ClassCastException.
     */
    public void move(Point theCurrentPointInIC,int theDeltaX, int theDeltaY,IPSOverlayInterface theIPSOverlayInterface) {

    	if(theIPSOverlayInterface != null){
    		
    		boolean isHorizontal = false ;
    		int aDeltaX = itsStartPoint.x - itsEndPoint.x ;
    		int aDeltaY = itsStartPoint.y - itsEndPoint.y ;
    		
    		Dimension size = ((ImageWindow)theIPSOverlayInterface).getPresentationState().getDisplayArea().getSize();
    		// The bounds start at 0,0 and have the display area's size.
    		Rectangle  bounds = new Rectangle(size);
    		boolean isCurrentMousePointWithInBounds = PresentationStateUtils.isPointWithInBounds(new Point(theCurrentPointInIC.x,theCurrentPointInIC.y),bounds);
    		
    		// A mostly vertical line slides only in x; any other line slides only in y. Example:
    		// start (0,0) and end (10,10) tie, so the line moves vertically.
    		if(Math.abs(aDeltaX) < Math.abs(aDeltaY)){
    			// This is for moving along Horizontal edge
    			isHorizontal = true ;
    		}else {
    			isHorizontal = false ;
    		}

    		// Move by respecting the current mouse position with in the bounds

    		if(isCurrentMousePointWithInBounds){
    			if(isHorizontal){
    				itsStartPoint.x = itsStartPoint.x + theDeltaX ;
    				itsEndPoint.x  = itsEndPoint.x + theDeltaX ;
    			}else {
    				itsStartPoint.y = itsStartPoint.y + theDeltaY ;
    				itsEndPoint.y  = itsEndPoint.y + theDeltaY ;
    			}
    			// No event fires when the mouse is outside the bounds, because nothing moved.
    			notifyListener("Update");
    		}
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */          
    public String toString(){
    	StringBuffer toString = new StringBuffer();
    	toString.append(this.getClass().getName() + " [");
    	toString.append(" Start Point  :" +(itsStartPoint == null?"null":itsStartPoint.toString()));
    	toString.append(" End Point  :"+(itsEndPoint == null?"null":itsEndPoint.toString()));
    	toString.append(" , Highlight   :"+isHighlight);
    	return toString.toString();
    }
    @Override
    public void readXML(Node theXmlNode)
    {
        // Replaces both points from the StartPoint and EndPoint child elements. The highlight
        // state is left unchanged.
        itsStartPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));
        itsEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPoint"));
        notifyListener("ReadXML");
    }
    @Override
    public void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
		// Only the two points are written; the highlight state is not saved.
		thePrintStream.printElement("StartPoint", itsStartPoint);
		thePrintStream.printElement("EndPoint", itsEndPoint);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }
    @Override
    public PlumbLineAnnotation clone()
    {
    	// The copy starts unhighlighted, whatever this line's state is.
    	PlumbLineAnnotation anAnnotation = new PlumbLineAnnotation(new Point(itsStartPoint.x, itsStartPoint.y),new Point(itsEndPoint.x, itsEndPoint.y));
    	return anAnnotation;
    }
    /**
     * deselectPlumbLine
     * Deselect Plum Line 
     *
     */
    public void deselectPlumbLine(boolean theIsNotify){
    	// Pass false to clear the highlight without firing a Highlight event.
    	isHighlight = false ;
    	if(theIsNotify){
    		notifyListener("Highlight");
    	}
    }
    
    /**
     * Two Annotations are said be equal if their
     * start and end points are equal
     */
    public boolean equals(Object o){
    	if(o != null && o instanceof PlumbLineAnnotation){
    		PlumbLineAnnotation thePlumbLine = (PlumbLineAnnotation)o;
    		boolean isEqual = false ;
    		// Only the two points are compared, so lines that differ only in highlight are equal.
    		isEqual = itsStartPoint.equals(thePlumbLine.getStartPoint()) && itsEndPoint.equals(thePlumbLine.getEndPoint());
    		return isEqual ;
    	}
    	return false ;
    }


	
	/**
	 * @see com.torvodor.renderer.presentation.AnnotationInterface#getLayerName()
	 */
	public String getLayerName()
	{
		return AMLAYER_PLUMBLINE ;
	}
    
	/**
	 * @see com.torvodor.renderer.presentation.Annotation#setHighlight(boolean)
	 */
	public void setHighlight(boolean theIsHighlight)
	{
		isHighlight = theIsHighlight ;
		// The Highlight event fires even when the value is unchanged.
		notifyListener("Highlight") ;
	}
}
