/*
 * Models a cross-reference line annotation made of two image-space endpoints and a text label
 * whose bounding box is stored in image coordinates. Screen-space versions are derived on demand
 * through an overlay interface: each overlay getter asks hasCalculationRequired whether the cached
 * values are stale and, if so, calls updateScreenCoordinatePoint, which clips the line to the
 * visible image area and places the label. Mutators replace state and call notifyListener with a
 * property name; the window-aware ones also rebuild the label box through updateLabelCoordinates.
 * getIntersection and clipLine are standalone segment-geometry helpers.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Listener notification comes from the Annotation base class; every mutator here passes a property
 * name such as "Update" or "Label".
 */
public class CrossReferenceLine extends Annotation
{
	/**
	 * Endpoints in image coordinates, held by reference, so move() shifts the very Point objects
	 * the caller passed in.
	 */
	private Point itsStartPoint;

	private Point itsEndPoint;
	
	private String itsLabel;
	
	/**
	 * Label box in image coordinates; stays null until a window-aware constructor, update,
	 * updateLabel or setLabelBoundingBox supplies one.
	 */
	private Rectangle itsLabelBoundingBox  = null;
	
	//These variables are maintained to reduce the computational cost if the image is clipped.
	private Point itsStartPointInSC        = null;//Start Point in Screen Coordinate
	private Point itsEndPointInSC          = null;//End Point in Screen Coordinate
	/**
	 * Label box in screen coordinates from the last successful recomputation; unlike the two
	 * cached points, it is not cleared when the line goes off-screen.
	 */
	private Rectangle itsLabelBoundingBoxInSC;
	
	//These variables are required to update the Screen Coordinates.
	private Point itsStartPointUsedForSCCalculation        = null;
	/**
	 * Value copies compared by hasCalculationRequired; resetting the start copy to null forces the
	 * next overlay getter to recompute.
	 */
	private Point itsEndPointUsedForSCCalculation          = null;
	private Rectangle itsRenderedImageBoundsForSCCalculation;
	private Rectangle itsBoundsUsedForSCCalculation;
	
	private static Logger itsLogger = Logger.getLogger(CrossReferenceLine.class);
	
	/**
	 * Leaves the label box null, so the box getters return null until one is set.
	 */
	public CrossReferenceLine(Point theStartPoint, Point theEndPoint, String theLabel)
	{
		itsStartPoint = theStartPoint;
		itsEndPoint = theEndPoint;
		itsLabel = theLabel;		
	}	
	
	/**
	 * Computes the label box at once; with a null window a warning is logged and the box stays
	 * null.
	 */
	public CrossReferenceLine(Point theStartPoint, Point theEndPoint, String theLabel,ImageWindow theWindow)
	{
		itsStartPoint = theStartPoint;
		itsEndPoint = theEndPoint;
		itsLabel = theLabel;		
		
		updateLabelCoordinates(theWindow);
	}	
	
	/**
	 * Replaces all three values and notifies unconditionally, but does not rebuild the label box,
	 * which keeps its old image-space position and size.
	 */
	public void update(Point theStartPoint, Point theEndPoint, String theLabel) {
		itsStartPoint = theStartPoint;
		itsEndPoint = theEndPoint;
		itsLabel = theLabel;		
		notifyListener("Update");		
	}
	
	/**
	 * Changes are detected by coordinates, so an equal but distinct Point leaves the stored object
	 * in place; the label box is rebuilt and listeners notified only when something differs. The
	 * current label must not be null, since equals is called on it.
	 */
	public void update(Point theStartPoint, Point theEndPoint, String theLabel, ImageWindow theWindow)
	{
		boolean isValueChanged = false;
		
		if (itsStartPoint.x != theStartPoint.x || itsStartPoint.y != theStartPoint.y)
		{
			itsStartPoint = theStartPoint;
			isValueChanged = true;
		}
		if (itsEndPoint.x != theEndPoint.x || itsEndPoint.y != theEndPoint.y)
		{
			itsEndPoint = theEndPoint;
			isValueChanged = true;
		}
		if (!itsLabel.equals(theLabel))
		{
			isValueChanged = true;
		}
		
		// Assigned even when equal, so a distinct but equal string replaces the stored one.
		itsLabel = theLabel;		
	
		if (isValueChanged)
		{
			updateLabelCoordinates(theWindow);
			notifyListener("Update");		
		}
	}
	/**
	 * @return the itsStartPoint
	 */
	public Point getStartPoint() {
		return itsStartPoint;
	}
	
