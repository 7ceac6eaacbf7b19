package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * This class represents the model for JointLine annotation(Line + Angle). The annotation
 * consists of an Angle annotation together with an intersecting line.
 *
 */
@SuppressWarnings("serial")
public class JointLineAnnotation extends AngleAnnotation
{
    /**
     * Layer name returned by getLayerName for every joint line.
     */
    public static final String AMLAYER_JOINT_LINE = "AM_JOINT_LINE";

    /**
     * Intersecting line end points in image coordinates. The screen-coordinate getters convert
     * them on request.
     */
    private Point itsTLineStartPoint;
    private Point itsTLineEndPoint;
    //boolean variables used for markings, while drawn and through hit testing
    private boolean itsIsTLineEndPointHighlight;
    private boolean itsIsTLineStartPointHighlight;
    private boolean itsIsCompleted;

    /**
     * Creates an instance of {@link JointLineAnnotation}
     *
     * @param theVertexPoint the vertex coordinate
     * @param theFirstEndPoint one end point of the angle
     * @param theSecondEndPoint another end point of the angle
     * @param theTLineStartPoint the start point of the intersecting line.
     * @param theTLineEndPoint the end point of the intersecting line
     * @param theLabel the text to displayed in the angle
     */
    public JointLineAnnotation(Point theVertexPoint,
                               Point theFirstEndPoint,
                               Point theSecondEndPoint,
                               Point theTLineStartPoint,
                               Point theTLineEndPoint,
                               String theLabel) {
        super(theVertexPoint, theFirstEndPoint, theSecondEndPoint, theLabel);
        // Points are copied so the caller's objects can later change without moving this
        // annotation. A null point throws NullPointerException here.
        itsTLineStartPoint = new Point(theTLineStartPoint.x, theTLineStartPoint.y);
        itsTLineEndPoint = new Point(theTLineEndPoint.x, theTLineEndPoint.y);
    }


    /**
     * This method gets  the start point of the intersecting line
     *
     * @return the coordinates of the start point of the intersecting line on the image.
     */
    public Point getTLineStartPoint() {
        // Returns a copy; changing it does not move the annotation. Use the setter so listeners
        // are notified.
        return new Point(itsTLineStartPoint.x, itsTLineStartPoint.y);
    }


    /**
     * This method sets  the start point of the intersecting line
     *
     * @param theTLineStartPoint the new start point for the intersecting line
     */
    public void setTLineStartPoint(Point theTLineStartPoint) {
        // A null point is ignored and no notification is sent.
        if (theTLineStartPoint != null) {
            itsTLineStartPoint = new Point(theTLineStartPoint.x, theTLineStartPoint.y);
            notifyListener("StartPoint");
        }
    }

