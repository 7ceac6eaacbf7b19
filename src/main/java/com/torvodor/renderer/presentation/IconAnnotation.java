package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;

import org.w3c.dom.Node;

/**
 * This class provides a generic support for positioning icons on a presentation.
 * An icon is a picture that is at a specific point coordinate (using the file
 * pixel coordinates) over a live image.  Positioning of the icon is performed
 * using file coordinates and not device coordinates.  This makes it 
 * consistent when the underlying image is zoomed and the icon moves
 * with the point being referenced.
 * 
 */
public class IconAnnotation extends Annotation
{
	// This points to the icon to display.
	private ImageIcon itsIcon;
	
	// The file coordinates
	private Point itsCoordinate;
	
	/**
	 * Width and height stay 0 until a pixel grab succeeds. itsData holds width * height ints, row
	 * by row.
	 */
	private int itsWidth;
	private int itsHeight;
	private int[] itsData;
	/**
	 * Set only by readXML. The constructors leave it at its initial value, which writeXML then
	 * writes out.
	 */
	private String itsIconFileName = "";
	
	// True if the icon is high-lightened
	private boolean itsHighlight;
	
	// ------------------------------------------------------------------------
	/**
	 * Construct an IconAnnotation.
	 */
	public IconAnnotation()
	{
		itsIcon = null;
		itsCoordinate = null;
	}


	// ------------------------------------------------------------------------
	/**
	 * Construct an IconAnnotation at a default point coordinate.
	 * @param theIcon is the icon to display.
	 * @param theCoordinate is the coordinate.
	 */
	public IconAnnotation(ImageIcon theIcon, Point theCoordinate)
	{
		// The icon is set before the coordinate, and each setter notifies listeners. Construction
		// therefore fires two notifications with a non-null icon and one with a null icon.
		setIcon(theIcon);
		setCoordinate(theCoordinate);
	}

	// ------------------------------------------------------------------------
	/**
	 * Update this IconAnnotation with different image/screen coordinates.
	 * @param theIcon is the icon to display.
	 * @param theCoordinate the coordinates
	 */
	public void update(ImageIcon theIcon, Point theCoordinate)
	{
		// A different icon goes through setIcon, so width, height and pixel data describe it.
		if (theIcon != itsIcon)
		{
			setIcon(theIcon);
		}
		itsCoordinate = theCoordinate;
		notifyListener("Update");		
	}
	
	// ------------------------------------------------------------------------
	/**
	 * @return the file coordinates where the Icon should be placed.
	 */
	public Point getCoordinate()
	{
		return itsCoordinate;
	}

	// ------------------------------------------------------------------------
	/**
	 * Set the file coordinates for the icon and notify listeners of the update
	 * @param theCoordinate is coordinates to set
	 */
	public void setCoordinate(Point theCoordinate)
	{
		// The Point is kept by reference and move() changes it in place, so a caller holding the
		// same Point sees the move.
		itsCoordinate = theCoordinate;
		notifyListener("Coordinates");
	}

	// ------------------------------------------------------------------------
	/**
	 * Move the icon and notify listeners of the update
	 * @param theDeltaX is delta x to apply to the icon
	 * @param theDeltaY is delta y to apply to the icon
	 */
	public void move(int theDeltaX, int theDeltaY)
	{
		if(itsCoordinate != null)
		{
			itsCoordinate.x += theDeltaX;
			itsCoordinate.y += theDeltaY;

			notifyListener("Update");
		}
	}

/**
 * Unlike the two-argument move, nothing moves when the overlay interface is null or the shifted
 * point would leave the image.
 */
public void move(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface)
	{
		if (itsCoordinate != null )
		{
		    if (theIPSOverlayInterface != null )
		    {
				Point[] pointsToCheck = new Point[1];
				pointsToCheck[0] = itsCoordinate;
				
				if (theIPSOverlayInterface.arePointsWithinImageBounds(pointsToCheck, theDeltaX, theDeltaY)){
					itsCoordinate.x += theDeltaX;
					itsCoordinate.y += theDeltaY;
		
					notifyListener("Update");
				}	
		    }
		}
	}
	
	// ------------------------------------------------------------------------
	/**
	 * @return the icon to be displayed
	 */
	public ImageIcon getIcon()
	{
		return itsIcon;
	}

