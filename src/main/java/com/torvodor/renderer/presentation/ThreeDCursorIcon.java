package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * The ThreeDCursorIcon stores an icon or a set of cross hair lines which indicates the
 * ThreeD cursor location in the source image.
 * </p>
 * This class has two sets of functionality. If the ThreeDCursorIcon is constructed with
 * the Point and ImageIcon class, it will work for ICON type and represents a image. If 
 * it is constructed with the Point and Dimension class, it will work for CROSS_HAIR type
 * and it represents a cross hair line indicating the ThreeD cursor location.
 * 
 */
public class ThreeDCursorIcon extends IconAnnotation
{
	private static Logger m_logger = Logger.getLogger(ThreeDCursorIcon.class);

    /** Defines the type of the ThreeDCursorIcon object */
    public enum ThreeDCursorType {ICON, CROSS_HAIR};
    
    /** Defines the type of the cross hair */
    public enum CrossHairType {NORMAL, ORTHOGONAL};
    
    /** Defines the current location of the cross hair center point in image coordinate. */
    private final Point m_currentLocation = new Point(0,0);
    
    /** Defines the gap from the cross hair center point to display */
    private static int GAP = 16;
    
    /** Defines the type of this class. */
    private final ThreeDCursorType m_type;

    /** Defines the cross hair object */
    private CrossHair m_crossHair;
    
    /** This is a point relative to the icon. It defines the 'point' that is placed
     * under the mouse when the icon is used. For example, this would be the center of 
     * a circle cursor, or the location of the 'tip' of the mouse cursor arrow. If null,
     * then it is assumed the hot spot is the center of the icon.
     */
    private Point m_hotSpot;
	
    /**
     * Constructor. Creates a ThreeDCursorIcon object with the already created ImageIcon object.
     */
    public ThreeDCursorIcon( final Point theCurrentLocation, final Point theHotSpot, final ImageIcon theIcon )
    {
    	// m_type must be set before setIcon, which stores the icon only when m_type is ICON;
    	// otherwise it would log a warning and drop the icon.
    	m_type = ThreeDCursorType.ICON;
    	
    	setIcon( theIcon );
    	
		// The coordinates are copied into the final m_currentLocation, so later changes to the
		// caller's Point do not move the cursor.
		m_currentLocation.x = theCurrentLocation.x;
		m_currentLocation.y = theCurrentLocation.y;
		
		// The hot spot is copied so the caller's Point stays separate; null makes
		// getThreeDCursorLocation centre the icon on the location instead.
		m_hotSpot = (theHotSpot == null) ? null : new Point(theHotSpot.x, theHotSpot.y);
    }
    
    /**
     * Constructor. Creates a ThreeDCursorIcon object when the incoming type is equal
     * to the CROSS_HAIR.
     */
    public ThreeDCursorIcon( final Point theCurrentLocation, final Dimension theImageSize )
    {
    	m_type = ThreeDCursorType.CROSS_HAIR;
    	
    	// CrossHair is an inner class that reads the enclosing m_currentLocation on every call, so
    	// it can be built before the location is copied in.
    	m_crossHair = new CrossHair( theCurrentLocation, theImageSize );
    	
		m_currentLocation.x = theCurrentLocation.x;
		m_currentLocation.y = theCurrentLocation.y;    	
    }
    
    /**
     * Sets the cross hair type.
     * Only applicable for the CROSS_HAIR type.
     * @param theCrossHairType The cross hair type to set to.
     */
    public void setCrossHairType(final CrossHairType theCrossHairType)
    {
    	// m_crossHair is null only for ICON objects, so both checks reject the same case.
    	if( m_crossHair != null && m_type == ThreeDCursorType.CROSS_HAIR )
        {
        	m_crossHair.setType(theCrossHairType);
        }
        else
        {
        	m_logger.warn("setCrossHairType: Only applicable for the CROSS_HAIR type ThreeDIcon!");
        }
    }
    