    /**
     * This method creates a deep copy of the  JointLine Annotation object
     * and returns it.
     *
     * @return <code>JointLineAnnotation</code> object
     * Returns a cloned copy of the JointLine object.
     */
    public JointLineAnnotation clone() {
        // Highlight flags and the completed flag are not carried over, so the copy starts with
        // them all false.
        JointLineAnnotation anAnnotation = new JointLineAnnotation(
            new Point(itsVertexPoint.x, itsVertexPoint.y),
            new Point(itsFirstEndPoint.x, itsFirstEndPoint.y),
            new Point(itsSecondEndPoint.x, itsSecondEndPoint.y),
            new Point(itsTLineStartPoint.x, itsTLineStartPoint.y),
            new Point(itsTLineEndPoint.x, itsTLineEndPoint.y),
            itsLabel);

        if (itsLabelBoundingBox != null) {
            anAnnotation.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x,
                itsLabelBoundingBox.y,
                itsLabelBoundingBox.width,
                itsLabelBoundingBox.height));
        }
        if (itsAnchorPoint != null) {
            anAnnotation.setAnchorpoint(new Point(itsAnchorPoint.x, itsAnchorPoint.y));
        }
        // The anchor flag is copied even when itsAnchorPoint is null.
        anAnnotation.setLabelAnchor(itsIsLabelAnchor);
        return anAnnotation;

    }

    /**
     * This method gets  the end point of the intersecting line
     *
     * @return the coordinates of the end point of the intersecting line.
     */
    public Point getTLineEndPoint() {
        return new Point(itsTLineEndPoint.x, itsTLineEndPoint.y);
    }


    /**
     * This method sets  the end point of the intersecting line
     *
     * @param theTLineEndPoint the new end point for the intersecting line
     */
    public void setTLineEndPoint(Point theTLineEndPoint) {
        // A null point is ignored and no notification is sent.
        if (theTLineEndPoint != null) {
            itsTLineEndPoint = new Point(theTLineEndPoint.x, theTLineEndPoint.y);
            notifyListener("EndPoint");
        }
    }

    /**
     * returns the start point of the T shaped Joint Line in
     * screen coordinates
     *
     * @param theIPOverlayInterface the Image pipleline Interface
     * using which points can be converted.
     * @return the coordinates of the start point of the joint line
     */
    public Point getTLineStartPoint(IPSOverlayInterface theIPOverlayInterface) {
        // Without an overlay, the stored point is returned unconverted, in image coordinates, not
        // screen coordinates.
        if (theIPOverlayInterface != null) {
            return theIPOverlayInterface.getPointInScreenCoordinates(itsTLineStartPoint);
        }
        return new Point(itsTLineStartPoint.x, itsTLineStartPoint.y);
    }

    /**
     * returns the end point of the T shaped Joint Line in
     * screen coordinates
     *
     * @param theIPOverlayInterface the Image pipeline Interface
     * using which points can be converted.
     * @return the coordinates of the end point of the joint line
     */
    public Point getTLineEndPoint(IPSOverlayInterface theIPOverlayInterface) {
        // Without an overlay, the stored point is returned unconverted, in image coordinates, not
        // screen coordinates.
        if (theIPOverlayInterface != null) {
            return theIPOverlayInterface.getPointInScreenCoordinates(itsTLineEndPoint);
        }
        return new Point(itsTLineEndPoint.x, itsTLineEndPoint.y);
    }


    /**
     * returns true if the end point of the T shaped Joint Line is marked
     * higlighted. False otherwise
     */
    public boolean isTLineEndPointHighlight() {
        return itsIsTLineEndPointHighlight;
    }


    /**
     * marks the Joint line end point as highlighted if the
     * parameters value is set as true.
     *
     * @param theIsTLineEndPointHighlight highlighted state of the TLine end point
     *
     */
    public void setTLineEndPointHighlight(boolean theIsTLineEndPointHighlight) {
        // Only one part is highlighted at a time. Setting this flag clears every other part's
        // flag, even when the new value is false.
        itsIsTLineEndPointHighlight = theIsTLineEndPointHighlight;
        itsIsFirstEndPointHighlight = false;
        itsIsSecondEndPointHighlight = false;
        itsIsVertexPointHighlight = false;
        itsIsLabelHighlight = false;
        itsIsHighlight = false;
        notifyListener("EndPointHighlight");
    }


    /**
     * returns true if the start point of the T shaped Joint Line is marked
     * higlighted. False otherwise
     */
    public boolean isTLineStartPointHighlight() {
        return itsIsTLineStartPointHighlight;
    }

    /**
     * marks the start point as highlighted if the
     * parameters value is set as true.
     *
     * @param theIsTLineStartPointHighlight highlighted state of the TLine start point
     *
     */
    public void setTLineStartPointHighlight(boolean theIsTLineStartPointHighlight) {
        // Same exclusive rule as the end point. Both T line flags end up with only this one
        // possibly true.
        itsIsTLineStartPointHighlight = theIsTLineStartPointHighlight;
        itsIsTLineEndPointHighlight = false;
        itsIsFirstEndPointHighlight = false;
        itsIsSecondEndPointHighlight = false;
        itsIsVertexPointHighlight = false;
        itsIsLabelHighlight = false;
        itsIsHighlight = false;
        notifyListener("StartPointHighlight");
    }

    public boolean isCompleted() {
        return itsIsCompleted;
    }

    /**
     * Unlike the point and highlight setters, this does not notify listeners.
     */
    public void setIsCompleted(boolean theIsCompleted) {
        itsIsCompleted = theIsCompleted;
    }

    /**
     * marks the angle end point of the  Joint line as highlighted if the
     * parameters value is set as true.
     *
     * @param theIsFirstEndPointHighlight highlighted state of the angle end point
     *
     */
    @Override
    public void setFirstEndPointHighlight(boolean theIsFirstEndPointHighlight) {
        // Clears the T line flags before delegating, so that the angle highlight remains the only
        // one set.
        itsIsTLineStartPointHighlight = false;
        itsIsTLineEndPointHighlight = false;
        super.setFirstEndPointHighlight(theIsFirstEndPointHighlight);
    }


    /**
     * marks the angle of the Joint Line as highlighted if the
     * parameters value is set as true.
     *
     * @param theIsHighlight highlighted state of the angle
     *
     */
    @Override
    public void setHighlight(boolean theIsHighlight) {
        itsIsTLineStartPointHighlight = false;
        itsIsTLineEndPointHighlight = false;
        super.setHighlight(theIsHighlight);
    }

    /**
     * marks the  label of the Joint Line as highlighted if the
     * parameters value is set as true.
     *
     * @param theIsLabelHighlight highlighted state of the label
     *
     */
    @Override
    public void setLabelHighlight(boolean theIsLabelHighlight) {
        itsIsTLineStartPointHighlight = false;
        itsIsTLineEndPointHighlight = false;
        super.setLabelHighlight(theIsLabelHighlight);
    }


    /**
     * marks the angle end point of the  Joint line as highlighted if the
     * parameters value is set as true.
     *
     * @param theSecondEndPointHighlight highlighted state of the angle end point
     *
     */
    @Override
    public void setSecondEndPointHighlight(boolean theSecondEndPointHighlight) {
        itsIsTLineStartPointHighlight = false;
        itsIsTLineEndPointHighlight = false;
        super.setSecondEndPointHighlight(theSecondEndPointHighlight);
    }

    /**
     * marks the angle vertex point of the  Joint line as highlighted if the
     * parameters value is set as true.
     *
     * @param theVertexPointHighlight highlighted state of the angle vertex point
     *
     */
    @Override
    public void setVertexPointHighlight(boolean theVertexPointHighlight) {
        itsIsTLineStartPointHighlight = false;
        itsIsTLineEndPointHighlight = false;
        super.setVertexPointHighlight(theVertexPointHighlight);
    }


    /**
     * Shifts the T line with no bounds check, then lets super shift the angle points by the same
     * delta.
     */
    public void move(int theDeltaX,int theDeltaY) {
        itsTLineStartPoint.x+=theDeltaX;
        itsTLineStartPoint.y+=theDeltaY;
        itsTLineEndPoint.x+=theDeltaX;
        itsTLineEndPoint.y+=theDeltaY;
        super.move(theDeltaX, theDeltaY);
    }

    /**
     * The T line is bounds-checked on its own, so it may stay put while the angle points move, or
     * the reverse, depending on what super decides for them. With a null overlay the T line is not
     * shifted here at all, though super is still called.
     */
    public void move(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface) {
            if (theIPSOverlayInterface != null) {
                Point[] aPointsToCheck = {itsTLineStartPoint, itsTLineEndPoint};
                // Both T line points move together or neither does, so the line keeps its length
                // and direction.
                if (theIPSOverlayInterface.arePointsWithinImageBounds(aPointsToCheck, theDeltaX, theDeltaY)) {
                    itsTLineStartPoint.x += theDeltaX;
                    itsTLineStartPoint.y += theDeltaY;
                    itsTLineEndPoint.x += theDeltaX;
                    itsTLineEndPoint.y += theDeltaY;
                }
            }
        super.move(theDeltaX, theDeltaY, theIPSOverlayInterface);
    }

    /**
     * determines if the current point is within the selection boundry of the JointLine.
     *
     * @param theCurrentPoint the point to be tested
     * @param theImageWindow the window providing the current zoom factor
     */
    @Override
    public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow) {

        // The T line is tested first; the angle check is only performed when it fails
        if (!isLocked()) {
            // A locked annotation skips the T line test and can only be selected through the
            // angle. When unlocked, theImageWindow must be non-null because its zoom factor is
            // read here.
            if ( PresentationStateUtils.isLineSelectedUsingJava2D( theCurrentPoint, itsTLineStartPoint, itsTLineEndPoint, theImageWindow.getPresentationState().getZoomFactor() ) ) {
                return true;
            }
        }

        return super.isSelected(theCurrentPoint, theImageWindow);

    }

    /**
     * sets all the internal variables to false. This is used when the Joint Line Angle
     * has to be deselected.
     *
     * @param theIsNotify true if listeners need to be notified
     */
    public void deselectJointLine(boolean theIsNotify) {
        // Clears the T line flags first, then lets deselectAngle clear the angle flags and notify
        // listeners if asked.
        itsIsTLineStartPointHighlight = false;
        itsIsTLineEndPointHighlight = false;
        deselectAngle(theIsNotify);
    }

    /**
     * retrieves the Layer Name for the Joint Line Annotation
     *
     * @return the name of the annotation as string
     */
    public String getLayerName() {
        return AMLAYER_JOINT_LINE;
    }

    /**
     * This method returns the  the string representation of  JointLine
     * Annotation
     *
     * @return the string that has the values of the joint line and it's flags
     */

    public String toString() {
        // Each field is null-checked, so this can be called on a partly read annotation.
        StringBuilder toString = new StringBuilder();
        toString.append(this.getClass().getName());
        toString.append("[ "
                + "Vertex: " + (itsVertexPoint == null ? "null" : itsVertexPoint.toString()));
        toString.append(" , "
                + "First End Point: " + (itsFirstEndPoint == null ? "null" : itsFirstEndPoint.toString()));
        toString.append(" , "
                + "Second End Point: " + (itsSecondEndPoint == null ? "null" : itsSecondEndPoint.toString()));
        toString.append(" , "
                + "T Line Start Point: " + (itsTLineStartPoint == null ? "null" : itsTLineStartPoint.toString()));
        toString.append(" , "
                + "T Line End Point: " + (itsTLineEndPoint == null ? "null" : itsTLineEndPoint.toString()));
        toString.append(" , "
                + "Label: " + (itsLabel == null ? "null" : itsLabel.toString()));
        toString.append(" , "
                + "Label Coordinates: " + (itsLabelCoordinate == null ? "null" : itsLabelCoordinate.toString()));
        toString.append(" , "
                + "Label Anchor : " + itsIsLabelAnchor);
        toString.append(" , "
                + "Label Highlight : " + itsIsLabelHighlight);
        toString.append(" , "
                + "First End Point Highlight :" + itsIsFirstEndPointHighlight);
        toString.append(" , "
                + "Second End Point Highlight :" + itsIsSecondEndPointHighlight);
        toString.append(" , "
                + "Vertex Point Highlight :" + itsIsVertexPointHighlight);
        toString.append(" , "
                + "TLine Start Point Highlight :" + itsIsTLineStartPointHighlight);
        toString.append(" , "
                + "TLine End Point Highlight :" + itsIsTLineEndPointHighlight);
        toString.append(" , "
                + "Highlight :" + itsIsHighlight +
                "]");
        return toString.toString();

    }

    /**
     * reads the Joint line properties, label properties from the input stream
     *
     * @param theXmlNode XML Node Element representing annotation
     */
    public void readXML(Node theXmlNode) {
        // These element names must match the ones writeXML prints, or the T line points are read
        // back as whatever XMLUtility.getPoint returns for a missing element.
        itsTLineStartPoint = XMLUtility.getPoint(
                XMLUtility.findSingleChildElement(theXmlNode, "T_Line_Start_Point"));
        itsTLineEndPoint = XMLUtility.getPoint(
                XMLUtility.findSingleChildElement(theXmlNode, "T_Line_End_Point"));
        super.readXML(theXmlNode);
    }


    /**
     * writes the joint line properties to the xml stream
     *
     * @param thePrintStream XMLPrintStream
     */

    public void writeXML(XMLPrintStream thePrintStream) {
        // Only geometry and label data are written. Highlight and completed flags are not
        // persisted and come back false after readXML.
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("VertexPoint", itsVertexPoint);
        thePrintStream.printElement("FirstEndPoint", itsFirstEndPoint);
        thePrintStream.printElement("SecondEndPoint", itsSecondEndPoint);
        thePrintStream.printElement("Label", itsLabel);
        thePrintStream.printElement("LabelBoundingBox", itsLabelBoundingBox);
        thePrintStream.printElement("LabelAnchor", itsIsLabelAnchor);
        thePrintStream.printElement("AnchorPoint", itsAnchorPoint);
        thePrintStream.printElement("T_Line_Start_Point", itsTLineStartPoint);
        thePrintStream.printElement("T_Line_End_Point", itsTLineEndPoint);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * Compares the specified object with this annotation and determines if the two annotations are equivalent.
     *
     * @return true if the given object is equal to this annotation, false otherwise.
     */
    public boolean equals(Object o) {
        // Any AngleAnnotation is accepted. When o is not a JointLineAnnotation, the result is
        // super.equals alone and the T line is not compared.
        if ( o != null && o instanceof AngleAnnotation ) {
            AngleAnnotation anAngle = ( AngleAnnotation )o;
            boolean isEqual = super.equals(anAngle);

            if (anAngle instanceof JointLineAnnotation && anAngle != null && isEqual)  {
                // A T line point that is null, for instance after readXML found no matching
                // element, makes the two never equal, even to an identical annotation.
                if (itsTLineStartPoint != null && itsTLineEndPoint != null) {
                    JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation)anAngle;
                    isEqual = itsTLineStartPoint.equals(aJointLineAnnotation.getTLineStartPoint()) && itsTLineEndPoint.equals(aJointLineAnnotation.getTLineEndPoint());
                } else {
                    isEqual = false;
                }
            }

            return isEqual;
        }

        return false;

    }
}