	// ------------------------------------------------------------------------
	/**
	 * Set the icon and notify listeners of the update
	 * @param theIcon is icon to apply
	 */
	public void setIcon(ImageIcon theIcon)
	{
		itsIcon = theIcon;

		// A null icon keeps the old width, height and pixel data and sends no notification.
		if (theIcon == null) {
			return;
		}
		
		try
		{
			Image anImage = theIcon.getImage();
			int aWidth = theIcon.getIconWidth();
			int aHeight = theIcon.getIconHeight();

			// One int per pixel, with scanline length equal to the width, so a 16 x 16 icon needs
			// 256 ints.
			itsData = new int[aWidth * aHeight];
			PixelGrabber pixelGrabber = new PixelGrabber(anImage, 0, 0, aWidth, aHeight, itsData, 0, aWidth);

			// If the grab does not succeed, itsData already points to the new array while width
			// and height keep their earlier values.
			if (pixelGrabber.grabPixels() == true)
			{
				itsWidth = aWidth;
				itsHeight = aHeight;
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// Listeners are notified whether the grab succeeded, failed or was interrupted.
		notifyListener("ICon");
	}
	
	// ------------------------------------------------------------------------
	/**
	 *
	 * @return false, since icons are treated as color
	 */
	public boolean isGrayscale()
	{
		return false;
	}

	// ------------------------------------------------------------------------
	/**
	 * @return the width of this icon
	 */
	public int getWidth()
	{
		return itsWidth;
	}

	// ------------------------------------------------------------------------
	/**
	 * @return the height of this icon
	 */
	public int getHeight()
	{
		return itsHeight;
	}

	// ------------------------------------------------------------------------
	/**
	 * @return array of integer where each int represents an RGB tuple for
	 * each pixel.
	 */
	public int[] getPixelData()
	{
		return itsData;
	}

	// ------------------------------------------------------------------------
	/**
	 * @return true if the icon is highlighted
	 */
	public boolean isHighlight()
	{
		return itsHighlight;
	}

	// ------------------------------------------------------------------------
	/**
	 * Set the highlight state and notify listeners of the update
	 * @param theHighlight the highlight state
	 */
	@Override
	public void setHighlight(boolean theHighlight)
	{
		itsHighlight = theHighlight;
		notifyListener("Highlight");
	}

	// ------------------------------------------------------------------------
	/**
	 * Don't dump the whole bitmap to the toString
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer toString = new StringBuffer();
		toString.append(this.getClass().getName() + " [");
		// Pixel data is left out so the text stays short.
		toString.append(" Coordinate  :" + (itsCoordinate == null ? "null" : itsCoordinate.toString()));
		toString.append(" ]");

		return toString.toString();
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Loads this annotation from the node in the XML DOM.
	 * @param theXmlNode the xml DOM node.
	 */
	@Override
	public void readXML(Node theXmlNode)
	{
		// Only the file name and coordinates are read. The icon, its pixels and the highlight
		// state stay as they were.
		Node aNode = XMLUtility.findSingleChildElement(theXmlNode, "FileName");
		itsIconFileName = XMLUtility.getTagText(aNode);	
		
		aNode = XMLUtility.findSingleChildElement(theXmlNode, "Coordinates");
		itsCoordinate = XMLUtility.getPoint(aNode);
		
		notifyListener("ReadXML");		
	}
	


	// ------------------------------------------------------------------------
	/** 
	 * Write out an XML representation of this annotation.
	 * @param thePrintStream the XMLPrintStream to write to.
	 */
	@Override
	public void writeXML(XMLPrintStream thePrintStream)
	{
		thePrintStream.println(XMLUtility.startTag(this.getNodeName()));
		thePrintStream.printElement("Coordinates", itsCoordinate);
		thePrintStream.printElement("FileName", itsIconFileName);
		thePrintStream.println(XMLUtility.endTag(this.getNodeName()));
	}
	
	// ------------------------------------------------------------------------
	/** 
	 * Clone this annotation.
	 */
	@Override
	public IconAnnotation clone()
	{
		// The clone shares the ImageIcon but gets its own Point, grabs the pixels again and starts
		// unhighlighted.
		return new IconAnnotation(this.getIcon(), itsCoordinate != null ? new Point(itsCoordinate) : null);
	}
}
