package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.image.ERMFBasedLengthMeasurement;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * An annotation made of two measured lines and a base line, each with its own label box and anchor
 * point. Points and label boxes are held in image coordinates. The overloads taking an
 * IPSOverlayInterface convert them to screen coordinates, and given null they return the image
 * coordinates. Point setters and getters copy, so no outside Point object is shared with this
 * annotation.
 */
public class TransicialLineAnnotation extends ConfigurableAnnotationLine {

    public static final String AMLAYER_TRANSICIAL_LINE = "AM_TRANSICIAL_LINE";
    private Point itsFirstLineStartPoint;
    private Point itsFirstLineEndPoint;
    private Point itsSecondLineStartPoint;
    private Point itsSecondLineEndPoint;
    private String itsFirstLineLabel;
    private Rectangle itsFirstLineLabelBoundingBox;
    private String itsSecondLineLabel;
    private Rectangle itsSecondLineLabelBoundingBox;
    private String itsBaseLineLabel;
    private Rectangle itsBaseLineLabelBoundingBox;
    private Point itsBaseLineStartPoint;
    private Point itsBaseLineEndPoint;
    // Highlight state of the parts of the annotation.
    private boolean isHighlight;
    private boolean isFirstLineEndPointHighlight;
    private boolean isFirstLineStartPointHighlight;
    private boolean isSecondLineStartPointHighlight;
    private boolean isSecondLineEndPointHighlight;
    private boolean isFirstLineLabelLocked;
    private boolean isSecondLineLabelLocked;
    private boolean isBaseLineLabelLocked;
    private Point itsFirstLineAnchorPoint;
    private Point itsSecondLineAnchorPoint;
    private Point itsBaseLineAnchorPoint;
    private boolean isFirstLineLabelAnchor;
    private boolean isSecondLineLabelAnchor;
    private boolean isBaseLineLabelAnchor;
    private boolean isFirstLineLabelHighlight;
    private boolean isSecondLineLabelHighlight;
    private boolean isBaseLineLabelHighlight;
    private Point itsFirstLineAxisPoint;
    private Point itsSecondLineAxisPoint;
    private boolean isAnnotationLocked;

    public TransicialLineAnnotation(Point theFirstLineStartPoint, Point theFirstLineEndPoint, Point theSecondLineStartPoint, Point theSecondLineEndPoint, String theFirstlineLabel, String theSecondLineLabel, String theBaseLineLabel) {

        // The points are copied, so later changes to the caller's objects do not move the
        // annotation. The label boxes computed here use the raw points with no viewport bounds;
        // updateLabelCoordinates replaces them.
        itsFirstLineStartPoint = new Point(theFirstLineStartPoint.x, theFirstLineStartPoint.y);
        itsFirstLineEndPoint = new Point(theFirstLineEndPoint.x, theFirstLineEndPoint.y);
        itsSecondLineStartPoint = new Point(theSecondLineStartPoint.x, theSecondLineStartPoint.y);
        itsSecondLineEndPoint = new Point(theSecondLineEndPoint.x, theSecondLineEndPoint.y);
        itsFirstLineLabel = theFirstlineLabel;
        itsSecondLineLabel = theSecondLineLabel;
        itsBaseLineLabel = theBaseLineLabel;
        Point[] aFirstLinePoints = { itsFirstLineStartPoint, itsFirstLineEndPoint };
        Point[] aSecondLinePoints = { itsSecondLineStartPoint, itsSecondLineEndPoint };
        // The base line label sits around the midpoint of the two start points. That midpoint is
        // passed as a zero-length segment. Integer division truncates toward zero: start x values
        // 10 and 21 give 15. The base line start and end fields are not set here. They stay null
        // until updateBaselinePoints, readXML or the base line setters fill them, and the base
        // line getters, move and clone dereference them.
        Point aBaseLinePoint = new Point((itsFirstLineStartPoint.x + itsSecondLineStartPoint.x) / 2, (itsFirstLineStartPoint.y + itsSecondLineStartPoint.y) / 2);
        Point[] aBaseLinePoints = { aBaseLinePoint, aBaseLinePoint };
        itsFirstLineLabelBoundingBox = AnnotationUtils.getTextRectangle(aFirstLinePoints, itsFirstLineLabel);
        itsSecondLineLabelBoundingBox = AnnotationUtils.getTextRectangle(aSecondLinePoints, itsSecondLineLabel);
        itsBaseLineLabelBoundingBox = AnnotationUtils.getTextRectangle(aBaseLinePoints, itsBaseLineLabel);
    }

    /**
     * Update the positin of the transdicial line
     * @param theFirstLineStartPoint
     * @param theFirstLineEndPoint
     * @param theSecondLineStartPoint
     * @param theSecondLineEndPoint
     */
    public void update(Point theFirstLineStartPoint, Point theFirstLineEndPoint, Point theSecondLineStartPoint, Point theSecondLineEndPoint) {
        itsFirstLineStartPoint = new Point(theFirstLineStartPoint.x, theFirstLineStartPoint.y);
        itsFirstLineEndPoint = new Point(theFirstLineEndPoint.x, theFirstLineEndPoint.y);
        itsSecondLineStartPoint = new Point(theSecondLineStartPoint.x, theSecondLineStartPoint.y);
        itsSecondLineEndPoint = new Point(theSecondLineEndPoint.x, theSecondLineEndPoint.y);
        // Only the four line points are replaced. The base line, labels, label boxes and anchors
        // keep their old values until recomputed.
        notifyListener("Update");
    }

    /**
     * Gets the first line Label for the transicial line
     * @return
     */
    public String getFirstLineLabel() {
        return itsFirstLineLabel;
    }

    /**
     * Sets the first line label for the transicial line
     * @param theLabel
     */
    public void setFirstLineLabel(String theLabel) {
        itsFirstLineLabel = theLabel;
        notifyListener("Label");
    }

    /**
     * Gets the base line label for the transicial line
     * @return
     */
    public String getBaseLineLabel() {
        return itsBaseLineLabel;
    }

    /**
     * Sets the base line label for the transicial line
     * @param theLabel
     */
    public void setBaseLineLabel(String theLabel) {
        itsBaseLineLabel = theLabel;
        notifyListener("Label");
    }

    /**
     * Gets the second line label for the transicial line
     * @return
     */
    public String getSecondLineLabel() {
        return itsSecondLineLabel;
    }

    /**
     * sets the second line label for the transicial line
     * @param theLabel
     */
    public void setSecondLineLabel(String theLabel) {
        itsSecondLineLabel = theLabel;
        notifyListener("Label");
    }

    /**
     * Gets the logical start point of the transicial line.
     * @return
     */
    public Point getFirstLineStartPoint() {
        return new Point(itsFirstLineStartPoint.x, itsFirstLineStartPoint.y);
    }

    /**
     * gets the start point of the transicial line in the screen
     * coordinates
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getFirstLineStartPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if (theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsFirstLineStartPoint);
        } else {
            return new Point(itsFirstLineStartPoint.x, itsFirstLineStartPoint.y);
        }
    }

    /**
     * sets the first line start point for the transicial line.
     * @param theFirstLineStartPoint
     */
    public void setFirstLineStartPoint(Point theFirstLineStartPoint) {
        // A null point is ignored. Unlike the end point setters, no event is sent.
        if (theFirstLineStartPoint != null) {
            itsFirstLineStartPoint = new Point(theFirstLineStartPoint.x, theFirstLineStartPoint.y);
        }
    }

