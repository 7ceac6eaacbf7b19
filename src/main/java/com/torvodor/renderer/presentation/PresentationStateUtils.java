package com.torvodor.renderer.presentation;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.PixelAspectRatio;
import com.torvodor.util.PixelSpacing;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.AnnotationEdit;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * A utility class for the PresentationState instance
 */
public class PresentationStateUtils {

    /** SOP class UIDs for which calibration is not allowed */
    private static final String SOP_CLASS_UID_CT = "1.2.840.10008.5.1.4.1.1.2";
    private static final String SOP_CLASS_UID_MR = "1.2.840.10008.5.1.4.1.1.4";
    private static final String SOP_CLASS_UID_NM = "1.2.840.10008.5.1.4.1.1.20";
    private static final String SOP_CLASS_UID_PET = "1.2.840.10008.5.1.4.1.1.128";
    private static final String SOP_CLASS_UID_ENHANCED_PET = "1.2.840.10008.5.1.4.1.1.130";
    /**
     * Kept as a double so that thePointIndex / NUMBER_OF_POINTS_IN_ELLIPSE in getIndexedPoint
     * divides in floating point. Index 1 gives 0.125 of a turn, not 0.
     */
    private static final double NUMBER_OF_POINTS_IN_ELLIPSE = 8.0;
    private static Logger itsLogger = Logger.getLogger(PresentationStateUtils.class);

