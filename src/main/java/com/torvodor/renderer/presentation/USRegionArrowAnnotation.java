/*
 * Holds an arrow annotation: two full-scale points, a label, a label box, a lock flag and an
 * arrow-down flag. Setters replace one field and call notifyListener with a tag for the change
 * ("StartPoint", "EndPoint", "Label", "BoundsPoint"), while update sends a single "Update" for all
 * three. The overlay-taking getters map stored values to screen coordinates and fall back to full
 * scale when the overlay is null. The label box is estimated once in the constructor and after
 * that changes only through setLabelBoundingBox.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

public class USRegionArrowAnnotation extends Annotation
{
    // Start and end point in full scale
    private Point itsStartPoint;
    private Point itsEndPoint;
    private String itsLabel;
    private Rectangle itsLabelBoundingBox;
    private boolean itsIsLocked;
    private boolean itsIsArrowDown;
     
    public static final String AMLAYER_USARROW = "AM_USARROW";

     /**
      * theLabel must be non-null, since its length sizes the label box; both points are kept by
      * reference, not copied.
      */
     public USRegionArrowAnnotation(Point theStartPoint, Point theEndPoint, String theLabel, boolean arrowDown)
     {
         itsStartPoint = theStartPoint;
         itsEndPoint = theEndPoint;
         itsLabel = theLabel;
         itsIsArrowDown = arrowDown;
         
         // calculate the label bounding box with only an estimate of the size
         int labelDim = theLabel.length()*5;
         // The estimated box is about five pixels per character wide and 23 high, centred on the
         // end point: label "ABC" at end point (100,200) gives width 15 and x 100-7=93, and with
         // arrowDown the box is lifted 30 to (93,170,15,23).
         Point pointTemp = new Point(itsEndPoint.x - labelDim/2, itsEndPoint.y);
         if (arrowDown)
        	 pointTemp.y -= 30;
         itsLabelBoundingBox = new Rectangle(pointTemp, new Dimension(labelDim, 23));
     }
     
     /**
      * The label box is not re-estimated, so a new label keeps the box sized for the old one.
      */
     public void update(Point theStartPoint, Point theEndPoint, String theLabel)
     {
         itsStartPoint = theStartPoint;
         itsEndPoint = theEndPoint;
         itsLabel = theLabel;
         notifyListener("Update");
     }

     public Point getStartPoint()
     {
         return itsStartPoint;
     }
     
     public void setStartPoint(Point startPoint)
     {
         itsStartPoint = startPoint;
         notifyListener("StartPoint");
     }
     
     /**
      * A null overlay returns the stored full-scale point itself.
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

     public void setEndPoint(Point theEndPoint)
     {
         itsEndPoint = theEndPoint;
         notifyListener("EndPoint");
     }

     public String getLabel()
     {
         return itsLabel;
     }

     public void setLabel(String theLabel)
     {
         itsLabel = theLabel;
         notifyListener("Label");
     }
     
    public String toString()
    {
        return this.getClass().getName() + "[ Start Point: " + (itsStartPoint == null ? "null" : itsStartPoint.toString()) +
                " , End Point: " + (itsEndPoint == null ? "null" : itsEndPoint.toString()) +
                " , Label: " + (itsLabel == null ? "null" : itsLabel) ;            
    }
    
    public void readXML(Node theXmlNode)
    {
    }

    public void writeXML(XMLPrintStream thePrintStream)
    {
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
		 // With an overlay and a stored box, the stored box only gates the call: a fresh rectangle
		 // is built from the label and both screen-mapped points, with the overlay's bounds passed
		 // along. Otherwise the stored box itself is returned, in full scale or null.
		 if (theIPsOverlayInterface != null)
		 {
			 if (itsLabelBoundingBox != null)
			 {
		    	 Point[] anAnnotationPoint = new Point[2];
		         Point aStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
		         Point anEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
		         // End point first, then start point; the line annotation passes them the other
		         // way round.
		         anAnnotationPoint[0] = anEndPoint;
		         anAnnotationPoint[1] = aStartPoint;
		         
            	 Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), theIPsOverlayInterface.getBounds());
		    	 return new Rectangle(aLabelRect);
			 }
		 }
		 return itsLabelBoundingBox;
	}

	/**
	 * @param labelBoundingBox
	 *            the itsLabelBoundingBox to set
	 */
	public void setLabelBoundingBox(Rectangle labelBoundingBox)
	{
	    itsLabelBoundingBox = labelBoundingBox;
		notifyListener("BoundsPoint");
	}
	
	    /**
	     * Clone Definition
	     */
	    public USRegionArrowAnnotation clone()
	    {
	    	// New Point objects keep the copy's geometry apart from this one. The constructor's
	    	// estimate is then replaced by a copy of this box, which fires "BoundsPoint" on the
	    	// copy, and the lock flag starts false.
	    	USRegionArrowAnnotation l_USR_Arrow = new USRegionArrowAnnotation(new Point(itsStartPoint.x, itsStartPoint.y), new Point(itsEndPoint.x, itsEndPoint.y), getLabel(), itsIsArrowDown);
	    	l_USR_Arrow.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x, itsLabelBoundingBox.y, itsLabelBoundingBox.width, itsLabelBoundingBox.height));
	        return l_USR_Arrow;
	    }
	    
	    public boolean equals(Object obj)
	    {
	      if (!(obj instanceof USRegionArrowAnnotation))
	        return false;
	      if (obj == this)
	        return true;
	      
	      USRegionArrowAnnotation other = (USRegionArrowAnnotation) obj;
	      // All four compared fields must be non-null here; the lock and arrow-down flags take no
	      // part in the comparison.
	      return itsStartPoint.equals(other.getStartPoint()) && itsEndPoint.equals(other.getEndPoint()) &&
	              	itsLabel.equals(other.getLabel()) && itsLabelBoundingBox.equals(other.getLabelBoundingBox());
	    }

    /**
     * @return the if the label should be shown
     */    
    public boolean hasLabel()
    {
      return (null != itsLabel && itsLabel.length() > 0);
    }

	public void setLocked(boolean isLocked)
	{
		itsIsLocked = isLocked;
	}

	public boolean isLocked()
	{
		return itsIsLocked;
	}

	public String getLayerName() 
	{
		return AMLAYER_USARROW;
	}

}
