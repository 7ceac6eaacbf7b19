package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.BreastLandmarksImageWindow;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;

import org.w3c.dom.Node;

/**
 * NippleLocation class to keep information of the nipple location annotation.
 *
 * Contains the center point.
 *
 * @see Annotation
 *
 */
public class NippleLocation extends Annotation
{
	/**
	 * flag for hightlight
	 */
    private boolean itsIsHighlight ;
    //Circle's center point  
    private Point  itsCenterPoint = new Point();
    

	/**
	 * flag for isPointSelected
	 */
    private boolean itsIsPointSelected ;

    public static final String AMLAYER_NIPPLE = "AM_NIPPLE";
    
    /**
     * Constructor 
     *
     * @param theCenterPoint centerpoint of the circle
     */
    public NippleLocation(Point theCenterPoint)
    {

		// The coordinates are copied, so later changes to the caller's point do not move the
		// annotation. A null argument throws NullPointerException.
		itsCenterPoint.x = theCenterPoint.x;
		itsCenterPoint.y = theCenterPoint.y;
    }


    /**
     * True if the object is to be drawn highlighted
     */
    public boolean isHighlight()
    {
        return itsIsHighlight;
    }


    /**
     * Set the Highlight flag 
     * @param theHighlight the Highlight flag
     */
    @Override
    public void setHighlight(boolean theHighlight)
    {
        itsIsHighlight = theHighlight;
        // Highlighting the whole annotation always clears the point selection.
        itsIsPointSelected = false;
        notifyListener("Highlight");
    }


    /**
     * Return a String representation of the object.
     * @return Returns String Object describing itself.
     */
    @Override
    public String toString()
    {
    	StringBuilder toString = new StringBuilder();
        toString.append(this.getClass().getName() +  " [");
        toString.append(" Point  :" + itsCenterPoint.toString());
        toString.append(" , Highlight :" + itsIsHighlight + "]");
        return toString.toString();
    }



    /**
     * This method is used to read in the circle data from XML state specification.
     *
     * @param theXmlNode XML node object to read.
     */
    @Override
    public void readXML(Node theXmlNode)
    {

    	/////Find the Point Element of the Node//////////////
        Node aNode = XMLUtility.findSingleChildElement(theXmlNode, "CirclePoint");
		// The field is replaced, not updated, so points obtained earlier from getCenterPoint() no
		// longer follow the annotation.
		itsCenterPoint = XMLUtility.getPoint(aNode);

        notifyListener("ReadXML");
    }


    /**
     * This method is used to write out the circle data to XML state specification format.
     *
     * @param thePrintStream XML Depiction.
     */
    @Override
    public void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("CirclePoint", itsCenterPoint);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }


    /**
     * This method is used to instantiate a clone of the circle object.
     *
     * @return Returns the instantiated clone annotation object.
     */
    @Override
    public NippleLocation clone()
    {
    	// Only the center is copied. The clone starts with highlight and point selection both
    	// false.
    	NippleLocation annotation = new NippleLocation(new Point(itsCenterPoint));
        return annotation;
    }

    /**
     * Checks whether the current point is near the center point
     * 
     * @return true iff the annotation is selected.
     */
    public boolean isSelected(Point currentPoint, ImageWindow theImageWindow)
    {
    	// Only breast-landmark windows can select this annotation; any other window always gets
    	// false.
    	if(!(theImageWindow instanceof BreastLandmarksImageWindow))
    	{
    		return false;
    	}
    	
		//Converting to screen coordinate since the current point is in this system.
		Point cordinatedCenterPooint = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, this.itsCenterPoint);
    	if(PresentationStateUtils.isPointSelected(theImageWindow, currentPoint, cordinatedCenterPooint, 20))
		{
			return true;
		}
		
    	return false;
    }


    /**
     * Move an annotation when the mouse is dragging
     *
     * @param theDeltaX amount in x direction to move
     * @param theDeltaY amount in y direction to move
     */
    public void move(int theDeltaX, int theDeltaY, ImageWindow theImageWindow)
    {
    	if(theImageWindow != null) 
    	{
    		//Point to check to match the criteria of drawing annotations is the circle's centerpoint only
    		//Creating and passing array of 1 point  currentPoint to used already defined method
    		Point[] aPointsToCheck = { itsCenterPoint }; 

    		// The move happens only when the shifted center stays within the image bounds.
    		// Otherwise nothing changes and no event fires.
    		if( theImageWindow.arePointsWithinImageBounds(aPointsToCheck, theDeltaX, theDeltaY ) )
    		{
    			itsCenterPoint.x += theDeltaX;
    			itsCenterPoint.y += theDeltaY;
    			
    			notifyListener("Update");
    		}
    	}
    }

	public boolean isPointSelected() {
		return itsIsPointSelected;
	}

	public void setPointSelected(boolean theFlag) {
		this.itsIsPointSelected = theFlag;
        notifyListener("Highlight");
	}

    /**
     * Return the default layer name for this annotation.
     */
    public String getLayerName()
    {
        return AMLAYER_NIPPLE;
    }

	public Point getCenterPoint() 
	{
		// Returns the live point, unlike the overload below. Changes to it move the annotation
		// without notifying listeners.
		return itsCenterPoint;
	}

	public Point getCenterPoint(IPSOverlayInterface theIPSOverlayInterface) 
	{
		if(theIPSOverlayInterface != null)
		{
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsCenterPoint);
		}
		else
		{
			// Without an interface the stored point is returned as a copy, not converted to screen
			// coordinates.
			return itsCenterPoint == null ? null : (Point)itsCenterPoint.clone();
		}
	}

	public void setCenterPoint(Point theCenterPoint) {
		// Listeners are notified only when the point actually changes. A new Point is stored, so
		// references from getCenterPoint() are left behind. A null argument throws
		// NullPointerException.
		if(this.itsCenterPoint == null ||
		   this.itsCenterPoint.x != theCenterPoint.x ||
		   this.itsCenterPoint.y != theCenterPoint.y)
		{
	        this.itsCenterPoint= new Point(theCenterPoint.x, theCenterPoint.y);
	        this.notifyListener("AnchorPoint");
		}
	}
    
}
