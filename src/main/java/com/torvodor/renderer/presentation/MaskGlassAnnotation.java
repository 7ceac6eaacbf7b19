package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * Annotation used for supporting mask, glass mask tool. Has attributes like mask start/end-point etc.
 */
public class MaskGlassAnnotation extends Annotation
{
	// The start/end-points of the mask relative to the usable (clipped) area
	// of the displayed image
	private Point itsTopLeftLocation;
	private Point itsBottomRightLocation;

	//flag to check wheater its end point highlights.
	private boolean itsIsBottomRightPointHighlight;

	//flag to check wheater its start point highlights.
	private boolean itsIsTopLeftPointHighlight;

	//flag for highlight
	private boolean itsIsHighlight;

	/*
	 * Image Coordinate corresponding to the location points
	 */
	private Point itsTopLeftLocationIC;
	private Point itsBottomRightLocationIC;

	//Actual mask color/mask shape
	private boolean isWhiteMask;

	// some pre-defined values

	public static final String AMLAYER_MASK_GLASS = "AM_MASK_GLASS";

	/**
	 * Constructor without image coordinate conversion
	 *
	 * @param theTopLeftLocation 	 Screen Coordinates
	 * @param theBottomRightLocation Screen Coordinates
	 * @param theWhiteMask Actual mask shape
	 */
	public MaskGlassAnnotation(Point theTopLeftLocation,Point theBottomRightLocation, boolean theWhiteMask)
	{
		// Without an overlay interface the image-coordinate points stay null. getTopLeftPoint and
		// getBottomRightPoint then return null for any interface that is not an ImageWindow, until
		// a setter, updateMask or move fills them in.
		this(theTopLeftLocation,theBottomRightLocation, theWhiteMask, null);
	}

	/**
	 * Constructor that also stores the points in image coordinates
	 *
	 * @param theTopLeftLocation Screen Coordinates
	 * @param theBottomRightLocation Screen Coordinates
	 * @param theWhiteMask Actual Mask shape
	 * @param ipsOverlayInterface IPSOverlayInterface to convert points to IC and related
	 */
	public MaskGlassAnnotation(Point theTopLeftLocation,Point theBottomRightLocation, boolean theWhiteMask, IPSOverlayInterface ipsOverlayInterface)
	{
		isWhiteMask = theWhiteMask;

 		// A null point leaves its field null. The no-argument getters, move and isSelected then
 		// throw NullPointerException, so both points are needed for normal use.
 		if(theTopLeftLocation != null)
 		{
 			itsTopLeftLocation = new Point(theTopLeftLocation);
 			if(ipsOverlayInterface != null)
 			{
 				itsTopLeftLocationIC = ipsOverlayInterface.getPointInImageCoordinates(theTopLeftLocation);
 			}
 		}

		if(theBottomRightLocation != null)
		{
			itsBottomRightLocation = new Point(theBottomRightLocation);
			if(ipsOverlayInterface != null)
			{
				itsBottomRightLocationIC = ipsOverlayInterface.getPointInImageCoordinates(theBottomRightLocation);
			}
		}
	}

	/**
	 * @return this.itsBottomRightLocation
	 */
	public Point getBottomRightPoint(IPSOverlayInterface theIPSOverlayInterface)
	{
		// An ImageWindow, or no interface, gets a copy of the screen point. Any other interface
		// gets the stored image-coordinate point itself, not a copy, so a caller that changes it
		// also changes this annotation.
		if(theIPSOverlayInterface == null || theIPSOverlayInterface instanceof ImageWindow )
		{
			return new Point(itsBottomRightLocation);
		}
		else
		{
			return itsBottomRightLocationIC;
		}
	}

	/**
	 * @return this.itsTopLeftLocation
	 */
	public Point getTopLeftPoint(IPSOverlayInterface theIPSOverlayInterface)
	{
		if(theIPSOverlayInterface == null || theIPSOverlayInterface instanceof ImageWindow )
		{
			return new Point(itsTopLeftLocation);
		}
		else
		{
			return itsTopLeftLocationIC;
		}
	}
	
	/**
	 * @return this.itsBottomRightLocation
	 */
	public Point getBottomRightPoint()
	{
		return new Point(itsBottomRightLocation);
	}
	