    /**
     * Returns the current location of the cross hair center point.
     * @return A new object of the current location.
     */
    public Point getCurrentLocation()
    {
    	// A copy is returned so callers cannot move the cursor without a listener notification.
    	return new Point(m_currentLocation);
    }

	/**
	 * Stores the icon object
	 * @param icon
	 */
	public void setIcon(final ImageIcon icon)
	{		
        if( m_type == ThreeDCursorType.ICON )
        {
        	super.setIcon(icon);
        	// The hot spot is clamped after the icon is stored because the bounds come from the
        	// new icon's size; a null icon clears the hot spot.
        	clampHotSpot();
        }
        else
        {
        	m_logger.warn("setIcon: only applicable for the ThreeDCursorIcon object with ICON type  !");
        	// Misuse is logged with a stack trace but does not throw, so callers must not rely on
        	// the icon being set.
        	Thread.dumpStack();
        }
	}

	/**
	 * Retrieve the icon object
	 * @return The icon to be drawn.
	 */
	public ImageIcon getIcon()
	{
		ImageIcon icon = null;
		
        // CROSS_HAIR objects always report no icon, even if the superclass holds one.
        if( m_type == ThreeDCursorType.ICON )
        {
        	icon = super.getIcon();
        }
		
		return icon;
	}
	
	/**
	 * Retrieves the cross hair object.
	 */
	public CrossHair getCrossHair()
	{
		if( m_type == ThreeDCursorType.CROSS_HAIR )
        {
			return m_crossHair;
        }
		else
        {
        	m_logger.warn("getCrossHair: only applicable for the ThreeDCursorIcon object with ICON type  !");
        	Thread.dumpStack();
        	return null;
        }
	}
	
	/**
	 * Replaces the existing m_crossHair class with a new object of the CrossHair class.
	 * Only applicable for the CROSS_HAIR type.
	 * @param centerPoint The center point of the new cross hair.
	 * @param imageDimension The image size of the new cross hair.
	 */
	public void setCrossHair(final Point centerPoint, final Dimension imageDimension)
	{
		if( m_type == ThreeDCursorType.CROSS_HAIR )
        {
			// Null arguments are ignored: the old cross hair stays and no listener is notified.
			if( centerPoint != null && imageDimension != null )
			{
				m_crossHair = new CrossHair(centerPoint, imageDimension);
				notifyListener("CROSS_HAIR");
			}
        }
		else
        {
        	m_logger.warn("setCrossHair: only applicable for the ThreeDCursorIcon object with ICON type  !");
        	Thread.dumpStack();
        }
	}
	
	/**
	 * Sets the current center point and image dimension values.
	 */
	public void update(final Point theCurrentLocation, final Dimension theImageSize)
	{
		boolean isValueChanged = false;
		
		// Throws NullPointerException for a null location. Listeners hear of a location change
		// only when a coordinate actually differs.
		if( m_currentLocation.x != theCurrentLocation.x ||
			m_currentLocation.y != theCurrentLocation.y )
		{
			m_currentLocation.x = theCurrentLocation.x;
			m_currentLocation.y = theCurrentLocation.y;
			
			isValueChanged = true;
		}
		
		// Any non-null size counts as a change, even if equal to the current one; ICON objects
		// ignore the size.
		if( m_type == ThreeDCursorType.CROSS_HAIR && theImageSize != null )
		{
			m_crossHair.setImageSize(theImageSize);
			isValueChanged = true;
		}
		
		if (isValueChanged)
		    notifyListener("Update");
	}
	
	/**
	 * Sets the current center point values.
	 */
	public void update(final Point theCurrentLocation)
	{
		update(theCurrentLocation, null);
	}
	
	/**
	 * Moves the current location by the given deltas.
	 */
	public void move(final int deltaX, final int deltaY)
	{
		// Always notifies, even for zero deltas.
		m_currentLocation.x += deltaX;
		m_currentLocation.y += deltaY;
		notifyListener("Update");
	}
	