    /**
     * Returns true when the distance from theCurrentPoint to the segment theStart-theEnd is
     * strictly below theTolerance. Inside the segment's span the perpendicular distance is used;
     * beyond either end, the distance to the nearer endpoint. Example: segment (0,0)-(10,0) and
     * point (5,3) give a perpendicular distance of 3, so tolerance 3 fails and tolerance 4 passes.
     */
    public static boolean isLineSelected(Point theCurrentPoint, Point theStart, Point theEnd,
            int theTolerance) {
        double x1 = theStart.x;
        double y1 = theStart.y;

        double x2 = theEnd.x;
        double y2 = theEnd.y;

        double xc = theCurrentPoint.x;
        double yc = theCurrentPoint.y;

        double dist = 0.0;

        // Perpendicular distance
        double perp_dist = 0.0;
        // Distance from (x2,y2) to (xc,yc)
        double end_dist = 0.0;
        // Distance from (x1,y1) to (xc,yc)
        double start_dist = 0.0;
        // Distance from (x1,y1) to (x2,y2)
        double line_length = 0.0;
        // Angle between start_dist and line_length
        double alpha = 0.0;

        // end_dist, start_dist and line_length are the three sides of the triangle formed by end,
        // start and current point. The angle at the start point comes from the law of cosines.
        end_dist = Math
                .sqrt((((xc - x2) * (xc - x2)) + ((yc - y2) * (yc - y2))));
        start_dist = Math
                .sqrt((((xc - x1) * (xc - x1)) + ((yc - y1) * (yc - y1))));
        line_length = Math
                .sqrt((((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2))));

        // Skips the division when the current point sits on the start point or the segment has no
        // length. alpha then stays 0. With the point on the start, dist becomes 0 and the point is
        // selected. With a zero-length segment, the endpoint distance is used.
        if ((2 * start_dist * line_length) >= 0.001) {
            // If rounding pushes the cosine just outside [-1, 1], acos returns NaN. The test below
            // then fails and the nearer endpoint distance is used instead of perp_dist.
            alpha = Math.acos((((start_dist * start_dist) + (line_length * line_length)) - (end_dist * end_dist))
                    / (2 * start_dist * line_length));
            perp_dist = Math.abs(Math.sin(alpha) * start_dist);
        } else {
            perp_dist = 0.0;
        }

        // The perpendicular foot lies on the segment only when the angle at the start is at most
        // 90 degrees and its projection (cos(alpha) * start_dist) does not exceed the segment length.
        // Otherwise the closer of the two endpoints decides.
        if (!((Math.abs(alpha) <= (Math.PI / 2)) && (line_length >= Math.abs(Math.cos(alpha) * start_dist)))) {
            if (end_dist < start_dist) {
                dist = end_dist;
            } else {
                dist = start_dist;
            }
        } else {
            dist = perp_dist;
        }
        // The comparison is strict, so a tolerance of 1 accepts only points less than one unit
        // from the segment.
        float distance = theTolerance;
        if (Math.abs(dist) < distance) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Check if the click is on the line
     * 
     * @param theCurrentPoint
     * @param theStart
     * @param theEnd
     * @return boolean
     */
    public static boolean isLineSelected(Point theCurrentPoint, Point theStart, Point theEnd) {

        // Checked first with a tight tolerance of 1 along the whole segment. Next come a short
        // diagonal from (x-3,y-3) to (x+3,y+3) through each endpoint, each with tolerance 5. This
        // makes the endpoints a larger hit target than the middle of the line.
        if (isLineSelected(theCurrentPoint, theStart, theEnd, 1)) {
            return true;
        } else if (isLineSelected(theCurrentPoint, new Point(theStart.x - 3, theStart.y - 3),
                new Point(theStart.x + 3, theStart.y + 3), 5)) {
            return true;
        } else if (isLineSelected(theCurrentPoint, new Point(theEnd.x - 3, theEnd.y - 3),
                new Point(theEnd.x + 3, theEnd.y + 3), 5)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLineSelectedUsingJava2D(Point theCurrentPoint, Point theStart,
            Point theEnd, double theZoomFactor) {

        // The tolerance shrinks as zoom grows. At zoom 2.0 the hit square is 2.5 units on each
        // side of the point (5 wide). At zoom 0.5 it is 10 on each side. A zoom of 0 gives an
        // infinite tolerance.
        double aTolerance = 5.0 / theZoomFactor;
        Rectangle2D.Double aRect = new Rectangle2D.Double(theCurrentPoint.x - aTolerance,
                theCurrentPoint.y - aTolerance, aTolerance * 2, aTolerance * 2);
        Line2D.Double aLine2D = new Line2D.Double();
        aLine2D.setLine(theStart, theEnd);
        // Line2D.intersects tests the finite segment, not the infinite line through the two
        // points.
        return (aLine2D.intersects(aRect));
    }

    /**
     * Returns true if the photometric interpretation of the object is MONOCHROME1.
     */
    public static boolean isPhotometricInterpretationMonoChrome1(
            DICOMDataObjectProxy theDicomObject) {

        // Returns false for a null object, for a missing value and when reading fails; a failure
        // is also logged. The comparison ignores case.
        boolean isMonochrome1Type = false;

        if (theDicomObject != null) {
            try {
                String anImageType = theDicomObject.getString("PhotometricInterpretation");
                if ((anImageType != null)
                        && anImageType
                                .equalsIgnoreCase(Renderable.PhotometricInterpretationType.MONOCHROME1
                                        .toString())) {
                    isMonochrome1Type = true;
                }

            } catch (DICOMProxyException anException) {
                itsLogger
                        .error("Exception occured while getting Photometric Interpretation",
                                anException);
            }
        }

        return isMonochrome1Type;
    }

    /**
     * Returns true if the photometric interpretation of the object is RGB.
     */
    public static boolean isPhotometricInterpretationRgb(DICOMDataObjectProxy theDicomObject) {

        // Same rules as the MONOCHROME1 check: null object, missing value or read failure all give
        // false.
        boolean isRgbType = false;

        if (theDicomObject != null) {
            try {
                String anImageType = theDicomObject.getString("PhotometricInterpretation");
                if ((anImageType != null)
                        && anImageType.equalsIgnoreCase(Renderable.PhotometricInterpretationType.RGB
                                .toString())) {
                    isRgbType = true;
                }

            } catch (DICOMProxyException anException) {
                itsLogger
                        .error("Exception occured while getting Photometric Interpretation",
                                anException);
            }
        }

        return isRgbType;
    }

    /**
     * Check if the click is on the label
     * 
     * @param currentPoint
     * @return boolean
     */
    public static boolean isLabelSelected(ImageWindow iw, Point currentPoint, Rectangle theRect) {
        // currentPoint is converted to screen coordinates before the test, so theRect must already
        // be in screen coordinates. A null rectangle gives false.
        if (theRect != null) {
            Rectangle scLabelRect = theRect;

            if (scLabelRect.contains(getPointInScreenCoordinates(iw, currentPoint)))
                return true;
        }
        return false;
    }

    /**
     * Check if the click is on the Point
     * 
     * @param currentPoint
     * @param pointToCheck point to be checked, in screen coordinates
     * @return boolean
     */
    public static boolean isPointSelected(ImageWindow iw, Point currentPoint, Point pointToCheck) {
        return isPointSelected(iw, currentPoint, pointToCheck, 5);
    }

    /**
     * Hit area is a square of side 2 * tolerance centred on pointToCheck. Rectangle.contains
     * includes the left and top edges but not the right and bottom ones. Example: tolerance 5
     * around (100,100) accepts x from 95 to 104. currentPoint is converted to screen coordinates
     * first.
     */
    public static boolean isPointSelected(ImageWindow iw, Point currentPoint, Point pointToCheck,
            int tolerance) {
        Point start = getPointInScreenCoordinates(iw, currentPoint);
        Point end = pointToCheck;
        int rectangleDimension = tolerance * 2;
        Rectangle scLabelRect = new Rectangle(end.x - tolerance, end.y - tolerance,
                rectangleDimension, rectangleDimension);
        if (scLabelRect.contains(start))
            return true;
        else
            return false;
    }

    public static Point getPointInImageCoordinates(ImageWindow iw, Point point) {
        Point aPoint = null;
        // Without a window or a presentation state, the same Point object is returned unconverted.
        if ((null != iw) && (null != iw.getPresentationState())) {
            aPoint = getPointInImageCoordinates(iw.getPresentationState(), iw.getBounds(), point);
        } else {
            aPoint = point;
        }

        return aPoint;
    }

    /**
     * iopss must not be null. The screen point is taken to image coordinates first, and then to
     * patient space through the image plane geometry.
     */
    public static Point3d getPointInPatientCoordinates(ImageWindow iw,
            ImageOrientationPositionSpacingAndSize iopss, Point point) {
        Point aPointInImageCordinates = getPointInImageCoordinates(iw, point);
        Point3d aPointInPatientCoordinates = iopss.getImagePositionRelativeToPatient(
                aPointInImageCordinates.x, aPointInImageCordinates.y).getPosition();
        return aPointInPatientCoordinates;
    }

    /**
     * Performs checking to see if the ActiveImageWindow and the LinkedImageWindow positions are transposed or not.
     * 
     * @param theActiveImageWindow
     * @param theLinkedImageWindow
     * @return boolean flag
     */
    public static boolean isFlipGlassPosition(ImageWindow theActiveImageWindow,
            ImageWindow theLinkedImageWindow) {

        // Both windows need a presentation state and an image model. When the linked window's
        // laterality is non-null and differs from the active one, a flip is reported if both flip
        // states are equal. Otherwise it is reported if they differ. A null laterality on the
        // linked window counts as the same laterality.
        boolean aActiveFlipHorizontal = theActiveImageWindow.getPresentationState()
                .isFlipHorizontal();
        boolean aFlipHorizontal = theLinkedImageWindow.getPresentationState().isFlipHorizontal();
        String laterality = theLinkedImageWindow.getImageModel().getLaterality(
                theLinkedImageWindow.getImageFrameNumber());
        boolean isFlipNecessary = ((laterality != null) && !laterality
                .equalsIgnoreCase(theActiveImageWindow.getImageModel().getLaterality(
                        theActiveImageWindow.getImageFrameNumber())));
        boolean isFlipImage = false;

        if (isFlipNecessary) {
            if ((!aFlipHorizontal && !aActiveFlipHorizontal)
                    || (aFlipHorizontal && aActiveFlipHorizontal)) {
                isFlipImage = true;
            }

        } else if ((aFlipHorizontal && !aActiveFlipHorizontal)
                || (!aFlipHorizontal && aActiveFlipHorizontal)) {
            isFlipImage = true;
        }
        return isFlipImage;
    }

    /**
     * Mirrored coordinates here are measured against the window size less aGlassSize and 1, not
     * against the image size. Example: width 500, glass 100 and x 50 give anXPoint 349. Rotations
     * other than 90, 180 and 270 leave an unflipped point unchanged.
     */
    public static Point inverseReOrientPoint(Point thePoint, ImageWindow theImageWindow,
            int aGlassSize, int theRotation, boolean isFliped) {
        Point newOrientedPoints = new Point(thePoint.x, thePoint.y);

        int anXPoint = theImageWindow.getWidth() - thePoint.x - (aGlassSize) - 1;

        int aYPoint = theImageWindow.getHeight() - thePoint.y - (aGlassSize) - 1;
        // Convert point to non-rotated, non-flipped.
        if (!isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(thePoint.y, anXPoint);
                    break;
                case 180:
                    newOrientedPoints.setLocation(anXPoint, thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.setLocation(thePoint.y, thePoint.x);
                    break;
            }
        }
        // Only Flipped case.
        if (isFliped && ((theRotation == 0) || (theRotation == 360))) {
            newOrientedPoints.setLocation(anXPoint, thePoint.y);
        }
        // Both Flipped & Rotated cases.
        if (isFliped) {

            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(aYPoint, anXPoint);
                    break;
                case 180:
                    newOrientedPoints.setLocation(anXPoint, thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.setLocation(thePoint.y, thePoint.x);
                    break;
            }
        }
        return newOrientedPoints;
    }

    // For MG reverse orientation IN BTO.
    public static Point inverseReOrientPointInBTO(Point thePoint, ImageWindow theImageWindow,
            int aGlassSize, int theRotation, boolean isFliped) {
        Point newOrientedPoints = new Point(thePoint.x, thePoint.y);

        int anXPoint = theImageWindow.getWidth() - thePoint.x - (aGlassSize) - 1;

        int aYPoint = theImageWindow.getHeight() - thePoint.y - (aGlassSize) - 1;
        // Convert point to non-rotated, non-flipped.
        if (!isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(thePoint.y, anXPoint);
                    break;
                case 180:
                    newOrientedPoints.setLocation(thePoint.x, thePoint.y); // ***this is for mg.
                break;
                case 270:
                    newOrientedPoints.setLocation(thePoint.y, thePoint.x);
                    break;
            }
        }
        // Only Flipped case.
        if (isFliped && ((theRotation == 0) || (theRotation == 360))) {
            newOrientedPoints.setLocation(anXPoint, thePoint.y);
        }
        // Both Flipped & Rotated cases.
        if (isFliped) {

            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(aYPoint, anXPoint);
                    break;
                case 180:
                    newOrientedPoints.setLocation(anXPoint, thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.setLocation(thePoint.y, thePoint.x);
                    break;
            }
        }
        return newOrientedPoints;
    }

    /**
     * Returns point in image coordinates corresponding to the passed point in screen coordinates.
     * 
     * @param point Point
     * @return Point
     */
    public static Point getPointInImageCoordinates(PresentationState ps, Rectangle viewportSize,
            Point point) {

        // A new Point is returned whenever ps and viewportSize are set; otherwise the passed point
        // itself comes back.
        Point aPoint = new Point();
        if ((null != ps) && (null != viewportSize)) {
            PresentationState imageFrameIPS = ps;
            Dimension displaySize = imageFrameIPS.getDisplaySize();
            double zoomFactor = imageFrameIPS.getZoomFactor();
            int rotation = imageFrameIPS.getRotation();
            int imageHeight = displaySize.height;
            double aTopPanY;
            // Pan counts as 0 until the zoom/pan state is initialized.
            int aPanX = imageFrameIPS.getZoomPan().isInitialized() ? imageFrameIPS.getPanX() : 0;
            int aPanY = imageFrameIPS.getZoomPan().isInitialized() ? imageFrameIPS.getPanY() : 0;
            // Top edge of the image in screen pixels. Example: viewport height 600, image height
            // 512, zoom 1.0 and panY 44 give a top of 44. With panX 0, screen (100,144) becomes
            // image (100,100).
            aTopPanY = viewportSize.height - (imageHeight * zoomFactor + aPanY);
            // Rounded to the nearest image pixel, so screen points within half a zoomed pixel of a
            // pixel centre map to the same image point.
            int imageX = (int) Math.round((point.x - aPanX) / zoomFactor);
            int imageY = (int) Math.round((point.y - aTopPanY) / zoomFactor);
            aPoint.setLocation(imageX, imageY);
            // Rotation and flip are undone last, after zoom and pan, using the unrotated display
            // size.
            Point pointIC = inverseReOrientPoint(aPoint, displaySize, rotation, imageFrameIPS
                    .isFlipHorizontal());
            aPoint = pointIC;
        } else
            aPoint = point;
        return aPoint;
    }

    /**
     * Returns point in image coordinates corresponding to the passed point in screen coordinates.
     * 
     * @param point Point
     * @return Point
     */
    public static Point2d getPointInImageCoordinates(ImageWindow iw, Point2d point) {
        if ((null != iw) && (null != iw.getPresentationState())) {
            return getPointInImageCoordinates(iw.getPresentationState(), iw.getBounds(), point);
        }

        return point;
    }

    /**
     * Returns point in image coordinates corresponding to the passed point in screen coordinates.
     * 
     * @param point Point
     * @return Point
     */
    public static Point2d getPointInImageCoordinates(PresentationState ps, Rectangle viewportSize,
            Point2d point) {

        // Same conversion as the Point overload but without rounding, so sub-pixel positions
        // survive.
        Point2d aPoint = null;
        if ((null != ps) && (null != viewportSize)) {
            PresentationState imageFrameIPS = ps;
            double zoomFactor = imageFrameIPS.getZoomFactor();
            Dimension displaySize = imageFrameIPS.getDisplaySize();

            double aTopPanY;
            int aPanX = imageFrameIPS.getZoomPan().isInitialized() ? imageFrameIPS.getPanX() : 0;

            int aPanY = imageFrameIPS.getZoomPan().isInitialized() ? imageFrameIPS.getPanY() : 0;
            aTopPanY = viewportSize.height - (displaySize.height * zoomFactor + aPanY);
            Point2d point2d = new Point2d((point.x - aPanX) / zoomFactor,
                    (point.y - aTopPanY) / zoomFactor);
            Point2d nonRotatedPoints = inverseReOrientPoint(point2d, displaySize, imageFrameIPS
                    .getRotation(), imageFrameIPS.isFlipHorizontal());

            aPoint = nonRotatedPoints;
        } else
            aPoint = point;
        return aPoint;
    }

    /**
     * Returns point in screen coordinates corresponding to the passed point in image coordinates.
     * 
     * @param point Point
     * @return Point
     */
    public static Point getPointInScreenCoordinates(ImageWindow iw, Point point) {

        if ((null != iw) && (null != iw.getPresentationState())) {
            return getPointInScreenCoordinates(iw.getPresentationState(), iw.getBounds(), point);
        }

        return point;
    }

    /**
     * Returns point in screen coordinates corresponding to the passed point in image coordinates.
     * 
     * @param point Point
     * @return Point
     */
    public static Point getPointInScreenCoordinates(PresentationState ps, Rectangle viewportSize,
            Point point) {
        // Exact inverse order of getPointInImageCoordinates: rotate and flip in image space first,
        // then scale and offset. Example: with the numbers used there, image (100,100) maps back
        // to screen (100,144).
        Point pt = new Point();
        if ((null != ps) && (null != viewportSize)) {
            PresentationState imageFrameIPS = ps;
            double zoomFactor = imageFrameIPS.getZoomFactor();
            int angle = imageFrameIPS.getRotation();

            boolean isFliped = imageFrameIPS.isFlipHorizontal();
            Dimension imageDimension = imageFrameIPS.getDisplaySize();
            Point orientedPointInIC = reOrientPoint(point, imageDimension, angle, isFliped);
            double aTopPanY = viewportSize.height - (imageDimension.height * zoomFactor + imageFrameIPS.getPanY());

            // Note that we do NOT divide the panX and panY by the zoom.
            int imageX = (int) Math.round(orientedPointInIC.x * zoomFactor + imageFrameIPS.getPanX());
            int imageY = (int) Math.round((orientedPointInIC.y * zoomFactor) + aTopPanY);
            pt.setLocation(imageX, imageY);

            return pt;
        } else
            return point;
    }

    /**
     * Returns point in screen coordinates adjusted by the pixel spacing correction.
     * 
     * @param point java.awt.Point
     * @return java.awt.Point
     */
    public static Point getScreenCoordinatesPointAdjustedByPixelSpacing(ImageWindow iw, Point point) {
        // Only x is stretched, and the result is truncated toward zero. Example: ratio 1.5 turns x
        // 11 into 16.
        double ratio = getPixelAspectRatio(iw);
        return new Point((int) (point.x * ratio), point.y);
    }

    /**
     * Validates a horizontal border {@code Point} and updates its value if the point is outside of the allowed region.
     * The valid region for horizontal border points is
     * 
     * <pre><tt>theRenderedImageBounds.x + tolerance <= theX <= theRenderedImageBounds.x + theRenderedImageBounds.width
     * - tolerance</tt></pre>
     * 
     * @param pt {@code Point} to be validated
     * @param renderedImageBounds {@code Rectangle} a valid region
     * @param isTopBorder {@code boolean} <code>true</code> when point belongs to the top border of the {@code Rectangle}
     *            , <code>false</code> otherwise
     * @param tolerance <code>int</code> tolerance value: the smallest allowed distance from the border of the
     *            {@code Rectangle} to be treated as valid point
     */
    public static void validateHorizontalBorderPoint(Point pt, Rectangle renderedImageBounds,
            boolean isTopBorder, int tolerance) {
        // The point is changed in place. bottomLeft holds the right edge x and bottomRight the
        // bottom edge y.
        int x = pt.x;
        int y = pt.y;
        int bottomLeft = renderedImageBounds.x + renderedImageBounds.width;
        int bottomRight = renderedImageBounds.y + renderedImageBounds.height;

        if (pt.x < (renderedImageBounds.x + tolerance)) {
            x = (renderedImageBounds.x + tolerance);
        }

        // A horizontal border point is always snapped onto the top or the bottom edge, whatever
        // its current y.
        if (isTopBorder) {
            if (pt.y != renderedImageBounds.y) {
                y = renderedImageBounds.y;
            }
        }
        else {
            if (pt.y != bottomRight) {
                y = bottomRight;
            }
        }

        // The right-hand limit is applied after the left-hand one. If the width is under 2 *
        // tolerance, the point ends at the right limit. Example: bounds (10,20,100,50) with
        // tolerance 5 move x 3 to 15, x 120 to 105, and a bottom-border y to 70.
        if (pt.x > (bottomLeft - tolerance)) {
            x = (bottomLeft - tolerance);
        }

        pt.setLocation(x, y);
    }

    /**
     * Validates a vertical border {@code Point} and updates its value if the point is outside of the allowed region.
     * The valid region for vertical border points is
     * 
     * <pre><tt>theRenderedImageBounds.y + tolerance <= theY <= theRenderedImageBounds.y + theRenderedImageBounds.height
     * - tolerance</tt></pre>
     * 
     * @param pt {@code Point} to be validated
     * @param renderedImageBounds {@code Rectangle} a valid region
     * @param isLeftBorder {@code boolean} <code>true</code> when point belongs to the left border of the
     *            {@code Rectangle} , <code>false</code> otherwise
     * @param tolerance <code>int</code> tolerance value: the smallest allowed distance from the border of the
     *            {@code Rectangle} to be treated as valid point
     */
    public static void validateVerticalBorderPoint(Point pt, Rectangle renderedImageBounds,
            boolean isLeftBorder, int tolerance) {
        // Mirror of validateHorizontalBorderPoint. x is snapped to the left or right edge, and y
        // is kept tolerance away from the top and bottom. The point is changed in place.
        int x = pt.x;
        int y = pt.y;
        int bottomLeft = renderedImageBounds.x + renderedImageBounds.width;
        int bottomRight = renderedImageBounds.y + renderedImageBounds.height;

        if (pt.x != renderedImageBounds.x && isLeftBorder) {
            x = renderedImageBounds.x;
        }
        else {
            if (pt.x != bottomLeft && !isLeftBorder) {
                x = bottomLeft;
            }
        }

        if (pt.y < (renderedImageBounds.y + tolerance)) {
            y = (renderedImageBounds.y + tolerance);
        }

        // Applied last, so a height under 2 * tolerance leaves y at the bottom limit.
        if (pt.y > (bottomRight - tolerance)) {
            y = (bottomRight - tolerance);
        }

        pt.setLocation(x, y);
    }

    /**
     * Validates a {@code Point} and updates its value if the point is outside of the allowed region. The valid region
     * is:
     * 
     * <pre><tt>theRenderedImageBounds.x <= theX <= theRenderedImageBounds.x + theRenderedImageBounds.width</tt>
     * and 
     * <tt>theRenderedImageBounds.y <= theY <= theRenderedImageBounds.y + theRenderedImageBounds.height</tt></pre>
     * 
     * @param pt {@code Point} to be validated
     * @param renderedImageBounds {@code Rectangle} a valid region
     */
    public static void validatePoints(Point pt, Rectangle renderedImageBounds) {
        // Clamps in place, and the far edges are inclusive. x may end equal to x + width, which
        // Rectangle.contains would reject.
        int x = pt.x;
        int y = pt.y;
        int bottomLeft = renderedImageBounds.x + renderedImageBounds.width;
        int bottomRight = renderedImageBounds.y + renderedImageBounds.height;
        if (pt.x < (renderedImageBounds.x)) {
            x = renderedImageBounds.x;
        }

        if (pt.y < (renderedImageBounds.y)) {
            y = renderedImageBounds.y;
        }

        if (pt.x > bottomLeft) {
            x = bottomLeft;
        }

        if (pt.y > bottomRight) {
            y = bottomRight;
        }

        pt.setLocation(x, y);
    }

    /**
     * Checks the valdity of a {@code Point}. The valid region
     * is:
     * 
     * <pre><tt>theRenderedImageBounds.x <= theX <= theRenderedImageBounds.x + theRenderedImageBounds.width</tt>
     * and 
     * <tt>theRenderedImageBounds.y <= theY <= theRenderedImageBounds.y + theRenderedImageBounds.height</tt></pre>
     * 
     * @param thePoint {@code Point} to be validated
     * @param theRenderedImageBounds {@code Rectangle} a valid region
     * @return boolean <code>true</code> if point is in valid region, <code>false</code> otherwise
     */
    public static boolean isValidPoint(Point thePoint, Rectangle theRenderedImageBounds) {
        // Both far edges count as inside, unlike Rectangle.contains.
        int aBottomLeft = theRenderedImageBounds.x + theRenderedImageBounds.width;
        int aBottomRight = theRenderedImageBounds.y + theRenderedImageBounds.height;

        if ((thePoint.x >= (theRenderedImageBounds.x))
                && (thePoint.y >= (theRenderedImageBounds.y)) && (thePoint.x <= aBottomLeft)
                && (thePoint.y <= aBottomRight))
            return true;
        else
            return false;
    }

    /**
     * Validates and updates a {@code Point2d} if it is outsise of the allowed region. The valid region
     * is:
     * 
     * <pre><tt>rectangle.x <= theX <= rectangle.x + rectangle.width</tt>
     * and 
     * <tt>rectangle.y <= theY <= rectangle.y + rectangle.height</tt></pre>
     * 
     * @param thePoint2d {@code Point2d} to be validated
     * @param rectangle {@code Rectangle} a valid region
     */
    public static void validatePoints(Point2d thePoint2d, Rectangle rectangle) {
        // Clamps in place to integer bounds; fractional values that are already inside are kept.
        double x = thePoint2d.x;
        double y = thePoint2d.y;
        int bottomLeft = rectangle.x + rectangle.width;
        int bottomRight = rectangle.y + rectangle.height;

        if (thePoint2d.x < (rectangle.x)) {
            x = rectangle.x;
        }

        if (thePoint2d.y < (rectangle.y)) {
            y = rectangle.y;
        }

        if (thePoint2d.x > bottomLeft) {
            x = bottomLeft;
        }

        if (thePoint2d.y > bottomRight) {
            y = bottomRight;
        }

        thePoint2d.set(x, y);
    }

    public static boolean isAngleSelected(Point currentPoint, Point firstEndPoint,
            Point vertexPoint, Point secondEndPoint, ImageWindow theImageWindow) {

        // The window must have a presentation state. The angle is hit when either of its two legs
        // is.
        double aZoomFactor = theImageWindow.getPresentationState().getZoomFactor();
        return (isLineSelectedUsingJava2D(currentPoint, firstEndPoint, vertexPoint, aZoomFactor) || isLineSelectedUsingJava2D(
                currentPoint, vertexPoint, secondEndPoint, aZoomFactor));
    }

    /**
     * Returns true if both the horizontal and the vertical extent between the two points are non-zero.
     */
    public static boolean isROIMeasurementLargeEnough(Point thePoint1, Point thePoint2) {
        // A drag that is purely horizontal or purely vertical is rejected. Example: (0,0)-(10,0)
        // gives false and (0,0)-(10,1) gives true.
        int aDeltaX = thePoint1.x - thePoint2.x;
        int aDeltaY = thePoint1.y - thePoint2.y;
        return ((Math.abs(aDeltaX) > 0) && (Math.abs(aDeltaY) > 0));
    }

    public static boolean isMeasurementLargeEnough(Point p1, Point p2) {
        int deltax = p1.x - p2.x;
        int deltay = p1.y - p2.y;
        return ((Math.abs(deltax) + Math.abs(deltay) < 6));
    }

    public static Point getClosestPoint(Point2D.Double fromPoint, Point[] points) {
    	// The assert only runs with assertions enabled. Otherwise an empty array throws at
    	// points[0].
    	assert points.length > 0;
    	
    	Point sPoint = points[0];
    	double distance = Point2D.distance(fromPoint.x, fromPoint.y, points[0].x, points[0].y);

    	for (int i = 1; i < points.length; i++) {
    		double d = Point2D.distance(fromPoint.x, fromPoint.y, points[i].x, points[i].y);
    		// Strict comparison, so on a tie the earliest point in the array wins.
    		if (d < distance) {
    			sPoint = points[i];
    			distance = d;
    		}
    	}

    	return sPoint;
    }
    
    public static boolean isEllipseSelected(Point currentPoint, ImageWindow imageWindow,
            Point referencePoint, int width, int height) {
        // The hit zone is a ring extending 5 units on either side of the ellipse outline.
        // referencePoint, width and height are in screen coordinates; currentPoint is converted to
        // them. When width or height is 10 or less, the inner ellipse has no area and contains
        // nothing, so the whole outer ellipse counts as a hit.
        Ellipse2D.Double innerEllipse = new Ellipse2D.Double((referencePoint.x) + 5,
                (referencePoint.y) + 5, width - 10, height - 10);
        Ellipse2D.Double outerEllipse = new Ellipse2D.Double((referencePoint.x) - 5,
                (referencePoint.y) - 5, width + 10, height + 10);

        Point pointInScreenCoordinates = getPointInScreenCoordinates(imageWindow, currentPoint);
        if (outerEllipse.contains(pointInScreenCoordinates)
                && !innerEllipse.contains(pointInScreenCoordinates))
            return true;
        else
            return false;

    }

    /**
     * Returns null for a null state. Width and height are swapped for 90 and 270 rotation.
     * Dimension.setSize(double, double) rounds up: 511 * 1.5 = 766.5 becomes 767.
     */
    public static Dimension getScaledImageSize(PresentationState thePresentationState) {

        if (thePresentationState != null) {
            Dimension scaledImageSize = new Dimension();
            Dimension orginalSizeSize = thePresentationState.getDisplayArea().getSize();
            double zoomFactor = thePresentationState.getZoomFactor();
            if ((thePresentationState.getRotation() == 90)
                    || (thePresentationState.getRotation() == 270)) {
                scaledImageSize.setSize((orginalSizeSize.height * zoomFactor),
                        (orginalSizeSize.width * zoomFactor));
            } else {
                scaledImageSize.setSize((orginalSizeSize.width * zoomFactor),
                        (orginalSizeSize.height * zoomFactor));

            }
            return scaledImageSize;
        }
        return null;
    }

    public static Rectangle getRenderedImageBounds(ImageWindow theImageWindow) {
        if (theImageWindow != null)
            return getRenderedImageBounds(theImageWindow.getPresentationState(), theImageWindow
                    .getBounds());
        return null;
    }

    /**
     * Screen rectangle covered by the zoomed image: x is panX, and y is the top edge derived from
     * the bottom-anchored panY. Returns null when either argument is null.
     */
    public static Rectangle getRenderedImageBounds(PresentationState ps, Rectangle viewportSize) {
        if ((null != ps) && (null != viewportSize)) {
            PresentationState imageFrameIPS = ps;
            if (imageFrameIPS != null) {

                Dimension size = getScaledImageSize(imageFrameIPS);
                short rotation = imageFrameIPS.getRotation();
                int aTopPanY;
                int height = imageFrameIPS.getDisplayArea().height;
                // After a quarter turn, the on-screen height comes from the display area width.
                if (rotation == 90 || rotation == 270)
                    height = imageFrameIPS.getDisplayArea().width;

                // The top edge is truncated toward zero rather than rounded.
                aTopPanY = (int) (viewportSize.height - (height * imageFrameIPS.getZoomFactor() + imageFrameIPS
                        .getPanY()));
                return new Rectangle(imageFrameIPS.getPanX(), aTopPanY, size.width, size.height);
            }
        }
        return null;
    }

    // Converts a point in image coordinates to its rotated/flipped orientation.
    public static Point reOrientPoint(Point thePoint, Dimension theImageDimension, int theRotation,
            boolean isFliped) {
        Point newOrientedPoints = new Point(thePoint.x, thePoint.y);
        int w = theImageDimension.width;
        int h = theImageDimension.height;

        // Only Rotated cases.
        if (!isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(w - thePoint.y, thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.setLocation(w - thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.setLocation(thePoint.y, h - thePoint.x);
                    break;
            }
        }

        // Only Flipped case.
        if (isFliped && (theRotation == 0)) {
            newOrientedPoints.setLocation(w - thePoint.x, thePoint.y);
        }

        // Both Flipped & Rotated cases.
        if (isFliped) {
            // Flip combined with rotation. At 90 the coordinates are transposed: (10,20) becomes
            // (20,10). At 180 only y is mirrored. At 270 both axes are mirrored and swapped.
            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(thePoint.y, thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.setLocation(thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.setLocation(w - thePoint.y, h - thePoint.x);
                    break;
            }
        }
        return newOrientedPoints;
    }

    /**
     * Undoes reOrientPoint. At 90, (x,y) maps to (y, w - x). At 270, (x,y) maps to (h - y, x).
     * Flipped 270 gives (h - y, w - x). Each case is the algebraic inverse of the matching
     * reOrientPoint case.
     */
    public static Point inverseReOrientPoint(Point thePoint, Dimension theImageDimension,
            int theRotation, boolean isFliped) {
        Point newOrientedPoints = new Point(thePoint.x, thePoint.y);
        int w = theImageDimension.width;
        int h = theImageDimension.height;

        // Convert point to non-rotated, non-flipped.
        if (!isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(thePoint.y, w - thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.setLocation(w - thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.setLocation(h - thePoint.y, thePoint.x);
                    break;
            }
        }

        // Only Flipped case.
        if (isFliped && (theRotation == 0)) {
            newOrientedPoints.setLocation(w - thePoint.x, thePoint.y);
        }

        // Both Flipped & Rotated cases.
        if (isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.setLocation(thePoint.y, thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.setLocation(thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.setLocation(h - thePoint.y, w - thePoint.x);
                    break;
            }
        }
        return newOrientedPoints;
    }

    /**
     * Floating-point twin of the Point overload, with the same formulas and the same handled
     * angles.
     */
    public static Point2d inverseReOrientPoint(Point2d thePoint, Dimension theImageDimension,
            int theRotation, boolean isFliped) {
        Point2d newOrientedPoints = new Point2d(thePoint.x, thePoint.y);
        int w = theImageDimension.width;
        int h = theImageDimension.height;

        // Convert point to non-rotated, non-flipped.
        if (!isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.set(thePoint.y, w - thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.set(w - thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.set(h - thePoint.y, thePoint.x);
                    break;
            }
        }

        // Only Flipped case.
        if (isFliped && (theRotation == 0)) {
            newOrientedPoints.set(w - thePoint.x, thePoint.y);
        }

        // Both Flipped & Rotated cases.
        if (isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.set(thePoint.y, thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.set(thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.set(h - thePoint.y, w - thePoint.x);
                    break;
            }
        }
        return newOrientedPoints;
    }

    // Returns true only if every point, moved by the delta, is non-null and inside the rectangle.
    public static boolean isPointsWithInBounds(Point[] pointsToCheck, int deltaX, int deltaY,
            Rectangle rectangle) {
        boolean result = true;
        for (int i = 0; i < pointsToCheck.length; i++)
            if (pointsToCheck[i] != null)
                result = result
                        && isPointWithInBounds(new Point(pointsToCheck[i].x + deltaX,
                                pointsToCheck[i].y + deltaY), rectangle);
            else
                result = false;

        return result;
    }

    public static boolean isPointWithInBounds(Point thePoint, Rectangle bounds) {
        return bounds.contains(thePoint);
    }

    /**
     * Returns point in screen coordinates corresponding to the passed point in image coordinates.
     */
    public static Point2d getPointInScreenCoordinates(ImageWindow window, Point2d point2d) {

        if ((null != window) && (null != window.getPresentationState())) {
            return getPointInScreenCoordinates(window.getPresentationState(), window.getBounds(),
                    point2d);
        }
        return point2d;
    }

    /**
     * Returns point in screen coordinates corresponding to the passed point in image coordinates.
     */
    public static Point2d getPointInScreenCoordinates(PresentationState ps,
            Rectangle viewportSize, Point2d point2d) {
        Point2d pt = new Point2d();
        if ((null != ps) && (null != viewportSize)) {
            PresentationState psState = ps;

            Dimension theImageDimension = psState.getDisplaySize(); // used later
            int theRotation = psState.getRotation(); // used later
            boolean isFliped = psState.isFlipHorizontal(); // used later
            Point2d orientedPointInIC = reOrientPoint(point2d, theImageDimension, theRotation,
                    isFliped);
            int imageHeight = theImageDimension.height;
            int topPanY = (int) (viewportSize.height - (imageHeight * ps.getZoomFactor() + ps
                    .getPanY()));
            double imageX = (orientedPointInIC.x * ps.getZoomFactor()) + ps.getPanX();
            double imageY = (orientedPointInIC.y * ps.getZoomFactor()) + topPanY;
            pt.set(imageX, imageY);
            return pt;
        }

        return point2d;
    }

    // Converts a point in image coordinates to its rotated/flipped orientation.
    public static Point2d reOrientPoint(Point2d thePoint, Dimension theImageDimension,
            int theRotation, boolean isFliped) {
        Point2d newOrientedPoints = new Point2d(thePoint);
        int w = theImageDimension.width;
        int h = theImageDimension.height;

        // Only Rotated cases.
        if (!isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.set(w - thePoint.y, thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.set(w - thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.set(thePoint.y, h - thePoint.x);
                    break;
            }
        }

        // Only Flipped case.
        if (isFliped && (theRotation == 0)) {
            newOrientedPoints.set(w - thePoint.x, thePoint.y);
        }

        // Both Flipped & Rotated cases.
        if (isFliped) {
            switch (theRotation) {
                case 90:
                    newOrientedPoints.set(thePoint.y, thePoint.x);
                    break;
                case 180:
                    newOrientedPoints.set(thePoint.x, h - thePoint.y);
                    break;
                case 270:
                    newOrientedPoints.set(w - thePoint.y, h - thePoint.x);
                    break;
            }

        }
        return newOrientedPoints;
    }

    /**
     * Returns true if the image, zoomed and panned as given, still shows more than 20 pixels in each direction
     * inside the container.
     */
    public static boolean isValidZoomPan(Dimension theImageContainerSize, int theNewPanX,
            int theNewPanY, double theNewZoom, Dimension theImageSize) {
        // The zoomed size is truncated before the overlap test. Example: container 800x600 and a
        // 512x512 image at zoom 1 with panX 780 leave a visible width of 20, which is rejected
        // because more than 20 is required.
        Rectangle aDisplayedArea = displayedAreaInScreenCoordinates(theImageContainerSize,
                theNewPanX, theNewPanY, new Dimension((int) (theImageSize.width * theNewZoom),
                        (int) (theImageSize.height * theNewZoom)));

        // When the rectangles do not overlap, Rectangle.intersection yields a non-positive width
        // or height, which isEmpty reports.
        if (aDisplayedArea == null || aDisplayedArea.isEmpty() || aDisplayedArea.width <= 20
                || aDisplayedArea.height <= 20) {
            return false;
        }

        return true;
    }

    /**
     * Returns the part of the container covered by the panned image, in screen coordinates.
     */
    public static Rectangle displayedAreaInScreenCoordinates(Dimension theImageContainerSize,
            int thePanX, int thePanY, Dimension theImageSize) {
        Rectangle anImageContainerBounds = new Rectangle(0, 0, theImageContainerSize.width,
                theImageContainerSize.height);

        // panY is the gap below the image. Example: container height 600, image height 512 and
        // panY 0 put the image top at 88.
        int aTopPanY = anImageContainerBounds.height - theImageSize.height - thePanY;

        Rectangle anImageBounds = new Rectangle(thePanX, aTopPanY, theImageSize.width,
                theImageSize.height);

        return anImageContainerBounds.intersection(anImageBounds);
    }

    /**
     * Returns rectangle in image coordinates corresponding to the passed rectangle in screen coordinates.
     * 
     * @param rectangle Rectangle
     * @return Rectangle
     */
    public static Rectangle getRectangleInImageCoordinates(ImageWindow iw, Rectangle rectangle) {

        if ((null != iw) && (null != iw.getPresentationState())) {
            return getRectangleInImageCoordinates(iw.getPresentationState(), iw.getBounds(),
                    rectangle);
        }
        return rectangle;
    }

    /**
     * Returns rectangle in image coordinates corresponding to the passed rectangle in screen coordinates.
     * 
     * @param rectangle Rectangle
     * @return Rectangle
     */
    public static Rectangle getRectangleInImageCoordinates(PresentationState ps,
            Rectangle viewportSize, Rectangle rectangle) {

        if ((null != ps) && (null != viewportSize)) {
            PresentationState imageFrameIPS = ps;

            Dimension displaySize = imageFrameIPS.getDisplaySize(); // used
            // later

            double zoomFactor = imageFrameIPS.getZoomFactor(); // used later
            double aTopPanY;
            int imageHeight = displaySize.height;

            aTopPanY = viewportSize.height - (imageHeight * zoomFactor + imageFrameIPS
                    .getPanY());
            // Values are truncated toward zero, not rounded.
            int imageX = (int) ((rectangle.x - imageFrameIPS.getPanX()) / zoomFactor);
            int imageY = (int) ((rectangle.y - aTopPanY) / zoomFactor);
            int imageWidth = (int) (rectangle.width / zoomFactor);
            int imageHeight2 = (int) (rectangle.height / zoomFactor);
            // The passed rectangle is overwritten with the converted bounds; the returned
            // rectangle is a copy of it.
            rectangle.setBounds(imageX, imageY, imageWidth, imageHeight2);

            Rectangle rectangleIC = new Rectangle(rectangle);

            return rectangleIC;
        }
        return rectangle;
    }

    /**
     * Returns rectangle in screen coordinates corresponding to the passed rectangle in image coordinates.
     * 
     * @param rectangle Rectangle
     * @return Rectangle
     */
    public static Rectangle getRectangleInScreenCoordinates(ImageWindow iw, Rectangle rectangle) {

        if ((null != iw) && (null != iw.getPresentationState())) {
            return getRectangleInScreenCoordinates(iw.getPresentationState(), iw.getBounds(),
                    rectangle);
        }
        return rectangle;
    }

    /**
     * Returns rectangle in screen coordinates corresponding to the passed rectangle in image coordinates.
     * 
     * @param rectangle Rectangle
     * @return Rectangle
     */
    public static Rectangle getRectangleInScreenCoordinates(PresentationState ps,
            Rectangle viewportSize, Rectangle rectangle) {
        Rectangle rect = new Rectangle();
        if ((null != ps) && (null != viewportSize)) {
            PresentationState imageFrameIPS = ps;
            double zoomFactor = imageFrameIPS.getZoomFactor();
            int angle = imageFrameIPS.getRotation();
            boolean isFliped = imageFrameIPS.isFlipHorizontal();
            Dimension imageDimension = imageFrameIPS.getDisplaySize();
            // The rectangle is reoriented in image space first, then scaled and offset. Width and
            // height are scaled without the pan and truncated.
            Rectangle orientedRectangleInIC = reOrientRectangle(rectangle, imageDimension, angle,
                    isFliped);

            int topPanY = (int) (viewportSize.height - (imageDimension.height * zoomFactor + imageFrameIPS
                    .getPanY()));

            int imageX = (int) (orientedRectangleInIC.x * zoomFactor + imageFrameIPS.getPanX());
            int imageY = (int) (orientedRectangleInIC.y * zoomFactor) + topPanY;

            int imageWidth = (int) (orientedRectangleInIC.width * zoomFactor);
            int imageHeight = (int) (orientedRectangleInIC.height * zoomFactor);

            rect.setBounds(imageX, imageY, imageWidth, imageHeight);

            return rect;
        }
        return rectangle;
    }

    /**
     * Mirroring works from the far corner (x + width, y + height) so that the result keeps a
     * positive width and height. Example: width and height 512 at 180 turn (10,20,30,40) into
     * (472,452,30,40). At 90 the same rectangle becomes (452,10,40,30), the bounding box of its
     * rotated corners.
     */
    public static Rectangle reOrientRectangle(Rectangle theRectangle, Dimension theImageDimension,
            int theRotation, boolean isFlipped) {
        Rectangle newOrientedRectangle = new Rectangle(theRectangle);
        int w = theImageDimension.width;
        int h = theImageDimension.height;

        // far corner of the rectangle.
        int anUSRegionX1 = theRectangle.x + theRectangle.width;
        int anUSRegionY1 = theRectangle.y + theRectangle.height;

        // Only Rotated cases.
        if (!isFlipped) {
            switch (theRotation) {
                case 90:
                    newOrientedRectangle.setBounds(w - anUSRegionY1, theRectangle.x,
                            theRectangle.height, theRectangle.width);
                    break;
                case 180:
                    newOrientedRectangle.setBounds(w - anUSRegionX1, h - anUSRegionY1,
                            theRectangle.width, theRectangle.height);
                    break;
                case 270:
                    newOrientedRectangle.setBounds(theRectangle.y, h - anUSRegionX1,
                            theRectangle.height, theRectangle.width);
                    break;
            }
        }

        // Only Flipped case.
        if (isFlipped && (theRotation == 0)) {
            newOrientedRectangle.setBounds(w - anUSRegionX1, theRectangle.y, theRectangle.width,
                    theRectangle.height);
        }

        // Both Flipped & Rotated cases.
        if (isFlipped) {
            switch (theRotation) {
                case 90:
                    newOrientedRectangle.setBounds(theRectangle.y, theRectangle.x,
                            theRectangle.height, theRectangle.width);
                    break;
                case 180:
                    newOrientedRectangle.setBounds(theRectangle.x, h - anUSRegionY1,
                            theRectangle.width, theRectangle.height);
                    break;
                case 270:
                    newOrientedRectangle.setBounds(w - anUSRegionY1, h - anUSRegionX1,
                            theRectangle.height, theRectangle.width);
                    break;
            }
        }
        return newOrientedRectangle;
    }

    /**
     * Undoes reOrientRectangle. At 90, with width 512, (452,10,40,30) returns to (10,20,30,40).
     * Only 0, 90, 180 and 270 change the rectangle.
     */
    public static Rectangle inverseReOrientRectangle(Rectangle theRectangle,
            Dimension theImageDimension, int theRotation, boolean isFlipped) {
        Rectangle newOrientedRectangle = new Rectangle(theRectangle);
        int w = theImageDimension.width;
        int h = theImageDimension.height;

        // far corner of the rectangle.
        int anUSRegionX1 = theRectangle.x + theRectangle.width;
        int anUSRegionY1 = theRectangle.y + theRectangle.height;

        // Convert rectangle to non-rotated, non-flipped.
        if (!isFlipped) {
            switch (theRotation) {
                case 90:
                    newOrientedRectangle.setBounds(theRectangle.y, w - anUSRegionX1,
                            theRectangle.height, theRectangle.width);
                    break;
                case 180:
                    newOrientedRectangle.setBounds(w - anUSRegionX1, h - anUSRegionY1,
                            theRectangle.width, theRectangle.height);
                    break;
                case 270:
                    newOrientedRectangle.setBounds(h - anUSRegionY1, theRectangle.x,
                            theRectangle.height, theRectangle.width);
                    break;
            }
        }

        // Only Flipped case.
        if (isFlipped && (theRotation == 0)) {
            newOrientedRectangle.setBounds(w - anUSRegionX1, theRectangle.y, theRectangle.width,
                    theRectangle.height);
        }

        // Both Flipped & Rotated cases.
        if (isFlipped) {
            switch (theRotation) {
                case 90:
                    newOrientedRectangle.setBounds(theRectangle.y, theRectangle.x,
                            theRectangle.height, theRectangle.width);
                    break;
                case 180:
                    newOrientedRectangle.setBounds(theRectangle.x, h - anUSRegionY1,
                            theRectangle.width, theRectangle.height);
                    break;
                case 270:
                    newOrientedRectangle.setBounds(h - anUSRegionY1, w - anUSRegionX1,
                            theRectangle.height, theRectangle.width);
                    break;
            }
        }
        return newOrientedRectangle;
    }

    /**
     * Checks whether both end points of the line, moved by the delta, lie in the active US region.
     */
    public static boolean isPointsInActiveRegion(LineAnnotation selectedLine, int deltaX, int deltaY) {

        // Copies are moved, so the line itself is not changed. The result depends on the shared
        // active US region; when none is set, the answer is false.
        Point newStartPoint = new Point(selectedLine.getStartPoint());
        Point newEndPoint = new Point(selectedLine.getEndPoint());
        newStartPoint.x += deltaX;
        newStartPoint.y += deltaY;
        newEndPoint.x += deltaX;
        newEndPoint.y += deltaY;
        if (isPointInActiveRegion(newStartPoint) && isPointInActiveRegion(newEndPoint))
            return true;
        else
            return false;
    }

    /**
     * Checks whether the current point lies (nearly) on the segment between the start and end points.
     */
    public static boolean isPointsInActiveRegion(Point theStartPoint, Point theEndPoint,
            Point theCurrentPoint) {
        // assuming a,b,&c are lengths of the 3 sides of a triangle.
        double a = theStartPoint.distance(theEndPoint);
        // b + c - a is 0 for a point on the segment and grows as it moves away. Example: segment
        // (0,0)-(10,0) gives about 0.20 for (5,1), accepted, and about 0.77 for (5,2), rejected. A
        // point past an end, such as (11,0), gives 2.
        double b = theEndPoint.distance(theCurrentPoint);
        double c = theCurrentPoint.distance(theStartPoint);
        // if point is in line, then condition is satisfied.
        double difference = -a + b + c;
        if (difference < 0.5)
            return true;
        else
            return false;
    }

    /**
     * Checks only the shared active US region, whatever the image or modality. No region, or a
     * region without bounds, gives false.
     */
    public static boolean isPointInActiveRegion(Point pointInIC) {
        // get Active Region.
        USRegionAnnotation activeUSRegion = AnnotationEdit.getActiveUSRegion();
        if ((activeUSRegion != null) && (activeUSRegion.getBounds()) != null) {
            if (activeUSRegion.getBounds().contains(pointInIC)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the point lies in the active US region of the image. Images without US regions always
     * return true.
     * Caution : the pointInIC is not converted.
     */
    public static boolean isPointInActiveRegion(ImageWindow imageWindow, Point pointInIC) {
        // get the image of the image Window
        boolean aFlagUSImage = false;
        Image image = null;
        if (imageWindow != null) {
            image = imageWindow.getImageModel();
            if (image != null) {
                Series series = image.getOwner();
                if (series != null)
                    aFlagUSImage = ("US".equals(series.getModality()));
            }
        }
        // If the US Region present on the image. If the Region is not present we just return true.
        if (aFlagUSImage && image.getUSRegionsSequence() != null
                && image.getUSRegionsSequence().getItemCount() > 0) {
            // A US image with regions that are hidden in this window accepts no point.
            if (!imageWindow.isUSRegionsVisible()) {
                return false;
            }
       
            USRegionAnnotation activeUSRegion = AnnotationEdit.getActiveUSRegion();
            if ((activeUSRegion != null) && (activeUSRegion.getBounds()) != null) {
                if (activeUSRegion.getBounds().contains(pointInIC)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Check if the click is on the US Region.
     */
    public static boolean isUSRegionSelected(Point currentPoint, Rectangle theRect) {
        // A null rectangle gives false. The right and bottom edges are outside, following
        // Rectangle.contains.
        if ((theRect != null) && theRect.contains(currentPoint))
            return true;

        return false;
    }

    /**
     * Returns true if moving the line's start point by the delta puts it in a US region other than the active one.
     */
    public static boolean isAnnotationRegionChanged(PresentationState imageFrameIPS,
            LineAnnotation selectedLine, int deltaX, int deltaY) {
        Point currentStartPoint = selectedLine.getStartPoint();
        Point newStartPoint = new Point(currentStartPoint);
        newStartPoint.x = newStartPoint.x + deltaX;
        newStartPoint.y = newStartPoint.y + deltaY;

        // The result may be null when the moved point lies in no region.
        USRegionAnnotation aNewStartPointRegion = imageFrameIPS.getSelectedUSRegion(newStartPoint);
        // Not necessarily this point is inside any of the Regions So we can get null hit.
        // New Start point is in IC.

        if (AnnotationEdit.getActiveUSRegion() != aNewStartPointRegion) {
            return true;
        }
        return false;
    }

    public static boolean isCalibrationRequired(ImageWindow theImageWindow) {
        // theImageWindow must not be null. US images with a non-empty US region sequence never
        // need calibration.
        Image anImage = theImageWindow.getImageModel();

        // If US and USRegion sequence exists then do not use calibration.
        if ((anImage != null) && (anImage.getOwner() != null)
                && (null != anImage.getOwner().getModality()) && "US".equals(anImage.getOwner().getModality())
                && (anImage.getUSRegionsSequence() != null)
                && anImage.getUSRegionsSequence().getItemCount() > 0) {
            return false;
        }

        double[] pixelSize = getPixelSpacing(anImage, theImageWindow.getImageFrameNumber());

        // Calibration is required only when no spacing of any kind is found and the image does not
        // use ERMF.
        if ((pixelSize == null) && !anImage.isUseERMF())
            return true;
        return false;
    }

    public static boolean isCalibrationAllowed(ImageWindow theImageWindow) {
        Image anImage = theImageWindow.getImageModel();

        if ((anImage == null) || (anImage.getOwner() == null))
            return false;
        else {
            // Exact matches are checked first, then any CT or MR UID followed by a dot and further
            // components. An image or series that is null gives false.
            String aSOPClassUID = anImage.getSOPClassUID();

            if (aSOPClassUID == null)
                return false;

            // Do not allow calibration for MR, CT, NM and PET images.
            if (aSOPClassUID.equals(SOP_CLASS_UID_CT) || aSOPClassUID.equals(SOP_CLASS_UID_MR)
                    || aSOPClassUID.equals(SOP_CLASS_UID_NM)
                    || aSOPClassUID.equals(SOP_CLASS_UID_PET)
                    || aSOPClassUID.equals(SOP_CLASS_UID_ENHANCED_PET))
                return false;

            if (aSOPClassUID.startsWith(SOP_CLASS_UID_CT + ".")
                    || aSOPClassUID.startsWith(SOP_CLASS_UID_MR + "."))
                return false;

            // return true anyway to support the case of the pixel spacing never having been set.
            return true;
        }
    }

    /**
     * Lookup order: mammography uses only the imager pixel spacing and returns null without it.
     * Planar X-ray uses the imager spacing only when the image pixel spacing is missing.
     * Everything else uses the image pixel spacing. The array holds the PixelSpacing x value, then
     * y.
     */
    public static double[] getPixelSpacing(Image theImage, int theFrameNumber) {
        double[] aPixelSpacing = null;

        if ((theImage != null) && (theImage.getOwner() != null)) {
            // Use the imager pixel spacing rather than the regular pixel spacing
            // when this is an mammogram image.
            if (theImage.isMGSOP(theImage.getSOPClassUID())) {
                PixelSpacing anImagerPixelSpacing = theImage.getImagerPixelSpacing();
                if (anImagerPixelSpacing != null) {
                    aPixelSpacing = new double[] { anImagerPixelSpacing.x, anImagerPixelSpacing.y };
                    return aPixelSpacing;
                }
                return null;
            }

            PixelSpacing anImagePixelSpacing = theImage.getImagePixelSpacing(theFrameNumber);

            if (theImage.isPlanarXRay()) // If we have CR, DX, RF, or XA planar image
            {
                PixelSpacing anImagerPixelSpacing = theImage.getImagerPixelSpacing();

                if ((anImagerPixelSpacing != null) && (anImagePixelSpacing == null)) {
                    aPixelSpacing = new double[] { anImagerPixelSpacing.x, anImagerPixelSpacing.y };

                    return aPixelSpacing;
                }
            }

            if (anImagePixelSpacing != null) {
                aPixelSpacing = new double[] { anImagePixelSpacing.x, anImagePixelSpacing.y };
            }

            return aPixelSpacing;
        }

        return null;
    }
    
    /**
     * Every exception, including a parse failure, is logged and turned into null. A null proxy or
     * an empty value also gives null.
     */
    public static PixelSpacing getImagerPixelSpacing( DICOMDataObjectProxy theDicomDataObjectProxy )
	{	
		try 
		{
			DICOMDataObjectProxy aDDO = theDicomDataObjectProxy;
			if (aDDO == null)
				return null;

			String aValue = aDDO.getString("ImagerPixelSpacing");
			if (StringUtils.isNullOrEmpty(aValue))
				return null;

			return PixelSpacing.parseObject(aValue);
		} catch (Exception anException) {
			itsLogger.error("Exception while getting the imager pixel spacing", anException);
			return null;
		}
	}

    /**
     * Read and parse failures both end in null without logging.
     */
    public static synchronized PixelSpacing getImagePixelSpacing(
            DICOMDataObjectProxy theDicomDataObjectProxy) {
        if (theDicomDataObjectProxy != null) {
            try {
                String aPixelSpacing = theDicomDataObjectProxy.getString("PixelSpacing");
                if (StringUtils.isNullOrEmpty(aPixelSpacing)) {                 
                  return null;
                } else {
                  try {
                      return PixelSpacing.parseObject(aPixelSpacing);
                  } catch (ParseException e) {
                  }                 
                }
            } catch (DICOMProxyException e) {              
            }
        }
        return null;
    }

    /**
     * theImage must not be null. A failed SOP class read is logged, and the lookup continues with
     * an empty class string. The lookup order follows the Image overload.
     */
    public static double[] getPixelSpacing(DICOMDataObjectProxy theImage) {
        double[] aPixelSpacing = null;

        String aSopClass = "";
        try {
            aSopClass = theImage.getString("SOPClassUID");
        } catch (DICOMProxyException exception) {
            itsLogger.error("Exception while getting the SOP class from the native", exception);
        }

        // Use the imager pixel spacing rather than the regular pixel spacing
        // when this is an mammogram image.
        if (DICOMUtils.isMGSOP(aSopClass)) {
            PixelSpacing anImagerPixelSpacing = getImagerPixelSpacing(theImage);
            if (anImagerPixelSpacing != null) {
                aPixelSpacing = new double[] { anImagerPixelSpacing.x, anImagerPixelSpacing.y };
                return aPixelSpacing;
            }
            return null;
        }

        PixelSpacing anImagePixelSpacing = getImagePixelSpacing(theImage);

        if (DICOMUtils.isPlanarXRay(aSopClass)) // If we have CR, DX, RF, or XA planar
        // image
        {
            PixelSpacing anImagerPixelSpacing = getImagerPixelSpacing(theImage);

            if ((anImagerPixelSpacing != null) && (anImagePixelSpacing == null)) {
                aPixelSpacing = new double[] { anImagerPixelSpacing.x, anImagerPixelSpacing.y };

                return aPixelSpacing;
            }
        }

        if (anImagePixelSpacing != null) {
            aPixelSpacing = new double[] { anImagePixelSpacing.x, anImagePixelSpacing.y };
        }

        return aPixelSpacing;
    }

    /**
     * Returns the normalized pixel aspect ratio of the image, or 1.0 if none is known.
     * 
     * @return double
     */
    public static double getPixelAspectRatio(ImageWindow imageWindow) {
        // The window must not be null. A missing image or series gives 1.0. Missing, short or
        // non-positive spacing falls back to the pixel aspect ratio, and then to 1.0.
        Image anImage = imageWindow.getImageModel();
        if ((anImage == null) || (anImage.getOwner() == null))
            return 1.0;

        // get pixel spacing
        double[] pixelSpacing = getPixelSpacing(anImage, imageWindow.getImageFrameNumber());
        // if the spacing is missing or not positive, fall back to the pixel aspect ratio

        if ((pixelSpacing != null) && (pixelSpacing.length == 2) && !(pixelSpacing[0] <= 0.0)
                && !(pixelSpacing[1] <= 0.0)) {
            // Continue
        } else {
            // Try to get it from PixelAspectRatio
            PixelAspectRatio aspectRatio = anImage.getPixelAspectRatio();
            if (aspectRatio != null)
                return aspectRatio.getNormalizedAspectRatio();
            else
                return 1.0;
        }

        // Normalize it first
        return new PixelSpacing(pixelSpacing[1], pixelSpacing[0]).getNormalizedAspectRatio();
    }

    /**
     * Returns the index, from 0 to 7, of the first handle within 5 screen units of
     * thePointToCheck, or -1 when none is hit.
     */
    public static int getROIPointSelectedIndex(ImageWindow theImageWindow, Point theAnchorPoint,
            Point theBoundsPoint, Point thePointToCheck) {
        int aSelectedPointIndex = -1;

        // compare theBoundsPoint with 8 points that should appear along the
        // rubberband
        for (int aPointIndex = 0; aPointIndex < NUMBER_OF_POINTS_IN_ELLIPSE; aPointIndex++) {
            // get next point and create Rect around it.
            Point aIndexedPoint = getIndexedPoint(theImageWindow, theAnchorPoint, theBoundsPoint,
                    aPointIndex);

            // check if the point to check is inside theBoundsPoint
            if (isPointSelected(theImageWindow, thePointToCheck, aIndexedPoint))
                return aPointIndex;
        }

        return aSelectedPointIndex;
    }

    /**
     * Returns the indexed point on the ellipse, used for the ROI hit test.
     */
    public static Point getIndexedPoint(ImageWindow theImageWindow, Point theAnchorPoint,
            Point theBoundsPoint, int thePointIndex) {
        // the diagonal axis of the ellipse is 8 anchor point starts from 0
        // degree.
        double aCenterX = (theBoundsPoint.x - theAnchorPoint.x) / 2.0;
        double aCenterY = (theBoundsPoint.y - theAnchorPoint.y) / 2.0;
        final double SEGMENT_AFFINITY = 0.01; // to find the center of the
        // ellipse
        double aDeltaX = aCenterX + theAnchorPoint.x - SEGMENT_AFFINITY;
        double aDeltaY = aCenterY + theAnchorPoint.y - SEGMENT_AFFINITY;
        final double TWO_PI = 6.28318530717958647694;
        double anAngle = 0, aSinValue = 0, aCosValue = 0;
        Point aPoint = new Point(0, 0);

        anAngle = thePointIndex / NUMBER_OF_POINTS_IN_ELLIPSE * TWO_PI;
        aSinValue = aCenterX * Math.sin(anAngle);
        aCosValue = aCenterY * Math.cos(anAngle);
        aPoint.x = (int) (aDeltaX + aSinValue);
        aPoint.y = (int) (aDeltaY - aCosValue);

        return aPoint;
    }

    /**
     * Determines if the current image's gsps has any cut lines that need to be shown to identify the location
     * of it's reference set in relation to it's current location.
     * @return true or false
     */
    public static boolean hasCutLines(Image theImage, int theImageFrameNumber, ReadOnlyImageSet theReferencedSet) {
        // True on the first referenced frame whose plane crosses this one. An empty set, or a null
        // argument, gives false.
        if ((theImage != null) && (theReferencedSet != null)) {
            for (int imageIndex = 0; imageIndex < theReferencedSet.getImageFrameCount(); imageIndex++) {
                ImageSetElement aImageSetElement = theReferencedSet.getImageSetElement(imageIndex);

                Image aReferencedImage = aImageSetElement.getImage();
                int aReferencedFrameNumber = aImageSetElement.getImageFrameNumber();
                if (hasReferenceLine(theImage, theImageFrameNumber, aReferencedImage,
                        aReferencedFrameNumber))
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks to see if there is a reference to show here in the referenced image.
     * 
     * @return boolean - true if the planes of the two images intersect in a line.
     */
    private static boolean hasReferenceLine(Image theImage, int theImageFrameNumber,
            Image theReferencedImage, int theReferenceFrameNumber) {
        // Only a single-frame current image can produce a line. The frame-of-reference test
        // rejects only when the current series has a UID. Planes count as crossing when their
        // angle is between 30 and 150 degrees inclusive.
        if ((theImage != null) && (theReferencedImage != null)) {
            // If the current image is MF, it can't be the source of a cut
            // line.
            if ((theImage != null) && (theImage.getNumberOfFrames() <= 1)) {
                // If FoR exists and it doesn't match, not a match.
                if ((theImage.getOwner().getFrameOfRefUID() != null)
                        && !theImage.getOwner().getFrameOfRefUID().equals(
                                theReferencedImage.getOwner().getFrameOfRefUID()))
                    return false;

                ImageOrientationPositionSpacingAndSize aCurrentImageOrientationPositionSpacingAndSize = theImage
                        .getImagePlanePositionAndBounds(theImageFrameNumber);
                ImageOrientationPositionSpacingAndSize aReferenceImageOrientationPositionSpacingAndSize = theReferencedImage
                        .getImagePlanePositionAndBounds(theReferenceFrameNumber);

                if ((aCurrentImageOrientationPositionSpacingAndSize != null)
                        && (aReferenceImageOrientationPositionSpacingAndSize != null)) {
                    // If the 2 planes are nearly parallel, no match.
                    double anAngle = aCurrentImageOrientationPositionSpacingAndSize
                            .angleBetween(aReferenceImageOrientationPositionSpacingAndSize);
                    if ((anAngle < 30.0) || (anAngle > 150.0))
                        return false;

                    // Intersect the planes of the current and the reference image.
                    Point2d[] aProjectionLine = aCurrentImageOrientationPositionSpacingAndSize
                            .intersectionLine(aReferenceImageOrientationPositionSpacingAndSize);
                    if (aProjectionLine == null)
                        return false;

                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Compute any cut lines between the input image and all of the images in the input referenced set of images.
     * @param theImage Image - input image we are checking for reference cut lines.
     * @param theImageFrameNumber int - frame within input image we are checking for reference cut lines
     * @param theReferencedSet ReadOnlyImageSet - images that might have relevant cut lines to the input image.
     * @return CutLines - the cut lines found, or null.
     */
    public static CutLines getCutLines(Image theImage, int theImageFrameNumber,
            ReadOnlyImageSet theReferencedSet) {
        // One cut line at most per referenced frame, stored under the referenced image's SOP
        // instance UID. Returns null when no line is found.
        if ((theImage != null) && (theReferencedSet != null)) {
            CutLines aCutLines = new CutLines(theImage, theReferencedSet);
            for (int imageIndex = 0; imageIndex < theReferencedSet.getImageFrameCount(); imageIndex++) {
                ImageSetElement aImageSetElement = theReferencedSet.getImageSetElement(imageIndex);

                Image aReferencedImage = aImageSetElement.getImage();
                int aReferenceFrameNumber = aImageSetElement.getImageFrameNumber();
                CutLineAnnotation aCutLine = getCutLine(theImage, theImageFrameNumber,
                        aReferencedImage, aReferenceFrameNumber);
                if (aCutLine != null) {
                    int aReferencedImageLabelNumber = -1;
                    // The label uses the position of the image's first frame, so all frames of one
                    // referenced image share a label.
                    ImageFrame aReferencedImageFrame = aReferencedImage.getImageFrame(0);
                    aReferencedImageLabelNumber = theReferencedSet
                            .getImageFrameIndex(aReferencedImage,
                                    (aReferencedImageFrame == null ? 0 : aReferencedImageFrame
                                            .getFrameNumber()));

                    // The label is 1-based: position 0 is shown as "1". An image not found in the
                    // set keeps the label "-1".
                    if (aReferencedImageLabelNumber >= 0)
                        aReferencedImageLabelNumber++;

                    aCutLine.setCutLineLabel(String.valueOf(aReferencedImageLabelNumber));
                    aCutLines.addCutLine(aReferencedImage.getServerIndependentSOPInstanceUID(),
                            aCutLine, false);
                }
            }
            if (aCutLines.size() > 0)
                return aCutLines;
            else
                return null;
        }
        return null;
    }

    /**
     * Checks to see if there is a reference to show here in the referenced image.
     * 
     * @return CutLineAnnotation - the cut line or null.
     */
    private static CutLineAnnotation getCutLine(Image theImage, int theImageFrameNumber,
            Image theReferencedImage, int theReferenceFrameNumber) {
        if ((theImage != null) && (theReferencedImage != null)) {
            // If the current image is MF, it can't be the source of a cut
            // line.
            if ((theImage != null) && (theImage.getNumberOfFrames() <= 1)) {
                // If FoR exists and it doesn't match, not a match.
                if ((theImage.getOwner().getFrameOfRefUID() != null)
                        && !theImage.getOwner().getFrameOfRefUID().equals(
                                theReferencedImage.getOwner().getFrameOfRefUID()))
                    return null;

                ImageOrientationPositionSpacingAndSize aCurrentImageOrientationPositionSpacingAndSize = theImage
                        .getImagePlanePositionAndBounds(theImageFrameNumber);
                ImageOrientationPositionSpacingAndSize aReferenceImageOrientationPositionSpacingAndSize = theReferencedImage
                        .getImagePlanePositionAndBounds(theReferenceFrameNumber);

                if ((aCurrentImageOrientationPositionSpacingAndSize != null)
                        && (aReferenceImageOrientationPositionSpacingAndSize != null)) {
                    // If the 2 planes are nearly parallel, no match.
                    double anAngle = aCurrentImageOrientationPositionSpacingAndSize
                            .angleBetween(aReferenceImageOrientationPositionSpacingAndSize);
                    if ((anAngle < 30.0) || (anAngle > 150.0))
                        return null;

                    // Intersect the planes of the current and the reference image.
                    Point2d[] aProjectionLine = aCurrentImageOrientationPositionSpacingAndSize
                            .intersectionLine(aReferenceImageOrientationPositionSpacingAndSize);
                    if (aProjectionLine == null)
                        return null;

                    // Skip cut lines shorter than a tenth of the current image's smallest dimension.
                    Point aLineStart = new Point((int) Math.round(aProjectionLine[0].x),
                            (int) Math.round(aProjectionLine[0].y));
                    Point aLineEnd = new Point((int) Math.round(aProjectionLine[1].x),
                            (int) Math.round(aProjectionLine[1].y));
                    if (aLineStart.distance(aLineEnd) < aCurrentImageOrientationPositionSpacingAndSize
                            .getMinDimension() / 10)
                        return null;

                    CutLineAnnotation aLine = new CutLineAnnotation(aLineStart, aLineEnd, theImage,
                            theReferencedImage);

                    return aLine;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    public static boolean isROIPointSelected(ImageWindow theImageWindow, Point theAnchorPoint,
            Point theBoundsPoint, Point thePointToCheck) {
        if (getROIPointSelectedIndex(theImageWindow, theAnchorPoint, theBoundsPoint,
                thePointToCheck) == -1)
            return false;
        return true;
    }

    /**
     * Moves the input point inside the display area of the image if it lies outside.
     * 
     * @param theImageFrameIPS -
     *            the PresentationState class associated with the selected image.
     * @param thePointInIC -
     *            the point in image coordinates.
     */
    public static void validatePoints(PresentationState theImageFrameIPS, Point thePointInIC) {
        // Clamps to a rectangle at the origin with the display area's size, so the display area's
        // own offset is ignored. The point is changed in place; a null state or area leaves it as
        // it is.
        if (theImageFrameIPS != null) {
            Rectangle aDisplayArea = theImageFrameIPS.getDisplayArea(); // currently only Display Area
            if (aDisplayArea != null) {
                Rectangle anImageSize = new Rectangle(aDisplayArea.getSize());
                if (anImageSize != null) {
                    validatePoints(thePointInIC, anImageSize);
                }
            }

        }
    }

    /**
     * Checks to see if the input point lies inside of the currently viewable bounds of the dicom image.
     * 
     * @param theImageFrameIPS -
     *            the PresentationState class associated with the selected image.
     * @param thePointInIC -
     *            the point in image coordinates.
     * @return boolean - true or false whether the point is valid or not.
     */
    public static boolean isValidPoint(PresentationState theImageFrameIPS, Point thePointInIC) {
        // Uses the same origin-based rectangle as validatePoints, with both far edges inclusive. A
        // null state or area gives false.
        if (theImageFrameIPS != null) {
            Rectangle aDisplayArea = theImageFrameIPS.getDisplayArea(); // currently only Display Area
            if (aDisplayArea != null) {
                Rectangle anImageSize = new Rectangle(aDisplayArea.getSize());
                if (anImageSize != null) {
                    return isValidPoint(thePointInIC, anImageSize);
                }
            }

        }
        return false;
    }

    /**
     * Computes the intersection.
     * 
     * @param theFirstLine the first of the 2 lines to be used.
     * @param theSecondLine the second of the 2 lines to be used.
     */
    public static Point getIntersection(Line2D theFirstLine, Line2D theSecondLine) {
        // Intersects the infinite lines through the two segments, not the segments themselves. The
        // result is truncated toward zero. Example: (0,0)-(10,10) and (0,10)-(10,0) meet at (5,5).
        double x1line1 = theFirstLine.getX1();
        double y1line1 = theFirstLine.getY1();
        double x2line1 = theFirstLine.getX2();
        double y2line1 = theFirstLine.getY2();

        double x1line2 = theSecondLine.getX1();
        double y1line2 = theSecondLine.getY1();
        double x2line2 = theSecondLine.getX2();
        double y2line2 = theSecondLine.getY2();

        // Check the easy ones (if they are the same point.
        if ((x1line1 == x1line2) && (y1line1 == y1line2))
            return new Point((int) x1line1, (int) y1line1);
        if ((x1line1 == x2line2) && (y1line1 == y2line2))
            return new Point((int) x1line1, (int) y1line1);
        if ((x2line1 == x1line2) && (y2line1 == y1line2))
            return new Point((int) x2line1, (int) y2line1);
        if ((x2line1 == x2line2) && (y2line1 == y2line2))
            return new Point((int) x2line1, (int) y2line1);

        // A horizontal first line is not handled.
        double aDYFirstLine = -(y2line1 - y1line1);
        double aDXFirstLine = x2line1 - x1line1;
        if (Math.abs(aDYFirstLine) < 0.00001)
            return null;

        double aDYSecondLine = -(y2line2 - y1line2);
        double aDXSecondLine = x2line2 - x1line2;

        double aCoefficient1 = -(aDYFirstLine * x1line1) - aDXFirstLine * y1line1;
        double aCoefficient2 = -(aDYSecondLine * x1line2) - aDXSecondLine * y1line2;

        return new Point(
                (int) (-(aCoefficient1 * aDXSecondLine - aDXFirstLine * aCoefficient2) / (aDYFirstLine
                        * aDXSecondLine - aDYSecondLine * aDXFirstLine)),
                (int) (-(aDYFirstLine * aCoefficient2 - aDYSecondLine * aCoefficient1) / (aDYFirstLine
                        * aDXSecondLine - aDYSecondLine * aDXFirstLine)));
    }

    /**
     * Determines the points at which the line intersects the rectangle.
     * 
     * @param theLine the line to be used.
     * @param theRectangle the rectangle to be tested.
     */
    public static ArrayList<Point> getIntersectionPoints(Line2D theLine, Rectangle theRectangle) {
        // The rectangle edges are tested in the order top, left, bottom, right. Only points on the
        // rectangle, far edges included, are kept. A corner hit by two edges is kept once because
        // Point.equals compares coordinates.
        int rectangleWidth = theRectangle.width;
        int rectangleHeight = theRectangle.height;
        Line2D.Float line0 = new Line2D.Float(theRectangle.x, theRectangle.y, theRectangle.x
                + rectangleWidth, theRectangle.y);
        Line2D.Float line1 = new Line2D.Float(theRectangle.x, theRectangle.y, theRectangle.x,
                theRectangle.y + rectangleHeight);
        Line2D.Float line2 = new Line2D.Float(theRectangle.x, theRectangle.y + rectangleHeight,
                theRectangle.x + rectangleWidth, theRectangle.y + rectangleHeight);
        Line2D.Float line3 = new Line2D.Float(theRectangle.x + rectangleWidth, theRectangle.y,
                theRectangle.x + rectangleWidth, theRectangle.y + rectangleHeight);

        Point[] intersectionPoints = new Point[4];
        intersectionPoints[0] = getIntersection(theLine, line0);
        intersectionPoints[1] = getIntersection(theLine, line1);
        intersectionPoints[2] = getIntersection(theLine, line2);
        intersectionPoints[3] = getIntersection(theLine, line3);

        ArrayList<Point> validPoints = new ArrayList<Point>();

        for (Point p : intersectionPoints) {
            // getIntersection returns null for a horizontal line
            if ( p != null &&
                 p.x >= theRectangle.x &&
                 p.x <= theRectangle.x + theRectangle.width &&
                 p.y >= theRectangle.y &&
                 p.y <= theRectangle.y + theRectangle.height && 
                ! validPoints.contains(p)) {                            
                validPoints.add(p);
            }
        }

        return validPoints;
    }

    public static Point getIntersectionPointofPerpendicularLineGivenAPoint(
            Point theBaseLineStartPoint, Point theBaseLineEndPoint, Point thePerpendicularLinePoint) {
        // aSlopeOfBaseLine holds -dx/dy, the slope perpendicular to the base.
        // aSlopeOfPerpendicularLine holds the base slope itself. The result is the foot of the
        // perpendicular from thePerpendicularLinePoint. Example: base (0,0)-(10,10) and point
        // (0,10) give (5,5). Horizontal or vertical bases give null.
        double aSlopeOfBaseLine = -1.0F * (theBaseLineEndPoint.x - theBaseLineStartPoint.x) / (theBaseLineEndPoint.y - theBaseLineStartPoint.y);
        
        // checking for 0, infinity or NaN values of slope.
        if ( (Math.abs(aSlopeOfBaseLine) < 0.00001) || Double.isInfinite(aSlopeOfBaseLine) || Double.isNaN(aSlopeOfBaseLine) ) return null;

        double anX1Intercept = (-1 * aSlopeOfBaseLine * thePerpendicularLinePoint.x) + thePerpendicularLinePoint.y;
        double aSlopeOfPerpendicularLine = -1 / aSlopeOfBaseLine;
        double anX2Intercept = (-1 * aSlopeOfPerpendicularLine * theBaseLineStartPoint.x) + theBaseLineStartPoint.y;

        double aPointX = (anX1Intercept - anX2Intercept) / (aSlopeOfPerpendicularLine - aSlopeOfBaseLine);

        double aPointY = (aPointX * aSlopeOfPerpendicularLine) + anX2Intercept;

        return new Point((int) aPointX, (int) aPointY);
    }

    /**
     * Determines coordinates of a point on a line given it's start point, the gradient and length.
     * 
     * @param theStartPoint x value of starting point
     * @param theEndPoint y value of starting point
     * @param theSlope the gradient of the line
     * @param theLength the length between the start point and the point to be
     *            determined
     */
    public static Point getPointGivenSlopeAndLength(double theStartPoint, double theEndPoint,
            double theSlope, double theLength) {
        // theStartPoint and theEndPoint are the x and y of the start point. The method solves the
        // circle of radius theLength around the start against the line y = theSlope * x +
        // intercept. Of the two roots, it returns the one whose y is not above the start on
        // screen. Example: start (0,0), slope 1 and length 3 * sqrt(2) give (3,3). An infinite or
        // NaN slope returns the start point itself.
        if (Double.isInfinite(theSlope) || Double.isNaN(theSlope))
            return new Point((int) (theStartPoint), (int) (theEndPoint));

        double anIntercept = theEndPoint - (theSlope * theStartPoint);

        // Quadratic equation to determine x coordinate.
        double anXConstant = ((theSlope * theSlope) + 1);
        double aYConstant = ((2 * theSlope * anIntercept) - (2 * theStartPoint) - (2 * theEndPoint * theSlope));
        double aConstant = ((theStartPoint * theStartPoint) + (anIntercept * anIntercept)
                - (2 * theEndPoint * anIntercept) + (theEndPoint * theEndPoint)) - (theLength * theLength);
        double aDeterminant = (aYConstant * aYConstant) - (4 * anXConstant * aConstant);
        double aX1 = (-aYConstant + Math.sqrt(aDeterminant)) / (2 * anXConstant);
        double aX2 = (-aYConstant - Math.sqrt(aDeterminant)) / (2 * anXConstant);
        double aY1 = theSlope * aX1 + anIntercept;
        double aY2 = theSlope * aX2 + anIntercept;

        if (aY1 >= theEndPoint)
            return new Point((int) aX1, (int) aY1);
        else
            return new Point((int) aX2, (int) aY2);
    }

    /**
     * Returns true if the SOP class UID is the PET image storage class.
     */
    public static boolean isPetImage(String theSOP_CLASS_UID) {
       
        // Exact match only; enhanced PET and null both give false.
        return SOP_CLASS_UID_PET.equals(theSOP_CLASS_UID);      
    
    }

    /**
     * Takes the number of frames into consideration for supporting QCSpecialTools.
     * @param theImageWindow 
     */
    public static boolean canSupportQCSpecialTools(ImageWindow theImageWindow) {
       
        // Only images with exactly one frame qualify. A null image gives false; the window itself
        // must not be null.
        Image anImage = theImageWindow.getImageModel();
        if (anImage != null) {
            return ((anImage.getNumberOfFrames()) == 1);
        }
        return false;
    }    
}
