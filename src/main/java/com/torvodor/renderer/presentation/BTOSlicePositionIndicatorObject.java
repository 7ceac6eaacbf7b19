/*
 * Converts a slice position indicator to and from a graphic annotation made only of display-unit
 * polylines. getGraphicAnnotationObject sets the referenced images and layer name, then takes the
 * graphic objects from getGraphicObjects in a fixed order: outer rectangle, filled icon,
 * drawing-area edge, slice bar, an "H" or "L" letter, and the slice number digits.
 * getSlicePositionIndicator reads that order back: the location comes from the first corner of
 * object 0, and the view type from the first y of object 1. Any change to the order, sizes or icon
 * start points must be made on both sides.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.viewer.util.BTOUtilities;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The <code>BTOSlicePositionIndicatorObject</code> class provides
 * functionality to extract a BTO graphic slice position indicator from a
 * GraphicAnnotationObject and to write a BTO graphic slice position indicator
 * to a GraphicAnnotationObject.
 */
public class BTOSlicePositionIndicatorObject extends GraphicAnnotationObject {
    /** Use Log4j Logger. */
    private static final Logger itsLogger = Logger.getLogger(BTOSlicePositionIndicatorObject.class);

    /** Width of indicator in display units. */
    private static final float itsIndicatorWidth = 0.07F;

    /** Height of indicator in display units. */
    private static final float itsIndicatorHeight = 0.091F;

    /**
     * Returns <code>BTOSlicePositionIndicator</code> object representing the input
     * <code>GraphicAnnotationObject</code>.
     * 
     * @param theGraphicAnnotationObject
     *            GraphicAnnotationObject from which to extract the slice position
     *            indicator.
     * 
     * @return the BTOSlicePositionIndicator object representing the input
     *         GraphicAnnotationObject.
     **/
    public static BTOSlicePositionIndicator getSlicePositionIndicator(
            GraphicAnnotationObject theGraphicAnnotationObject) {

        // A null annotation yields a null indicator rather than an exception.
        if (theGraphicAnnotationObject == null) {
            return null;
        }

        GraphicObject aSquareObject = null;
        Vector<GraphicObject> aGraphicObjects = theGraphicAnnotationObject.getGraphicObjects();

        // With no graphic objects there is no outer rectangle to read a location from, so null is
        // returned.
        if (aGraphicObjects == null || aGraphicObjects.size() < 1) {
            return null;
        }

        // Get the square graphic object
        aSquareObject = aGraphicObjects.elementAt(0);

        // Only display-unit data can be inverted with the fixed indicator sizes below, so any
        // other units give null.
        if (aSquareObject == null
                || aSquareObject.getGraphicAnnotationUnits() != GraphicObject.MeasurementUnits.DISPLAY) {
            return null;
        }

        // Get the coordinates of the first corner of the indicator
        float[] aGraphicData = aSquareObject.getGraphicData();

        // At least one x,y pair is needed: the rectangle's first corner, which getGraphicObjects
        // writes as its top-left point.
        if (aGraphicData != null && aGraphicData.length >= 2) {
            // Inverts the scaling in getGraphicObjects, which stores location times (1 - size) so
            // that a location of 1 puts the far edge at 1.0. Example: x = 0.5 is stored as 0.5 *
            // 0.93 = 0.465, and 0.465 / 0.93 gives back 0.5.
            float aX = aGraphicData[0] / (1.0F - itsIndicatorWidth);
            float aY = aGraphicData[1] / (1.0F - itsIndicatorHeight);

            // Create the slice position indicator
            // The ML icon starts at the top of the drawing area and the CC icon at its bottom.
            BTOUtilities.IndicatorViewType aViewType = BTOUtilities.IndicatorViewType.CC;
            // Object 1 is the icon when written by getGraphicObjects; a missing icon leaves the
            // view type at CC.
            GraphicObject anIconObject = aGraphicObjects.size() > 1 ? aGraphicObjects.elementAt(1) : null;
            float[] anIconData = anIconObject != null ? anIconObject.getGraphicData() : null;

            // The ML icon's first point is at the rectangle's own y, while the CC icon starts one
            // drawing-area width (0.07) lower. The threshold of 0.035 is half that gap, so an ML
            // icon differs by about 0 and a CC icon by about 0.07.
            if (anIconData != null && anIconData.length >= 2
                    && Math.abs(anIconData[1] - aGraphicData[1]) < itsIndicatorWidth / 2) {
                aViewType = BTOUtilities.IndicatorViewType.ML;
            }

            BTOSlicePositionIndicator anIndicator = new BTOSlicePositionIndicator(aViewType);

            // The recovered location is in the same 0..1 normalised range that getGraphicObjects
            // scales from.
            anIndicator.setLocation(new Point2D.Double(aX, aY), true, false, 0);

            return anIndicator;
        } else {
            return null;
        }
    }

