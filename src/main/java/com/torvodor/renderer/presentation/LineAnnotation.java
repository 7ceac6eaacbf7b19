/*
 * Models a two-point line measurement drawn over an image, with a text label whose bounding box
 * and anchor point follow the line. The label text comes from one of the updateLabel overloads,
 * which use an ultrasound-region length, a calibration-based length or a plain pixel-spacing
 * length. setLabel derives the multi-line and warning flags from that text. updateLabelCoordinates
 * places the label box from screen-space endpoints and stores it back in the endpoints' own space,
 * and updateAnchorPoint then ties the label to the nearer endpoint. Most mutators report a change
 * through notifyListener with an event name, and readXML and writeXML persist the geometry, label
 * and anchor state.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.usregions.USRegionMeasurementUtil;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.image.ERMFBasedLengthMeasurement;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

import org.w3c.dom.Node;

/**
 * The highlight setters and deselectLine are the only writers of the four highlight flags, and
 * each setter clears the other three, so at most one of them is true at a time.
 */
public class LineAnnotation
    extends ConfigurableAnnotationLine  
{
    /**
     * Stored in the space that IPSOverlayInterface.getPointInScreenCoordinates converts from. The
     * constructor keeps the caller's Point object and move mutates it in place, so anyone holding
     * that reference sees the shift.
     */
    private Point itsStartPoint;

    private Point itsEndPoint;

    private String itsLabel;

    /**
     * Only set through setLabelCoordinates; the label placement code works on itsLabelBoundingBox
     * instead.
     */
    private Point itsLabelCoordinates;

    /**
     * Lies in the same space as the endpoints once updateLabelCoordinates has run, and is sized
     * from the screen text rectangle. moveLabel, move, updateAnchorPoint and clone dereference it,
     * so it must not be null when they are called.
     */
    private Rectangle itsLabelBoundingBox = null;

    /**
     * Turning anchoring on or off through setLabelAnchor or readXML sets itsIsLabelLocked to the
     * same value.
     */
    private boolean itsIsLabelAnchor = false;

    private boolean itsIsHighlight = false;

    private boolean itsIsLabelHighlight = false;

    private boolean itsIsStartPointHighlight = false;

    private boolean itsIsEndPointHighlight = false;

    /**
     * When true, updateLabelCoordinates keeps the box location and only takes the new width and
     * height.
     */
    private boolean itsIsLabelLocked = false;

    /**
     * The endpoint nearest to the label box centre, computed by updateAnchorPoint. setAnchorpoint
     * and readXML can also set it directly, and it may be null before any of these run.
     */
    private Point itsAnchorPoint;

    /**
     * Set when the label text contains "unknown", or by getMeasurementLabel from the calibration
     * state.
     */
    private boolean itsIsWarningLabel = false;

    private boolean itsIsMultiLineLabel = false;
    
    /**
     * Shared by all instances; prints at most two fraction digits and drops trailing zeros, so
     * 25.0 prints as "25" and 12.3456 as "12.35".
     */
    private static DecimalFormat itsDecimalFormat = new DecimalFormat(
    		"###.##");

    public static final String AMLAYER_LINE = "AM_LINE";
    
    /**
     * The label must not be null, since contains is called on it straight away.
     */
    public LineAnnotation(Point theStartPoint, Point theEndPoint, String theLabel)
    {
        itsStartPoint = theStartPoint;
        itsEndPoint = theEndPoint;
        itsLabel = theLabel;
        
        // These flags are only raised from the text, here and in update and setLabel. A later
        // label without a newline or "unknown" leaves them as they were until their own setters
        // are called.
        if (itsLabel.contains("\n"))
        {
            setMultiLineLabel(true);
        }
        
        if (itsLabel.contains("unknown"))
        {
            setWarningLabel(true);
        }
        
        // The initial box is measured from the raw endpoints without any view bounds;
        // updateLabelCoordinates later replaces its position and size.
        Point[] aPoints = { itsStartPoint, itsEndPoint };
        itsLabelBoundingBox = AnnotationUtils.getTextRectangle(aPoints, itsLabel);
    }

    /**
     * Unlike the constructor, this recomputes neither the label box nor the anchor point, and it
     * sends a single "Update" event for all three changes.
     */
    public void update(Point theStartPoint, Point theEndPoint, String theLabel){
         itsStartPoint = theStartPoint;
         itsEndPoint = theEndPoint;
         itsLabel = theLabel;
         
         if (itsLabel.contains("\n"))
         {
             setMultiLineLabel(true);
         }
         
         if (itsLabel.contains("unknown"))
         {
             setWarningLabel(true);
         }
         
         notifyListener("Update");
    } 

    public Point getStartPoint()
    {
        return itsStartPoint;
    }

    /**
     * With a null overlay the stored point is returned unchanged, so the caller gets non-screen
     * coordinates.
     */
    public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface)
    {

        if (theIPSOverlayInterface != null) { return theIPSOverlayInterface
                .getPointInScreenCoordinates(itsStartPoint); }

        return itsStartPoint;

    }

    public void setStartPoint(Point theStartPoint)
    {
        itsStartPoint = theStartPoint;
        notifyListener("StartPoint");
    }

    public String getLabel()
    {
        return itsLabel;
    }

    public void setLabel(String theLabel)
    {
        itsLabel = theLabel;
        
        if (itsLabel.contains("\n"))
        {
            setMultiLineLabel(true);
        }
        
        if (itsLabel.contains("unknown"))
        {
            setWarningLabel(true);
        }
        
        notifyListener("Label");
    }

    public Point getEndPoint()
    {
        return itsEndPoint;
    }

    public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface)
    {

        if (theIPSOverlayInterface != null) { return theIPSOverlayInterface
                .getPointInScreenCoordinates(itsEndPoint); }

        return itsEndPoint;

    }

    /**
     * Passing false changes the point without any event; the one-argument form always notifies.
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
     * Passing false leaves all four highlight flags false, the same state deselectLine produces,
     * but still sends "EndPointHighlight".
     */
    public void setEndPointHighlight(boolean theIsEndPointHighlight)
    {
        itsIsEndPointHighlight = theIsEndPointHighlight;
        itsIsLabelHighlight = false;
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
        itsIsLabelHighlight = false;
        itsIsHighlight = false;
        notifyListener("StartPointHighlight");
    }

    public boolean isHighlight()
    {
        return itsIsHighlight;
    }

    public void setHighlight(boolean theIsHighlight)
    {
        itsIsHighlight = theIsHighlight;
        itsIsEndPointHighlight = false;
        itsIsStartPointHighlight = false;
        itsIsLabelHighlight = false;
        notifyListener("Highlight");
    }

    public boolean isLabelAnchor()
    {
        return itsIsLabelAnchor;
    }

    /**
     * Acts only on a real change, so repeated calls with the same value send no "LabelAnchor"
     * event.
     */
    public void setLabelAnchor(boolean theIsLabelAnchor)
    {
        if (itsIsLabelAnchor != theIsLabelAnchor)
        {
            itsIsLabelAnchor = theIsLabelAnchor;
            itsIsLabelLocked = theIsLabelAnchor;
            notifyListener("LabelAnchor");
        }
    }

    public Point getLabelCoordinates()
    {
        return itsLabelCoordinates;
    }

    public void setLabelCoordinates(Point theLabelCoordinates)
    {
        itsLabelCoordinates = theLabelCoordinates;
        notifyListener("LabelCoordinates");
    }

    public Rectangle getLabelBoundingBox()
    {
        return itsLabelBoundingBox;
    }

    /**
     * For an anchored label, the stored box location is converted to screen coordinates and its
     * size is kept. Otherwise the box is rebuilt from the screen positions of both endpoints and
     * the overlay bounds, and the stored location is ignored. A null overlay or a null stored box
     * returns the stored box itself, not a copy.
     */
    public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface)
    {

        if (theIPsOverlayInterface != null && itsLabelBoundingBox != null)
        {
            // The label is at anchored position.
            if (this.isLabelAnchor())
            {
                Point aLocation = itsLabelBoundingBox.getLocation();
                Point aPointInScreenCoordinates = theIPsOverlayInterface
                        .getPointInScreenCoordinates(aLocation);
                return new Rectangle(aPointInScreenCoordinates, itsLabelBoundingBox.getSize());
            }

            // The label is not at enchored position.
            // Get the label rectangle using the AnnotationUtils.getTextRectangle
            Point aStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsStartPoint);
            Point aEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsEndPoint);
            Point[] anAnnotationPoint = { aStartPoint, aEndPoint };
            Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(),
                    theIPsOverlayInterface.getBounds());
            return new Rectangle(aLabelRect);
        }

        return itsLabelBoundingBox;

    }

    public void setLabelBoundingBox(Rectangle theLabelBoundingBox)
    {
        itsLabelBoundingBox = theLabelBoundingBox;
        notifyListener("BoundsPoint");
    }

    /**
     * Shifts the stored box in place, then recomputes the anchor because the box centre moved; the
     * box must already exist.
     */
    public void moveLabel(int theDeltaX, int theDeltaY)
    {
        itsLabelBoundingBox.x += theDeltaX;
        itsLabelBoundingBox.y += theDeltaY;
        updateAnchorPoint();
        notifyListener("BoundsPoint");
    }

    public void moveLabel(int theDeltaX, int theDeltaY,
            IPSOverlayInterface theIPSOverlayInterface)
    {
        itsLabelBoundingBox.x += theDeltaX;
        itsLabelBoundingBox.y += theDeltaY;
        updateAnchorPoint();
        notifyListener("BoundsPoint");
    }

    public boolean isLabelHighlight()
    {
        return itsIsLabelHighlight;
    }

    public void setLabelHighlight(boolean theIsLabelHighlight)
    {
        itsIsLabelHighlight = theIsLabelHighlight;
        itsIsEndPointHighlight = false;
        itsIsStartPointHighlight = false;
        itsIsHighlight = false;
        notifyListener("LabelHighlight");
    }

    /**
     * Check if the line is selected.
     */
    public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow) {

        // Line hit-testing comes first and uses the zoom factor. Only on a miss is the label box
        // tested, in screen coordinates, with the window serving as the IPSOverlayInterface.
        boolean isSelected = false;
        //Check is the line is selected using Java2D
        if (PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint,
                itsStartPoint, itsEndPoint, theImageWindow.getPresentationState().getZoomFactor())) { return true; }

        if (PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint,
                getLabelBoundingBox(theImageWindow))) { return true; }

        return isSelected;
    }
    
    
    /**
     * Update the label of the line parameters 
     * 
     */
    public synchronized void updateLabel(Image theImage, int theFrameNumber,
            PresentationState thePSObject, Rectangle theViewPortSize) {

        // Measures from the current endpoints; both must already be set.
        Point aFirstPoint = itsStartPoint;
        Point aSecondPoint = itsEndPoint;

        assert (aFirstPoint != null);
        assert (aSecondPoint != null);
        
        // Stays "NA" when no presentation state is given, so the label still changes and notifies.
        String aLabel = "NA";

        if (thePSObject != null)
        { 
            // Ultrasound images with at least one ultrasound region use the region-based length.
            // All other images, and ultrasound images without regions, take the calibration-based
            // path below.
            if (theImage != null && theImage.getOwner() != null && "US".equals(theImage.getOwner().getModality())
                    && theImage.getUSRegionsSequence() != null
                    && theImage.getUSRegionsSequence().getItemCount() > 0)
            {
                aLabel = USRegionMeasurementUtil.calculateMeasurementLength(theImage, thePSObject,
                        itsStartPoint, itsEndPoint);
            }
            else 
            {
                aLabel = getMeasurementLabel(theImage, theFrameNumber, thePSObject, aFirstPoint, aSecondPoint);
            }
        }

        // setLabel may raise the warning flag again from the text after getMeasurementLabel has
        // set it from the calibration.
        setLabel(aLabel);
        
        // Without a viewport the label box keeps its old position and size.
        if(theViewPortSize != null) 
        { 
         // Update the label coordinates
           updateLabelCoordinates( thePSObject, theViewPortSize);
        }
    }

    public boolean isMultiLineLabel()
    {
        return itsIsMultiLineLabel;
    }

    public void setMultiLineLabel(boolean theIsMultiLineLabel)
    {
        this.itsIsMultiLineLabel = theIsMultiLineLabel;
    }
    
    public boolean isWarningLabel()
    {
        return itsIsWarningLabel;
    }

    public void setWarningLabel(boolean theIsWarningLabel)
    {
        this.itsIsWarningLabel = theIsWarningLabel;
    }

    /**
     * Get the measurement label for a digital image
     * 
     * @param theImage
     * @param theFrameNumber
     * @param thePSObject
     * @param theFirstPoint
     * @param theSecondPoint
     * @return label string
     */
    private synchronized String getMeasurementLabel(Image theImage, int theFrameNumber,
            PresentationState thePSObject, Point theFirstPoint, Point theSecondPoint) {

        // Also replaces the warning flag with the calibration state, so a known calibration clears
        // a warning set earlier.
        ERMFBasedLengthMeasurement aMeasurementLabel = AnnotationUtils
                .getERMFBasedMeasurementLabel(theImage, theFrameNumber, thePSObject, theFirstPoint,
                        theSecondPoint);
        
        /*
         * Set the warning whenever the calibration is unknown
         */
        setWarningLabel(aMeasurementLabel.isCalibrationUnknown());
        
        return aMeasurementLabel.getMeasurementLabel();

    }

    /**
     * Updates the label text of the line.
     */
    public synchronized void updateLabel(ImageWindow theImageWindow)
    {

        // A null window leaves the label untouched.
        if (theImageWindow != null)
        {
            updateLabel(theImageWindow.getImageModel(), theImageWindow
                    .getImageFrameNumber(), theImageWindow.getPresentationState(),
                    theImageWindow.getBounds());
        }

    }

    /**
     * Updates the label text of the line parameters
     * @param thePixelSpacing
     */
    public synchronized void updateLabel(double thePixelSpacing)
    {

        Point aFirstPoint = itsStartPoint;
        Point aSecondPoint = itsEndPoint;

        assert (aFirstPoint != null);
        assert (aSecondPoint != null);

        double aDeltaX = Math.abs(aFirstPoint.x - aSecondPoint.x);
        double aDeltaY = Math.abs(aFirstPoint.y - aSecondPoint.y);
        
        // Euclidean length scaled by the spacing: from (0,0) to (30,40) with spacing 0.5 this
        // gives 50 pixels and 25.0, labelled "25 mm".
        double aDistance = Math.sqrt(aDeltaX * aDeltaX + aDeltaY * aDeltaY) * thePixelSpacing;

        String aLabel = "" + itsDecimalFormat.format((aDistance * 10) / 10) + " mm";

        setLabel(aLabel);
    }

    /**
     * 
     * Update the label coordinates of the measurement annotation.
     * 
     */
    public void updateLabelCoordinates(PresentationState thePS, Rectangle theImageBounds)
    {

        // The text rectangle is worked out in screen space, so both endpoints are converted first
        // with the same presentation state and bounds.
        Point aStartPoint = PresentationStateUtils.getPointInScreenCoordinates(thePS,
                theImageBounds, itsStartPoint);
        Point aEndPoint = PresentationStateUtils.getPointInScreenCoordinates(thePS, theImageBounds,
                itsEndPoint);

        Point[] anAnnotationPoint = { aStartPoint, aEndPoint };
        Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getLabel(),
                theImageBounds);
        // Creates the box on first use so that the field writes below have a target.
        if (itsLabelBoundingBox == null)
            itsLabelBoundingBox = new Rectangle();

        // A locked label keeps its stored location and only takes the new size. An unlocked one
        // takes the new location, converted back from screen to the endpoints' space.
        if (itsIsLabelLocked)
        {
            itsLabelBoundingBox.width = aLabelRect.width;
            itsLabelBoundingBox.height = aLabelRect.height;
        }
        else
        {
              Point aLocation = aLabelRect.getLocation();
              itsLabelBoundingBox.setLocation(PresentationStateUtils.
                    getPointInImageCoordinates(thePS, theImageBounds, aLocation));
              itsLabelBoundingBox.setSize(aLabelRect.getSize());
        }
        // Runs last so the anchor reflects the final box centre.
        updateAnchorPoint();
    }

    public void updateLabelCoordinates(ImageWindow theImageWindow)
    {
        updateLabelCoordinates(theImageWindow.getPresentationState(), theImageWindow.getBounds());
    }

    /**
     * Requires a non-null box. The closest point is copied, so the anchor computed here is a
     * separate object from the endpoint that move shifts in place.
     */
    public void updateAnchorPoint()
    {
        Point[] aPoints = { itsStartPoint, itsEndPoint };
        Point2D.Double aFromPoint = new Point2D.Double(itsLabelBoundingBox.getCenterX(),
                itsLabelBoundingBox.getCenterY());
        Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aPoints);
        itsAnchorPoint = new Point(aClosestPoint.x, aClosestPoint.y);
    }

    public void setLabelLocked(boolean theIsLabelLocked)
    {
        itsIsLabelLocked = theIsLabelLocked;
    }

    public boolean isLablelLocked()
    {
        return itsIsLabelLocked;
    }

    /**
     * Shifts both endpoints and the label box by the same deltas, which keeps their relative
     * layout; the box must not be null.
     */
    public void move(int theDeltaX, int theDeltaY)
    {
        itsStartPoint.x += theDeltaX;
        itsStartPoint.y += theDeltaY;
        itsEndPoint.x += theDeltaX;
        itsEndPoint.y += theDeltaY;
        itsLabelBoundingBox.x += theDeltaX;
        itsLabelBoundingBox.y += theDeltaY;
        updateAnchorPoint();
        notifyListener("Update");
    }

    /**
     * Moves nothing and sends no event when the overlay is null or reports that the shifted
     * endpoints would leave the image bounds.
     */
    public void move(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface)
    {

        if (theIPSOverlayInterface != null)
        {
            Point[] aPointsToCheck = { itsStartPoint, itsEndPoint };
            // Move only if the line stays within the image bounds.
            if (theIPSOverlayInterface.arePointsWithinImageBounds(aPointsToCheck, theDeltaX,
                    theDeltaY))
            {
                itsStartPoint.x += theDeltaX;
                itsStartPoint.y += theDeltaY;
                itsEndPoint.x += theDeltaX;
                itsEndPoint.y += theDeltaY;
                itsLabelBoundingBox.x += theDeltaX;
                itsLabelBoundingBox.y += theDeltaY;
                updateAnchorPoint();
                notifyListener("Update");
            }

        }

    }

    public void setAnchorpoint(Point theAnchorPoint)
    {
        itsAnchorPoint = theAnchorPoint;
    }

    public Point getAnchorPoint()
    {
        return itsAnchorPoint;
    }

    /**
     * A null overlay, or no anchor yet, returns the stored value as it is.
     */
    public Point getAnchorPoint(IPSOverlayInterface theIPOverlayInterface)
    {

        if (theIPOverlayInterface != null && itsAnchorPoint != null)
        {
            return theIPOverlayInterface.getPointInScreenCoordinates(itsAnchorPoint);
        }
        return itsAnchorPoint;
    }

    public String toString()
    {
        StringBuffer toString = new StringBuffer();
        toString.append(this.getClass().getName() + " [");
        toString.append(" Start Point  :"
                + (itsStartPoint == null ? "null" : itsStartPoint.toString()));
        toString
                .append(" End Point  :" + (itsEndPoint == null ? "null" : itsEndPoint.toString()));
        toString.append(" Label Coordinates  :"
                + (itsLabelCoordinates == null ? "null" : itsLabelCoordinates.toString()));
        toString.append(" , Label  :" + itsLabel);
        toString.append(" , Label Anchor  :" + itsIsLabelAnchor);
        toString.append(" , Label Highlight  :" + itsIsLabelHighlight + "]");
        toString.append(" , Start Point Highlight  :" + itsIsStartPointHighlight);
        toString.append(" , End Point Highlight   :" + itsIsEndPointHighlight);
        toString.append(" , Highlight   :" + itsIsHighlight);
        return toString.toString();
    }

    /**
     * Fields are assigned directly, so the final "ReadXML" event is the only notification sent,
     * and the multi-line and warning flags keep their previous values. The lock follows the anchor
     * flag that was read, matching setLabelAnchor.
     */
    public void readXML(Node theXmlNode)
    {
        itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));

        itsStartPoint = XMLUtility
                .getPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));

        itsEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPoint"));

        itsLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode,
                "LabelBoundingBox"));

        itsIsLabelAnchor = XMLUtility.getBoolean(theXmlNode, "LabelAnchor");
        itsIsLabelLocked = itsIsLabelAnchor;

        itsAnchorPoint = XMLUtility
                .getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));

        notifyListener("ReadXML");
    }

    /**
     * Writes the same six elements readXML reads; the lock is not written because readXML restores
     * it from LabelAnchor.
     */
    public void writeXML(XMLPrintStream thePrintStream)
    {
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("StartPoint", itsStartPoint);
        thePrintStream.printElement("EndPoint", itsEndPoint);
        thePrintStream.printElement("Label", itsLabel);
        thePrintStream.printElement("LabelBoundingBox", itsLabelBoundingBox);
        thePrintStream.printElement("LabelAnchor", itsIsLabelAnchor);
        thePrintStream.printElement("AnchorPoint", itsAnchorPoint);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * Copies every Point and the box, so the clone shares no mutable object with this one; the box
     * and anchor point must not be null. setLabelBoundingBox replaces the box the constructor
     * computed.
     */
    public LineAnnotation clone()
    {
        LineAnnotation anAnnotation = new LineAnnotation(new Point(itsStartPoint.x,
                itsStartPoint.y), new Point(itsEndPoint.x, itsEndPoint.y), getLabel());

        anAnnotation.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x, itsLabelBoundingBox.y,
                itsLabelBoundingBox.width, itsLabelBoundingBox.height));

        anAnnotation.setLabelAnchor(itsIsLabelAnchor);

        anAnnotation.setAnchorpoint(new Point(itsAnchorPoint.x, itsAnchorPoint.y));

        return anAnnotation;
    }

    public void deselectLine(boolean theIsNotify)
    {
        itsIsStartPointHighlight = false;
        itsIsEndPointHighlight = false;
        itsIsLabelHighlight = false;
        itsIsHighlight = false;

        if (theIsNotify)
        {
            notifyListener("Highlight");
        }

    }

    /**
     * Compares geometry, label, box and anchor state but not highlight or lock flags. Only the
     * anchor point comparison tolerates null, so this object's endpoints, label and box must be
     * set.
     */
    public boolean equals(Object o)
    {

        if (o != null && o instanceof LineAnnotation)
        {
            LineAnnotation theLine = (LineAnnotation) o;
            boolean isEqual = itsStartPoint.equals(theLine.getStartPoint())
                    && itsEndPoint.equals(theLine.getEndPoint())
                    && itsLabel.equals(theLine.getLabel())
                    && itsLabelBoundingBox.equals(theLine.getLabelBoundingBox())
                    && itsIsLabelAnchor == theLine.isLabelAnchor()
                    && (itsAnchorPoint == theLine.getAnchorPoint()
                    || (itsAnchorPoint != null && itsAnchorPoint.equals(theLine.getAnchorPoint())));

            return isEqual;
        }

        return false;

    }

    public String getLayerName()
    {
        return AMLAYER_LINE;
    }

    /**
     * Counts decimal places from the first pixel size. For 0.05, precision starts at 1 with
     * threshold 0.1; the test fails, so it becomes 2 with threshold 0.01, and the test passes. For
     * 0.3 the result is 1, and anything above 0.5 gives 0.
     */
    protected int determinePrecision(float[] thePixelSize)
    {

        int aPrecision = 0;

        // A negative size in either direction gives 0 without looking further.
        if (thePixelSize[0] < 0 || thePixelSize[1] < 0)
            return aPrecision;

        if (thePixelSize[0] <= 0.5)
        {
            aPrecision = 1;
            double aThreshold = 0.1d;
            while (!(thePixelSize[0] >= aThreshold))
            {
                aPrecision++;
                aThreshold = aThreshold / 10;
            }

        }
        return aPrecision;
    }

}
