package com.torvodor.renderer.presentation;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

/**
 * <p>
 * The TextObject describes the specific behavior of an overlay Text.
 * </p>
 */

public class TextObject {
    /**
     * Contains the keywords for Bounding Box Text Horizontal Justification
     */
    public static enum HorizontalJustification {
        LEFT, CENTER, RIGHT
    }

    /**
     * Holds the Bounding Box Annotation Units eg; display OR pixel
     */
    private GraphicObject.MeasurementUnits itsBoundingBoxAnnotationUnits;
    /**
     * Holds the Anchor Point Annotation Units eg; display OR pixel
     */
    private GraphicObject.MeasurementUnits itsAnchorPointAnnotationUnits;
    /**
     * Holds the Unformatted Text Value
     */
    private String itsUnformattedTextValue;
    /**
     * Holds the Bounding Box Text Horizontal Justification
     */
    private HorizontalJustification itsBoundingBoxTextHorizontalJustification;
    /**
     * A flag used to show the Anchor Point visibility
     */
    private boolean itsAnchorPointVisibility;
    /**
     * Holds the TOP LEFT Anchor Point
     */
    private Point2D.Float itsAnchorPoint;
    /**
     * Holds the Bounding Box Referred coordinates
     */
    private Rectangle2D.Float itsBoundingBoxCoordinates;

    /**
     * Gets the Anchor Point Annotation Units in Enumaration format
     *
     * @return the Anchor Point Annotation Units
     */
    public GraphicObject.MeasurementUnits getAnchorPointAnnotationUnits() {
        return itsAnchorPointAnnotationUnits;
    }

    /**
     * Gets the Anchor Point Annotation Units in String format
     *
     * @return the Anchor Point Annotation Units
     */
    public String getAnchorPointAnnotationUnitsInString() {
        // Any value other than DISPLAY, including null, is reported as "PIXEL".
        if (itsAnchorPointAnnotationUnits == GraphicObject.MeasurementUnits.DISPLAY)
            return "DISPLAY";
        else
            return "PIXEL";
    }

    /**
     * Sets the Anchor Point Annotation Units in String format
     *
     * @param theAnchorPointAnnotationUnits
     *            : the Anchor Point Annotation Units
     */
    public void setAnchorPointAnnotationUnits(String theAnchorPointAnnotationUnits) {
        if (theAnchorPointAnnotationUnits != null) {
            // The match ignores case; any other text becomes PIXEL.
            if (theAnchorPointAnnotationUnits.equalsIgnoreCase("DISPLAY"))
                itsAnchorPointAnnotationUnits = GraphicObject.MeasurementUnits.DISPLAY;
            else
                itsAnchorPointAnnotationUnits = GraphicObject.MeasurementUnits.PIXEL;
        }
        else {
            // Null falls back to PIXEL, so the string setter never leaves the units null.
            itsAnchorPointAnnotationUnits = GraphicObject.MeasurementUnits.PIXEL;
        }
    }