    /**
     * Returns <code>GraphicAnnotationObject</code> object representing the input
     * <code>BTOSlicePositionIndicator</code>.
     * 
     * @param theIndicator
     *            BTOSlicePositionIndicator indicator object.
     * @param theReferencedImages
     *            sequence of reference images.
     * @param theIPSOverlayInterface
     *            the IPSOverlayInterface associated with the GraphicAnnotation
     *            Sequence.
     * 
     * @return the GraphicAnnotationObject representing the input slice position
     *         indicator.
     **/
    public static GraphicAnnotationObject getGraphicAnnotationObject(BTOSlicePositionIndicator theIndicator,
            Vector<ReferencedImage> theReferencedImages, IPSOverlayInterface theIPSOverlayInterface) {

        // A null indicator yields a null annotation.
        if (theIndicator == null) {
            return null;
        }

        // Create the GraphicAnnotation Object
        BTOSlicePositionIndicatorObject anIndicatorObject = new BTOSlicePositionIndicatorObject();

        anIndicatorObject.setReferencedImageSequence(theReferencedImages);
        anIndicatorObject.setGraphicLayerName(BTOSlicePositionIndicator.getLayerName());

        // The objects are added in the order built, which getSlicePositionIndicator depends on:
        // index 0 must stay the outer rectangle and index 1 the icon.
        GraphicObject[] aGraphicObjects = getGraphicObjects(theIndicator, theIPSOverlayInterface);

        for (GraphicObject aGraphicObject : aGraphicObjects) {
            anIndicatorObject.addGraphicObject(aGraphicObject);
        }

        return anIndicatorObject;
    }

    /** Returns the graphic objects of the slice position indicator. */
    private static GraphicObject[] getGraphicObjects(BTOSlicePositionIndicator theIndicator,
            IPSOverlayInterface theIPSOverlayInterface) {

        List<GraphicObject> aGraphicObjectList = new ArrayList<GraphicObject>();

        // Define a square representing the overall extents of the indicator.
        Point2D.Double aObjectLocation = theIndicator.getLocation();
        float aSizeX = itsIndicatorWidth;
        // The indicator is taller than wide: the top aSizeX by aSizeX square is the drawing area,
        // and the lower band of 0.091 - 0.07 = 0.021 holds the slice number.
        float aSizeY = itsIndicatorHeight;
        // Scaling by (1 - size) keeps the whole indicator inside the 0..1 display range for any
        // location from 0 to 1.
        float aX = (float) (aObjectLocation.x * (1.0 - aSizeX));
        float aY = (float) (aObjectLocation.y * (1.0 - aSizeY));

        GraphicObject aGraphicObject = new PolylineGraphicObject();

        aGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);
        // Five points, the last repeating the first, so the polyline draws a closed rectangle
        // around the full indicator.
        aGraphicObject.setGraphicData(new float[] { aX, aY, aX + aSizeX, aY, aX + aSizeX, aY + aSizeY, aX,
                aY + aSizeY, aX, aY });
        aGraphicObjectList.add(aGraphicObject);