	/**
	 * @return this.itsTopLeftLocation
	 */
	public Point getTopLeftPoint()
	{
		return new Point(itsTopLeftLocation);
	}
	
	/**
	 * @return this.isWhiteMask
	 */
	public boolean isWhiteMask()
	{
		return isWhiteMask;
	}

	/**
	 * @param theBottomRightpoint The new EndPoint point
	 * @param ipsOverlayInterface Used for conversion of pointls to IC
	 */
	public void setBottomRightPoint(Point theBottomRightpoint, IPSOverlayInterface ipsOverlayInterface)
	{
		itsBottomRightLocation = new Point(theBottomRightpoint);
		// ipsOverlayInterface must be non-null. The screen point and the image-coordinate point
		// are always replaced together so they stay in step.
		itsBottomRightLocationIC = ipsOverlayInterface.getPointInImageCoordinates(theBottomRightpoint);
		notifyListener("Update");
	}
	
	/**
	 * @param theTopLeftPoint The new StartPoint point
	 * @param ipsOverlayInterface Used for conversion of pointls to IC
	 */
	public void setTopLeftPoint(Point theTopLeftPoint, IPSOverlayInterface ipsOverlayInterface)
	{
		itsTopLeftLocation = new Point(theTopLeftPoint);
		itsTopLeftLocationIC = ipsOverlayInterface.getPointInImageCoordinates(theTopLeftPoint);
		notifyListener("Update");
	}

	/**
	 * Update start and end point of mask
	 *
	 * @param theStartPoint The new StartPoint point, Screen Coordinate
	 * @param theEndPoint The new end point, Screen Coordinates
	 * @param ipsOverlayInterface Used for IC conversions
	 */
	public void updateMask(Point theStartPoint, Point theEndPoint, IPSOverlayInterface ipsOverlayInterface)
	{
		// The points are stored as given, so the start need not be above and left of the end.
		// isSelected orders them before testing.
		itsTopLeftLocation = new Point(theStartPoint);
		itsBottomRightLocation = new Point(theEndPoint);

		itsTopLeftLocationIC = ipsOverlayInterface.getPointInImageCoordinates(theStartPoint);
		itsBottomRightLocationIC = ipsOverlayInterface.getPointInImageCoordinates(theEndPoint);

		notifyListener("Update");
	}
	
	public boolean isBottomRightPointHighlight() 
	{
		return itsIsBottomRightPointHighlight;
	}

	public void setBottomRightPointHighlight(boolean theIsBottomRightPointHighlight) 
	{
		itsIsBottomRightPointHighlight = theIsBottomRightPointHighlight;
		// Highlighting one end point clears the other end point. The whole-mask flag follows this
		// point's flag, so at most one end point is highlighted at a time.
		itsIsTopLeftPointHighlight = false;
		itsIsHighlight = theIsBottomRightPointHighlight;
		notifyListener("EndPointHighlight");

	}
	
	public boolean isTopLeftPointHighlight() 
	{
		return itsIsTopLeftPointHighlight;

	}

	public void setTopLeftPointHighlight(boolean theIsTopLeftPointHighlight) 
	{
		itsIsTopLeftPointHighlight = theIsTopLeftPointHighlight;
		itsIsBottomRightPointHighlight = false;
		itsIsHighlight = theIsTopLeftPointHighlight;
		notifyListener("StartPointHighlight");
	}
	
	/* 
	 * returns true if highlight
	 */
	
	public boolean isHighlight()
	{
		return itsIsHighlight;
	}

	/**
	 * Set the highlight flag of the whole mask and clear the point highlights
	 * @param theIsHighlight the highlight flag
	 */
	@Override
	public void setHighlight(boolean theIsHighlight)
	{
		// A whole-mask highlight always clears both end-point highlights.
		itsIsHighlight = theIsHighlight;
		itsIsBottomRightPointHighlight = false;
		itsIsTopLeftPointHighlight = false;
		notifyListener("Highlight");
	}

	/**
	 * never selected code should not reach
	 * {@inheritDoc}
	 */
	@Override
	public void readXML(Node theXmlNode)
	{
		
	}

	/**
	 * never called code should not reach
	 * {@inheritDoc}
	 */
	@Override
	public void writeXML(XMLPrintStream thePrintStream)
	{

	}