    /**
     * Gets the first line axis point in screen geometry.
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getFirstLineAxisPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if ((theIPSOverlayInterface != null) && (itsFirstLineAxisPoint != null)) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsFirstLineAxisPoint);
        } else {
            // With a non-null overlay but no axis point yet, the default is created from the first
            // line start point. That default is returned in image coordinates, not screen
            // coordinates.
            if (itsFirstLineAxisPoint == null) {
                itsFirstLineAxisPoint = new Point(itsFirstLineStartPoint.x, itsFirstLineStartPoint.y);
            }
            return new Point(itsFirstLineAxisPoint.x, itsFirstLineAxisPoint.y);
        }
    }

    /**
     * Gets the first line axis point in image geometry.
     * @return
     */
    public Point getFirstLineAxisPoint() {
        // The axis point is created lazily from the first line start point the first time it is
        // asked for, and it is kept from then on.
        if (itsFirstLineAxisPoint == null) {
            itsFirstLineAxisPoint = new Point(itsFirstLineStartPoint.x, itsFirstLineStartPoint.y);
        }
        return new Point(itsFirstLineAxisPoint.x, itsFirstLineAxisPoint.y);
    }

    /**
     * Sets the first line axis point in the logical coordinate system.
     * @param theFirstLineAxistPoint
     */
    public void setFirstLineAxisPoint(Point theFirstLineAxistPoint) {
        if (theFirstLineAxistPoint != null) {
            itsFirstLineAxisPoint = new Point(theFirstLineAxistPoint.x, theFirstLineAxistPoint.y);
        }
    }

    /**
     * Sets the second axis point in the logical coordinate system.
     * @param theSecondLineAxisPoint
     */
    public void setSecondLineAxisPoint(Point theSecondLineAxisPoint) {
        if (theSecondLineAxisPoint != null) {
            itsSecondLineAxisPoint = new Point(theSecondLineAxisPoint.x, theSecondLineAxisPoint.y);
        }
    }

    /**
     * Gets the axis point of the second line in logical coordinate system
     * @return
     */
    public Point getSecondLineAxisPoint() {
        // Created lazily from the second line start point on first request and kept afterwards.
        if (itsSecondLineAxisPoint == null) {
            itsSecondLineAxisPoint = new Point(itsSecondLineStartPoint.x, itsSecondLineStartPoint.y);
        }
        return new Point(itsSecondLineAxisPoint.x, itsSecondLineAxisPoint.y);
    }

    /**
     * Get the axis point of the second line in the screen geometry.
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getSecondLineAxisPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if ((theIPSOverlayInterface != null) && (itsSecondLineAxisPoint != null)) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsSecondLineAxisPoint);
        } else {
            // With a non-null overlay but no axis point yet, the new default is returned in image
            // coordinates, not screen coordinates.
            if (itsSecondLineAxisPoint == null) {
                itsSecondLineAxisPoint = new Point(itsSecondLineStartPoint.x, itsSecondLineStartPoint.y);
            }
            return new Point(itsSecondLineAxisPoint.x, itsSecondLineAxisPoint.y);
        }
    }

    /**
     * Retruns the logical end point of the first line of the transicial line.
     * @return
     */
    public Point getFirstLineEndPoint() {
        return new Point(itsFirstLineEndPoint.x, itsFirstLineEndPoint.y);
    }

    /**
     * Gets the end point of the transicial line in screen geometry
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getFirstLineEndPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if (theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsFirstLineEndPoint);
        } else {
            return new Point(itsFirstLineEndPoint.x, itsFirstLineEndPoint.y);
        }
    }

    /**
     * Sets the end point of the first line of the transicial line
     * @param theFirstLineEndPoint
     */
    public void setFirstLineEndPoint(Point theFirstLineEndPoint) {
        setFirstLineEndPoint(theFirstLineEndPoint, true);
    }

    /**
     * Sets the end point of the first line of the transicial line with the event flag
     * @param theFirstLineEndPoint
     * @param theIsEventNotificationRequired
     */
    public void setFirstLineEndPoint(Point theFirstLineEndPoint, boolean theIsEventNotificationRequired) {
        if (theFirstLineEndPoint != null) {
            // A null point is ignored. Pass false to make several changes and send a single
            // notification afterwards.
            itsFirstLineEndPoint = new Point(theFirstLineEndPoint.x, theFirstLineEndPoint.y);
            if (theIsEventNotificationRequired == true) {
                notifyListener("EndPoint");
            }
        }
    }

    /**
     * Gets the start point of the second line of the transicial line
     * @return
     */
    public Point getSecondLineStartPoint() {
        return new Point(itsSecondLineStartPoint.x, itsSecondLineStartPoint.y);
    }

    /**
     * Gets the start point of the second line in screen geometry
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getSecondLineStartPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if (theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsSecondLineStartPoint);
        } else {
            return new Point(itsSecondLineStartPoint.x, itsSecondLineStartPoint.y);
        }
    }

    /**
     * Sets the second line start point
     * @param theSecondLineStartPoint
     */
    public void setSecondLineStartPoint(Point theSecondLineStartPoint) {
        if (theSecondLineStartPoint != null) {
            itsSecondLineStartPoint = new Point(theSecondLineStartPoint.x, theSecondLineStartPoint.y);
        }
    }

    /**
     * Returns the end point of the second line of the transicial line
     * @return
     */
    public Point getSecondLineEndPoint() {
        return new Point(itsSecondLineEndPoint.x, itsSecondLineEndPoint.y);
    }

    /**
     * Returns the endpoint of the second line of the transicial line in the screen geometry
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getSecondLineEndPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if (theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsSecondLineEndPoint);
        } else {
            return new Point(itsSecondLineEndPoint.x, itsSecondLineEndPoint.y);
        }
    }

    /**
     * Sets the end point of the seocond line of the transicial line
     * @param theSecondLineEndPoint
     */
    public void setSecondLineEndPoint(Point theSecondLineEndPoint) {
        setSecondLineEndPoint(theSecondLineEndPoint, true);
    }

    /**
     * Sets the endpoint of the second line of the tanicial line with the event flag
     * @param theSecondLineEndPoint
     * @param theIsEventNotificationRequired
     */
    public void setSecondLineEndPoint(Point theSecondLineEndPoint, boolean theIsEventNotificationRequired) {
        if (theSecondLineEndPoint != null) {
            itsSecondLineEndPoint = new Point(theSecondLineEndPoint.x, theSecondLineEndPoint.y);
            if (theIsEventNotificationRequired == true) {
                notifyListener("EndPoint");
            }
        }
    }

    /**
     * Returns the start point of the baseline of the transicial line
     * @return
     */
    public Point getBaseLineStartPoint() {
        return new Point(itsBaseLineStartPoint.x, itsBaseLineStartPoint.y);
    }

    /**
     * Gets the end point of the base line of the transicial line in screen geometry
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getBaseLineEndPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if (theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsBaseLineEndPoint);
        } else {
            return new Point(itsBaseLineEndPoint.x, itsBaseLineEndPoint.y);
        }
    }

    /**
     * Set the baseline end point of the transicial line
     * @param theBaseLineEndPoint
     */
    public void setBaseLineEndPoint(Point theBaseLineEndPoint) {
        // A null point is ignored and no event is sent, so the caller notifies listeners itself.
        if (theBaseLineEndPoint != null) {
            itsBaseLineEndPoint = new Point(theBaseLineEndPoint.x, theBaseLineEndPoint.y);
        }

    }

    /**
     * Retutns the baseline endpoint of the transicial line
     * @return
     */
    public Point getBaseLineEndPoint() {
        return new Point(itsBaseLineEndPoint.x, itsBaseLineEndPoint.y);
    }

    /**
     * Retusn the baseline start point of the transicial line.
     * @param theIPSOverlayInterface
     * @return
     */
    public Point getBaseLineStartPoint(IPSOverlayInterface theIPSOverlayInterface) {
        if (theIPSOverlayInterface != null) {
            return theIPSOverlayInterface.getPointInScreenCoordinates(itsBaseLineStartPoint);
        } else {
            return new Point(itsBaseLineStartPoint.x, itsBaseLineStartPoint.y);
        }
    }