        // Interior icon represents the frustrum (for the CC view) or
        // hemisphere (for the ML view).
        aGraphicObject = new PolylineGraphicObject();
        aGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);
        aGraphicObject.setFilled(true);

        // 42 floats hold 21 points: a start point, 19 curve points written by the loop for i from
        // 2 to 38, and a closing point at indices 40 and 41.
        int numIconPoints = 42;
        float[] anIconPoints = new float[numIconPoints];

        // The object is closed: the last point is duplicated to be the same
        // as the first.

        float aOffset = 0;
        // The radius is half the drawing-area width, 0.035, so the squared radius is 0.001225.
        float aRadiusSq = .25F * (aSizeX - 2 * aOffset) * (aSizeX - 2 * aOffset);

        // For a view type other than ML or CC, neither branch runs and all 21 icon points stay at
        // 0,0.
        if (theIndicator.getViewType() == BTOUtilities.IndicatorViewType.ML) {
            float aStartX = aX + aOffset;
            float aStartY = aY + aOffset;
            float aEndY = aY + aSizeX - aOffset;
            float aMidY = 0.5F * (aStartY + aEndY);

            // 19 steps of 0.07 / 19 (about 0.00368) make the last loop point land exactly on
            // aEndY.
            float aStepSize = (aEndY - aStartY) / (numIconPoints / 2 - 2);
            int i = 0;

            // one-half of the hemisphere - left side
            anIconPoints[0] = aStartX;
            anIconPoints[1] = aStartY;

            for (i = 2; i < numIconPoints - 2; i += 2) {
                float y = aStartY + (i / 2) * aStepSize;
                // Places the point on a half circle bulging right from the left edge. The abs
                // keeps rounding at the two ends, where the distance from the middle equals the
                // radius, from passing a small negative value to sqrt and producing NaN.
                float x = aStartX + (float) Math.sqrt(Math.abs(aRadiusSq - (y - aMidY) * (y - aMidY)));

                anIconPoints[i] = x;
                anIconPoints[i + 1] = y;
            }

            // close the object
            anIconPoints[i++] = anIconPoints[0];
            // Returning to the first point closes the shape with a straight edge down the left
            // side, giving a filled half disc.
            anIconPoints[i++] = anIconPoints[1];

        } else if (theIndicator.getViewType() == BTOUtilities.IndicatorViewType.CC) {
            float aStartX = aX + aOffset;
            float aEndX = aX + aSizeX - aOffset;
            // The CC icon starts on the bottom edge of the drawing area, and the y below
            // subtracts, so its half circle bulges upward.
            float aStartY = aY + aSizeX - aOffset;
            float aMidX = 0.5F * (aStartX + aEndX);

            float aStepSize = (aEndX - aStartX) / (numIconPoints / 2 - 2);
            int i = 0;

            // one-half of the frustrum - abdomen side
            anIconPoints[0] = aStartX;
            anIconPoints[1] = aStartY;

            for (i = 2; i < numIconPoints - 2; i += 2) {
                float x = aStartX + (i / 2) * aStepSize;
                // Same half-circle formula as the ML branch with x and y swapped; the closing
                // point draws the flat edge along the bottom.
                float y = aStartY - (float) Math.sqrt(Math.abs(aRadiusSq - (x - aMidX) * (x - aMidX)));

                anIconPoints[i] = x;
                anIconPoints[i + 1] = y;
            }

            // close the object
            anIconPoints[i++] = anIconPoints[0];
            anIconPoints[i++] = anIconPoints[1];
        }

        aGraphicObject.setGraphicData(anIconPoints);
        aGraphicObjectList.add(aGraphicObject);

        // Add a square around the drawing area, or just its bottom edge without an offset.
        aGraphicObject = new PolylineGraphicObject();
        aGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);

        // With aOffset set to 0 above, the else branch runs and writes one segment along the
        // bottom of the drawing area, separating it from the slice number band.
        if (aOffset != 0) {
            float d = aOffset;

            aGraphicObject.setGraphicData(new float[] { aX + d, aY + d, aX + aSizeX - d, aY + d, aX + aSizeX - d,
                    aY + aSizeX - d, aX + d, aY + aSizeX - d, aX + d, aY + d });
        } else {
            aGraphicObject.setGraphicData(new float[] { aX, aY + aSizeX, aX + aSizeX, aY + aSizeX });
        }

        aGraphicObjectList.add(aGraphicObject);

        // Add the slice indicator within the drawing area.

        aGraphicObject = new PolylineGraphicObject();

        aGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);

        float aDwgAreaSize = aSizeX - 2 * aOffset;
        // Example with aDwgAreaSize 0.07: the bar is inset 0.0049 from each side and kept at least
        // 0.0007 from the ends of the drawing area.
        float aInset = .07F * aDwgAreaSize; // inset left/right
        float aMinSeparation = 0.01F * aSizeX;
        // Slice thickness is scaled by the drawing-area size, so a thickness of 1 would span the
        // whole area; 0.2 gives a half thickness of 0.007.
        float aHalfThickness = (float) theIndicator.getSliceThickness() * aDwgAreaSize / 2;

        // In ML view the bar is horizontal and moves down with the slice position; in CC view it
        // is vertical and moves right.
        if (theIndicator.getViewType() == BTOUtilities.IndicatorViewType.ML) {
            // A slice position of 0.5 puts the bar centre at aY + 0.035, the middle of the drawing
            // area.
            float aCenterY = aY + aOffset + (float) theIndicator.getSlicePosition() * (aDwgAreaSize);
            float aLeft = aX + aOffset + aInset;
            float aRight = aX + aSizeX - aOffset - aInset;
            float aTop = aCenterY - aHalfThickness;
            float aBot = aCenterY + aHalfThickness;

            // Clamps the bar inside the drawing area. Example: position 0 with half thickness
            // 0.007 gives a top of aY - 0.007, which is raised to aY + 0.0007.
            if (aTop < (aY + aOffset + aMinSeparation)) {
                aTop = aY + aOffset + aMinSeparation;
            }
            if (aBot > (aY + aSizeX - aOffset - aMinSeparation)) {
                aBot = aY + aSizeX - aOffset - aMinSeparation;
            }

            aGraphicObject.setGraphicData(new float[] { aLeft, aTop, aRight, aTop, aRight, aBot, aLeft, aBot, aLeft,
                    aTop });
        } else if (theIndicator.getViewType() == BTOUtilities.IndicatorViewType.CC) {
            float aCenterX = aX + aOffset + (float) theIndicator.getSlicePosition() * (aDwgAreaSize);
            float aTop = aY + aOffset + aInset;
            float aBot = aY + aSizeX - aOffset - aInset;
            float aLeft = aCenterX - aHalfThickness;
            float aRight = aCenterX + aHalfThickness;

            // Same clamping as the ML branch, applied to the left and right edges of the vertical
            // bar.
            if (aLeft < (aX + aOffset + aMinSeparation)) {
                aLeft = aX + aOffset + aMinSeparation;
            }
            if (aRight > (aX + aSizeX - aOffset - aMinSeparation)) {
                aRight = aX + aSizeX - aOffset - aMinSeparation;
            }

            aGraphicObject.setGraphicData(new float[] { aLeft, aTop, aRight, aTop, aRight, aBot, aLeft, aBot, aLeft,
                    aTop });
        }

        aGraphicObjectList.add(aGraphicObject);

        // Add "H" or "L" at desired positions
        float aTextSize = 0.072F * aDwgAreaSize;

        // Each glyph is aTextSize wide and twice that tall (0.00504 by 0.01008 here); ML puts an
        // "H" near the top right, CC an "L" near the top left.
        if (theIndicator.getViewType() == BTOUtilities.IndicatorViewType.ML) {
            float aL = aX + aOffset + .8F * aDwgAreaSize;
            float aT = aY + aOffset + .1F * aDwgAreaSize;

            aGraphicObjectList.add(getCharacterAsGraphicObject('H', aL, aT, aTextSize, null));
        } else if (theIndicator.getViewType() == BTOUtilities.IndicatorViewType.CC) {
            float aL = aX + aOffset + .1F * aDwgAreaSize;
            float aT = aY + aOffset + .1F * aDwgAreaSize;

            aGraphicObjectList.add(getCharacterAsGraphicObject('L', aL, aT, aTextSize, null));
        }

        // Add the slice number string at the bottom.

        Rectangle2D aStringBBox = new Rectangle2D.Float();
        // The string is first laid out at 0,0 so its measured box can be used to centre it, and it
        // is then moved into place by shiftGraphicObjects.
        List<GraphicObject> aObjectsForSliceNumString = getStringAsGraphicObjects(
                theIndicator.getSliceNumberString(), 0, 0, aTextSize, aStringBBox);

        // Centres the string across the indicator; a string wider than the indicator is aligned to
        // its left edge instead, because of the max with 0.
        float aStringX = aX + (float) Math.max(0.0, (aSizeX - aStringBBox.getWidth()) / 2);
        // Centres the string vertically in the lower band. Example: band 0.021, digit height
        // 0.01008, spare 0.01092, so the top lands at aY + 0.091 - 0.01008 - 0.00546 = aY +
        // 0.07546.
        float aStringY = aY + aSizeY - (float) aStringBBox.getHeight()
                - (float) Math.max(0.0, (aSizeY - aSizeX - aStringBBox.getHeight()) / 2);

        // Adds the offset to every x,y pair in the arrays returned by each object's
        // getGraphicData.
        shiftGraphicObjects(aObjectsForSliceNumString, aStringX, aStringY);
        aGraphicObjectList.addAll(aObjectsForSliceNumString);

        return aGraphicObjectList.toArray(new GraphicObject[aGraphicObjectList.size()]);
    }

    /** Returns the input string represented as one or more PolyLineGraphicObjects. */
    private static List<GraphicObject> getStringAsGraphicObjects(String theString, float theOriginX, float theOriginY,
            float theCharSize, Rectangle2D theBBox) {

        List<GraphicObject> aResult = new ArrayList<GraphicObject>();
        // The gap between drawn characters is half a character width.
        float aCharSpacing = theCharSize / 2;
        Rectangle2D aStringBBox = null;
        float aLocationX = theOriginX;
        float aLocationY = theOriginY;

        for (char aChar : theString.toCharArray()) {
            Rectangle2D aCharBBox = new Rectangle2D.Float();
            GraphicObject aCharObject = getCharacterAsGraphicObject(aChar, aLocationX, aLocationY, theCharSize,
                    aCharBBox);

            // Characters drawn with no points, such as a space, are left out of the result and get
            // no extra gap, but their box width still moves the next character along.
            if (aCharObject.getGraphicData().length > 0) {
                aResult.add(aCharObject);
                aLocationX += aCharSpacing;
            }

            // Example for "12" with size s: "1" is placed at 0 and is 0.2s wide, so "2" starts at
            // 0.5s + 0.2s = 0.7s.
            aLocationX += aCharBBox.getWidth();

            // The string's box is the union of every character's box, including those of blank
            // characters.
            aStringBBox = aStringBBox == null ? aCharBBox : aStringBBox.createUnion(aCharBBox);
        }

        if (theBBox != null) {
            theBBox.setRect(aStringBBox);
        }

        return aResult;
    }

    /** Returns the input character represented as a PolyLineGraphicObject. */
    private static GraphicObject getCharacterAsGraphicObject(char theCharacter, float theOriginX, float theOriginY,
            float theCharSize, Rectangle2D theBBox) {
        GraphicObject aGraphicObject = new PolylineGraphicObject();

        aGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);

        float aL = theOriginX;
        float aT = theOriginY;
        float aS = theCharSize;

        // Glyphs sit in a box aS wide and 2aS tall with y growing downward from the top-left
        // origin. Each glyph is one polyline, so strokes that would need a pen lift retrace part
        // of the path, as the "8" and "H" do.
        switch (theCharacter) {
        // ========================== NUMBERS ============================

        case ('0'):
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL + aS, aT, aL + aS, aT + 2 * aS, aL, aT + 2 * aS,
                    aL, aT });
            break;
        case ('1'):
            aGraphicObject.setGraphicData(new float[] { aL, aT + .4F * aS, aL + .2F * aS, aT, aL + .2F * aS,
                    aT + 2 * aS });
            break;
        case ('2'):
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL + aS, aT, aL + aS, aT + aS, aL, aT + aS, aL,
                    aT + 2 * aS, aL + aS, aT + 2 * aS });
            break;
        case ('3'):
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL + aS, aT, aL + aS, aT + aS, aL, aT + aS, aL + aS,
                    aT + aS, aL + aS, aT + 2 * aS, aL, aT + 2 * aS });
            break;
        case ('4'):
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL, aT + aS, aL + aS, aT + aS, aL + aS, aT, aL + aS,
                    aT + 2 * aS });
            break;
        case ('5'):
            aGraphicObject.setGraphicData(new float[] { aL + aS, aT, aL, aT, aL, aT + aS, aL + aS, aT + aS, aL + aS,
                    aT + 2 * aS, aL, aT + 2 * aS });
            break;
        case ('6'):
            aGraphicObject.setGraphicData(new float[] { aL + aS, aT, aL, aT, aL, aT + aS, aL + aS, aT + aS, aL + aS,
                    aT + 2 * aS, aL, aT + 2 * aS, aL, aT + aS });
            break;
        case ('7'):
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL + aS, aT, aL + aS, aT + 2 * aS });
            break;
        case ('8'):
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL + aS, aT, aL + aS, aT + 2 * aS, aL, aT + 2 * aS,
                    aL, aT, aL, aT + aS, aL + aS, aT + aS });
            break;
        case ('9'):
            aGraphicObject.setGraphicData(new float[] { aL + aS, aT + aS, aL, aT + aS, aL, aT, aL + aS, aT, aL + aS,
                    aT + 2 * aS, aL, aT + 2 * aS });
            break;

        // ========================== LETTERS ============================

        case ('L'):
            // "L" is 1.5aS wide, wider than the other glyphs.
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL, aT + 2 * aS, aL + 1.5F * aS, aT + 2 * aS });
            break;
        case ('H'):
            aGraphicObject.setGraphicData(new float[] { aL, aT, aL, aT + 2 * aS, aL, aT + aS, aL + aS, aT + aS,
                    aL + aS, aT, aL + aS, aT + 2 * aS });
            break;
        case ('F'):
            aGraphicObject.setGraphicData(new float[] { aL + aS, aT, aL, aT, aL, aT + aS, aL + aS, aT + aS, aL,
                    aT + aS, aL, aT + 2 * aS });
            break;
        case ('R'):
            aGraphicObject.setGraphicData(new float[] { aL, aT + 2 * aS, aL, aT, aL + .67F * aS, aT, aL + aS,
                    aT + .33F * aS, aL + aS, aT + .67F * aS, aL + .67F * aS, aT + aS, aL, aT + aS, aL + .67F * aS,
                    aT + aS, aL + aS, aT + 2 * aS });
            break;

        // ========================= MISCELLANEOUS =======================

        case ('/'):
            aGraphicObject.setGraphicData(new float[] { aL + aS, aT, aL, aT + 2 * aS });
            break;

        case (' '): // Space character results in a PolyLineGraphicObject with no points.
            aGraphicObject.setGraphicData(new float[0]);
            break;

        default: // Unsupported characters result in a GraphicObject with no points.
            itsLogger.error("Unsupported character passed to getCharacterAsGraphicObject: " + theCharacter);
            aGraphicObject.setGraphicData(new float[0]);
            break;
        }

        if (theBBox != null) {
            if (aGraphicObject.getGraphicData().length == 0) { // objects with no points need special treatment
                // A blank character gets a box half a character wide and full height, so
                // getStringAsGraphicObjects still leaves room for it.
                theBBox.setRect(aL, aT, aS / 2, 2 * aS);
            } else {
                // The extreme start values make the first point replace all four bounds.
                float aMinX = Float.MAX_VALUE;
                float aMinY = Float.MAX_VALUE;
                float aMaxX = -Float.MAX_VALUE;
                float aMaxY = -Float.MAX_VALUE;

                float[] aPoints = aGraphicObject.getGraphicData();

                // Points are read as x,y pairs; the length - 1 bound means a trailing odd value is
                // never read.
                for (int i = 0; i < aPoints.length - 1; i += 2) {
                    float x = aPoints[i];
                    float y = aPoints[i + 1];

                    if (x < aMinX) {
                        aMinX = x;
                    }
                    if (y < aMinY) {
                        aMinY = y;
                    }
                    if (x > aMaxX) {
                        aMaxX = x;
                    }
                    if (y > aMaxY) {
                        aMaxY = y;
                    }
                }

                // The box is the tight bounds of the points, so a glyph like "1" (0.2aS wide) is
                // narrower than its nominal cell.
                theBBox.setRect(aMinX, aMinY, aMaxX - aMinX, aMaxY - aMinY);
            }
        }

        return aGraphicObject;
    }

    /** Shift all the points contained by the input list of GraphicObjects the distance indicated. */
    private static void shiftGraphicObjects(List<GraphicObject> theGraphicObjects, float theShiftX, float theShiftY) {
        // A null list does nothing, and null objects or null point arrays inside it are skipped.
        if (theGraphicObjects == null) {
            return;
        }

        for (GraphicObject aGraphicObject : theGraphicObjects) {
            if (aGraphicObject != null) {
                float[] aGraphicData = aGraphicObject.getGraphicData();

                if (aGraphicData != null) {
                    // Only complete x,y pairs are shifted; a trailing odd value is left as is.
                    for (int i = 0; i < aGraphicData.length - 1; i += 2) {
                        aGraphicData[i] += theShiftX;
                        aGraphicData[i + 1] += theShiftY;
                    }
                }
            }
        }
    }
}