	/**
	 * Retrieves the top line start point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getTopLineStartPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getTopLineStartPoint() != null )
			{
				return theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getTopLineStartPoint());
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getTopLineStartPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }		
	}
	
	/**
	 * Retrieves the top line end point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getTopLineEndPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getTopLineEndPoint() != null )
			{
				Point pointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getTopLineEndPoint());
				
				// NORMAL pulls the centre end of the top line up by GAP screen pixels so the line
				// stops short of the centre. With rotation 0 and the centre at screen (100,100),
				// the end is (100,84); with rotation 90 the offset (0,-16) becomes (16,0), giving
				// (116,100).
				if( m_crossHair.m_crossHairType == CrossHairType.NORMAL )
				{
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            // The offset is added after conversion to screen coordinates, so the gap stays
		            // GAP pixels at any zoom.
		            Point pt = getVGap(new Point(0, -1 * GAP), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);
				}
				else if( m_crossHair.m_crossHairType == CrossHairType.ORTHOGONAL )
				{
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            // ORTHOGONAL lines are diagonals, so the centre end is pulled back along the
		            // diagonal, up and left by GAP in each axis.
		            Point pt = getVGap(new Point(-1 * GAP, -1 * GAP), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);					
				}
				else
				{
					m_logger.warn("getTopLineEndPoint: Undefined cross hair type !");
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getTopLineEndPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }
	}

	/**
	 * Retrieves the bottom line start point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getBottomLineStartPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getBottomLineStartPoint() != null )
			{
				Point pointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getBottomLineStartPoint());
				
				if( m_crossHair.m_crossHairType == CrossHairType.NORMAL )
				{
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            // The bottom line starts GAP below the centre. Together with the other three
		            // lines this leaves a clear 2*GAP square around the centre point.
		            Point pt = getVGap(new Point(0, GAP), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);
				}
				else if( m_crossHair.m_crossHairType == CrossHairType.ORTHOGONAL )
				{					
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            Point pt = getVGap(new Point(1 * GAP, 1 * GAP), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);					
				}
				else
				{
					m_logger.warn("getLeftLineStartPoint: Undefined cross hair type !");
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getBottomLineStartPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }
	}
	
	/**
	 * Retrieves the bottom line end point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getBottomLineEndPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getBottomLineEndPoint() != null )
			{
				return theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getBottomLineEndPoint());
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getBottomLineEndPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }
	}
	
	/**
	 * Retrieves the left line start point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getLeftLineStartPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getLeftLineStartPoint() != null )
			{
				Point pointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getLeftLineStartPoint());
				
				if( m_crossHair.m_crossHairType == CrossHairType.NORMAL )
				{
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            // The left line starts at the centre and runs to the right image edge, so its
		            // start is pushed GAP to the right.
		            Point pt = getHGap(new Point(1 * GAP, 0), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);
				}
				else if( m_crossHair.m_crossHairType == CrossHairType.ORTHOGONAL )
				{
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            Point pt = getHGap(new Point(1 * GAP, -1 * GAP), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);					
				}
				else
				{
					m_logger.warn("getLeftLineStartPoint: Undefined cross hair type !");
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getLeftLineStartPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }
	}
	
	/**
	 * Retrieves the left line end point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getLeftLineEndPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getLeftLineEndPoint() != null )
			{
				return theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getLeftLineEndPoint());
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getLeftLineEndPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }
	}
	
	/**
	 * Retrieves the right line start point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getRightLineStartPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getRightLineStartPoint() != null )
			{
				return theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getRightLineStartPoint());
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getRightLineStartPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }
	}
	
	/**
	 * Retrieves the right line end point of the cross hair.
	 * Only applicable for the CROSS_HAIR type.
	 * 
	 * @param theIPSOverlayInterface if null, then null is returned,
	 *  otherwise the location will be in screen coordinates.
	 */
	public Point getRightLineEndPoint(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if( m_type  == ThreeDCursorType.CROSS_HAIR )
		{
			if( theIPSOverlayInterface != null && m_crossHair != null &&
				m_crossHair.getRightLineEndPoint() != null )
			{
				Point pointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(m_crossHair.getRightLineEndPoint());
				
				if( m_crossHair.m_crossHairType == CrossHairType.NORMAL )
				{
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            // The right line runs from the left image edge to the centre, so its end is
		            // pulled GAP to the left.
		            Point pt = getHGap(new Point(-1 * GAP, 0), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);
				}
				else if( m_crossHair.m_crossHairType == CrossHairType.ORTHOGONAL )
				{
					//Offset the point by the gap, adjusted for the rotation
		            final short rotation = theIPSOverlayInterface.getRotation();
		            Point pt = getHGap(new Point(-1 * GAP, 1 * GAP), rotation);
		            return new Point(pointInSC.x + pt.x, pointInSC.y + pt.y);
				}
				else
				{
					m_logger.warn("getTopLineEndPoint: Undefined cross hair type !");
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
        {
        	m_logger.warn("getRightLineEndPoint: only applicable for the ThreeDCursorIcon object with CROSS_HAIR type  !");
        	Thread.dumpStack();
        	return null;
        }
	}

	/**
	 * Returns the type of this object.
	 */
	public ThreeDCursorType getType()
	{
		return m_type;
	}
	
	/**
	 * True if the type is CROSS_HAIR.
	 */
	public boolean isCrossHair()
	{
		return (m_type == ThreeDCursorType.CROSS_HAIR );
	}

	/**
	 * Sets the current location of this object.
	 * @param theCurrentLocation The new location to set.
	 */
	public void setCurrentLocation(final Point theCurrentLocation)
	{
		// Unlike update and move, this does not notify listeners, so nothing is redrawn on its
		// own.
		m_currentLocation.x = theCurrentLocation.x;
		m_currentLocation.y = theCurrentLocation.y;
	}

	/**
	 * Gets the current location of center point in the screen oordinates.
	 * @return A new Point object of the current location in SC.
	 * @param theIpsOverlayInterface The IPSOverlayInterface object.
	 * If null is passed in, it returns the current location in IC.
	 */
	public Point getCurrentLocationInScreenCoordinates(final IPSOverlayInterface theIpsOverlayInterface)
	{
        if( theIpsOverlayInterface != null )
        {
			// Only the non-null branch converts; a null overlay returns a copy in image
			// coordinates.
			return theIpsOverlayInterface.getPointInScreenCoordinates(m_currentLocation);
        }
        else
        {
        	return new Point(m_currentLocation);
        }
	}
	
	/**
	 * Returns this object's top left corner coordinate in the screen coordinates.
	 * Only applicable for the ICON type.
	 * 
	 * @param theIPSOverlayInterface The IPSOverlayInterface object.
	 * If null is passed in, it returns X and Y value in the image
	 * coordinate.
	 */
	public Point getThreeDCursorLocation(final IPSOverlayInterface theIPSOverlayInterface)
	{
		Point aLocation = null;
		
		// CROSS_HAIR objects always get null here.
		if( getType() == ThreeDCursorType.ICON )
		{
			//Retrieve the current location in the SC
			Point aScreenCoordinate = getCurrentLocationInScreenCoordinates(theIPSOverlayInterface);			
			ImageIcon anIcon = getIcon();
			if (anIcon != null && aScreenCoordinate != null)
			{
				Point aHotSpot = getHotSpot();
				if( aHotSpot != null )
				{
					// The hot spot is subtracted in screen pixels, so the icon's hot spot lands on
					// the converted location.
					aLocation = new Point( aScreenCoordinate.x - aHotSpot.x, aScreenCoordinate.y - aHotSpot.y );
				}
				else
				{
					// Without a hot spot the icon is centred; integer division rounds down, e.g. a
					// 15 pixel wide icon is shifted left by 7.
					aLocation = new Point( aScreenCoordinate.x - anIcon.getIconWidth()/2,
				               aScreenCoordinate.y - anIcon.getIconHeight()/2 );
				}
			}
		}
		return aLocation;
	}

	/**
	 * Rotates a vertical gap offset according to the image rotation.
	 * 
	 * @param thePoint The vertical gap offset in normal orientation.
	 * @param rotation The rotation of the image.
	 */
	@SuppressWarnings("incomplete-switch")
	private Point getVGap(final Point thePoint, final int rotation)
	{
		// This is a clockwise quarter-turn mapping in screen axes: 90 maps (x,y) to (-y,x). Any
		// other value, including 0, 360 or a negative angle, leaves the offset unrotated.
		switch (rotation)
		{
			case 90:
			    return new Point(-thePoint.y, thePoint.x);
			case 180:
			    return new Point(-thePoint.x, -thePoint.y);
			case 270:
			    return new Point(thePoint.y, -thePoint.x);
			default:	
			    // The argument itself is returned, not a copy; callers always pass a fresh Point.
			    return thePoint;        
		}
	}
	
	/**
	 * Rotates a horizontal gap offset according to the image rotation.
	 * 
	 * @param thePoint The horizontal gap offset in normal orientation.
	 * @param rotation The rotation of the image.
	 */
	@SuppressWarnings("incomplete-switch")
	private Point getHGap(final Point thePoint, final short rotation)
	{
		// Same mapping as getVGap. The rotation arrives as a short and is compared as an int.
		switch (rotation)
		{
			case 90:
			    return new Point(-thePoint.y, thePoint.x);
			case 180:
			    return new Point(-thePoint.x, -thePoint.y);
			case 270:
			    return new Point(thePoint.y, -thePoint.x);
			default:	 
			    return thePoint;        
		}
	}

    @Override
    public void readXML(Node theXmlNode) { }
    
    @Override
    public void writeXML(XMLPrintStream thePrintStream) { }

    /** Clones this cursor with its type, location and hot spot or cross hair, in Points of its own. */
    @Override
    public ThreeDCursorIcon clone()
    {
        if( m_type == ThreeDCursorType.CROSS_HAIR )
        {
            ThreeDCursorIcon aCursor = new ThreeDCursorIcon(getCurrentLocation(), m_crossHair.m_imageDimension);
            aCursor.setCrossHairType(m_crossHair.m_crossHairType);
            return aCursor;
        }
        return new ThreeDCursorIcon(getCurrentLocation(), m_hotSpot, getIcon());
    }

	class CrossHair
	{
		/** Defines the direction of the cross hair line displays */
		private CrossHairType m_crossHairType;
		
		/** Defines the size of the image */
		private Dimension m_imageDimension;

		/**
		 * The end points are computed from the enclosing m_currentLocation on each call, so they
		 * follow move and update without a new CrossHair. The type always starts as NORMAL.
		 */
		public CrossHair(final Point theCenterPoint, final Dimension theImageSize)
		{
			m_imageDimension = theImageSize;
			m_crossHairType = CrossHairType.NORMAL;
		}

		public void setImageSize(final Dimension theImageSize)
		{
			m_imageDimension = theImageSize;
		}
		
		public void setCrossHairType(final CrossHairType theCrossHairType)
		{
			m_crossHairType = theCrossHairType;
		}
		
		/**
		 * Retrieves the end point of the bottom line in the
		 * image coordinate system.
		 */
		public Point getBottomLineEndPoint()
		{
			// Without an image size there is no far end, and the outer getters then return null.
			if( m_imageDimension != null )
			{
				if( m_crossHairType == CrossHairType.NORMAL )
				{
					return new Point(m_currentLocation.x, m_imageDimension.height);
				}
				else if( m_crossHairType == CrossHairType.ORTHOGONAL )
				{
					return new Point( m_imageDimension.width, m_imageDimension.height );
				}
				else
				{
					m_logger.warn("Undefined cross hair type found");
					Thread.dumpStack();
				}
			}
			return null;
		}
		
		/**
		 * Retrieves the start point of the bottom line in the
		 * image coordinate system.
		 */
		public Point getBottomLineStartPoint()
		{
			return new Point(m_currentLocation);
		}
		
		/**
		 * Retrieves the end point of the left line in the
		 * image coordinate system.
		 */
		public Point getLeftLineEndPoint()
		{
			if( m_imageDimension != null )
			{
				if( m_crossHairType == CrossHairType.NORMAL )
				{
					return new Point(m_imageDimension.width, m_currentLocation.y);
				}
				else if( m_crossHairType == CrossHairType.ORTHOGONAL )
				{
					return new Point( m_imageDimension.width, 0 );
				}
				else
				{
					m_logger.warn("Undefined cross hair type found");
					Thread.dumpStack();
				}
			}
			return null;
		}
		
		/**
		 * Retrieves the start point of the left line in the
		 * image coordinate system.
		 */
		public Point getLeftLineStartPoint()
		{
			return new Point(m_currentLocation);
		}
		
		/**
		 * Retrieves the end point of the right line in the
		 * image coordinate system.
		 */
		public Point getRightLineEndPoint()
		{		
			return new Point(m_currentLocation);
		}
		
		/**
		 * Retrieves the start point of the right line in the
		 * image coordinate system.
		 */
		public Point getRightLineStartPoint()
		{
			if( m_imageDimension != null )
			{
				if( m_crossHairType == CrossHairType.NORMAL )
				{
					return new Point(0, m_currentLocation.y);
				}
				else if( m_crossHairType == CrossHairType.ORTHOGONAL )
				{
					return new Point( 0, m_imageDimension.height );
				}
				else
				{
					m_logger.warn("Undefined cross hair type found");
					Thread.dumpStack();
				}
			}
			return null;
		}
		
		/**
		 * Retrieves the end point of the top line in the
		 * image coordinate system.
		 */
		public Point getTopLineEndPoint()
		{
			return new Point(m_currentLocation);
		}
		
		/**
		 * Retrieves the start point of the top line in the
		 * image coordinate system.
		 */
		public Point getTopLineStartPoint()
		{
			// This start point does not depend on the image size, so it is non-null even when
			// m_imageDimension is null.
			if( m_crossHairType == CrossHairType.NORMAL )
			{
				return new Point(m_currentLocation.x, 0);
			}
			else if( m_crossHairType == CrossHairType.ORTHOGONAL )
			{
				return new Point( 0, 0 );
			}
			else
			{
				m_logger.warn("Undefined cross hair type found");
				Thread.dumpStack();
			}
			return null;
		}		

		/**
		 * Sets the cross hair type.
		 * @param theCrossHairType The cross hair type to be set to.
		 */
		public void setType(final CrossHairType theCrossHairType)
		{
			m_crossHairType = theCrossHairType;
		}
	}
	
	public void setHotSpot(Point theHotSpot)
	{
		// The caller's Point is kept rather than copied, so clamping writes into it and later
		// changes by the caller move the hot spot.
		m_hotSpot = theHotSpot;
		clampHotSpot();
	}
	
	public Point getHotSpot()
	{
		return m_hotSpot;
	}
	
	/**
	 * Adjusts the values in the m_hotSpot field (if possible) to ensure that the hot
	 * spot is inside the bounds of the IconAnnotation.
	 */
	private void clampHotSpot() 
	{
		// Only the upper bound is clamped, and a value equal to the icon width or height is
		// allowed; negative values are kept. Any other case, including CROSS_HAIR type or no icon,
		// clears the hot spot.
		if( m_type == ThreeDCursorType.ICON && super.getIcon() != null && m_hotSpot != null ) 
		{
			if( m_hotSpot.x > super.getIcon().getIconWidth() )
				m_hotSpot.x = super.getIcon().getIconWidth();
			if( m_hotSpot.y > super.getIcon().getIconHeight() )
				m_hotSpot.y = super.getIcon().getIconHeight();
		}
		else
			m_hotSpot = null;
	}
	
	/** Returns the icon name of the ThreeDCursorIcon. */
    public String getIconName()
    {
        // The global flag is read on every call, so the name follows changes to the rendering
        // mode.
        return PresentationState.RENDER_GRAYSCALEANNOTATION ? "THREEDCURSORICON" : "THREEDCURSORICON_MONOCHROME";
    }
	
}