    /**
     * Sets the Anchor Point Annotation Units in Enumaration format
     *
     * @param theAnchorPointAnnotationUnits
     *            : the Anchor Point Annotation Units
     */
    public void setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits theAnchorPointAnnotationUnits) {
        // Unlike the string setter, this accepts null, which the string getter then reports as
        // "PIXEL".
        itsAnchorPointAnnotationUnits = theAnchorPointAnnotationUnits;
    }

    /**
     * Indicates whether the Anchor Point Visibility
     *
     * @return the Anchor Point Visibility
     */
    public boolean getAnchorPointVisibility() {
        return itsAnchorPointVisibility;
    }

    /**
     * Sets the Anchor Point Visibility
     *
     * @param theAnchorPointVisibility
     *            : the Anchor Point Visibility
     */
    public void setAnchorPointVisibility(boolean theAnchorPointVisibility) {
        this.itsAnchorPointVisibility = theAnchorPointVisibility;
    }

    /**
     * Gets the Bounding Box Annotation Units in Enumaration format
     *
     * @return the Bounding Box Annotation Units
     */
    public GraphicObject.MeasurementUnits getBoundingBoxAnnotationUnits() {
        return itsBoundingBoxAnnotationUnits;
    }

    /**
     * Gets the Bounding Box Annotation Units in String format
     *
     * @return the Bounding Box Annotation Units
     */
    public String getBoundingBoxAnnotationUnitsInString() {
        // Any value other than DISPLAY, including null, is reported as "PIXEL".
        if (itsBoundingBoxAnnotationUnits == GraphicObject.MeasurementUnits.DISPLAY)
            return "DISPLAY";
        else
            return "PIXEL";
    }

    /**
     * Sets the Bounding Box Annotation Units in String format
     *
     * @param theBoundingBoxAnnotationUnits
     *            : the Bounding Box Annotation Units
     */
    public void setBoundingBoxAnnotationUnits(String theBoundingBoxAnnotationUnits) {
        if (theBoundingBoxAnnotationUnits != null) {
            // The match ignores case; any other text becomes PIXEL.
            if (theBoundingBoxAnnotationUnits.equalsIgnoreCase("DISPLAY"))
                itsBoundingBoxAnnotationUnits = GraphicObject.MeasurementUnits.DISPLAY;
            else
                itsBoundingBoxAnnotationUnits = GraphicObject.MeasurementUnits.PIXEL;
        }
        else {
            // Null falls back to PIXEL, so the string setter never leaves the units null.
            itsBoundingBoxAnnotationUnits = GraphicObject.MeasurementUnits.PIXEL;
        }
    }

    /**
     * Sets the Bounding Box Annotation Units in Enumaration format
     *
     * @param theBoundingBoxAnnotationUnits
     *            : the Bounding Box Annotation Units
     */
    public void setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits theBoundingBoxAnnotationUnits) {
        // Null is accepted here; getBoundingBox then treats it like DISPLAY and skips screen
        // conversion.
        itsBoundingBoxAnnotationUnits = theBoundingBoxAnnotationUnits;
    }

    /**
     * Gets the Bounding Box Text Horizontal Justification in Enumaration format
     *
     * @return the Bounding Box Text Horizontal Justification
     */
    public HorizontalJustification getBoundingBoxTextHorizontalJustification() {
        return itsBoundingBoxTextHorizontalJustification;
    }

    /**
     * Gets the Bounding Box Text Horizontal Justification in String format
     *
     * @return the Bounding Box Text Horizontal Justification
     */
    public String getBoundingBoxTextHorizontalJustificationInString() {
        // A justification that was never set is reported as CENTER.
        if (itsBoundingBoxTextHorizontalJustification != null)
            return itsBoundingBoxTextHorizontalJustification.name().toUpperCase();
        else
            return HorizontalJustification.CENTER.name().toUpperCase();
    }

    /**
     * Sets the Bounding Box Text Horizontal Justification in String format
     *
     * @param theBoundingBoxTextHorizontalJustification
     *            : the Bounding Box Text Horizontal Justification
     */
    public void setBoundingBoxTextHorizontalJustification(String theBoundingBoxTextHorizontalJustification) {
        if (theBoundingBoxTextHorizontalJustification != null) {
            try {
                // Upper-casing lets "left" or "Right" match the enum names.
                itsBoundingBoxTextHorizontalJustification = HorizontalJustification.valueOf(theBoundingBoxTextHorizontalJustification
                        .toUpperCase());
            }
            catch (IllegalArgumentException theException) {
                // Text that names no constant falls back to CENTER instead of propagating the
                // exception.
                itsBoundingBoxTextHorizontalJustification = HorizontalJustification.CENTER;
            }
        }
        else {
            itsBoundingBoxTextHorizontalJustification = HorizontalJustification.CENTER;
        }

    }

    /**
     * Sets the Bounding Box Text Horizontal Justification in Enumaration format
     *
     * @param theBoundingBoxTextHorizontalJustification
     *            : the Bounding Box Text Horizontal Justification
     */
    public void setBoundingBoxTextHorizontalJustification(HorizontalJustification theBoundingBoxTextHorizontalJustification) {
        // Null is accepted here and is reported as CENTER by the string getter.
        itsBoundingBoxTextHorizontalJustification = theBoundingBoxTextHorizontalJustification;
    }

    /**
     * Gets the Unformatted Text Value
     *
     * @return the Unformatted Text Value
     */
    public String getUnformattedTextValue() {
        return itsUnformattedTextValue;
    }

    /**
     * Sets the Unformatted Text Value
     *
     * @param theUnformattedTextValue
     *            : the Unformatted Text Value
     */
    public void setUnformattedTextValue(String theUnformattedTextValue) {
        this.itsUnformattedTextValue = theUnformattedTextValue;
    }

    /**
     * Sets the Bounding Box Referred coordinates
     *
     * @param theBoundingBoxTopLeftRow
     * @param theBoundingBoxTopLeftColumn
     * @param theBoundingBoxBottomRightRow
     * @param theBoundingBoxBottomRightColumn
     */
    public void setBoundingBoxCoordinates(float theBoundingBoxTopLeftRow, float theBoundingBoxTopLeftColumn,
                                          float theBoundingBoxBottomRightRow, float theBoundingBoxBottomRightColumn) {
        // Rectangle2D.Float takes x, y, width and height in that order, so the third and fourth
        // arguments are stored as width and height, not as a second corner.
        this.itsBoundingBoxCoordinates =
                                         new Rectangle2D.Float(theBoundingBoxTopLeftRow, theBoundingBoxTopLeftColumn, theBoundingBoxBottomRightRow,
                                                               theBoundingBoxBottomRightColumn);
    }

    /**
     * Sets the Bounding Box Referred coordinates
     *
     * @param theBoundingBoxCoordinates
     *            : the Bounding Box Referred coordinates
     */
    public void setBoundingBoxCoordinates(Rectangle2D.Float theBoundingBoxCoordinates) {
        this.itsBoundingBoxCoordinates = theBoundingBoxCoordinates;
    }

    /**
     * Gets the Referred Bounding Box coordinates
     *
     * @return the Referred Bounding Box coordinates
     */
    public Rectangle2D.Float getBoundingBoxCoordinates() {
        return itsBoundingBoxCoordinates;
    }

    /**
     * Gets the Pixel Bounding Box
     *
     * @param theIPSOverlayInterface
     *            : to get a display point of the Referred coordinates
     * @return the Referred Bounding Box coordinates
     */
    public Rectangle getBoundingBox(IPSOverlayInterface theIPSOverlayInterface) {
        Point2d pointInSC;
        if (itsBoundingBoxCoordinates != null) {
            // convert to screen coordinate
            if (itsBoundingBoxAnnotationUnits == GraphicObject.MeasurementUnits.PIXEL && theIPSOverlayInterface != null) {
                // Only the top-left corner is mapped to the screen; the stored width and height
                // are not used on this path.
                pointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(new Point2d(itsBoundingBoxCoordinates.x, itsBoundingBoxCoordinates.y));

                // Create a Rectangle from the text size, placed at the screen point
                Rectangle textBounds =
                                       new Rectangle(AnnotationUtils.getTextSize(itsUnformattedTextValue));
                // The casts truncate toward zero, e.g. a screen point of (12.7, 40.2) places the
                // box at (12, 40).
                textBounds.setLocation((int) pointInSC.x, (int) pointInSC.y);
                return textBounds;
            }
            else {
                // For DISPLAY or null units, or with no overlay interface, the stored rectangle is
                // returned without conversion, each value truncated to int.
                return new Rectangle((int) itsBoundingBoxCoordinates.x, (int) itsBoundingBoxCoordinates.y, (int) itsBoundingBoxCoordinates.width,
                                     (int) itsBoundingBoxCoordinates.height);
            }
        }
        else if (itsAnchorPoint != null && itsAnchorPointAnnotationUnits == GraphicObject.MeasurementUnits.PIXEL && theIPSOverlayInterface != null) {
            pointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(new Point2d(itsAnchorPoint.x, itsAnchorPoint.y));

            Rectangle textBounds =
                                   new Rectangle(                                         AnnotationUtils.getTextSize(itsUnformattedTextValue));
            textBounds.setLocation((int) pointInSC.x, (int) pointInSC.y);
            return textBounds;
        }
        // Null when there are no box coordinates and the anchor point cannot be converted.
        return null;
    }

    /**
     * Sets the Anchor Point coordinates
     *
     * @param theAnchorPointRow
     * @param theAnchorPointColumn
     */
    public void setAnchorPoint(float theAnchorPointRow, float theAnchorPointColumn) {
        itsAnchorPoint = new Point2D.Float(theAnchorPointRow, theAnchorPointColumn);
    }

    /**
     * Sets the Anchor Point coordinates
     *
     * @param theAnchorPoint
     *            : the Anchor Point coordinates
     */
    public void setAnchorPoint(Point2D.Float theAnchorPoint) {
        itsAnchorPoint = theAnchorPoint;
    }

    /**
     * Gets the Anchor Point coordinates
     *
     * @return the Anchor Point coordinates
     */
    public Point2D.Float getAnchorPoint() {
        return itsAnchorPoint;
    }

    /**
     * Gets the Anchor Point coordinates
     *
     * @param theIPSOverlayInterface
     *            : to get a display point of the Referred Anchor point coordinates
     * @return the Anchor Point coordinates in Display coordinates
     */
    public Point getAnchorPoint(IPSOverlayInterface theIPSOverlayInterface) {
        Point2d pointInSC;
        if (itsAnchorPoint != null) {
            // A DISPLAY anchor is returned as stored, each value truncated to int; any other is
            // converted through the overlay interface.
            if (itsAnchorPointAnnotationUnits != GraphicObject.MeasurementUnits.DISPLAY && theIPSOverlayInterface != null) {
                pointInSC = theIPSOverlayInterface.getPointInScreenCoordinates(new Point2d(itsAnchorPoint.x, itsAnchorPoint.y));
                return new Point((int) pointInSC.x, (int) pointInSC.y);
            }
            else if (theIPSOverlayInterface != null) {
                return new Point((int) itsAnchorPoint.x, (int) itsAnchorPoint.y);
            }
        }
        // Null when there is no anchor point or no overlay interface.
        return null;
    }

    /**
     * Clone Method
     */
    @Override
    public TextObject clone() {
        TextObject textObject = new TextObject();

        // The anchor point and bounding box objects are shared with the copy, not duplicated, so
        // mutating one in place also changes the other.
        textObject.setAnchorPoint(this.itsAnchorPoint);
        textObject.setAnchorPointAnnotationUnits(this.itsAnchorPointAnnotationUnits);
        textObject.setAnchorPointVisibility(this.itsAnchorPointVisibility);
        textObject.setBoundingBoxAnnotationUnits(this.itsBoundingBoxAnnotationUnits);
        textObject.setBoundingBoxCoordinates(this.itsBoundingBoxCoordinates);
        textObject.setBoundingBoxTextHorizontalJustification(this.itsBoundingBoxTextHorizontalJustification);
        textObject.setUnformattedTextValue(this.itsUnformattedTextValue);
        return textObject;
    }

    /**
     * To String Method
     */
    @Override
    public String toString() {
        return getClass().getName() + " [" + " Bounding Box Annotation Units : " + itsBoundingBoxAnnotationUnits + " Anchor Point Annotation Units : " +
               itsAnchorPointAnnotationUnits + " Unformatted Text Value : " + itsUnformattedTextValue + " Bounding Box Text Horizontal Justification : " +
               itsBoundingBoxTextHorizontalJustification + " Anchor Point Visibility  :" + itsAnchorPointVisibility + " Anchor Point  : " +
               (itsAnchorPoint == null ? "null" : itsAnchorPoint.toString()) + " Bounding Box Coordinates : " +
               (itsBoundingBoxCoordinates == null ? "null" : itsBoundingBoxCoordinates.toString()) + "]";
    }

    /**
     * Equals Method
     *
     * @param o
     *            : the other object to compare too
     * @return true if equal, false if not
     */
    @Override
    public boolean equals(Object o) {
        // A null argument fails this test and yields false before the identity check.
        if (!(o instanceof TextObject))
            return false;
        if (o == this)
            return true;

        // possible equals, check some details
        TextObject to = (TextObject) o;
        boolean isEqual = StringUtils.equals(this.getUnformattedTextValue(), to.getUnformattedTextValue());
        if (isEqual) {
            // Anchor units are compared through their string form, so a null unit and PIXEL count
            // as equal.
            isEqual = this.getAnchorPointAnnotationUnitsInString().compareTo(to.getAnchorPointAnnotationUnitsInString()) == 0;
            if (isEqual) {
                // possible equals, check some more details
                isEqual = this.getAnchorPoint() == null ? to.getAnchorPoint() == null : this.getAnchorPoint().equals(to.getAnchorPoint());
                if (isEqual) {
                    isEqual = this.getAnchorPointVisibility() == to.getAnchorPointVisibility();
                    if (isEqual) {
                        // Justification is compared as an enum reference, so null and CENTER
                        // differ here even though both report "CENTER" as a string.
                        isEqual = this.getBoundingBoxTextHorizontalJustification() == to.getBoundingBoxTextHorizontalJustification();
                        if (isEqual) {
                            // Bounding box units take no part in the comparison; only the fields
                            // checked above and these coordinates do.
                            isEqual =
                                      this.getBoundingBoxCoordinates() == null ? to.getBoundingBoxCoordinates() == null : this.getBoundingBoxCoordinates()
                                                                                                                              .equals(to.getBoundingBoxCoordinates());
                        }
                    }
                }
            }
        }
        return isEqual;
    }
}