    public void setBaseLineStartPoint(Point theBaseLineStartPoint) {
        if (theBaseLineStartPoint != null) {
            itsBaseLineStartPoint = new Point(theBaseLineStartPoint.x, theBaseLineStartPoint.y);
        }

    }

    public Rectangle getFirstLineLabelBoundingBox() {
        // Returns the stored instance, not a copy, so changing the returned rectangle changes this
        // annotation's label box.
        return itsFirstLineLabelBoundingBox;
    }

    /**
     * Retuns the bounding box of the first line label in the screen geometry.
     * @param theIPsOverlayInterface
     * @return
     */
    public Rectangle getFirstLineLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface) {
        Rectangle aFirstLineLabelRect;
        if ((theIPsOverlayInterface != null) && (itsFirstLineLabelBoundingBox != null)) {
            // An anchored label keeps its stored image-space location, converted to screen.
            // Otherwise the box is laid out afresh next to the line on every call and the stored
            // location is ignored. With a null overlay or a null stored box, the stored instance
            // is returned unconverted.
            if (isFirstLineLabelAnchor()) {
                Point aLocation = itsFirstLineLabelBoundingBox.getLocation();
                Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
                return new Rectangle(aPointInScreenCoordinates, itsFirstLineLabelBoundingBox.getSize());
            } else {
                Point aFirstLineStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsFirstLineStartPoint);
                Point aFirstlineEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsFirstLineEndPoint);
                Point[] anAnnotationPoint = { aFirstLineStartPoint, aFirstlineEndPoint };
                aFirstLineLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getFirstLineLabel(), theIPsOverlayInterface.getBounds());
                return new Rectangle(aFirstLineLabelRect);
            }
        } else {
            return itsFirstLineLabelBoundingBox;
        }
    }

    /**
     * Sets the bounding box for the first line label.
     * @param theLabelBoundingBox
     */
    public void setFirstLineLabelBoundingBox(Rectangle theLabelBoundingBox) {
        // Stores the given rectangle without copying, so later changes by the caller show up here.
        // A null box is accepted and is only replaced by updateLabelCoordinates.
        itsFirstLineLabelBoundingBox = theLabelBoundingBox;
        notifyListener("BoundsPoint");
    }

    /**
     * Gets the bounding box of the second line label of the transicial line
     * @return
     */
    public Rectangle getSecondLineLabelBoundingBox() {
        return itsSecondLineLabelBoundingBox;
    }

    /**
     * gets the second line bouding box in the screen geometry.
     * @param theIPsOverlayInterface
     * @return
     */
    public Rectangle getSecondLineLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface) {
        Rectangle aSecondLineLabelRect;
        if ((theIPsOverlayInterface != null) && (itsSecondLineLabelBoundingBox != null)) {
            // This branches on the lock flag. setSecondLineLabelAnchor keeps the lock equal to the
            // anchor, so the two agree unless setSecondLineLabelLocked is called on its own.
            if (isSecondLineLabelLocked()) {
                Point aLocation = itsSecondLineLabelBoundingBox.getLocation();
                Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
                return new Rectangle(aPointInScreenCoordinates, itsSecondLineLabelBoundingBox.getSize());
            } else {
                Point aSecondLineStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsSecondLineStartPoint);
                Point aSecondlineEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(itsSecondLineEndPoint);
                Point[] anAnnotationPoint = { aSecondLineStartPoint, aSecondlineEndPoint };
                aSecondLineLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getSecondLineLabel(), theIPsOverlayInterface.getBounds());
                return new Rectangle(aSecondLineLabelRect);
            }
        } else {
            return itsSecondLineLabelBoundingBox;
        }
    }

    public void setSecondLineLabelBoundingBox(Rectangle theLabelBoundingBox) {
        itsSecondLineLabelBoundingBox = theLabelBoundingBox;
        notifyListener("BoundsPoint");
    }

    /**
     * Returns the baseline label bounding box of the transicial line.
     * @return
     */
    public Rectangle getBaseLineLabelBoundingBox() {
        return itsBaseLineLabelBoundingBox;
    }

    /**
     * Gets the baseline label bounding box in the screen geometry.
     * @param theIPsOverlayInterface
     * @return
     */
    public Rectangle getBaseLineLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface) {
        Rectangle aBaseLineLabelRect;
        if ((theIPsOverlayInterface != null) && (itsBaseLineLabelBoundingBox != null)) {
            // The locked path keeps the stored location, converted to screen. The other path lays
            // the label out around the screen position of the midpoint of the two start points,
            // ignoring the stored location.
            if (isBaseLineLabelLocked()) {
                Point aLocation = itsBaseLineLabelBoundingBox.getLocation();
                Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
                return new Rectangle(aPointInScreenCoordinates, itsBaseLineLabelBoundingBox.getSize());
            } else {
                Point aBaseLineLinePoint = new Point((itsFirstLineStartPoint.x + itsSecondLineStartPoint.x) / 2, (itsFirstLineStartPoint.y + itsSecondLineStartPoint.y) / 2);
                Point aBaseLineStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aBaseLineLinePoint);
                Point aBaselineEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aBaseLineLinePoint);
                Point[] anAnnotationPoint = { aBaseLineStartPoint, aBaselineEndPoint };
                aBaseLineLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, getBaseLineLabel(), theIPsOverlayInterface.getBounds());
                return new Rectangle(aBaseLineLabelRect);
            }
        } else {
            return itsBaseLineLabelBoundingBox;
        }
    }

    /**
     * Sets the bounding box for the baseline label
     * @param theLabelBoundingBox
     */
    public void setBaseLineLabelBoundingBox(Rectangle theLabelBoundingBox) {
        itsBaseLineLabelBoundingBox = theLabelBoundingBox;
        notifyListener("BoundsPoint");
    }

    /**
     * Updates the position of the baseline points
     * @param theImageWindow
     * @param theStartPoint
     * @param theEndPoint
     * @param isEventNotificationRequired
     */
    public void updateBaselinePoints(ImageWindow theImageWindow, Point theStartPoint, Point theEndPoint, boolean isEventNotificationRequired) {
        // Extends the line through the two screen points to the top and bottom edges of the
        // window. The crossing points are stored in image coordinates, so the base line spans the
        // full window height. If either crossing is missing, the base line instead spans from
        // -locationOnScreen.x to width + locationOnScreen.x, keeping the y of each input point.
        Line2D.Float aLine = new Line2D.Float(theStartPoint.x, theStartPoint.y, theEndPoint.x, theEndPoint.y);
        Line2D.Float aTopLine = new Line2D.Float(0, 0, theImageWindow.getWidth(), 0);
        Line2D.Float aBottomLine = new Line2D.Float(0, theImageWindow.getHeight(), theImageWindow.getWidth(), theImageWindow.getHeight());
        Point intersection1 = PresentationStateUtils.getIntersection(aLine, aTopLine);
        Point intersection2 = PresentationStateUtils.getIntersection(aLine, aBottomLine);
        if (intersection1 != null && intersection2 != null) {
            itsBaseLineStartPoint = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, intersection1);
            itsBaseLineEndPoint = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, intersection2);
        } else {
            Point locationOnScreen = theImageWindow.getLocationOnScreen();
            itsBaseLineStartPoint = new Point(-locationOnScreen.x, theStartPoint.y);
            itsBaseLineEndPoint = new Point(theImageWindow.getWidth() + locationOnScreen.x, theEndPoint.y);
            itsBaseLineStartPoint = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, itsBaseLineStartPoint);
            itsBaseLineEndPoint = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, itsBaseLineEndPoint);
        }
        // Callers that recompute several parts at once pass false and send one notification
        // themselves, as move does.
        if (isEventNotificationRequired) {
            notifyListener("EndPoint");
            notifyListener("StartPoint");
        }

    }

    /**
     * To update the label for the transdicial line of the Image window
     * @param theImageWindow
     */
    public synchronized void updateLabel(ImageWindow theImageWindow) {
        if (theImageWindow != null) {
            // A null window is ignored and no event is sent.
            updateLabel(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber(), theImageWindow.getPresentationState(), theImageWindow.getBounds());
        }
    }

    /**
     * To update the label for the transdicial line.
     * @param theImage
     * @param theFrameNumber
     * @param thePSObject
     * @param theViewPortSize
     */
    public synchronized void updateLabel(Image theImage, int theFrameNumber, PresentationState thePSObject, Rectangle theViewPortSize) {
        double aFirstLineDistance = 0;
        Point aFirstLineStartPoint = itsFirstLineStartPoint;
        Point aFirstlineEndPoint = itsFirstLineEndPoint;
        Point aSecondLineSartPoint = itsSecondLineStartPoint;
        Point aSecondLineEndPoint = itsSecondLineEndPoint;
        // These checks run only when assertions are enabled; otherwise they do nothing.
        assert aFirstLineStartPoint != null;
        assert aFirstlineEndPoint != null;
        assert aSecondLineSartPoint != null;
        assert aSecondLineEndPoint != null;

        // Defaults used when there is no presentation state: every label reads "NA" and no length
        // is measured.
        String aFirstLineLabel = "NA";
        String aMeasurementUnit = "mm";
        String aWarningIndicator = "";

        // The unit and calibration indicator are taken only from the first line and reused for the
        // base line below.
        if (thePSObject != null) {
            ERMFBasedLengthMeasurement anERMFBasedMeasurementLabelForFirstLine = AnnotationUtils.getERMFBasedMeasurementLabel(theImage, theFrameNumber, thePSObject, aFirstLineStartPoint, aFirstlineEndPoint);
            aFirstLineDistance = anERMFBasedMeasurementLabelForFirstLine.getMeasurementValue();
            aMeasurementUnit = anERMFBasedMeasurementLabelForFirstLine.getMeasurementunits();
            aWarningIndicator = anERMFBasedMeasurementLabelForFirstLine.getCalibrationIndicator();
            aFirstLineLabel = anERMFBasedMeasurementLabelForFirstLine.getMeasurementLabel();
        }
        // Each label setter sends its own "Label" event, so one call of this method sends three,
        // before any layout runs.
        this.setFirstLineLabel(aFirstLineLabel);

        // Set Second Line Label.
        String aSecondLineLabel = "NA";
        double aSecondLineDistance = 0;
        if (thePSObject != null) {
            ERMFBasedLengthMeasurement anERMFBasedMeasurementLabelForSecondLine = AnnotationUtils.getERMFBasedMeasurementLabel(theImage, theFrameNumber, thePSObject, aSecondLineSartPoint, aSecondLineEndPoint);
            aSecondLineDistance = anERMFBasedMeasurementLabelForSecondLine.getMeasurementValue();
            aSecondLineLabel = anERMFBasedMeasurementLabelForSecondLine.getMeasurementLabel();
        }

        this.setSecondLineLabel(aSecondLineLabel);

        // Set base line label.
        String aBaseLineLabel = "NA";
        double aBaseLineDistance = 0;
        if (thePSObject != null) {
            ERMFBasedLengthMeasurement anERMFBasedMeasurementLabelForBaseLine = new ERMFBasedLengthMeasurement();
            // The base line value is the absolute difference of the two absolute lengths. For
            // example, first 12.5 and second -4.0 give |12.5 - 4.0| = 8.5. It takes the unit and
            // calibration indicator read from the first line, so the base label shows the first
            // line's unit and indicator even when the second line's differ.
            aBaseLineDistance = Math.abs(Math.abs(aFirstLineDistance) - Math.abs(aSecondLineDistance));
            anERMFBasedMeasurementLabelForBaseLine.setMeasurementValue(aBaseLineDistance);
            anERMFBasedMeasurementLabelForBaseLine.setMeasurementunits(aMeasurementUnit);
            anERMFBasedMeasurementLabelForBaseLine.setCalibrationIndicator(aWarningIndicator);
            // The label is read only after this call, so it reflects the value, unit and indicator
            // set just above.
            anERMFBasedMeasurementLabelForBaseLine.calculateERMFMeasurementStringWithPrecision(null);
            aBaseLineLabel = anERMFBasedMeasurementLabelForBaseLine.getMeasurementLabel();
        }

        this.setBaseLineLabel(aBaseLineLabel);

        // Without a viewport only the label text changes. The stored boxes and anchors keep their
        // previous layout.
        if (theViewPortSize != null) {
            updateLabelCoordinates(thePSObject, theViewPortSize);
        }

    }

    /**
     * updates the label coordinates for the transicial line for the Presentation State data object.
     * @param thePS
     * @param theImageBounds
     */
    public void updateLabelCoordinates(PresentationState thePS, Rectangle theImageBounds) {

        Point aFirstLineStartPoint = PresentationStateUtils.getPointInScreenCoordinates(thePS, theImageBounds, itsFirstLineStartPoint);
        Point aFirstlineEndPoint = PresentationStateUtils.getPointInScreenCoordinates(thePS, theImageBounds, itsFirstLineEndPoint);
        Point aSecondLineStartPoint = PresentationStateUtils.getPointInScreenCoordinates(thePS, theImageBounds, itsSecondLineStartPoint);
        Point aSecondlineEndPoint = PresentationStateUtils.getPointInScreenCoordinates(thePS, theImageBounds, itsSecondLineEndPoint);

        Point[] aFirstLineAnnotationPoint = { aFirstLineStartPoint, aFirstlineEndPoint };
        Rectangle aFirstLineLabelRect = AnnotationUtils.getTextRectangle(aFirstLineAnnotationPoint, getFirstLineLabel(), theImageBounds);
        if (itsFirstLineLabelBoundingBox == null) {
            itsFirstLineLabelBoundingBox = new Rectangle();
        }

        // A locked label keeps its stored location and only takes the new width and height, so a
        // label placed by hand stays where it is when its text changes. An unlocked label moves to
        // the freshly computed position. That position is converted back to image coordinates, so
        // the stored box is always in image space.
        if (isFirstLineLabelLocked == true) {
            itsFirstLineLabelBoundingBox.width = aFirstLineLabelRect.width;
            itsFirstLineLabelBoundingBox.height = aFirstLineLabelRect.height;
        } else {
            Point aLocation = aFirstLineLabelRect.getLocation();
            itsFirstLineLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(thePS, theImageBounds, aLocation));
            itsFirstLineLabelBoundingBox.setSize(aFirstLineLabelRect.getSize());
        }

        Point[] aSecondLineAnnotationPoint = { aSecondLineStartPoint, aSecondlineEndPoint };
        Rectangle aSecondLineLabelRect = AnnotationUtils.getTextRectangle(aSecondLineAnnotationPoint, getSecondLineLabel(), theImageBounds);
        if (itsSecondLineLabelBoundingBox == null) {
            itsSecondLineLabelBoundingBox = new Rectangle();
        }

        if (isSecondLineLabelLocked == true) {
            itsSecondLineLabelBoundingBox.width = aSecondLineLabelRect.width;
            itsSecondLineLabelBoundingBox.height = aSecondLineLabelRect.height;
        } else {
            Point aLocation = aSecondLineLabelRect.getLocation();
            itsSecondLineLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(thePS, theImageBounds, aLocation));
            itsSecondLineLabelBoundingBox.setSize(aSecondLineLabelRect.getSize());
        }

        // Unlike updateAnchorPoint, this midpoint comes from the screen-converted start points,
        // because the text rectangles here are laid out in screen space against theImageBounds.
        Point aBaseLineLinePoint = new Point((aFirstLineStartPoint.x + aSecondLineStartPoint.x) / 2, (aFirstLineStartPoint.y + aSecondLineStartPoint.y) / 2);
        Point[] aBaseLineAnnotationPoint = { aBaseLineLinePoint, aBaseLineLinePoint };
        Rectangle aBaseLineLabelRect = AnnotationUtils.getTextRectangle(aBaseLineAnnotationPoint, getBaseLineLabel(), theImageBounds);
        if (itsBaseLineLabelBoundingBox == null) {
            itsBaseLineLabelBoundingBox = new Rectangle();
        }

        if (isBaseLineLabelLocked == true) {
            itsBaseLineLabelBoundingBox.width = aBaseLineLabelRect.width;
            itsBaseLineLabelBoundingBox.height = aBaseLineLabelRect.height;
        } else {
            Point aLocation = aBaseLineLabelRect.getLocation();
            itsBaseLineLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(thePS, theImageBounds, aLocation));
            itsBaseLineLabelBoundingBox.setSize(aBaseLineLabelRect.getSize());
        }
        // By this point all three boxes are non-null, which updateAnchorPoint relies on.
        updateAnchorPoint();
    }

    /**
     * Updates the label coordinates for the transicia line on the image window.
     * @param theImageWindow
     */
    public void updateLabelCoordinates(ImageWindow theImageWindow) {
        // The window's bounds serve as the image bounds for the label layout.
        updateLabelCoordinates(theImageWindow.getPresentationState(), theImageWindow.getBounds());
    }

    /**
     * UPdate the anchor points of the transdicial line on the image window.
     */
    public void updateAnchorPoint() {
        // Each anchor is whichever line point lies closest to the centre of its label box, both in
        // image coordinates. All three label bounding boxes must be non-null when this runs.
        Point[] aFirstLinePoints = { itsFirstLineStartPoint, itsFirstLineEndPoint };
        Point2D.Double aFromPoint = new Point2D.Double(itsFirstLineLabelBoundingBox.getCenterX(), itsFirstLineLabelBoundingBox.getCenterY());
        Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aFirstLinePoints);
        setFirstLineAnchorPoint(new Point(aClosestPoint.x, aClosestPoint.y));

        Point[] aSecondLinePoints = { itsSecondLineStartPoint, itsSecondLineEndPoint };
        aFromPoint = new Point2D.Double(itsSecondLineLabelBoundingBox.getCenterX(), itsSecondLineLabelBoundingBox.getCenterY());
        aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aSecondLinePoints);
        setSecondLineAnchorPoint(new Point(aClosestPoint.x, aClosestPoint.y));

        Point aBaseLineLinePoint = new Point((itsFirstLineStartPoint.x + itsSecondLineStartPoint.x) / 2, (itsFirstLineStartPoint.y + itsSecondLineStartPoint.y) / 2);
        // Both entries are the same midpoint, so the base line anchor always equals the midpoint
        // of the two start points, wherever its label sits.
        Point[] aBaseLinePoints = { aBaseLineLinePoint, aBaseLineLinePoint };
        aFromPoint = new Point2D.Double(itsBaseLineLabelBoundingBox.getCenterX(), itsBaseLineLabelBoundingBox.getCenterY());
        aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aBaseLinePoints);
        setBaseLineAnchorPoint(new Point(aClosestPoint.x, aClosestPoint.y));
    }

    /**
     * Set the lock status for the first line of the transicial Line
     * @param theIsLabelLocked
     */
    public void setFirstLineLabelLocked(boolean theIsLabelLocked) {
        isFirstLineLabelLocked = theIsLabelLocked;
    }

    /**
     * Gets the lock status for the first line label of the transdicial line.
     * @return
     */
    public boolean isFirstLineLabelLocked() {
        return isFirstLineLabelLocked;
    }

    /**
     * Set the lock status for the second line of transicial Line
     * @param theIsLabelLocked
     */
    public void setSecondLineLabelLocked(boolean theIsLabelLocked) {
        isSecondLineLabelLocked = theIsLabelLocked;
    }

    /**
     * Gets the lock status for the second line label of the transdicial line.
     * @return
     */
    public boolean isSecondLineLabelLocked() {
        return isSecondLineLabelLocked;
    }

    /**
     * Set the lock status for the base line
     * @param theIsLabelLocked
     */
    public void setBaseLineLabelLocked(boolean theIsLabelLocked) {
        isBaseLineLabelLocked = theIsLabelLocked;
    }

    /**
     * Gets the lock status for the baseline label label of the transdicial line.
     * @return
     */
    public boolean isBaseLineLabelLocked() {
        return isBaseLineLabelLocked;
    }

    /**
     * Checks whether the first line label is anchored
     * @return
     */
    public boolean isFirstLineLabelAnchor() {
        return isFirstLineLabelAnchor;
    }

    /**
     * Sets the anchor state of the first line label; the lock state follows
     * the anchor state. The anchor is used to display the label at its fixed
     * location.
     * @param theIsLabelAnchor
     */
    public void setFirstLineLabelAnchor(boolean theIsLabelAnchor) {
        // Only a real change updates state and sends "LabelAnchor". The lock flag is forced to the
        // anchor value, so anchoring locks the label and unanchoring unlocks it.
        if (isFirstLineLabelAnchor != theIsLabelAnchor) {
            isFirstLineLabelAnchor = theIsLabelAnchor;
            isFirstLineLabelLocked = theIsLabelAnchor;
            notifyListener("LabelAnchor");
        }

    }

    /**
     * Checks if the second line label is anchored
     * @return
     */
    public boolean isSecondLineLabelAnchor() {
        return isSecondLineLabelAnchor;
    }

    /**
     * Sets the anchor state of the second line label; the lock state follows
     * the anchor state.
     * @param theIsLabelAnchor
     */
    public void setSecondLineLabelAnchor(boolean theIsLabelAnchor) {
        if (isSecondLineLabelAnchor != theIsLabelAnchor) {
            isSecondLineLabelAnchor = theIsLabelAnchor;
            isSecondLineLabelLocked = theIsLabelAnchor;
            notifyListener("LabelAnchor");
        }
    }

    /**
     * Checks if the base line label is anchored
     * @return
     */
    public boolean isBaseLineLabelAnchor() {
        return isBaseLineLabelAnchor;
    }

    /**
     * Sets the anchor state of the base line label; the lock state follows
     * the anchor state. The anchor is used to display the label at its fixed
     * location.
     * @param theIsLabelAnchor
     */
    public void setBaseLineLabelAnchor(boolean theIsLabelAnchor) {
        if (isBaseLineLabelAnchor != theIsLabelAnchor) {
            isBaseLineLabelAnchor = theIsLabelAnchor;
            isBaseLineLabelLocked = theIsLabelAnchor;
            notifyListener("LabelAnchor");
        }
    }

    /**
     * Get the first line anchor point in the logical geometry.
     * @return
     */
    public Point getFirstLineAnchorPoint() {
        return new Point(itsFirstLineAnchorPoint.x, itsFirstLineAnchorPoint.y);
    }

    /**
     * Set the first line anchor point in the logical geometry.
     * @param theFirstLineAnchorPoint
     */
    public void setFirstLineAnchorPoint(Point theFirstLineAnchorPoint) {
        itsFirstLineAnchorPoint = new Point(theFirstLineAnchorPoint.x, theFirstLineAnchorPoint.y);
    }

    /**
     * Get the first line anchor point in screen geometry for the given IPsoverlayInterface
     * @param theIPOverlayInterface
     * @return
     */
    public Point getFirstLineAnchorPoint(IPSOverlayInterface theIPOverlayInterface) {
        if ((theIPOverlayInterface != null) && (itsFirstLineAnchorPoint != null)) {
            return theIPOverlayInterface.getPointInScreenCoordinates(itsFirstLineAnchorPoint);
        } else {
            return new Point(itsFirstLineAnchorPoint.x, itsFirstLineAnchorPoint.y);
        }
    }

    /**
     * Gets the second line anchor point in logical space
     * @return
     */
    public Point getSecondLineAnchorPoint() {
        return new Point(itsSecondLineAnchorPoint.x, itsSecondLineAnchorPoint.y);
    }

    /**
     * set the second line anchor point in logical space
     * @param theSecondLineAnchorPoint
     */
    public void setSecondLineAnchorPoint(Point theSecondLineAnchorPoint) {
        itsSecondLineAnchorPoint =new Point(theSecondLineAnchorPoint.x, theSecondLineAnchorPoint.y);

    }

    /**
     * Get the second line anchor point in the screen geometry the given IPsoverlayInterface
     * @param theIPOverlayInterface
     * @return
     */
    public Point getSecondLineAnchorPoint(IPSOverlayInterface theIPOverlayInterface) {
        if ((theIPOverlayInterface != null) && (itsSecondLineAnchorPoint != null)) {
            return theIPOverlayInterface.getPointInScreenCoordinates(itsSecondLineAnchorPoint);
        }else
        {
            return new Point(itsSecondLineAnchorPoint.x, itsSecondLineAnchorPoint.y);
        }
    }

    /**
     * Get the base line anchor point in the logical geometry
     * @return
     */
    public Point getBaseLineAnchorPoint() {
        return new Point(itsBaseLineAnchorPoint.x, itsBaseLineAnchorPoint.y);
    }

    /**
     * Set the base line anchor point in the logical geometry
     * @param theBaseLineAnchorPoint
     */
    public void setBaseLineAnchorPoint(Point theBaseLineAnchorPoint) {
        itsBaseLineAnchorPoint = new Point(theBaseLineAnchorPoint.x, theBaseLineAnchorPoint.y);
    }

    /**
     * Get the base line anchor point in screen geometry for the given IPsoverlay interface.
     * @param theIPOverlayInterface
     * @return
     */
    public Point getBaseLineAnchorPoint(IPSOverlayInterface theIPOverlayInterface) {
        if ((theIPOverlayInterface != null) && (itsBaseLineAnchorPoint != null)) {
            return theIPOverlayInterface.getPointInScreenCoordinates(itsBaseLineAnchorPoint);
        } else {
            return new Point(itsBaseLineAnchorPoint.x, itsBaseLineAnchorPoint.y);
        }
    }

    /**
     * Checks if this transicial line has multiline label
     * @return
     */
    public boolean isMultiLineLabel() {
        // All three labels must be non-null. A newline in any one of them makes the whole
        // annotation multi-line.
        return (itsFirstLineLabel.contains("\n") || itsSecondLineLabel.contains("\n") || itsBaseLineLabel.contains("\n"));
    }

    /**
     * Checks if this transicial tag has a warning
     * @return
     */
    public boolean isWarningLabel() {
        // A case-sensitive substring test for "unknown" in any of the three labels; all three must
        // be non-null.
        return (itsFirstLineLabel.contains("unknown") || itsSecondLineLabel.contains("unknown") || itsBaseLineLabel.contains("unknown"));
    }

    public String getLayerName() {
        return AMLAYER_TRANSICIAL_LINE;
    }

    @Override
    public void readXML(Node theXmlNode) {
        // Fields are assigned directly, bypassing the setters. The anchor flags do not update the
        // lock flags here, and a single "ReadXML" event is sent at the end. The base line uses the
        // unprefixed tag names, and the two measured lines use the First_Line_ and Second_Line_
        // ones.
        itsBaseLineStartPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));
        itsBaseLineEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPoint"));
        itsBaseLineLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
        itsBaseLineLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "LabelBoundingBox"));
        isBaseLineLabelAnchor = XMLUtility.getBoolean(theXmlNode, "LabelAnchor");
        itsBaseLineAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));
        itsFirstLineStartPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "First_Line_Start_Point"));
        itsFirstLineEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "First_Line_End_Point"));
        itsFirstLineLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "First_Line_Label_Tag"));
        itsFirstLineLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "First_Line_Label_Bounding_Box"));
        isFirstLineLabelAnchor = XMLUtility.getBoolean(theXmlNode, "First_Line_Label_Anchor");
        itsFirstLineAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "First_Line_Anchor_Point"));
        itsSecondLineStartPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "Second_Line_Start_Point"));
        itsSecondLineEndPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "Second_Line_End_Point"));
        itsSecondLineLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Second_Line_Label_Tag"));
        itsSecondLineLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "Second_Line_Label_Bounding_Box"));
        isSecondLineLabelAnchor = XMLUtility.getBoolean(theXmlNode, "Second_Line_Label_Anchor");
        itsSecondLineAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "Second_Line_Anchor_Point"));
        notifyListener("ReadXML");
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
        // Tag names must stay in step with readXML. Axis points, lock flags, highlight state and
        // the annotation lock are not written.
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("StartPoint", itsBaseLineStartPoint);
        thePrintStream.printElement("EndPoint", itsBaseLineEndPoint);
        thePrintStream.printElement("Label", itsBaseLineLabel);
        thePrintStream.printElement("LabelBoundingBox", itsBaseLineLabelBoundingBox);
        thePrintStream.printElement("LabelAnchor", isBaseLineLabelAnchor);
        thePrintStream.printElement("AnchorPoint", itsBaseLineAnchorPoint);
        thePrintStream.printElement("First_Line_Start_Point", itsFirstLineStartPoint);
        thePrintStream.printElement("First_Line_End_Point", itsFirstLineEndPoint);
        thePrintStream.printElement("First_Line_Label_Tag", itsFirstLineLabel);
        thePrintStream.printElement("First_Line_Label_Bounding_Box", itsFirstLineLabelBoundingBox);
        thePrintStream.printElement("First_Line_Label_Anchor", isFirstLineLabelAnchor);
        thePrintStream.printElement("First_Line_Anchor_Point", itsFirstLineAnchorPoint);
        thePrintStream.printElement("Second_Line_Start_Point", itsSecondLineStartPoint);
        thePrintStream.printElement("Second_Line_End_Point", itsSecondLineEndPoint);
        thePrintStream.printElement("Second_Line_Label_Tag", itsSecondLineLabel);
        thePrintStream.printElement("Second_Line_Label_Bounding_Box", itsSecondLineLabelBoundingBox);
        thePrintStream.printElement("Second_Line_Label_Anchor", isSecondLineLabelAnchor);
        thePrintStream.printElement("Second_Line_Anchor_Point", itsSecondLineAnchorPoint);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * Checks if the transicial line is highlighted or not.
     * @return
     */
    public boolean isHighlight() {
        return isHighlight;
    }

    @Override
    public TransicialLineAnnotation clone() {
        // The constructor computes label boxes, which the setters below then overwrite with copies
        // of this annotation's boxes. Base line points, anchor points and label boxes must all be
        // non-null here. Axis points, highlight state and the annotation lock are not carried
        // over. The label lock flags of the copy follow its anchor flags through the anchor
        // setters.
        TransicialLineAnnotation anAnnotation = new TransicialLineAnnotation(new Point(itsFirstLineStartPoint.x, itsFirstLineStartPoint.y), new Point(itsFirstLineEndPoint.x, itsFirstLineEndPoint.y), new Point(itsSecondLineStartPoint.x, itsSecondLineStartPoint.y), new Point(itsSecondLineEndPoint.x, itsSecondLineEndPoint.y), itsFirstLineLabel, itsSecondLineLabel, itsBaseLineLabel);

        anAnnotation.setBaseLineStartPoint(new Point(itsBaseLineStartPoint.x, itsBaseLineStartPoint.y));
        anAnnotation.setBaseLineEndPoint(new Point(itsBaseLineEndPoint.x, itsBaseLineEndPoint.y));
        anAnnotation.setFirstLineLabelBoundingBox(new Rectangle(itsFirstLineLabelBoundingBox.x, itsFirstLineLabelBoundingBox.y, itsFirstLineLabelBoundingBox.width, itsFirstLineLabelBoundingBox.height));
        // On the fresh copy the anchor flag starts false. Passing true therefore changes it, sets
        // the lock flag as well and sends "LabelAnchor".
        anAnnotation.setFirstLineLabelAnchor(isFirstLineLabelAnchor);
        anAnnotation.setFirstLineAnchorPoint(new Point(itsFirstLineAnchorPoint.x, itsFirstLineAnchorPoint.y));
        anAnnotation.setSecondLineLabelBoundingBox(new Rectangle(itsSecondLineLabelBoundingBox.x, itsSecondLineLabelBoundingBox.y, itsSecondLineLabelBoundingBox.width, itsSecondLineLabelBoundingBox.height));
        anAnnotation.setSecondLineLabelAnchor(isSecondLineLabelAnchor);
        anAnnotation.setSecondLineAnchorPoint(new Point(itsSecondLineAnchorPoint.x, itsSecondLineAnchorPoint.y));
        anAnnotation.setBaseLineLabelBoundingBox(new Rectangle(itsBaseLineLabelBoundingBox.x, itsBaseLineLabelBoundingBox.y, itsBaseLineLabelBoundingBox.width, itsBaseLineLabelBoundingBox.height));
        anAnnotation.setBaseLineLabelAnchor(isBaseLineLabelAnchor);
        anAnnotation.setBaseLineAnchorPoint(new Point(itsBaseLineAnchorPoint.x, itsBaseLineAnchorPoint.y));
        return anAnnotation;
    }

    /**
     * Moves the transicial annotation maintaining the positio slope of the
     * line.
     * @param theDeltaX
     * @param theDeltaY
     */
    public void move(int theDeltaX, int theDeltaY) {
        // Shifts the line and base line points in place with no bounds check. Axis points, anchor
        // points and label boxes are not moved.
        itsFirstLineStartPoint.x += theDeltaX;
        itsFirstLineStartPoint.y += theDeltaY;
        itsFirstLineEndPoint.x += theDeltaX;
        itsFirstLineEndPoint.y += theDeltaY;
        itsSecondLineStartPoint.x += theDeltaX;
        itsSecondLineStartPoint.y += theDeltaY;
        itsSecondLineEndPoint.x += theDeltaX;
        itsSecondLineEndPoint.y += theDeltaY;
        itsBaseLineStartPoint.x += theDeltaX;
        itsBaseLineStartPoint.y += theDeltaY;
        itsBaseLineEndPoint.x += theDeltaX;
        itsBaseLineEndPoint.y += theDeltaY;
        notifyListener("Update");
    }

    /**
     * Moves the transicial annotation if all its points stay within the image
     * bounds, and recomputes the baseline and anchor points.
     * @param theDeltaX
     * @param theDeltaY
     * @param theIPSOverlayInterface
     */
    public void move(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface) {
        if ((theIPSOverlayInterface != null)) {
            // The move is all or nothing. It happens only if every listed point stays inside the
            // image after the shift; otherwise nothing changes and no event is sent.
            getFirstLineAxisPoint();
            getSecondLineAxisPoint();
            Point[] aPointsToCheck = { itsFirstLineStartPoint, itsFirstLineEndPoint, itsSecondLineStartPoint, itsSecondLineEndPoint, itsFirstLineAxisPoint, itsSecondLineAxisPoint };
            boolean isTransicialPointWithinImageBounds = theIPSOverlayInterface.arePointsWithinImageBounds(aPointsToCheck, theDeltaX, theDeltaY);
            if (isTransicialPointWithinImageBounds) {
                itsFirstLineStartPoint.x += theDeltaX;
                itsFirstLineStartPoint.y += theDeltaY;
                itsFirstLineEndPoint.x += theDeltaX;
                itsFirstLineEndPoint.y += theDeltaY;
                itsSecondLineStartPoint.x += theDeltaX;
                itsSecondLineStartPoint.y += theDeltaY;
                itsSecondLineEndPoint.x += theDeltaX;
                itsSecondLineEndPoint.y += theDeltaY;
                // The axis points are shifted in place; the axis getters called above create them
                // if they do not exist yet.
                itsFirstLineAxisPoint.x += theDeltaX;
                itsFirstLineAxisPoint.y += theDeltaY;
                itsSecondLineAxisPoint.x += theDeltaX;
                itsSecondLineAxisPoint.y += theDeltaY;
                // The base line is rebuilt through the two moved start points in screen
                // coordinates. Its own notification is suppressed, so only the single "Update"
                // below goes out.
                Point aStartPointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(itsFirstLineStartPoint);
                Point anEndPointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(itsSecondLineStartPoint);
                // theIPSOverlayInterface must be an ImageWindow here, or the cast throws
                // ClassCastException.
                this.updateBaselinePoints((ImageWindow) theIPSOverlayInterface, aStartPointInSC, anEndPointInSC, false);
                updateAnchorPoint();
                notifyListener("Update");
            }
        }
    }

    /**
     * Checks if the givne transicial line is selected
     *
     * @param theCurrentPoint
     * @param theImageWindow
     * @return
     */
    public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow) {
        // A locked annotation is never selected. The lines are tested before the labels. The
        // ImageWindow is passed as the overlay, so the label boxes are tested in screen
        // coordinates.
        if (!isLocked() && isTransicialLineSelected(theCurrentPoint, theImageWindow)) {
            return true;
        } else if (!isLocked() && PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint, this.getFirstLineLabelBoundingBox(theImageWindow))) {
            return true;
        } else if (!isLocked() && PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint, this.getSecondLineLabelBoundingBox(theImageWindow))) {
            return true;
        } else if (!isLocked() && PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint, this.getBaseLineLabelBoundingBox(theImageWindow))) {
            return true;
        }
        return false;
    }

    private boolean isTransicialLineSelected(Point theCurrentPoint, ImageWindow theImageWindow) {
        double aZoomFactor = theImageWindow.getPresentationState().getZoomFactor();
        // The base line is tested first. The zoom factor from the window's presentation state goes
        // with each line test.
        return PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint, itsBaseLineStartPoint, itsBaseLineEndPoint, aZoomFactor) || PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint, itsFirstLineStartPoint, itsFirstLineEndPoint, aZoomFactor) || PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint, itsSecondLineStartPoint, itsSecondLineEndPoint, aZoomFactor);
    }

    /**
     * Deselect the transicial line and unsets all the highlights for all the points.
     * @param theIsNotify
     */
    public void deselectTransicialLine(boolean theIsNotify) {

        // Clears every highlight flag. Pass false to combine this with other changes and notify
        // once.
        isHighlight = false;
        isFirstLineEndPointHighlight = false;
        isFirstLineStartPointHighlight = false;
        isSecondLineStartPointHighlight = false;
        isSecondLineEndPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isSecondLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        if (theIsNotify) {
            notifyListener("Highlight");
        }

    }

    /**
     * Selects the transicial line
     * @param theIsHighlight
     */
    @Override
    public void setHighlight(boolean theIsHighlight) {
        // The whole-annotation highlight also marks both start points and clears the end point and
        // label highlights.
        isHighlight = theIsHighlight;
        isFirstLineEndPointHighlight = false;
        isFirstLineStartPointHighlight = theIsHighlight;
        isSecondLineStartPointHighlight = theIsHighlight;
        isSecondLineEndPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isSecondLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        notifyListener("Highlight");
    }

    /**
     * @return the isFirstLineStartPointHighlight
     */
    public boolean isFirstLineStartPointHighlight() {
        return isFirstLineStartPointHighlight;
    }

    public void setFirstLineStartPointHighlight(boolean theIsFirstLineStartPointHighlight) {
        // The two start points are highlighted as a pair, here and in the second line start point
        // setter. Each highlight setter clears the other highlight flags, so only one part of the
        // annotation is highlighted at a time.
        isSecondLineStartPointHighlight = theIsFirstLineStartPointHighlight;
        isFirstLineStartPointHighlight = theIsFirstLineStartPointHighlight;
        isHighlight = false;
        isFirstLineEndPointHighlight = false;
        isSecondLineEndPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isSecondLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        notifyListener("Highlight");
    }

    /**
     * @return the isSecondLineStartPointHighlight
     */
    public boolean isSecondLineStartPointHighlight() {
        return isSecondLineStartPointHighlight;
    }

    /**
     * @param theIsSecondLineStartPointHighlight the
     * isSecondLineStartPointHighlight to set
     */
    public void setSecondLineStartPointHighlight(boolean theIsSecondLineStartPointHighlight) {
        isFirstLineStartPointHighlight = theIsSecondLineStartPointHighlight;
        isSecondLineStartPointHighlight = theIsSecondLineStartPointHighlight;
        isHighlight = false;
        isFirstLineEndPointHighlight = false;
        isSecondLineEndPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isSecondLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        notifyListener("Highlight");
    }

    /**
     * @return the isSecondLineEndPointHighlight
     */
    public boolean isSecondLineEndPointHighlight() {
        return isSecondLineEndPointHighlight;
    }

    /**
     * @param theIsSecondLineEndPointHighlight the
     * isSecondLineEndPointHighlight to set
     */
    public void setSecondLineEndPointHighlight(boolean theIsSecondLineEndPointHighlight) {
        // Highlighting the second line end point clears every other flag, including both start
        // points.
        isSecondLineEndPointHighlight = theIsSecondLineEndPointHighlight;
        isHighlight = false;
        isFirstLineEndPointHighlight = false;
        isFirstLineStartPointHighlight = false;
        isSecondLineStartPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isSecondLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        notifyListener("Highlight");
    }

    /**
     * @return the isFirstLineEndPointHighlight
     */
    public boolean isFirstLineEndPointHighlight() {
        return isFirstLineEndPointHighlight;
    }

    /**
     * @param isFirstLineEndPointHighlight the isFirstLineEndPointHighlight to
     * set
     */
    public void setFirstLineEndPointHighlight(boolean isFirstLineEndPointHighlight) {
        this.isFirstLineEndPointHighlight = isFirstLineEndPointHighlight;
        isHighlight = false;
        isFirstLineStartPointHighlight = false;
        isSecondLineStartPointHighlight = false;
        isSecondLineEndPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isSecondLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        notifyListener("Highlight");
    }

    /**
     * @return the isFirstLineLabelHighlight
     */
    public boolean isFirstLineLabelHighlight() {
        return isFirstLineLabelHighlight;

    }

    /**
     * @param theIsLabelHighlight the isFirstLineLabelHighlight to set
     */
    public void setFirstLineLabelHighlight(boolean theIsLabelHighlight) {
        // The label highlight setters send "LabelHighlight" rather than "Highlight". This one
        // leaves the first line end point highlight as it is.
        isFirstLineLabelHighlight = theIsLabelHighlight;
        isHighlight = false;
        isFirstLineStartPointHighlight = false;
        isSecondLineStartPointHighlight = false;
        isSecondLineEndPointHighlight = false;
        isSecondLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        notifyListener("LabelHighlight");
    }

    /**
     * @return the isSecondLineLabelHighlight
     */
    public boolean isSecondLineLabelHighlight() {
        return isSecondLineLabelHighlight;
    }

    /**
     * @param theIsLabelHighlight the isSecondLineLabelHighlight to set
     */
    public void setSecondLineLabelHighlight(boolean theIsLabelHighlight) {
        isSecondLineLabelHighlight = theIsLabelHighlight;
        isHighlight = false;
        isFirstLineStartPointHighlight = false;
        isSecondLineStartPointHighlight = false;
        isSecondLineEndPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isBaseLineLabelHighlight = false;
        notifyListener("LabelHighlight");
    }

    /**
     * @return the isBaseLineLabelHighlight
     */
    public boolean isBaseLineLabelHighlight() {
        return isBaseLineLabelHighlight;
    }

    /**
     * @param theIsLabelHighlight the isBaseLineLabelHighlight to set
     */
    public void setBaseLineLabelHighlight(boolean theIsLabelHighlight) {
        isBaseLineLabelHighlight = theIsLabelHighlight;
        isHighlight = false;
        isFirstLineStartPointHighlight = false;
        isSecondLineStartPointHighlight = false;
        isSecondLineEndPointHighlight = false;
        isFirstLineLabelHighlight = false;
        isSecondLineLabelHighlight = false;
        notifyListener("LabelHighlight");

    }

    /**
     * Moves the first locked label of the annotation.
     * @param theDeltaX Displacement along the x axis.
     * @param theDeltaY Displacement along the y axis.
     */
    public void moveLabel(int theDeltaX, int theDeltaY) {
        // Only the first locked label in the order first, second, base is moved. The anchors are
        // then recomputed from the new box centre.
        if (isFirstLineLabelLocked() == true) {
            itsFirstLineLabelBoundingBox.x += theDeltaX;
            itsFirstLineLabelBoundingBox.y += theDeltaY;
        } else if (isSecondLineLabelLocked() == true) {
            itsSecondLineLabelBoundingBox.x += theDeltaX;
            itsSecondLineLabelBoundingBox.y += theDeltaY;
        } else if (isBaseLineLabelLocked() == true) {
            itsBaseLineLabelBoundingBox.x += theDeltaX;
            itsBaseLineLabelBoundingBox.y += theDeltaY;
        }
        updateAnchorPoint();
        notifyListener("BoundsPoint");
    }

    /**
     * Moves each highlighted label of the annotation.
     * @param theDeltaX Displacement along the x axis.
     * @param theDeltaY Displacement along the y axis.
     */
    public void moveLabel(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface) {
        // Every highlighted label moves by the same delta, unlike moveLabel(int, int), which moves
        // just one locked label.
        if (isFirstLineLabelHighlight() == true) {
            itsFirstLineLabelBoundingBox.x += theDeltaX;
            itsFirstLineLabelBoundingBox.y += theDeltaY;
        }
        if (isSecondLineLabelHighlight() == true) {
            itsSecondLineLabelBoundingBox.x += theDeltaX;
            itsSecondLineLabelBoundingBox.y += theDeltaY;
        }
        if (isBaseLineLabelHighlight() == true) {
            itsBaseLineLabelBoundingBox.x += theDeltaX;
            itsBaseLineLabelBoundingBox.y += theDeltaY;
        }
        updateAnchorPoint();
        notifyListener("BoundsPoint");
    }

    public void setLocked(boolean theLockStatus) {
        // While the annotation is locked, isSelected always returns false.
        this.isAnnotationLocked = theLockStatus;

    }

    public boolean isLocked() {
        return isAnnotationLocked;
    }

}