	/**
	 * {@inheritDoc}
	 * @see com.torvodor.renderer.presentation.Annotation#clone()
	 */
	@Override
	public MaskGlassAnnotation clone()
	{
		// This copy keeps only the screen points and the mask colour. Image-coordinate points and
		// highlight flags are not carried over; clone(IPSOverlayInterface) recomputes the
		// image-coordinate points.
		return new MaskGlassAnnotation(new Point(this.getTopLeftPoint(null)), new Point(this.getBottomRightPoint(null)), isWhiteMask);
	}

	/**
	 * Return the default layer name for this annotation.
	 */
	public String getLayerName()
	{
		return AMLAYER_MASK_GLASS;
	}

	/**
	 * We need to move all the mask data e.g. start/end point of this mask corresponding to the (deltaX,deltaY)
	 */
	public void move(Point thePointInIC, int theDeltaX, int theDeltaY, IPSOverlayInterface ipsOverlayInterface)
	{
		// Move Initial Postion
		itsTopLeftLocation.x += theDeltaX;
		itsTopLeftLocation.y += theDeltaY;

		// Move Final Postion
		itsBottomRightLocation.x += theDeltaX;
		itsBottomRightLocation.y += theDeltaY;
		
		// The delta is added to the screen points, so the image-coordinate points are converted
		// again from the moved screen points rather than shifted by the same delta.
		itsTopLeftLocationIC = ipsOverlayInterface.getPointInImageCoordinates(itsTopLeftLocation);
		itsBottomRightLocationIC = ipsOverlayInterface.getPointInImageCoordinates(itsBottomRightLocation);

		notifyListener("Update"); 
    }

	public MaskGlassAnnotation clone(IPSOverlayInterface ipsOverlayInterface)
	{
		return new MaskGlassAnnotation(new Point(this.itsTopLeftLocation), new Point(this.itsBottomRightLocation), isWhiteMask, ipsOverlayInterface);
	}

	/**
	 * Method to deselect the mask
	 * @param theIsNotify flag to notify
	 */
	public void deselectMask(boolean theIsNotify)
	{
		itsIsBottomRightPointHighlight = false;
		itsIsTopLeftPointHighlight = false;
		itsIsHighlight = false;

		// Passing false clears the flags without firing an event.
		if(theIsNotify)
		{
			notifyListener("Highlight");
		}
	}
	
	/**
	 * Method to check whether the current point lies on the mask area
	 * @param theCurrentPoint
	 * @param theImageWindow
	 * @return true if the mask is selected
	 */
	public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow)
	{
		//Copying the start/end points, which are in the same screen coordinate system as the current point.
		Point aTopLeftLocation = new Point(itsTopLeftLocation.x, itsTopLeftLocation.y);
		Point aBottomRightLocation = new Point(itsBottomRightLocation.x, itsBottomRightLocation.y);

		// Taking min and max gives a proper rectangle even when the mask was dragged up or left.
		// For example, top-left (50,80) and bottom-right (10,20) become x 10..50 and y 20..80.
		int startPointX = Math.min(aTopLeftLocation.x, aBottomRightLocation.x);
		int startPointY = Math.min(aTopLeftLocation.y, aBottomRightLocation.y);
		int endPointX = Math.max(aTopLeftLocation.x, aBottomRightLocation.x);
		int endPointY = Math.max(aTopLeftLocation.y, aBottomRightLocation.y);

		aTopLeftLocation.x = startPointX;
		aTopLeftLocation.y = startPointY;		
		aBottomRightLocation.x = endPointX;
		aBottomRightLocation.y = endPointY;
		
		// Each distance runs along one axis, so it equals the difference of the ordered
		// coordinates. In the example above, height is 60 and width is 40, and the tested
		// rectangle is (10,20,45,65) because of the extra 5 pixels.
		double aHeight	= Point2D.distance(aTopLeftLocation.x, aTopLeftLocation.y, aTopLeftLocation.x, aBottomRightLocation.y);
		double aWidth 	= Point2D.distance(aTopLeftLocation.x, aTopLeftLocation.y, aBottomRightLocation.x, aTopLeftLocation.y);

		//need to check if the current point is in the boundaries of the mask area
		if(PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint, new Rectangle(aTopLeftLocation.x, aTopLeftLocation.y,(int)aWidth + 5 ,(int)aHeight + 5)))
		{
			return true;	
		}
		else
		{
			return false;
		}
	}
	
}
