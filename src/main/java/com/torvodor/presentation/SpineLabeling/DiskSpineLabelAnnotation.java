/*
 * Places disk labels, named by a vertebra index, at the position of their source image, and works
 * out where their text is drawn. The text position is held once per class as a fraction of the
 * image bounds and is shared by every instance. The first bounding-box request derives it from the
 * alignment codes; the static setters or later requests reuse it or move it. XML writing emits the
 * index, the image identifiers and the position, while reading and cloning do nothing here.
 */
package com.torvodor.presentation.SpineLabeling;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

public class DiskSpineLabelAnnotation extends SpineLabelAnnotation {
	
	/**
	 * Relative x and y in units of the image bounds, shared by all instances. It stays null until
	 * first placed or set.
	 */
	static private Point2D.Float itsLocationOfDiskLabel = null;

	public DiskSpineLabelAnnotation(int theIndex, ImageSelection theImageSelection, Point3D theImagePosition) {
		super(theIndex, theImageSelection, theImagePosition);
	}
	
	public Point3D getCheckPoint3D() {
		return itsImagePosition;
	}

	public String getLabel() {
		return SpineLabel.getVertebraLabel(itsVIndex);
	}
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPSOverlayInterface){
		// Codes 1 and 2 match no case in the switches, so a first placement made from here starts
		// at relative (0, 0).
		return getLabelBoundingBox(getLabel(), theIPSOverlayInterface.getRenderedImageBounds(), 
				1, 2);
	}
	
	public static Rectangle getLabelBoundingBox(String theLabel, Rectangle theBounds, int theHorizontalAlingment, int theVerticalAlingment){
		//determine a location of the label if not already placed
		Rectangle aTextBounds = AnnotationUtils.getTextBounds(theLabel);
		// Only the first call computes a position; later calls ignore the alignment arguments.
		// Example: with bounds width 500, text width 60 and horizontal code 4, x = 500 - 60 - 20 =
		// 420, stored as 0.84.
		if(itsLocationOfDiskLabel == null){
			int oWidth = aTextBounds.width;
			Point aPoint = new Point(0,0);
			int anEdgeInset = 20;
			switch(theHorizontalAlingment){
				case 2:
					aPoint.x+=anEdgeInset;
					break;
				case 4:
					aPoint.x+=theBounds.width-oWidth-anEdgeInset;
					break;
				case 0:
					aPoint.x+= (theBounds.width-oWidth)/2;
					break;
			}	
			switch(theVerticalAlingment){
				case 1:
					aPoint.y+=anEdgeInset+aTextBounds.height;
					break;
				case 0:
					aPoint.y+=anEdgeInset+(theBounds.height-aTextBounds.height)/2;
					break;
				case 3:
					aPoint.y+=theBounds.height-aTextBounds.height;
					break;
			}
			itsLocationOfDiskLabel =  new Point2D.Float(((float)aPoint.x)/theBounds.width,((float)aPoint.y)/theBounds.height);
		}
		
		Point aPoint = new Point((int)(itsLocationOfDiskLabel.x*theBounds.width),
				(int)(itsLocationOfDiskLabel.y*theBounds.height));
		// Clamps the rectangle into the bounds. A point below the origin snaps to bounds.x or
		// bounds.y, and text running past the width or height is pulled back by the text size.
		if(aPoint.x<theBounds.x)
			aPoint.x=theBounds.x;
			
		if(aPoint.y < theBounds.y)
			aPoint.y = theBounds.y;
		
		if(aPoint.x+aTextBounds.width > theBounds.width)
			aPoint.x=theBounds.width-aTextBounds.width;
		
		if(aPoint.y+aTextBounds.height > theBounds.height)
			aPoint.y=theBounds.height-aTextBounds.height;
		
		return new Rectangle(aPoint, aTextBounds.getSize());
	}
	public String toString(){
		return "DiskSpineLabelAnnotation "+itsVIndex+" "+SpineLabel.getVertebraLabel(itsVIndex)+" IP="+itsImagePosition;
	}

	public Annotation clone() {
		return null;
	}

    public void readXML(Node theXmlNode) {
    }

    public void writeXML(XMLPrintStream thePrintStream) {
    	
    	thePrintStream.println("<" + getNodeName() + " " +
				 "Index" + "=\"" + itsVIndex + "\" " +
				 "SeriesInstanceUID" + "=\"" + itsImageSelection.getSeriesInstanceUID() + "\" " +
				 "OriginalSOPInstanceUID" + "=\"" + itsImageSelection.getOriginalSOPInstanceUID() + "\" " +
				 "SOPInstanceUID" + "=\"" + itsImageSelection.getSOPInstanceUID() + "\" " +
				 "Frame" + "=\"" + itsImageSelection.getFrameNumber() + "\"" +
				 ">" );
    	 thePrintStream.printElement( "ImagePosition", itsImagePosition);
    	 thePrintStream.println(XMLUtility.endTag(getNodeName()));
		
    }
	/**
	 * Converts pixel coordinates into fractions of the bounds, but only updates a location that
	 * already exists.
	 */
	public static void setLocation(int x, int y, Rectangle theBounds){
		if(itsLocationOfDiskLabel!=null && theBounds!=null){
			itsLocationOfDiskLabel.x = ((float)x)/theBounds.width;
			itsLocationOfDiskLabel.y = ((float)y)/theBounds.height;
		}
	}
	/**
	 * Unlike the pixel form, this creates the shared location when none exists.
	 */
	public static void setLocation(float theRelativeX, float theRelativeY){
		if(itsLocationOfDiskLabel!=null){
			itsLocationOfDiskLabel.x = theRelativeX;
			itsLocationOfDiskLabel.y = theRelativeY;
		}else
			itsLocationOfDiskLabel = new Point2D.Float(theRelativeX, theRelativeY);
	}
	/**
	 * Returns the shared object itself, so changing it moves the label for every instance.
	 */
	public static Point2D.Float getRelativeLocationOfLabel(){
		return itsLocationOfDiskLabel;
	}
}