	/**
	 * Returns the clipped screen-space start, recomputing only when the cache is stale. The result
	 * is null when the line lies outside the view; without an overlay the raw image point is
	 * returned.
	 */
	public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface) 
	{
		if (theIPSOverlayInterface != null)
		{
			try {

				if (hasCalculationRequired(theIPSOverlayInterface))
				{
					updateScreenCoordinatePoint(theIPSOverlayInterface);
				}
			} catch (Exception theException) {
				
				itsLogger.info("Failed to convert the start point to screen coordinates ");
				
				// On failure the unclipped conversion is used, so this point may lie outside the
				// visible area.
				itsStartPointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPoint);			
			}				
			
			return itsStartPointInSC;
		}
		
		return itsStartPoint;
		
	}

	/**
	 * Converts directly, with no clipping or caching.
	 */
	public Point getStartPoint(ImageWindow theImageWindow) 
	{
		return PresentationStateUtils.getPointInScreenCoordinates(theImageWindow,itsStartPoint);
	}
	
	
	/**
	 * @param theStartPoint the itsStartPoint to set
	 */
	public void setStartPoint(Point theStartPoint) {
		itsStartPoint = theStartPoint;		
		notifyListener("StartPoint");
	}

	/**
	 * @return the itsLabel
	 */
	public String getLabel() {
		return itsLabel;
	}

	/**
	 * @param theLabel the itsLabel to set
	 */
	public void setLabel(String theLabel) {
		itsLabel = theLabel;
		notifyListener("Label");
	}
	
	/**
	 * @return the itsEndPoint
	 */
	public Point getEndPoint() {
		return itsEndPoint;
	}

	/**
	 * Same caching and fallback as the overlay start-point getter, applied to the end point.
	 */
	public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface) 
	{
		if (theIPSOverlayInterface != null)
		{
			try {
				if (hasCalculationRequired(theIPSOverlayInterface))
				{
					updateScreenCoordinatePoint(theIPSOverlayInterface);
				}
			} catch (Exception theException) {
				
				itsLogger.info("Failed to convert the end point to screen coordinates ");
				
				itsEndPointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPoint);			
			}			
			
			return itsEndPointInSC;
		}
		
		return itsEndPoint;
	}
	
	/**
	 * @param theEndPoint the itsEndPoint to set
	 */
	public void setEndPoint(Point theEndPoint) {
		itsEndPoint = theEndPoint;
		notifyListener("EndPoint");
	}

	public Rectangle getLabelBoundingBox() {
		return itsLabelBoundingBox;
	}
	
	/**
	 * Returns the screen-space label box pushed inside the overlay area; with no overlay, or no
	 * box yet, the image-space box is returned as is.
	 */
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface) 
	{
		if (theIPsOverlayInterface != null && itsLabelBoundingBox != null)
		{
			try {
				
				if (hasCalculationRequired(theIPsOverlayInterface))
				{
					updateScreenCoordinatePoint(theIPsOverlayInterface);
				}
				
			} catch (Exception theException) {
				
				// The fallback keeps the stored size and converts only the top-left corner.
				Point aLocation = itsLabelBoundingBox.getLocation();
				Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
				
				itsLabelBoundingBoxInSC = new Rectangle(aPointInScreenCoordinates, itsLabelBoundingBox.getSize()); 

				itsLogger.info("Failed to convert the label bounding box point to screen coordinates ");
			}
			
			
			if (itsLabelBoundingBoxInSC != null)
			{
				Point aPointInScreenCoordinates = itsLabelBoundingBoxInSC.getLocation();
				
				Rectangle aBounds =	theIPsOverlayInterface.getBounds();
				
				// Clamping uses the overlay's own extent from the origin, that is 0 to width and 0
				// to height.
				aBounds.setLocation(0,0);
				
				int x = aPointInScreenCoordinates.x;
				int y = aPointInScreenCoordinates.y;
				
				int bottomLeft = aBounds.x+aBounds.width;
				int bottomRight = aBounds.y+aBounds.height;
				
				if( aPointInScreenCoordinates.x  < aBounds.x)
					x = aBounds.x;
				if( aPointInScreenCoordinates.y < aBounds.y)
					y = aBounds.y;
				// For a 500-pixel wide overlay and an 80-pixel label at x 450, 450 + 80 = 530
				// exceeds 500, so x becomes 420. These far-edge checks run after the near-edge
				// ones, so a label wider or taller than the overlay ends with a negative
				// coordinate.
				if( (aPointInScreenCoordinates.x + itsLabelBoundingBox.width) > bottomLeft)
					x = bottomLeft - itsLabelBoundingBox.width;
				if( (aPointInScreenCoordinates.y + itsLabelBoundingBox.height ) >  bottomRight)
					y = bottomRight - itsLabelBoundingBox.height;				
				
				return new Rectangle(new Point(x,y),itsLabelBoundingBox.getSize());
			}
			else
			{
				// Reached when recomputation found the line off-screen before any screen box
				// existed; the corner is converted directly without clamping.
				Point aLocation = itsLabelBoundingBox.getLocation();
				Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);				 
				return  new Rectangle(aPointInScreenCoordinates, itsLabelBoundingBox.getSize());
			}
		}
		
		return itsLabelBoundingBox;	
	}
	
	

	/**
	 * Replaces the image-space box without recomputation; later screen positions are derived from
	 * this rectangle.
	 */
	public void setLabelBoundingBox(Rectangle theLabelBoundingBox) {
		itsLabelBoundingBox = theLabelBoundingBox;
		notifyListener("BoundsPoint");
	}

	/**
	 * Unlike setLabel, this resizes and repositions the box for the new text.
	 */
	public void updateLabel(String theLabel,ImageWindow theImageWindow)
	{	
		this.itsLabel = theLabel;
		updateLabelCoordinates(theImageWindow);
		notifyListener("Label");
	}
	
	/**
	 * Builds the label box in screen space, where the text is measured, then stores its corner
	 * back in image coordinates.
	 */
	private void updateLabelCoordinates(ImageWindow theImageWindow)
	{		
		if (theImageWindow == null)
		{
			itsLogger.warn("updateLabelCoordinates theImageWindow == null");
			return;
		}
		
		Point aScreenStartPoint = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow,this.itsStartPoint);
		Point aScreenEndPoint = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow,this.itsEndPoint);
		
		Point[] anAnnotationPoint = {aScreenStartPoint,aScreenEndPoint};
		Rectangle anImageRect = theImageWindow.getRenderedImageBounds();
		
		// Only the size of this rectangle is kept; its location is overwritten below.
		Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), anImageRect);
		
		if(aScreenStartPoint.x >= aScreenEndPoint.x)
		{
			aLabelRect.setLocation(aScreenStartPoint);
		}
		else
		{
			aLabelRect.setLocation(aScreenEndPoint);
		}
				
		// This choice replaces the location set by the x comparison, so the corner lands on the
		// endpoint with the larger or equal y.
		if(aScreenStartPoint.y >= aScreenEndPoint.y)
		{
			aLabelRect.setLocation(aScreenStartPoint);
		}
		else
		{
			aLabelRect.setLocation(aScreenEndPoint);
		}
		
		if (itsLabelBoundingBox == null)
		{
			itsLabelBoundingBox = new Rectangle();
		}
		
		Point aLabelLocation = aLabelRect.getLocation();
		// If that corner falls outside the rendered image, the label goes to the line's midpoint:
		// ends (100,40) and (300,200) give (200,120), with integer division truncating odd sums.
		if (!anImageRect.contains(aLabelLocation))
		{
			aLabelLocation.setLocation(((aScreenStartPoint.x +aScreenEndPoint.x)/2),((aScreenEndPoint.y + aScreenStartPoint.y)/2));			
		}
		else
		{
		   PresentationStateUtils.validatePoints(aLabelLocation, anImageRect);
		}
				
		// Only the corner is converted back to image coordinates; the size remains the
		// screen-pixel size of the text.
		itsLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(theImageWindow,aLabelLocation));							
		itsLabelBoundingBox.setSize(aLabelRect.getSize());
		
	}	
	
	/**
	 * Shifts both endpoints and the label box in place by the same image-space delta; the box must
	 * already exist. The cached screen data is refreshed on the next overlay getter because the
	 * stored copies no longer equal the moved points.
	 */
	public void move(int theDeltaX, int theDeltaY) 
	{
		itsStartPoint.x = itsStartPoint.x + theDeltaX; 
		itsStartPoint.y = itsStartPoint.y + theDeltaY; 
		itsEndPoint.x = itsEndPoint.x + theDeltaX; 
		itsEndPoint.y = itsEndPoint.y + theDeltaY;
		itsLabelBoundingBox.x = itsLabelBoundingBox.x + theDeltaX; 
		itsLabelBoundingBox.y = itsLabelBoundingBox.y + theDeltaY;
		
		notifyListener("Update");
	}

	@Override
	public String toString()
	{
		StringBuffer aToString = new StringBuffer();
		
		aToString.append(this.getClass().getName() + " [");
		aToString.append(" Start Point  :" + (itsStartPoint == null ? "null" : itsStartPoint.toString()));
		aToString.append(" End Point  :" + (itsEndPoint == null ? "null" : itsEndPoint.toString()));
		aToString.append(" , Label  :" + itsLabel);
		
		return aToString.toString();
	}

	@Override
	public void readXML(Node theXmlNode)
	{
	}

	@Override
	public void writeXML(XMLPrintStream thePrintStream)
	{
	}	
   
	/**
	 * Recomputes the cached screen points and label box; the line is first tested against the
	 * whole overlay, then clipped to the part of the overlay covered by the rendered image.
	 */
	private void updateScreenCoordinatePoint(IPSOverlayInterface theIPSOverlayInterface)
	{		
		if (theIPSOverlayInterface != null)
		{
			Rectangle aRenderedImageBounds = theIPSOverlayInterface.getRenderedImageBounds();
			
			Rectangle aBounds =	theIPSOverlayInterface.getBounds();
			
			// With the overlay moved to the origin, aRect becomes its overlap with the rendered
			// image bounds, the area the visible segment is clipped to.
			aBounds.setLocation(0,0);
			
			Rectangle aRect = new Rectangle(aBounds.x,aBounds.y,aBounds.width,aBounds.height);							
			Rectangle.intersect(aBounds, aRenderedImageBounds, aRect);
			
			if (this.itsStartPoint != null && this.itsEndPoint != null)
			{
				Point aStartScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(this.itsStartPoint);
				Point aEndScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(this.itsEndPoint);
							
				Line2D.Double aXRefLineInSC = new Line2D.Double(aStartScreenPoint.x,aStartScreenPoint.y,aEndScreenPoint.x,aEndScreenPoint.y);
				
				if(!aBounds.intersectsLine(aXRefLineInSC))
				{
					// The snapshots are cleared, so the next call repeats the work until the
					// line is visible again. The point getters then return null.
					this.itsStartPointUsedForSCCalculation = null;
					this.itsStartPointInSC = null;
					this.itsEndPointInSC   = null;						
					return;
				}
				else
				{

					Point2d aStartPoint2d = new Point2d(aStartScreenPoint.x,aStartScreenPoint.y);
					Point2d aEndPoint2d   = new Point2d(aEndScreenPoint.x,aEndScreenPoint.y);			
					
					Point2d[] aClipLine = ImageOrientationPositionSpacingAndSize.clipLine(aStartPoint2d,aEndPoint2d, aRect, false);
					
					// A result with both ends at the origin is treated like the off-screen case.
					if(aClipLine[0].x == 0 && aClipLine[0].y == 0 && aClipLine[1].x == 0 && aClipLine[1].y == 0  )
					{
						this.itsStartPointUsedForSCCalculation = null;
						this.itsStartPointInSC = null;
						this.itsEndPointInSC   = null;						
						return ;						
					}
					else
					{
						aXRefLineInSC = new Line2D.Double(aClipLine[0].x,aClipLine[0].y,aClipLine[1].x,aClipLine[1].y);	
						
						this.itsStartPointInSC = new Point((int)aXRefLineInSC.x1,(int)aXRefLineInSC.y1);	
						this.itsEndPointInSC =  new Point((int)aXRefLineInSC.x2,(int)aXRefLineInSC.y2);
						
						// Copies are stored so later in-place moves of the endpoints are noticed.
						// The bounds copy comes from a fresh getBounds call, matching what
						// hasCalculationRequired compares, rather than the origin-shifted
						// rectangle.
						this.itsStartPointUsedForSCCalculation = new Point(this.itsStartPoint);
						this.itsEndPointUsedForSCCalculation   = new Point(this.itsEndPoint);					
						this.itsRenderedImageBoundsForSCCalculation = new Rectangle(aRenderedImageBounds);
						this.itsBoundsUsedForSCCalculation = new Rectangle(theIPSOverlayInterface.getBounds());					
						
					}
									
				}
				
				// The label box is built from the clipped ends; as in updateLabelCoordinates, the
				// y comparison decides the final corner.
				Point[] anAnnotationPoint = {this.itsStartPointInSC,this.itsEndPointInSC};
			    Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(), aRenderedImageBounds);
				
				if(this.itsStartPointInSC.x >= this.itsEndPointInSC.x)
			    {
					aLabelRect.setLocation(this.itsStartPointInSC);
			    }
			    else
			    {
			    	aLabelRect.setLocation(this.itsEndPointInSC);
			    }
					    		
				
				if(this.itsStartPointInSC.y >= this.itsEndPointInSC.y)
			    {
					aLabelRect.setLocation(this.itsStartPointInSC);
			    }
			    else
			    {
			    	aLabelRect.setLocation(this.itsEndPointInSC);
			    }
			    
			    	 	  
				if (this.itsLabelBoundingBox == null)
				{
					this.itsLabelBoundingBox = new Rectangle();
				}
				
				int x = aLabelRect.x;
				int y = aLabelRect.y;
				
				if (itsLabelBoundingBoxInSC == null)
				{
					itsLabelBoundingBoxInSC = new Rectangle();
				}
				itsLabelBoundingBoxInSC.setBounds(x,y,aLabelRect.width,aLabelRect.height);
			}			
		}
	}
	
	/**
	 * True when any copy is missing or any of the four inputs differs from its copy; comparison is
	 * by value, so an unchanged view reuses the cached clip.
	 */
	private boolean hasCalculationRequired(IPSOverlayInterface theIPSOverlayInterface)
	{
		if (this.itsStartPointUsedForSCCalculation == null 
				|| this.itsEndPointUsedForSCCalculation == null
				|| this.itsStartPoint == null
				|| this.itsEndPoint == null
				|| this.itsBoundsUsedForSCCalculation == null 
				|| this.itsRenderedImageBoundsForSCCalculation == null
				|| (!this.itsStartPoint.equals(this.itsStartPointUsedForSCCalculation))
				|| (!this.itsEndPoint.equals(this.itsEndPointUsedForSCCalculation))
				|| (!this.itsBoundsUsedForSCCalculation.equals(theIPSOverlayInterface.getBounds()))
				|| (!this.itsRenderedImageBoundsForSCCalculation.equals(theIPSOverlayInterface.getRenderedImageBounds())) )
		{
			return true;
		}
		
		return false;
	}	
	
	/**
	 * Returns a shared endpoint directly, otherwise solves the two line equations. Example:
	 * (0,0)-(2,2) and (0,2)-(2,0) give e = 0, f = -4, d = -8, so x = -(0 - 2*-4)/-8 = 1 and y =
	 * -(-2*-4 - 0)/-8 = 1. Segments that do not meet give null.
	 */
	public Point2D.Double getIntersection(Line2D.Double theLine1, Line2D.Double theLine2) 
	{
		if (!theLine1.intersectsLine(theLine2))
		{
			return null;
		}
		else
		{
			if(theLine1.x1 == theLine2.x1 && theLine1.y1 == theLine2.y1)
			{
				return new Point2D.Double(theLine1.x1,theLine1.y1);
			}
			else if(theLine1.x1 == theLine2.x2 && theLine1.y1 == theLine2.y2)
			{
				return new Point2D.Double(theLine1.x1,theLine1.y1);
			}
			else if(theLine1.x2 == theLine2.x1 && theLine1.y2 == theLine2.y1)
			{
				return new Point2D.Double(theLine1.x2,theLine1.y2);
			}
			else if(theLine1.x2 == theLine2.x2 && theLine1.y2 == theLine2.y2)
			{
				return new Point2D.Double(theLine1.x2,theLine1.y2);
			}
		}
		    double dyline1 = -(theLine1.y2 - theLine1.y1);
		    double dxline1 = theLine1.x2 - theLine1.x1;

		    double dyline2 = -(theLine2.y2 - theLine2.y1);
		    double dxline2 = theLine2.x2 - theLine2.x1;

		    double e = -(dyline1 * theLine1.x1) - (dxline1 * theLine1.y1);
		    double f = -(dyline2 * theLine2.x1) - (dxline2 * theLine2.y1);

		    // d is zero for parallel or collinear segments, including overlapping ones that
		    // intersectsLine accepted; those return null.
		    double d = (dyline1 * dxline2) - (dyline2 * dxline1);
		   
		    if (d != 0) 
		    {
		        double intersectionX = -((e * dxline2) - (dxline1 * f)) / d;
		        double intersectionY = -((dyline1 * f) - (dyline2 * e)) / d;

		        return new Point2D.Double(intersectionX, intersectionY);
		    }
		    return null;
	}
	
	
	/**
	 * Returns the part of the segment inside the rectangle by collecting crossings with the top,
	 * right, bottom and left edges in that order. A segment wholly inside, or one for which two
	 * points cannot be found, is returned unchanged.
	 */
	public Line2D.Double clipLine(Line2D.Double theLineToClip, Rectangle2D.Double theRect) 
	{	    		
		if(	 	!theRect.contains(theLineToClip.getP1())
			 || !theRect.contains(theLineToClip.getP2()) )
		{			
			Point2D.Double[] aPoints = new Point2D.Double[2];
			int index = 0;
		    
		    Line2D.Double a1Line = new Line2D.Double(theRect.x,theRect.y,(theRect.x+theRect.width),theRect.y);
		    Point2D.Double aPoint = getIntersection(a1Line,theLineToClip);
		    
			if(aPoint != null)
			{
				aPoints[index] = aPoint; 
				index ++;
			}
			
			Line2D.Double a2Line = new Line2D.Double((theRect.x+theRect.width),theRect.y,(theRect.x+theRect.width),(theRect.y+theRect.height));
		     aPoint = getIntersection(a2Line,theLineToClip);

		     if(aPoint != null)
		    {
		    	 aPoints[index] = aPoint; 
				 index ++;
		    }
			
			Line2D.Double a3Line = new Line2D.Double((theRect.x+theRect.width),(theRect.y+theRect.height),theRect.x,(theRect.y+theRect.height));
			  aPoint = getIntersection(a3Line,theLineToClip);
			
			 
			  if(aPoint != null)
			    {
			    	 aPoints[index] = aPoint; 
					 index ++;
			    }
			
			Line2D.Double a4Line = new Line2D.Double(theRect.x,(theRect.y+theRect.height),theRect.x,theRect.y);
			 aPoint = getIntersection(a4Line,theLineToClip);

			 if(aPoint != null)
			    {
			    	 aPoints[index] = aPoint; 
					 index ++;
			    }
			 // One crossing means one end is inside, so that end completes the clipped segment.
			 if(index == 1)
			 {
				 if(theRect.contains(theLineToClip.getP1()))
				 {
					 aPoints[index] = new Point2D.Double(theLineToClip.x1,theLineToClip.y1);
					 index ++;
				 }
				 else if(theRect.contains(theLineToClip.getP2()))
				 {
					 aPoints[index] = new Point2D.Double(theLineToClip.x2,theLineToClip.y2);
					 index ++;
				 }
				 
			 }
			 
			 if(aPoints != null && aPoints.length >=2 && aPoints[0] != null && aPoints[1] != null)
				 return new Line2D.Double(aPoints[0],aPoints[1]);
		}
		      
	    return theLineToClip;
	}
	
	@Override
	public Annotation clone()
	{
		return null;
	}
}
