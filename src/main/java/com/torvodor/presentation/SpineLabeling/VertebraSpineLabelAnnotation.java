/*
 * Keeps a vertebra label as two 3D points: the X point where the vertebra lies and the label point
 * where its text sits, plus the inherited index and image position. For drawing, the points are
 * projected to screen through the overlay interface. The label text box is centred on the
 * projected label point, the arrow from the X point is clipped at the edge of that box, and an
 * arrow-head point is placed ARROWLENGTH pixels back along the arrow. The highlight and edit
 * setters change flags and notify listeners with named events. readXML and writeXML persist the
 * index and the three points as LabelPosition, DorsalPosition and ImagePosition child elements.
 */
package com.torvodor.presentation.SpineLabeling;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VertebraSpineLabelAnnotation extends SpineLabelAnnotation {
	private static Logger itsLogger = Logger.getLogger(VertebraSpineLabelAnnotation.class);
	/**
	 * Screen distance in pixels: getArrowEndPoint returns null for arrows shorter than this, and
	 * otherwise puts the arrow-head point this far back from the end.
	 */
	private final static int ARROWLENGTH = 25;
	final public static String AMLAYER_VETEBRA = "AM_VETEBRA";
	
	
	/**
	 * Starts as an empty Point3D so the constructor can copy into it; setEndPoint and readXML
	 * replace the reference instead.
	 */
	private Point3D itsLabel3DPoint = new Point3D();
	private Point3D itsX3DPoint = new Point3D();
	private boolean isInEditState = false;

	/**
	 * Label highlight and start point highlight are kept exclusive: each of their setters clears
	 * the other flag.
	 */
	private boolean itsStartPointHighlight = false;
	private boolean itsEndPointHighlight = false;
	private boolean itsIsLabelHighlight = false;
	

	/**
	 * Creates a vertebra label annotation
	 * @param theIndex of Vertebra
	 * @param theImageStack - the image selection the label belongs to
	 * @param theX3DPoint - xpoint (Location of Vetebra 3D coordinates)
	 * @param theLabel3DPoint - label point  
	 */
	public VertebraSpineLabelAnnotation(int theIndex, ImageSelection theImageStack, Point3D theX3DPoint,
			Point3D theLabel3DPoint, Point3D theImagePosition)  {
		super(theIndex, theImageStack, theImagePosition);
		// copy the points so the caller's instances are not shared
		itsX3DPoint.set(theX3DPoint);
		itsLabel3DPoint.set(theLabel3DPoint);
		itsLogger.debug("Created "+toString());
	}

	/**
	 * Label Point
	 * @param theLabel3DPoint
	 */
	public void setEndPoint(Point3D theLabel3DPoint) {
		// Unlike the constructor, keeps the caller's instance itself, so later changes to that
		// object move the label.
		itsLabel3DPoint = theLabel3DPoint;
		notifyListener("EndPoint");
	}

	/**
	 * Dorsal Point
	 * @param theXPoint
	 */
	public void setXPoint(Point3D theXPoint) {
		itsX3DPoint = theXPoint;
		notifyListener("StartPoint");
	}

	/**
	 * 
	 * @return point of label position
	 */
	public Point3D getLabelPoint3D() {
		return itsLabel3DPoint;
	}

	/**
	 * 
	 * @return dorsal point
	 */
	public Point3D getXPoint3D() {
		return itsX3DPoint;
	}

	@Override
    public Point3D getCheckPoint3D() {
    	// The X point, not the label point, is the point this annotation reports for checking.
    	return getXPoint3D();
    }

	/**
	 * Get The Label Point
	 * @param theIPSOverlayInterface
	 * @return
	 */
	public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface) {
		// Gives the screen point where the arrow from the X point meets the label box edge, or
		// null when either the label point or the overlay is missing.
		if (itsLabel3DPoint != null && theIPSOverlayInterface != null) {
			Rectangle labelBoundingBox = getLabelBoundingBox(theIPSOverlayInterface);
			Point endPoint = theIPSOverlayInterface.getPointInScreenCoordinates(itsLabel3DPoint);
			Point startPoint = getStartPoint(theIPSOverlayInterface);
			// Runs from the projected X point to the projected label point, which lies near the
			// middle of the box, so a start outside the box crosses one of its sides.
			Line2D.Float arrowLine = new Line2D.Float(startPoint, endPoint);
			
			Point alocation = labelBoundingBox.getLocation();
			// The four sides are built as separate segments so each can be tested against the
			// arrow.
			Line2D.Float leftSideLine = new Line2D.Float(alocation, new Point(alocation.x,
					(int) labelBoundingBox.getMaxY()));
			Line2D.Float topSideLine = new Line2D.Float(alocation, new Point((int) labelBoundingBox.getMaxX(),
					alocation.y));

			Point aNewLocation = new Point((int) labelBoundingBox.getMaxX(), (int) labelBoundingBox.getMaxY());
			Line2D.Float rightSideLine = new Line2D.Float(aNewLocation, new Point((int) labelBoundingBox.getMaxX(),
					alocation.y));
			Line2D.Float bottomSideLine = new Line2D.Float(aNewLocation, new Point(alocation.x, (int) labelBoundingBox
					.getMaxY()));

			Point anIntersectionPoint = null;
			// Sides are tried in the order left, top, right, bottom and the first hit wins, so an
			// arrow through a corner uses the left or top side.
			if (leftSideLine.intersectsLine(arrowLine)) {
				anIntersectionPoint = getIntersection(arrowLine, leftSideLine);
			} else if (topSideLine.intersectsLine(arrowLine)) {
				anIntersectionPoint = getIntersection(arrowLine, topSideLine);
			} else if (rightSideLine.intersectsLine(arrowLine)) {
				anIntersectionPoint = getIntersection(arrowLine, rightSideLine);
			} else if (bottomSideLine.intersectsLine(arrowLine)) {
				anIntersectionPoint = getIntersection(arrowLine, bottomSideLine);
			}

			if (anIntersectionPoint != null) {
				return anIntersectionPoint;
			}

			// Reached when no side is crossed, for example when the X point lies inside the box;
			// the arrow then ends at the label point.
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsLabel3DPoint);
		}
		return null;
	}
	
    /**
     * Returns null for segments that do not touch; otherwise d is the determinant of the two line
     * equations.
     */
    public static Point getIntersection(Line2D line1, Line2D line2) {
    	if (!line1.intersectsLine(line2))
    		return null;
    	double x1line1 = line1.getX1(), y1line1 = line1.getY1(),
    	x2line1 = line1.getX2(), y2line1 = line1.getY2(), 
    	x1line2 = line2.getX1(), y1line2 = line2.getY1(), 
    	x2line2 = line2.getX2(), y2line2 = line2.getY2(), 
    	d=(x1line1-x2line1)*(y1line2-y2line2)-(y1line1-y2line1)*(x1line2-x2line2);
    	// A shared endpoint is returned directly without solving the equations.
    	if (x1line1==x1line2 && y1line1==y1line2 || x1line1==x2line2 && y1line1==y2line2)
    		return new Point((int) x1line1, (int) y1line1);
    	if (x2line1==x1line2 && y2line1==y1line2 || x2line1==x2line2 && y2line1==y2line2)
    		return new Point((int) x2line1, (int) y2line1);
    	// Each line is written as dy*x + dx*y + e = 0, with dy the negated rise, so it passes
    	// through both of its endpoints.
    	double dyline1 = -(y2line1 - y1line1), dxline1 = x2line1 - x1line1, 
    	dyline2 = -(y2line2 - y1line2), dxline2 = x2line2 - x1line2, 
    	e = -dyline1 * x1line1 - dxline1 * y1line1, f = -dyline2 * x1line2 - dxline2
    			* y1line2;
    	// Solves both equations and truncates to int. Example: (0,0)-(10,10) against (0,10)-(10,0)
    	// gives d = -200, e = 0 and f = -100, which yields x = 5 and y = 5.
    	return new Point ((int) (-(e * dxline2 - dxline1 * f) / d), (int) (-(dyline1 * f - dyline2 * e) / d));
    }
    
    /**
     * 
     * @param theIPSOverlayInterface
     * @return - returns the original label position
     */
    public Point getOriginalEndPoint(IPSOverlayInterface theIPSOverlayInterface){
		// Projects the stored label point without clipping to the box; getLabelBoundingBox uses
		// this, not getEndPoint, because getEndPoint itself calls getLabelBoundingBox.
		if ( itsLabel3DPoint != null && theIPSOverlayInterface != null)
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsLabel3DPoint);
		return null;
    }
    		
	/**
	 * Get The Dorsal Point
	 * @param theIPSOverlayInterface
	 * @return
	 */
	public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface) {
		if (itsX3DPoint != null && theIPSOverlayInterface != null) {
			return theIPSOverlayInterface.getPointInScreenCoordinates(itsX3DPoint);
		}
		return null;
	}

	/**
	 * Get The Vertebra Label
	 * @return
	 */
	public String getLabel() {
		// The text comes from SpineLabel and depends only on the index.
		return SpineLabel.getVertebraLabel(itsVIndex);
	}

	/**
	 * Set the state of the edit mode. If not in edit state then do not modify spine label
	 * @param theEditState
	 */
	public void setEditState(boolean theEditState) {
		// Only a real change sends the "Highlight" event.
		if (theEditState != isInEditState) {
			isInEditState = theEditState;
			notifyListener("Highlight");
		}
	}

	public boolean isEditState() {
		return isInEditState;
		}

	public void setStartPointHighlight(boolean theStartPointHighlight) {
		if (itsStartPointHighlight != theStartPointHighlight) {
			// Turning the start point highlight on or off also clears the label highlight.
			itsStartPointHighlight = theStartPointHighlight;
			itsIsLabelHighlight = false;
			notifyListener("StartPointHighlight");
		}
	}

	public void setEndPointHighlight(boolean theEndPointHighlight) {
	}

	public boolean isLabelHighlight() {
		return itsIsLabelHighlight;
	}

	public void setLabelHighlight(boolean theIsLabelHighlight) {
		// Notifies even when the value does not change, and always clears the start point
		// highlight.
		itsIsLabelHighlight = theIsLabelHighlight;
		itsStartPointHighlight = false;
		notifyListener("LabelHighlight");
	}
	
	@Override
	public void setHighlight(boolean isHighlight) {
		// Clears both flags for either argument value and then sends "EndPointHighlight".
		itsStartPointHighlight = false;
		itsIsLabelHighlight = false;
		notifyListener("EndPointHighlight");
		
	}

	public boolean isEndPointHighlight() {
		return false;
	}

	public boolean isStartPointHighlight() {
		return itsStartPointHighlight;
	}
	
	/**
	 * Get the labels text bounding box in displayed coordinates
	 * @param theIPSOverlayInterface
	 * @return a rectangle surrounding the label
	 */
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPSOverlayInterface) {
		Point aLabelCoordinate = getOriginalEndPoint(theIPSOverlayInterface);
		// get the text label
		FontMetrics  aFontMetrices = Toolkit.getDefaultToolkit().getFontMetrics(new Font(PresentationState.getSpineLabelFont().getFontName(),Font.PLAIN,PresentationState.getSpineLabelFont().getFontSize()));
		// Only the size of the text bounds matters here, because the location is replaced below.
		Rectangle aLabelRect = new Rectangle(AnnotationUtils.getTextBounds(aFontMetrices, aFontMetrices.getHeight(),
				getLabel()));
		
		int value = 0;
		double centerX = aLabelRect.getCenterX() + value;
		double centerY = aLabelRect.getCenterY() + value;
		
		// Centres the box on the label point, shifted 2 pixels up and left. Example: bounds at
		// (0,0) of size 20x14 have centre (10,7), so a label at (100,50) gives top-left (88,41).
		Point  point = new Point((int) (aLabelCoordinate.x - centerX - 2.0f), (int) (aLabelCoordinate.y - centerY - 2.0f));

		aLabelRect.setLocation(point);

		aLabelRect.setBounds(aLabelRect.x, aLabelRect.y, aLabelRect.width, aLabelRect.height);
		return aLabelRect;
	}

	/**
	 * Compute the point where the arrow head is drawn
	 * @param theIPSOverlayInterface
	 */
	public Point getArrowEndPoint(IPSOverlayInterface theIPSOverlayInterface) {

		Point aStartPointInSC = getStartPoint(theIPSOverlayInterface);
		// The end is the clipped point on the box edge, so the arrow head sits at the label's
		// border.
		Point anEndPointInSC = getEndPoint(theIPSOverlayInterface);

		// Equal points give no direction for an arrow.
		if (aStartPointInSC.x == anEndPointInSC.x && anEndPointInSC.y == aStartPointInSC.y)
			return null;

		// not drawn if less than the arrow length
		double distance = Point.distance(aStartPointInSC.x, aStartPointInSC.y, anEndPointInSC.x, anEndPointInSC.y);
		// Example: a start at (0,0) and an end at (20,0) are 20 pixels apart, which is less than
		// 25, so no head is returned.
		if (distance < ARROWLENGTH)
			return null;

		// get the angle of line
		double d = AnnotationUtils.angleRadians(aStartPointInSC, anEndPointInSC);

		AffineTransform transform;
		// Rotates about the arrow's end point by the angle that AnnotationUtils computes for the
		// line.
		transform = AffineTransform.getRotateInstance(d, anEndPointInSC.x, anEndPointInSC.y);

		// point where the arrowHead will be drawn
		Point aPoint = null;
		// Steps ARROWLENGTH pixels horizontally back toward the start side before the rotation
		// turns that offset along the line.
		if (anEndPointInSC.x > aStartPointInSC.x) {
			aPoint = new Point(anEndPointInSC.x - ARROWLENGTH, anEndPointInSC.y);
		} else {
			aPoint = new Point(anEndPointInSC.x + ARROWLENGTH, anEndPointInSC.y);
		}

		Point2D point2D = transform.transform(aPoint, null);
		return new Point((int) point2D.getX(), (int) point2D.getY());
	}
	
	/**
	 * Annotations rendered length and width
	 */
	public int getCrossHairLength() {
		// A fixed size of 2.
		return 2;
	}
	
	/*
	 * Return true if the start point or the label is selected
	 */
	public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow) {
		// The start point is tested before the label box, so a click on both counts as a hit
		// either way.
		if (PresentationStateUtils.isPointSelected(theImageWindow, theCurrentPoint, getStartPoint(theImageWindow))) {
			return true;
		} else if (PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint,getLabelBoundingBox(theImageWindow))) {
			return true;
		}
		return false;
	}

	/**
	 * clear the label and start point highlights
	 * @param theNotify
	 */
	public void deselectVertebrae(boolean theNotify) {
		// Leaves the edit state unchanged and notifies only when asked, which lets callers clear
		// several labels quietly.
		itsIsLabelHighlight = false;
		itsStartPointHighlight = false;
		if (theNotify) {
			notifyListener("Highlight");
		}
	}
	
    
    // Return true if the vertebra index is an odd number
    /**
     * 
     * @return if the element is an odd number
     */
    public boolean isOddVertebra() {
 	   // Example: index 3 gives true and index 4 gives false; a negative odd index also gives true
 	   // because its remainder is -1.
 	   return (itsVIndex % 2) != 0;
    }
    
	@Override
	public String toString(){
		// The simple class name and the index are joined with no space between them.
		return getClass().getSimpleName()+itsVIndex+" "+SpineLabel.getVertebraLabel(itsVIndex)+" X@"+itsX3DPoint
			+" Label@"+itsLabel3DPoint+" imagePos@"+itsImagePosition;
	}

	@Override
	public Annotation clone() {
		// The three points are copied, but the image selection is shared with the clone.
		return new VertebraSpineLabelAnnotation( itsVIndex,itsImageSelection,  // image stack not cloned
				new Point3D(itsX3DPoint), new Point3D(itsLabel3DPoint), new Point3D(itsImagePosition));
	}

	@Override
	public void readXML(Node theXmlNode) {
		NamedNodeMap attributes = theXmlNode.getAttributes(); 
		// The Index attribute is optional; when it is absent the current index stays, and a
		// non-integer value throws NumberFormatException.
		Node node = attributes.getNamedItem("Index");
		if(node != null){
		    itsVIndex = Integer.parseInt((node.getNodeValue()).trim());
		}
		
		// Each point is replaced by a new object from the child element, not copied into the
		// existing one.
		itsLabel3DPoint = XMLUtility.get3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelPosition"));
		itsX3DPoint = XMLUtility.get3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "DorsalPosition"));
			itsImagePosition = XMLUtility.get3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "ImagePosition"));
}

	@Override
	public void writeXML(XMLPrintStream thePrintStream) {
		// With no image selection, the UIDs are written as empty strings and the frame as 0.
		String aSeriesInstanceUID = itsImageSelection!=null?itsImageSelection.getSeriesInstanceUID():"";
		String aOriginalSOPInstanceUID = itsImageSelection!=null?itsImageSelection.getOriginalSOPInstanceUID():"";
		String aInstanceUID = itsImageSelection!=null?itsImageSelection.getSOPInstanceUID():"";
		int aFrameNumber = itsImageSelection!=null?itsImageSelection.getFrameNumber():0;
		
		// Writes the opening tag with its attributes; of these, readXML reads back only Index.
		thePrintStream.println( new StringBuilder().append("<").append(getNodeName()).append(" ")
				.append("Index").append("=\"").append(itsVIndex).append("\" ")
				.append("SeriesInstanceUID").append("=\"").append(aSeriesInstanceUID).append("\" ")
				.append("OriginalSOPInstanceUID").append("=\"").append(aOriginalSOPInstanceUID).append("\" ")
				.append("SOPInstanceUID").append("=\"").append(aInstanceUID).append("\" ")
				.append("Frame").append("=\"").append(aFrameNumber).append("\">")
				.toString());
		// The child element names must match the ones that readXML looks up.
		thePrintStream.printElement("LabelPosition", itsLabel3DPoint);
		thePrintStream.printElement("DorsalPosition", itsX3DPoint);
		thePrintStream.printElement("ImagePosition", itsImagePosition);
		thePrintStream.println(XMLUtility.endTag(getNodeName()));		
	}

	public String getLayerName() {
		  return AMLAYER_VETEBRA;
	}

}
