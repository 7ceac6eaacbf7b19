/*
 * Holds a line annotation: two full-scale points, a label and a label box, and can shift them
 * together. Each mutator changes state and then calls notifyListener with a tag naming what
 * changed, with "Update" for update and both move methods. Points are kept by reference, so move
 * alters the very Point objects passed in or handed out by the getters. The label box stays null
 * until setLabelBoundingBox is called.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

public class USRegionLineAnnotation extends Annotation
{

    private Point itsStartPoint;             // Start point in full scale
    private Point itsEndPoint;               // End point in full scale
    
    private String itsLabel;                 // The label that goes with the line
    /**
     * move, clone and equals all read its fields, so it must be set before any of them is called.
     */
    private Rectangle itsLabelBoundingBox = null;   // The bounding box for the label
    
    public static final String AMLAYER_USTMLINE = "AM_USTMLINE";

    public USRegionLineAnnotation(Point startPoint, Point endPoint, String label)
    {
        itsStartPoint = startPoint;
        itsEndPoint = endPoint;
        itsLabel = label;
    }
    
    /**
     * The label box is left where it was; call setLabelBoundingBox to place it for the new points.
     */
    public void update(Point startPoint, Point endPoint, String label)
    {
        itsStartPoint = startPoint;
        itsEndPoint = endPoint;
        itsLabel = label;
        notifyListener("Update");
    }
    
    public Point getStartPoint()
    {
        return itsStartPoint;
    }
    
    /**
     * A null overlay returns the stored full-scale point itself, not a copy.
     */
    public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface)
    {
        if (theIPSOverlayInterface != null)
        {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
        }
        else
        {
            return itsStartPoint;
        }
        
    }

    public void setStartPoint(Point startPoint)
    {
        itsStartPoint = startPoint;
        notifyListener("StartPoint");
    }

    public String getLabel()
    {
        return itsLabel;
    }

    public void setLabel(String label)
    {
        itsLabel = label;
        notifyListener("Label");
    }

    public Point getEndPoint()
    {
        return itsEndPoint;
    }
    
    public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface)
    {
        if (theIPSOverlayInterface != null)
        {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
        }
        else
        {
            return itsEndPoint;
        }
        
    }

    public void setEndPoint(Point endPoint)
    {
        itsEndPoint = endPoint;
        notifyListener("EndPoint");
    }

    /**
     * @return the itsLabelBoundingBox
     */
    public Rectangle getLabelBoundingBox()
    {
        return itsLabelBoundingBox;
    }
    
	/**
	 * @param theIPsOverlayInterface
	 * @return the itsLabelBoundingBox in screen coordinates
	 */
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface)
	{
		 // When both an overlay and a stored box exist, a fresh rectangle is computed from the
		 // label and the two screen-mapped points in start-then-end order; the stored box only
		 // decides whether this happens. Otherwise the stored value comes back, in full scale or
		 // null.
		 if (theIPsOverlayInterface != null)
		 {
			 if (itsLabelBoundingBox != null)
			 {
		    	 Point[] anAnnotationPoint = new Point[2];
		         Point aStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
		         Point aEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
		         anAnnotationPoint[0] = aStartPoint;
		         anAnnotationPoint[1] = aEndPoint;
		         
                 Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), theIPsOverlayInterface.getBounds());
		    	 return new Rectangle(aLabelRect);
			 }
		 }
		 return itsLabelBoundingBox;
	}

    /**
     * @param labelBoundingBox
     *            the label bounding box to set
     */
    public void setLabelBoundingBox(Rectangle labelBoundingBox)
    {
        itsLabelBoundingBox = labelBoundingBox;
        notifyListener("BoundsPoint");
    }
    
    /**
     * Move the line and its label by the offset (x, y)
     * 
     */
    public void move(int x, int y)
    {
    	// No bounds check here: move(5,-3) turns a start of (10,10) into (15,7), and the label box
    	// shifts by the same amount so it stays beside the line.
    	itsStartPoint.x += x;
    	itsStartPoint.y += y;
    	itsEndPoint.x += x;
    	itsEndPoint.y += y;
    	
    	// the bounding box must be refreshed as well
    	itsLabelBoundingBox.x += x;
    	itsLabelBoundingBox.y += y;
    	
        notifyListener("Update");
    }

	/**
	 * Nothing moves and no listener is notified unless an overlay is given and its
	 * arePointsWithinImageBounds check on both points with the offset returns true.
	 */
	public void move(int x, int y, IPSOverlayInterface theIPSOverlayInterface)
	{
		if (theIPSOverlayInterface != null)
		{
			Point[] pointsToCheck = new Point[2];
			pointsToCheck[0] = itsStartPoint;
			pointsToCheck[1] = itsEndPoint;
			if (theIPSOverlayInterface.arePointsWithinImageBounds(pointsToCheck, x, y) == true)
			{
				itsStartPoint.x += x;
				itsStartPoint.y += y;
				itsEndPoint.x += x;
				itsEndPoint.y += y;
				
				// the bounding box must be refreshed as well
				itsLabelBoundingBox.x += x;
				itsLabelBoundingBox.y += y;
				
                notifyListener("Update");
			}
		}
	}

    public String toString()
    {
        StringBuffer toString = new StringBuffer();
        toString.append(this.getClass().getName() + " [");
        toString.append(" Start Point  :" + (itsStartPoint == null ? "null" : itsStartPoint.toString()));
        toString.append(" End Point  :" + (itsEndPoint == null ? "null" : itsEndPoint.toString()));
        // String concatenation prints a null label as "null", so only the points need an explicit
        // check.
        toString.append(" , Label  :" + itsLabel);              
        return toString.toString();
    }
    
    public void readXML(Node theXmlNode)
    {
    }

    public void writeXML(XMLPrintStream thePrintStream)
    {
    }
    
    /**
     * Clone Definition
     */
    public USRegionLineAnnotation clone()
    {
    	// Points and label box are copied into new objects so moving the copy leaves this line
    	// alone; setLabelBoundingBox also fires "BoundsPoint" on the copy.
    	USRegionLineAnnotation l_USR_Line = new USRegionLineAnnotation(new Point(itsStartPoint.x, itsStartPoint.y), new Point(itsEndPoint.x, itsEndPoint.y), this.getLabel());
    	l_USR_Line.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x, itsLabelBoundingBox.y, itsLabelBoundingBox.width, itsLabelBoundingBox.height));
        return l_USR_Line;
    }
    
    public boolean equals(Object o)
    {
        if (o != null && o instanceof USRegionLineAnnotation)
        {
            USRegionLineAnnotation line = (USRegionLineAnnotation) o;
            // Start, end, label and label box are compared with equals, so this object's four
            // fields must be non-null.
            boolean isEqual = itsStartPoint.equals(line.getStartPoint())
                    && itsEndPoint.equals(line.getEndPoint())
                    && itsLabel.equals(line.getLabel())
                    && itsLabelBoundingBox.equals(line.getLabelBoundingBox());

            return isEqual;
        }
        else
        {
            return false;
        }
    }

	public String getLayerName() 
	{
		return AMLAYER_USTMLINE;
	}
}
