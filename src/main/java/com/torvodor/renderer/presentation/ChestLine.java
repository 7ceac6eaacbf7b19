/*
 * ChestLine stores a line annotation as a start and an end point, plus three highlight flags of
 * which each setter leaves at most one true. Every setter stores its value and then calls
 * notifyListener with a name for the change. The only exception is setEndPoint with its flag set
 * to false, which changes the end point without notifying. Points can be read raw or converted to
 * screen coordinates through an overlay, and they are saved to and restored from XML as StartPoint
 * and EndPoint elements. move shifts both points, then clips the line to the image bounding box
 * and snaps its ends to the box borders.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class ChestLine extends Annotation 
{
    /**
     * The constructor, setters and update keep the given Point objects themselves, and move
     * changes their x and y in place, so any caller holding the same Point sees the shift.
     */
    private Point itsStartPoint;
    private Point itsEndPoint;
    
    public static final String AMLAYER_CHESTLINE = "AM_CHESTLINE";

    private boolean itsIsHighlight           = false;
    private boolean itsIsStartPointHighlight = false;
    private boolean itsIsEndPointHighlight= false;
    
    public ChestLine(Point theStartPoint, Point theEndPoint)
    {
        itsStartPoint = theStartPoint;
        itsEndPoint   = theEndPoint;
    }

    /**
     * @param theStartPoint
     * @param theEndPoint
     */
    public void update(Point theStartPoint, Point theEndPoint)
    {
        itsStartPoint = theStartPoint;
        itsEndPoint   = theEndPoint;
        notifyListener("Update");
    }
    
    public Point getStartPoint() 
    {
        return itsStartPoint;
    }

    /**
     * With a null overlay the stored point comes back unchanged, so callers get screen coordinates
     * only when they pass an overlay.
     */
    public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface)
    {
        if(theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
        }
        return itsStartPoint;
    }
    
    public void setStartPoint(Point theStartPoint) 
    {
        itsStartPoint = theStartPoint;
        notifyListener("StartPoint");
    }

    public Point getEndPoint() 
    {
        return itsEndPoint;
    }

    public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface)
    {
        if(theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
        }
        return itsEndPoint;
    }
    
    /**
     * Passing false updates the point without firing the "EndPoint" event, so a caller can set the
     * point without notifying listeners.
     */
    public void setEndPoint(Point theEndPoint, boolean isEventNotificationRequired)
    {
        itsEndPoint = theEndPoint;
        if(isEventNotificationRequired) {
            notifyListener("EndPoint");
        }
    }

    public void setEndPoint(Point theEndPoint)
    {
        setEndPoint(theEndPoint, true);
    }

    public boolean isEndPointHighlight()
    {
        return itsIsEndPointHighlight;
    }

    /**
     * The other two flags are cleared so that only one part can be highlighted at a time, and
     * passing false leaves all three flags false.
     */
    public void setEndPointHighlight(boolean theIsEndPointHighlight)
    {
        itsIsEndPointHighlight = theIsEndPointHighlight;
        itsIsStartPointHighlight = false;
        itsIsHighlight = false;
        notifyListener("EndPointHighlight");
    }

    public boolean isStartPointHighlight()
    {
        return itsIsStartPointHighlight;
    }

    public void setStartPointHighlight(boolean theIsStartPointHighlight)
    {
        itsIsStartPointHighlight = theIsStartPointHighlight;
        itsIsEndPointHighlight = false;
        itsIsHighlight = false;
        notifyListener("StartPointHighlight");
    }

    public boolean isHighlight()
    {
        return itsIsHighlight;
    }

	/**
	 * @param theIsHighLight the itsIsHighlight to set
	 */
	@Override
	public void setHighlight(boolean theIsHighLight) 
	{
		itsIsHighlight = theIsHighLight;
        itsIsEndPointHighlight = false;
        itsIsStartPointHighlight = false;
        notifyListener("Highlight");
	}
    
    /**
     * @param theCurrentPoint the point to test
     * @param theImageWindow the image window
     * @return true if the point lies on the chest line
     */
    public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow)
    {
        // The hit test uses the stored points directly, not their screen conversions, with 0.05 as
        // the tolerance argument.
        return PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint, itsStartPoint, itsEndPoint, 0.05);
    }
    
    @Override
    public String toString(){
		StringBuffer toString = new StringBuffer();
		
		toString.append(this.getClass().getName()+ " [");
		toString.append(" Start Point  :"+((itsStartPoint == null)? "null" : itsStartPoint.toString()));
		toString.append(" End Point  :"+((itsEndPoint == null)? "null" : itsEndPoint.toString()));
		toString.append(" , Start Point Highlight  :"+itsIsStartPointHighlight);
		toString.append(" , End Point Highlight   :"+itsIsEndPointHighlight);
		toString.append(" , Highlight   :"+itsIsHighlight);
		
		return toString.toString();
	}
    
    /**
     * @param theXmlNode
     */
    @Override
    public void readXML(Node theXmlNode)
    {
        // The child element names match those written by writeXML, so a saved line reads back into
        // the same points.
        itsStartPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));
        itsEndPoint   = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPoint"));
		notifyListener("ReadXML");
    }

    /**
     * @param thePrintStream
     */
    @Override
    public void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("StartPoint", itsStartPoint);
        thePrintStream.printElement("EndPoint"  , itsEndPoint);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * @return a copy of this chest line
     */
    @Override
    public ChestLine clone()
    {
         // New Point objects are built so the copy and this line never share points, and the
         // copy's highlight flags start out false.
         ChestLine anAnnotation = new ChestLine(new Point(itsStartPoint.x,itsStartPoint.y),
                                       new Point(itsEndPoint.x,itsEndPoint.y)              );
         return anAnnotation;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality looks only at the two points and ignores the highlight flags.
        if(o != null && o instanceof ChestLine) {
            ChestLine theLine = (ChestLine) o;
            boolean isEqual = itsStartPoint.equals(theLine.getStartPoint()) &&
                              itsEndPoint.equals(theLine.getEndPoint());
            return isEqual;
        }
        return false;
    }
    
    /**
	 * @return the layerName
	 */
	public String getLayerName() 
	{
		return AMLAYER_CHESTLINE;
	}

	/**
	 * 
	 * @param theDeltaX
	 * @param theDeltaY
	 * @param theIPSOverlayInterface
	 * @param imageSize
	 * @param isLeft
	 */
	public void move(int theDeltaX, 
					 int theDeltaY, 
					 IPSOverlayInterface theIPSOverlayInterface,
					 Rectangle imageSize,
					 boolean isLeft)
    {
        // With a null overlay nothing moves, and the instanceof test below is also false for null,
        // so the whole call does nothing.
        if(theIPSOverlayInterface != null) 
        {
        	itsStartPoint.x += theDeltaX;
        	itsStartPoint.y += theDeltaY;
            
            itsEndPoint.x += theDeltaX;
            itsEndPoint.y += theDeltaY;            
        }

        //Make sure the chest line does not get out of the image border
        Line2D.Float newChestLine = new Line2D.Float(itsStartPoint.x, itsStartPoint.y, itsEndPoint.x, itsEndPoint.y);
        
        // get image model from image window
        if(theIPSOverlayInterface instanceof ImageWindow)
        {
        	Image image = ((ImageWindow)theIPSOverlayInterface).getImageModel();
        	Rectangle boundingBox = getImageBoundingBox(image);
        	
        	// Make sure that the moved chest line intersects the bounding box
        	ArrayList<Point> intersectionPoints = PresentationStateUtils.getIntersectionPoints( newChestLine, boundingBox );
        	// If the shifted line misses the box, the method returns with the shifted points kept
        	// and no "Update" event.
        	if ( intersectionPoints == null || intersectionPoints.size() == 0 )
        		return;
        	
        	Point intersection1 = intersectionPoints.get(0);
        	// With a single intersection, both ends become that same point.
        	Point intersection2 = intersectionPoints.size() >= 2 ? intersectionPoints.get(1) : intersectionPoints.get(0);

        	// The intersection with the smaller y becomes the start point. For example, (40,10)
        	// and (5,90) give start (40,10) and end (5,90). With equal y values, the else branch
        	// makes the second intersection the start.
        	if (intersection1.y < intersection2.y)
        	{
        		itsStartPoint = intersection1;
        		itsEndPoint = intersection2;
        	}
        	else
        	{
        		itsEndPoint = intersection1;
        		itsStartPoint = intersection2;
        	}
        	
        	// fix start point
        	PresentationStateUtils.validateHorizontalBorderPoint(itsStartPoint, boundingBox, true/*fixYPositionIndicator*/, BORDER_TOLERANCE);
        	// fix end point
        	PresentationStateUtils.validateVerticalBorderPoint(itsEndPoint, boundingBox, isLeft, BORDER_TOLERANCE);
        	
            // Listeners are told only after the points have been clipped and snapped.
            notifyListener("Update");
        }
    }

	/**
	 * Returns the body part region bounds of the image, or a bounding box derived
	 * from the image dimensions when no region bounds are set.
	 * @param image
	 * @return boundingBox for the image
	 */
	static public Rectangle getImageBoundingBox(Image image)
	{
        // The body part region bounds are used when they are present and not empty.
        Rectangle boundingBox = image.getBodyPartRegionBounds();
        if(boundingBox == null || boundingBox.isEmpty())
        {
        	// create our own bounding box from the image dimensions
            int[] aDimension = new int[]{0, 0};
            image.getDimensions(aDimension);
            
            // Integer division is applied before adding 10. For example, a 512 by 400 image gives
            // Rectangle(0, 0, 266, 210), and a width of 511 gives 255 + 10 = 265.
            int height = (aDimension[1])/2 + 10;// half the image height
            int with = (aDimension[0])/2 + 10;// half the image width
            boundingBox = new Rectangle(0, 0, with, height);
    }
        return boundingBox;
	}
	
	/**
	 * The tolerance is passed to both border checks in move.
	 */
	static public final int BORDER_TOLERANCE = 100;
}
