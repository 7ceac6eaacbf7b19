package com.torvodor.util;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * This class contains data pertaining to an image that is needed
 * to localize an image relative to other images. It contains information on image size, ImageOrientationRelativeToPatient,
 * and spatial resolution.
 * 
 * It contains method needed to generate:
 * 
 * 1) orthogonal views populated with data matching a source image.
 * 2) the projection of source image boundaries onto another localization image.
 * 
 * 
 * NOTE This code relies heavily on the vecmath package and the Vector3d/Point3d
 * classes in particular.
 */
public class ImageOrientationPositionSpacingAndSize
{
   /**
    * Tolerance, in the units of the compared values, used only by epsilonEquals.
    */
   public static final double EPSILON = 1E-6;

   private final ImageOrientationRelativeToPatient itsImageOrientation;

   private final ImagePositionRelativeToPatient itsImagePosition;

   private final PixelSpacing itsPixelSpacing;

   private final double itsSliceThickness;

   private final int itsRows;

   private final int itsColumns;

   /**
    * Pre-calculated for speed
    */
   private final double itsImageLocation;

   /**
    * Creates an instance from the supplied orientation, position, spacing, thickness and size.
    * 
    * @param theImageOrientationRelativeToPatient of
    * @param theImagePositionRelativeToPatient of
    * @param thePixelSpacing of
    * @param theSliceThickness of
    * @param theRows of
    * @param theColumns of
    */
   public ImageOrientationPositionSpacingAndSize(ImageOrientationRelativeToPatient theImageOrientationRelativeToPatient,
         ImagePositionRelativeToPatient theImagePositionRelativeToPatient,
         PixelSpacing thePixelSpacing, double theSliceThickness, int theRows, int theColumns)
   {
      itsImageOrientation = theImageOrientationRelativeToPatient;
      itsImagePosition = theImagePositionRelativeToPatient;
      itsPixelSpacing = thePixelSpacing;
      itsSliceThickness = theSliceThickness;
      itsRows = theRows;

      // The normal is read before the null checks below so that a null orientation yields a null
      // normal rather than a failed call.
      Vector3d aNormal =
            (theImageOrientationRelativeToPatient == null ? null : theImageOrientationRelativeToPatient.getNormalVector());
      itsColumns = theColumns;

      // Precalculate the image location along the normal vector.
      itsImageLocation =
            (aNormal == null || theImagePositionRelativeToPatient == null || thePixelSpacing == null) ? 0
                  : theImagePositionRelativeToPatient.getX() * aNormal.x + theImagePositionRelativeToPatient.getY() * aNormal.y
                        + theImagePositionRelativeToPatient.getZ() * aNormal.z;
   }

   /**
    * Returns the number of columns in this image.
    * 
    * @return the int
    */
   public int getColumns()
   {
      return itsColumns;
   }

   /**
    * Gets the column length in mm.
    * 
    * @return the column length in mm
    */
   public double getColumnLengthInMM()
   {
      // Rows times row spacing. Example: 512 rows at 0.5 mm gives 256 mm.
      return itsRows * itsPixelSpacing.getRowSpacing();
   }

   /**
    * Angle between.
    * 
    * @param theOrientation the the orientation
    * @return the double
    */
   public double angleBetween(ImageOrientationRelativeToPatient theOrientation)
   {
      return itsImageOrientation.angleBetween(theOrientation);
   }

   /**
    * Angle between.
    * 
    * @param theOther the the other
    * @return the double
    */
   public double angleBetween(ImageOrientationPositionSpacingAndSize theOther)
   {
      return itsImageOrientation.angleBetween(theOther.itsImageOrientation);
   }

   /**
    * Gets the image orientation relative to patient.
    * 
    * @return the image orientation relative to patient
    */
   public ImageOrientationRelativeToPatient getImageOrientationRelativeToPatient()
   {
      return new ImageOrientationRelativeToPatient(itsImageOrientation);
   }

   /**
    * Gets the image position relative to patient.
    * 
    * @return the image position relative to patient
    */
   public ImagePositionRelativeToPatient getImagePositionRelativeToPatient()
   {
      return new ImagePositionRelativeToPatient(itsImagePosition);
   }

   /**
    * Gets the pixel spacing.
    * 
    * @return the pixel spacing
    */
   public PixelSpacing getPixelSpacing()
   {
      return itsPixelSpacing;
   }

   /**
    * Getter for property sliceThickness.
    * 
    * @return Value of property sliceThickness.
    */
   public final double getSliceThickness()
   {
      return itsSliceThickness;
   }

   /**
    * Returns the number of rows in this image.
    * 
    * @return the int
    */
   public int getRows()
   {
      return itsRows;
   }

   /**
    * Gets the row length in mm.
    * 
    * @return the row length in mm
    */
   public double getRowLengthInMM()
   {
      // Columns times column spacing. Example: 256 columns at 0.8 mm gives 204.8 mm.
      return itsColumns * itsPixelSpacing.getColumnSpacing();
   }

   /**
    * Gets the min dimension.
    * 
    * @return the min dimension
    */
   public int getMinDimension()
   {
      // On a tie the row count is returned, which equals the column count.
      return ((itsRows <= itsColumns) ? itsRows : itsColumns);
   }

   /**
    * Project the boundaries of a different image with a different ImageOrientationRelativeToPatient onto this image to determine
    * its 2D projection.
    * Instances must nominally have the same origin position in space for the results to be meaningful. The point at the upper
    * left corner of the source
    * image is therefore rotated by this class' ImageOrientationRelativeToPatient and placed in ImagePositionRelativeToPatient
    * coordinates
    * instead of image coordinates.
    * 
    * @param theSource Source image to be projected onto this image.
    * @return Projected position in image coordinates and pixel dimensions for the four corners of the source image.
    */
   public Point3d[] projection(ImageOrientationPositionSpacingAndSize theSource)
   {
      Vector3d aSourceColumnVector = theSource.itsImageOrientation.getColumnVector();
      Vector3d aSourceRowVector = theSource.itsImageOrientation.getRowVector();
      ImagePositionRelativeToPatient aSourcePosition = theSource.itsImagePosition;

      // use the same origin for each instance
      final Point3d anImagePosition = itsImagePosition.getPosition();

      Point3d anOffset = new Point3d();
      // Top-left
      Point3d aTopLeftCorner = aSourcePosition.getPosition();
      // subtract off the origin
      aTopLeftCorner.sub(anImagePosition);
      // After subtracting this image's position and rotating into its row, column and normal axes,
      // x and y lie in this image's plane and z is the distance off it in mm. Only x and y are
      // then scaled to pixels; z stays in mm.
      aTopLeftCorner = rotatePosition(aTopLeftCorner, itsImageOrientation);
      // Put the position in image coordinates and pixel dimensions
      aTopLeftCorner.x /= itsPixelSpacing.getColumnSpacing();
      aTopLeftCorner.y /= itsPixelSpacing.getRowSpacing();

      // Top-right
      Point3d aTopRightCorner = aSourcePosition.getPosition();
      // anOffset is shared by all corners; each corner overwrites all three components before
      // adding, so no value leaks from one corner to the next.
      anOffset.x = aSourceRowVector.x * theSource.getRowLengthInMM();
      anOffset.y = aSourceRowVector.y * theSource.getRowLengthInMM();
      anOffset.z = aSourceRowVector.z * theSource.getRowLengthInMM();
      aTopRightCorner.add(anOffset);
      // subtract off the origin
      aTopRightCorner.sub(anImagePosition);
      aTopRightCorner = rotatePosition(aTopRightCorner, itsImageOrientation);
      // Put the position in image coordinates and pixel dimensions
      aTopRightCorner.x /= itsPixelSpacing.getColumnSpacing();
      aTopRightCorner.y /= itsPixelSpacing.getRowSpacing();

      // Bottom-right
      Point3d aBottomRightCorner = aSourcePosition.getPosition();
      anOffset.x = aSourceRowVector.x * theSource.getRowLengthInMM() + aSourceColumnVector.x * theSource.getColumnLengthInMM();
      anOffset.y = aSourceRowVector.y * theSource.getRowLengthInMM() + aSourceColumnVector.y * theSource.getColumnLengthInMM();
      anOffset.z = aSourceRowVector.z * theSource.getRowLengthInMM() + aSourceColumnVector.z * theSource.getColumnLengthInMM();
      aBottomRightCorner.add(anOffset);
      // subtract off the origin
      aBottomRightCorner.sub(anImagePosition);
      aBottomRightCorner = rotatePosition(aBottomRightCorner, itsImageOrientation);
      // Put the position in image coordinates and pixel dimensions
      aBottomRightCorner.x /= itsPixelSpacing.getColumnSpacing();
      aBottomRightCorner.y /= itsPixelSpacing.getRowSpacing();

      // Bottom-left
      Point3d aBottomLeftCorner = aSourcePosition.getPosition();
      anOffset.x = aSourceColumnVector.x * theSource.getColumnLengthInMM();
      anOffset.y = aSourceColumnVector.y * theSource.getColumnLengthInMM();
      anOffset.z = aSourceColumnVector.z * theSource.getColumnLengthInMM();
      aBottomLeftCorner.add(anOffset);
      // subtract off the origin
      aBottomLeftCorner.sub(anImagePosition);
      aBottomLeftCorner = rotatePosition(aBottomLeftCorner, itsImageOrientation);
      // Put the position in image coordinates and pixel dimensions
      aBottomLeftCorner.x /= itsPixelSpacing.getColumnSpacing();
      aBottomLeftCorner.y /= itsPixelSpacing.getRowSpacing();

      // Corners are in perimeter order (TL, TR, BR, BL) so that each consecutive pair, plus the
      // last back to the first, is an image edge; the edge tests rely on that order.
      return new Point3d[] { aTopLeftCorner, aTopRightCorner, aBottomRightCorner, aBottomLeftCorner };
   }

   /**
    * Creates world coordinates for the projection of the supplied image based on this image's ImageOrientationRelativeToPatient.
    * Point3d components will be in millimeters. If the supplied image is parallel with this image, the
    * result can be considered 2D. Otherwise, the result cannot be considered 2D.
    * 
    * @param theSource Source image to be projected onto this image.
    * @return Projected position in millimeters for the four corners of the source image.
    */
   public Point3d[] projection3D(ImageOrientationPositionSpacingAndSize theSource)
   {
      Vector3d aSourceColumnVector = theSource.itsImageOrientation.getColumnVector();
      Vector3d aSourceRowVector = theSource.itsImageOrientation.getRowVector();
      ImagePositionRelativeToPatient aSourcePosition = theSource.itsImagePosition;

      // use the same origin for each instance
      final Point3d anImagePosition = itsImagePosition.getPosition();

      Point3d anOffset = new Point3d();
      // Top-left
      Point3d aTopLeftCorner = aSourcePosition.getPosition();
      // subtract off the origin
      aTopLeftCorner.sub(anImagePosition);
      // Same steps as projection but without pixel scaling, so all three components stay in mm and
      // z is the signed offset along this image's normal.
      aTopLeftCorner = rotatePosition(aTopLeftCorner, itsImageOrientation);

      // Top-right
      Point3d aTopRightCorner = aSourcePosition.getPosition();
      anOffset.x = aSourceRowVector.x * theSource.getRowLengthInMM();
      anOffset.y = aSourceRowVector.y * theSource.getRowLengthInMM();
      anOffset.z = aSourceRowVector.z * theSource.getRowLengthInMM();
      aTopRightCorner.add(anOffset);
      // subtract off the origin
      aTopRightCorner.sub(anImagePosition);
      aTopRightCorner = rotatePosition(aTopRightCorner, itsImageOrientation);

      // Bottom-right
      Point3d aBottomRightCorner = aSourcePosition.getPosition();
      anOffset.x = aSourceRowVector.x * theSource.getRowLengthInMM() + aSourceColumnVector.x * theSource.getColumnLengthInMM();
      anOffset.y = aSourceRowVector.y * theSource.getRowLengthInMM() + aSourceColumnVector.y * theSource.getColumnLengthInMM();
      anOffset.z = aSourceRowVector.z * theSource.getRowLengthInMM() + aSourceColumnVector.z * theSource.getColumnLengthInMM();
      aBottomRightCorner.add(anOffset);
      // subtract off the origin
      aBottomRightCorner.sub(anImagePosition);
      aBottomRightCorner = rotatePosition(aBottomRightCorner, itsImageOrientation);

      // Bottom-left
      Point3d aBottomLeftCorner = aSourcePosition.getPosition();
      anOffset.x = aSourceColumnVector.x * theSource.getColumnLengthInMM();
      anOffset.y = aSourceColumnVector.y * theSource.getColumnLengthInMM();
      anOffset.z = aSourceColumnVector.z * theSource.getColumnLengthInMM();
      aBottomLeftCorner.add(anOffset);
      // subtract off the origin
      aBottomLeftCorner.sub(anImagePosition);
      aBottomLeftCorner = rotatePosition(aBottomLeftCorner, itsImageOrientation);

      return new Point3d[] { aTopLeftCorner, aTopRightCorner, aBottomRightCorner, aBottomLeftCorner };
   }

   /**
    * Projects the corners of a different image onto this image's plane that calculates
    * the resulting intersection line with this image's plane. The
    * result is described by a pair of Point2d objects corresponding to the endpoints
    * of the resulting line in 2D image coordinates for this image or null if there is
    * no intersection.
    * 
    * @param theSource Source image to be projected onto this image.
    * @return endpoints of the intersection line in 2D image coordinates of this image
    *       or null if an intersection doesn't exist.
    */
   public Point2d[] intersectionLine(ImageOrientationPositionSpacingAndSize theSource)
   {
      Point2d[] aResult = null;
      // In projection3D's output this image's plane is z = 0, so the problem becomes where the
      // source outline crosses z = 0.
      final Point3d[] aCornerList = projection3D(theSource);
      final boolean[] anIntersectionStatusList =
            calculateEdgesCrossingOrTouchingPlaneNormalToZAxisAtZero(aCornerList);
      // All four edges touching z = 0 with every corner on z = 0 is taken as coplanar and gives
      // null. When z = 0 passes through two opposite corners every edge has an end on the plane,
      // but the corners off the plane show the planes differ.
      if (!samePlanes(anIntersectionStatusList) || aCornerList[0].z != 0.0 || aCornerList[1].z != 0.0
            || aCornerList[2].z != 0.0 || aCornerList[3].z != 0.0)
      {
         // A corner lying exactly on z = 0 flags both edges that meet at it, so three or four edges
         // can be flagged; the helper keeps that corner once.
         Point3d[] aLine = getLineBetweenIntersectionsWithPlaneNormalToZAxisAtZero(aCornerList, anIntersectionStatusList);
         if (aLine != null && aLine.length == 2)
         {
            aResult = new Point2d[2];
            aResult[0] = new Point2d(aLine[0].x, aLine[0].y);
            aResult[1] = new Point2d(aLine[1].x, aLine[1].y);

            // Now scale the line back into this image's 2D image coordinates
            aResult[0].x = aResult[0].x / itsPixelSpacing.getColumnSpacing();
            aResult[0].y = aResult[0].y / itsPixelSpacing.getRowSpacing();
            aResult[1].x = aResult[1].x / itsPixelSpacing.getColumnSpacing();
            aResult[1].y = aResult[1].y / itsPixelSpacing.getRowSpacing();
         }
      }

      return aResult;
   }

   /**
    * Given a list of 4 corner points calculate where they intersect with 
    * z = 0
    * 
    * @param theCornerList 4 corners of an image projected onto a different image plane
    * 
    * @return endpoints of intersecting line or null if intersection with z = 0 doesn't intersect with exactly 2 sides of the image
    */
   private static Point3d[] getLineBetweenIntersectionsWithPlaneNormalToZAxisAtZero(Point3d[] theCornerList,
         boolean[] theEdgeIntersectionList)
   {
      final int aLength = theCornerList.length;
      if (aLength != 4)
      {
         // Exactly four corners are required because the intersection line is built from a
         // quadrilateral outline.
         throw new RuntimeException("getLinesBetweenPlaneNormalToZAxisAtZeroIntersections requires a list of 4 points");
      }
      if (theEdgeIntersectionList.length != aLength)
      {
         throw new RuntimeException(
               "getLinesBetweenPlaneNormalToZAxisAtZeroIntersections requires a list of 4 edge intersection statuses");
      }

      final ArrayList<Point3d> anIntersectionList = new ArrayList<Point3d>(aLength);

      for (int anIndex = 0; anIndex < aLength; anIndex++)
      {
         int aNextIndex = (anIndex == aLength - 1 ? 0 : anIndex + 1);
         if (theEdgeIntersectionList[anIndex])
         {
            Point3d anIntersection = getIntersectionWhereZIs0(theCornerList[anIndex], theCornerList[aNextIndex]);
            // A corner on z = 0 is reached from both edges that meet at it, so it is kept once.
            if (!anIntersectionList.contains(anIntersection))
            {
               anIntersectionList.add(anIntersection);
            }
         }
      }

      // Exactly two distinct intersection points are needed to define one line; any other count
      // gives null.
      if (anIntersectionList.size() != 2)
      {
         return null;
      }

      final Point3d[] aLine = new Point3d[2];
      return anIntersectionList.toArray(aLine);
   }

   /**
    * Given a line defined by two points calculate where they intersect with
    * z = 0 which is parallel with the plane of the moving image
    * 
    * @param theStartPoint first point a line
    * @param theEndPoint last point of a line
    * @return intersection
    */
   private static Point3d getIntersectionWhereZIs0(Point3d theStartPoint, Point3d theEndPoint)
   {
      Point3d aResult = new Point3d();
      aResult.z = 0.0;
      // The exact-zero checks come first so a corner on the plane is returned as is. Callers pass
      // only flagged edges, whose z values differ in sign or include a zero, so the z differences
      // used as divisors below are never zero.
      if (theStartPoint.z == 0.)
      {
         aResult.set(theStartPoint);
      }
      else if (theEndPoint.z == 0.)
      {
         aResult.set(theEndPoint);
      }
      else if (epsilonEquals(theStartPoint.y, theEndPoint.y))
      {
         // vertical line, perpendicular to plane of moving image
         if (epsilonEquals(theStartPoint.x, theEndPoint.x))
         {
            aResult.set(theStartPoint);
         }
         else
         {
            // Interpolates in the x–z plane with y fixed. Example: (0,5,-2) to (4,5,2) gives slope
            // 1, intercept -2, so the result is (2,5,0).
            double aSlope = (theEndPoint.z - theStartPoint.z) / (theEndPoint.x - theStartPoint.x);
            double aB = theStartPoint.z - aSlope * theStartPoint.x;
            aResult.x = -aB / aSlope;
            aResult.y = theStartPoint.y;
         }
      }
      else if (epsilonEquals(theStartPoint.x, theEndPoint.x))
      {
         // horizontal line, perpendicular to plane of moving image
         double aSlope = (theEndPoint.z - theStartPoint.z) / (theEndPoint.y - theStartPoint.y);
         double aB = theStartPoint.z - aSlope * theStartPoint.y;
         aResult.y = -aB / aSlope;
         aResult.x = theStartPoint.x;
      }
      else
      {
         // line is neither horizontal or vertical
         // calculate member of line's slope with respect to plane of moving image's
         // x axis
         aResult.y = (theEndPoint.y - theStartPoint.y) / (theEndPoint.z - theStartPoint.z) * (0.0 - theStartPoint.z)
               + theStartPoint.y;
         aResult.x = (((theEndPoint.x - theStartPoint.x) / (theEndPoint.y - theStartPoint.y)) * (aResult.y - theStartPoint.y))
               + theStartPoint.x;
      }

      return aResult;
   }

   /**
    * Given a list of booleans indicated whether the corresponding side of an image crosses an image plane,
    * return true if all sides cross or touch the plane. This indicates both image planes are the same.
    * 
    * @param theList list of booleans corresponding to whether the i-th side of an image crosses another image's plane
    * @return true if every side crosses or touches the image's plane, false otherwise
    */
   private static boolean samePlanes(boolean[] theList)
   {
      // An empty list yields true.
      boolean aResult = true;
      for (boolean aValue : theList)
      {
         aResult &= aValue;
      }

      return aResult;
   }

   /**
    * Given a list of corner points calculate whether each edge crosses or touches
    * z = 0
    * 
    * @param theCornerList 2 or more corners of an image projected onto a different image plane
    * @return list of booleans indicating whether a particular side crosses z = 0
    */
   private static boolean[] calculateEdgesCrossingOrTouchingPlaneNormalToZAxisAtZero(Point3d[] theCornerList)
   {
      int aLength = theCornerList.length;
      // At least two corners are needed to form a closed loop of edges.
      if (aLength < 2)
      {
         throw new RuntimeException("calculateEdgesCrossingPlaneNormalToZAxisAtZero requires a list of 2 or more points");
      }

      boolean[] aResult = new boolean[aLength];
      int anIndex;
      // aLength is decremented in the loop header, so the loop covers edges 0..n-2 and leaves
      // anIndex at n-1 for the closing edge back to corner 0. For four corners the edges are 0-1,
      // 1-2, 2-3 and 3-0.
      for (anIndex = 0, aLength--; anIndex < aLength; anIndex++)
      {
         aResult[anIndex] =
               doesLineCrossOrTouchPlaneNormalToZAxisAtZero(theCornerList[anIndex], theCornerList[anIndex + 1]);
      }

      aResult[anIndex] = doesLineCrossOrTouchPlaneNormalToZAxisAtZero(theCornerList[anIndex], theCornerList[0]);

      return aResult;
   }

   /**
    * Given the endpoints of a line, calculate whether the line
    * passes through the z = 0 which is the plane parallel with the moving image plane
    * 
    * @param theStartPoint left end of the line
    * @param theEndPoint right end of the line
    * @return true if z equals 0 at any point along the line
    */
   private static boolean doesLineCrossOrTouchPlaneNormalToZAxisAtZero(Point3d theStartPoint, Point3d theEndPoint)
   {
      // Both tests are inclusive, so an edge with one or both ends at z = 0 counts as touching.
      return ((theStartPoint.z <= 0.0 && theEndPoint.z >= 0.0) || (theStartPoint.z >= 0.0 && theEndPoint.z <= 0.0));
   }

   /**
    * Project a point of a different image with a different ImageOrientationRelativeToPatient onto this image to
    * determine
    * its location relative to this image's corner.
    * Instances must nominally have the same origin position in space for the results to be meaningful.
    * 
    * @param theSource Source image to be projected onto this image.
    * @param thePointToProject point to be projected
    * @return Projected position in image coordinates and pixel dimensions for the source image.
    */
   public Point2d projectionPoint(ImageOrientationPositionSpacingAndSize theSource, Point2d thePointToProject)
   {
      // The source point is turned into a patient position, made relative to this image's
      // position, rotated into this image's axes and scaled to this image's pixels; z is dropped.
      ImagePositionRelativeToPatient aSourcePosition =
            theSource.getImagePositionRelativeToPatient(thePointToProject.x, thePointToProject.y);
      Point3d aSourcePoint = aSourcePosition.getPosition();
      // subtract off the origin
      aSourcePoint.sub(itsImagePosition.getPosition());

      aSourcePoint = rotatePosition(aSourcePoint, itsImageOrientation);
      // Put the position in image coordinates and pixel dimensions
      aSourcePoint.x /= itsPixelSpacing.getColumnSpacing();
      aSourcePoint.y /= itsPixelSpacing.getRowSpacing();
      Point2d aProjectionPoint = new Point2d(aSourcePoint.x, aSourcePoint.y);
      return aProjectionPoint;
   }

   /**
    * Get a 3-space description of the point with the supplied image coordinates from this object's image with units of mm.
    * 
    * @param theX the the x
    * @param theY the the y
    * @return the image position relative to patient
    */
   public ImagePositionRelativeToPatient getImagePositionRelativeToPatient(int theX, int theY)
   {
      Point3d anImagePosition = itsImagePosition.getPosition();
      // Position plus x steps along the row vector scaled by spacing x, plus y steps along the
      // column vector scaled by spacing y. Example: origin (0,0,0), row (1,0,0), column (0,1,0),
      // spacing 0.5 and 0.5 map (10,20) to (5,10,0). Keep this in step with the double overload.
      return new ImagePositionRelativeToPatient(anImagePosition.x + theX * itsImageOrientation.getRowVector().x
            * itsPixelSpacing.x + theY * itsImageOrientation.getColumnVector().x * itsPixelSpacing.y, anImagePosition.y + theX
            * itsImageOrientation.getRowVector().y * itsPixelSpacing.x + theY * itsImageOrientation.getColumnVector().y
            * itsPixelSpacing.y, anImagePosition.z + theX * itsImageOrientation.getRowVector().z * itsPixelSpacing.x + theY
            * itsImageOrientation.getColumnVector().z * itsPixelSpacing.y);
   }

   /**
    * Gets the image position relative to patient.
    * 
    * @param theX the the x
    * @param theY the the y
    * @return the image position relative to patient
    */
   public ImagePositionRelativeToPatient getImagePositionRelativeToPatient(double theX, double theY)
   {
      Point3d anImagePosition = itsImagePosition.getPosition();
      return new ImagePositionRelativeToPatient(anImagePosition.x + theX * itsImageOrientation.getRowVector().x
            * itsPixelSpacing.x + theY * itsImageOrientation.getColumnVector().x * itsPixelSpacing.y, anImagePosition.y + theX
            * itsImageOrientation.getRowVector().y * itsPixelSpacing.x + theY * itsImageOrientation.getColumnVector().y
            * itsPixelSpacing.y, anImagePosition.z + theX * itsImageOrientation.getRowVector().z * itsPixelSpacing.x + theY
            * itsImageOrientation.getColumnVector().z * itsPixelSpacing.y);
   }

   /**
    * Gets the image coordinates.
    * 
    * @param thePoint the the point
    * @return the image coordinates
    */
   public Point2d getImageCoordinates(Point3d thePoint)
   {
      Vector3d aColumnVector = itsImageOrientation.getColumnVector();
      Vector3d aRowVector = itsImageOrientation.getRowVector();
      Point3d anImagePosition = itsImagePosition.getPosition();

      Point2d aResult = new Point2d();

      // The offset from the position is projected onto the row and column vectors and scaled by
      // the same spacings as the forward mapping; any part along the normal is ignored.
      Vector3d anOffset = new Vector3d(thePoint);
      anOffset.sub(anImagePosition);
      aResult.x = anOffset.dot(aRowVector) / itsPixelSpacing.x;

      aResult.y = anOffset.dot(aColumnVector) / itsPixelSpacing.y;

      return aResult;
   }

   /**
    * Gets the image center position relative to patient.
    * 
    * @return the image center position relative to patient
    */
   public ImagePositionRelativeToPatient getImageCenterPositionRelativeToPatient()
   {
      // The center is half the columns along the row vector and half the rows along the column
      // vector. Example: 512 × 512 with both spacings 0.5 puts it 128 mm along each vector from
      // the position.
      final double anX = ((double) itsColumns) / 2.0;
      final double aY = ((double) itsRows) / 2.0;
      final Point3d anImagePosition = itsImagePosition.getPosition();
      return new ImagePositionRelativeToPatient(
            anImagePosition.x + anX * itsImageOrientation.getRowVector().x * itsPixelSpacing.x + aY
                  * itsImageOrientation.getColumnVector().x * itsPixelSpacing.y,
            anImagePosition.y + anX * itsImageOrientation.getRowVector().y * itsPixelSpacing.x + aY
                  * itsImageOrientation.getColumnVector().y * itsPixelSpacing.y,
            anImagePosition.z + anX * itsImageOrientation.getRowVector().z * itsPixelSpacing.x + aY
                  * itsImageOrientation.getColumnVector().z * itsPixelSpacing.y
                  );
   }

   /**
    * This is the static utility method that returns the specified
    * position in the coordinate system of the specified
    * ImageOrientationRelativeToPatient
    * 
    * @param thePosition An ImagePositionRelativeToPatient in a particular coordinate system
    * @param theOrientation of the target coordinate system
    * @return the position in the coordinate system defined by the specified orientation
    */
   public static final ImagePositionRelativeToPatient rotatePosition(ImagePositionRelativeToPatient thePosition,
         ImageOrientationRelativeToPatient theOrientation)
   {
      Vector3d aVector = theOrientation.getRowVector();
      Point3d aPosition = thePosition.getPosition();
      // Each output component is the dot product of the position with one of the orientation's
      // three vectors. Example: row (0,1,0), column (0,0,1), normal (1,0,0) turn (3,4,5) into
      // (4,5,3).
      final double anX = aVector.x * aPosition.x + aVector.y * aPosition.y + aVector.z * aPosition.z;

      aVector = theOrientation.getColumnVector();
      final double aY = aVector.x * aPosition.x + aVector.y * aPosition.y + aVector.z * aPosition.z;

      aVector = theOrientation.getNormalVector();
      final double aZ = aVector.x * aPosition.x + aVector.y * aPosition.y + aVector.z * aPosition.z;

      return new ImagePositionRelativeToPatient(anX, aY, aZ);
   }

   /**
    * This is the static utility method that returns the specified
    * position in the coordinate system of the specified
    * ImageOrientationRelativeToPatient
    * 
    * @param thePosition a point in a particular coordinate system
    * @param theOrientation of the target coordinate system
    * @return the position in the coordinate system defined by the specified orientation
    */
   public static final Point3d rotatePosition(Point3d thePosition, ImageOrientationRelativeToPatient theOrientation)
   {
      // Same projection as the overload above, on a bare point.
      Vector3d aVector = theOrientation.getRowVector();
      final double anX = aVector.x * thePosition.x + aVector.y * thePosition.y + aVector.z * thePosition.z;
      aVector = theOrientation.getColumnVector();
      final double aY = aVector.x * thePosition.x + aVector.y * thePosition.y + aVector.z * thePosition.z;
      aVector = theOrientation.getNormalVector();
      final double aZ = aVector.x * thePosition.x + aVector.y * thePosition.y + aVector.z * thePosition.z;
      return new Point3d(anX, aY, aZ);
   }

   /*
    * This method calculates a pair of instances of this class describing images
    * orthogonal to this object with the same position, pixel spacing, slice
    * thickness, rows and columns. This information is used to analyze
    * intersections in 3-D space.
    */
   ImageOrientationPositionSpacingAndSize[] getOrthogonalImages()
   {
      ImageOrientationRelativeToPatient anOrientationRelativeToPatient1 = null;
      ImageOrientationRelativeToPatient anOrientationRelativeToPatient2 = null;

      // For a stack axis other than 'X', 'Y' or 'Z' both orientations stay null; the constructor
      // accepts that, so the returned instances carry a null orientation and a location of 0.
      switch (itsImageOrientation.getImageStackAxis())
      {
         case 'X':
            anOrientationRelativeToPatient1 = itsImageOrientation.rotateAboutYByMinus90Degrees();
            anOrientationRelativeToPatient2 = itsImageOrientation.rotateAboutZByMinus90Degrees();
            break;
         case 'Y':
            anOrientationRelativeToPatient1 = itsImageOrientation.rotateAboutXByMinus90Degrees();
            anOrientationRelativeToPatient2 = itsImageOrientation.rotateAboutZByMinus90Degrees();
            break;
         case 'Z':
            anOrientationRelativeToPatient1 = itsImageOrientation.rotateAboutXByMinus90Degrees();
            anOrientationRelativeToPatient2 = itsImageOrientation.rotateAboutYByMinus90Degrees();
            break;
         default:
            break;
      }

      // Both views share this instance's position and spacing objects and keep its rows and
      // columns.
      return new ImageOrientationPositionSpacingAndSize[] {
            new ImageOrientationPositionSpacingAndSize(anOrientationRelativeToPatient1, itsImagePosition,
                  itsPixelSpacing, itsSliceThickness, itsRows, itsColumns),
            new ImageOrientationPositionSpacingAndSize(anOrientationRelativeToPatient2, itsImagePosition,
                  itsPixelSpacing, itsSliceThickness, itsRows, itsColumns) };
   }

   /**
    * Gets the image location.
    * 
    * @return the image location
    */
   public double getImageLocation()
   {
      return itsImageLocation;
   }

   /**
    * Gets the distance along normal.
    * 
    * @param theReference the the reference
    * @return the distance along normal
    */
   public double getDistanceAlongNormal(ImageOrientationPositionSpacingAndSize theReference)
   {
      // Both images are measured at their centers, and only the reference image's normal is used,
      // so the result is signed.
      ImagePositionRelativeToPatient aDifference =
            getImageCenterPositionRelativeToPatient().sub(theReference.getImageCenterPositionRelativeToPatient());
      Vector3d aNormal = theReference.getImageOrientationRelativeToPatient().getNormalVector();
      return aDifference.getX() * aNormal.x + aDifference.getY() * aNormal.y + aDifference.getZ() * aNormal.z;
   }

   /**
    * Returns unsigned distance from this image's plane to the given point
    * 
    * @param thePoint the the point
    * @return unsigned distance from this image's position to the given point.
    */
   public double getAbsoluteDistanceToPoint(ImagePositionRelativeToPatient thePoint)
   {
      double aDistance = getDistanceToPoint(thePoint);
      // A NaN distance fails the < 0 test and is returned as NaN.
      return aDistance < 0 ? -aDistance : aDistance;
   }

   /**
    * Gets the distance to point.
    * 
    * @param thePoint the the point
    * @return the distance to point
    */
   public double getDistanceToPoint(ImagePositionRelativeToPatient thePoint)
   {
      double aDistance = Double.NaN;
      if (itsImageOrientation == null || itsImagePosition == null)
      {
         aDistance = Double.NaN;
      }
      else
      {
         // The vector runs from the point to this image's position, so the sign is positive when
         // the point lies on the side opposite the normal. Example: position (0,0,10), normal
         // (0,0,1) and point (0,0,4) give 6; point (0,0,14) gives -4. The result is NaN when
         // orientation or position is null; thePoint is not checked.
         Vector3d aVector = itsImageOrientation.getNormalVector();
         Point3d aPoint = itsImagePosition.getPosition();
         aPoint.sub(thePoint.getPosition());
         Vector3d aPointVector = new Vector3d(aPoint);
         aDistance = aVector.dot(aPointVector);
      }
      return aDistance;
   }

   @Override
   public String toString()
   {
      final StringBuilder aBuilder = new StringBuilder(128);
      aBuilder.append("ImageOrientationPositionSpacingAndSize@");
      // The identity hash code tells apart instances with equal contents.
      aBuilder.append(hashCode());
      aBuilder.append("[");
      formatDisplayString(aBuilder);
      aBuilder.append("]");
      return aBuilder.toString();
   }

   /**
    * To display string.
    * 
    * @return the string
    */
   public String toDisplayString()
   {
      return formatDisplayString(new StringBuilder(128)).toString();
   }

   /**
    * Builds a string containing pertinent information from the data in this class.
    * 
    * @param theBuilder The StringBuilder to which this description may be appended.
    * @return 2nd param after appending
    */
   public StringBuilder formatDisplayString(StringBuilder theBuilder)
   {
      Vector3d aRowVector = (itsImageOrientation == null ? null : itsImageOrientation.getRowVector());
      if (aRowVector != null)
      {
         // Each direction cosine is shown as its angle in degrees, rounded to six decimals.
         // Example: row (1,0,0) prints as 0°, 90° and 90°.
         aRowVector.x = Math.round(1000000 * Math.toDegrees(Math.acos(aRowVector.x))) / 1000000.0;
         aRowVector.y = Math.round(1000000 * Math.toDegrees(Math.acos(aRowVector.y))) / 1000000.0;
         aRowVector.z = Math.round(1000000 * Math.toDegrees(Math.acos(aRowVector.z))) / 1000000.0;

         Vector3d aColumnVector = itsImageOrientation.getColumnVector();
         aColumnVector.x = Math.round(1000000 * Math.toDegrees(Math.acos(aColumnVector.x))) / 1000000.0;
         aColumnVector.y = Math.round(1000000 * Math.toDegrees(Math.acos(aColumnVector.y))) / 1000000.0;
         aColumnVector.z = Math.round(1000000 * Math.toDegrees(Math.acos(aColumnVector.z))) / 1000000.0;

         theBuilder.append("Orientation = Row(x = ");
         theBuilder.append(aRowVector.x);
         theBuilder.append("° y = ");
         theBuilder.append(aRowVector.y);
         theBuilder.append("° z = ");
         theBuilder.append(aRowVector.z);
         theBuilder.append("°) Column(x = ");
         theBuilder.append(aColumnVector.x);
         theBuilder.append("° y = ");
         theBuilder.append(aColumnVector.y);
         theBuilder.append("° z = ");
         theBuilder.append(aColumnVector.z);
         theBuilder.append("°)");
      }
      else
      {
         theBuilder.append("Orientation = null");
      }

      theBuilder.append(", Origin = ");
      theBuilder.append(itsImagePosition);
      theBuilder.append(", Spacing = ");
      theBuilder.append(itsPixelSpacing);

      theBuilder.append(", Thickness = ");
      theBuilder.append(itsSliceThickness);

      theBuilder.append(", Rows = ");
      theBuilder.append(itsRows);

      theBuilder.append(", Columns = ");
      theBuilder.append(itsColumns);

      theBuilder.append(", Stack Axis = ");
      // Orientation-derived fields print "unknown" when the orientation is null, so a partially
      // filled instance can still be shown.
      theBuilder.append(itsImageOrientation == null ? "unknown" : itsImageOrientation.getImageStackAxis());

      theBuilder.append(", Location = ");
      theBuilder.append(itsImageLocation);

      if (itsImageOrientation != null)
      {
         theBuilder.append(", Plane Name = ");
         char aCode = itsImageOrientation.getImageStackMajorPlaneNameCode();
         String aName =
               (aCode == 'A' ? "Axial" : aCode == 'S' ? "Sagittal" : aCode == 'C' ? "Coronal" : "Unknown");
         theBuilder.append(aName);

         theBuilder.append(", Column Label = ");
         theBuilder.append(itsImageOrientation.getImageColumnPatientOrientationLabel());

         theBuilder.append(", Row Label = ");
         theBuilder.append(itsImageOrientation.getImageRowPatientOrientationLabel());
      }
      else
      {
         theBuilder.append(", Plane Name = unknown, Column Label = unknown, Row Label = unknown");
      }
      return theBuilder;
   }

   /**
    * Generates a list of instances of this class from the supplied stack details.
    * 
    * @param theStartingImageOrientation of first image
    * @param theStackStartingPosition the the stack starting position
    * @param theInterImageOffsets the the inter image offsets
    * @param thePixelSpacing of
    * @param theSliceThickness of
    * @param theRows of
    * @param theColumns of
    * @param theImageCount the the image count
    * @return an array of images generated from the stack populated with the specifed details
    */
   public static ImageOrientationPositionSpacingAndSize[] generate(ImageOrientationRelativeToPatient theStartingImageOrientation,
         ImagePositionRelativeToPatient theStackStartingPosition, ImagePositionRelativeToPatient theInterImageOffsets,
         PixelSpacing thePixelSpacing, double theSliceThickness, int theRows, int theColumns, int theImageCount)
   {
      // A zero count gives an empty array; a negative count throws NegativeArraySizeException when
      // the array is created.
      ImageOrientationPositionSpacingAndSize[] aResult = new ImageOrientationPositionSpacingAndSize[theImageCount];

      ImagePositionRelativeToPatient aCurrentPosition = theStackStartingPosition;
      for (int anIndex = 0; anIndex < theImageCount; anIndex++)
      {
         aResult[anIndex] = new ImageOrientationPositionSpacingAndSize(theStartingImageOrientation, aCurrentPosition,
               thePixelSpacing, theSliceThickness, theRows, theColumns);
         // Image k sits at the start position plus k offsets. Example: start z = 0, offset z = 2.5
         // and count 3 give 0, 2.5 and 5. All images share one orientation and spacing.
         aCurrentPosition = aCurrentPosition.add(theInterImageOffsets);
      }

      return aResult;
   }

   /**
    * Test if part of given line is within given rectangle.
    * If so, return the (clipped) line. Will return a line of
    * length zero if line doesn't intersect the rectangle bounds.
    * 
    * @param thePoint1 point 1 originally on the line
    * @param thePoint2 point 2 originally on the line
    * @param theRect a rectangle to clip against
    * @param theLineInDICOMCoordinateSystem true  if line is in DICOM coordinate system;
    *       false  if line is already in AWT coordinate system
    * @return clipped line which will intersect rectangle;
    *       the two elements of the array are the endpoints of the clipped line.
    */
   public static Point2d[] clipLine(final Point2d thePoint1, final Point2d thePoint2, Rectangle theRect,
         boolean theLineInDICOMCoordinateSystem)
   {

      // Make copies of line end points so they will not be disturbed
      final Point2d aClippedLinePoint1 = new Point2d(thePoint1);
      final Point2d aClippedLinePoint2 = new Point2d(thePoint2);
      if (theLineInDICOMCoordinateSystem)
      {
         // In the DICOM case y is mirrored about the rectangle height, not about its minimum y,
         // before clipping and again after it, so the result is in the same system as the input.
         aClippedLinePoint1.y = (theRect.getHeight() - aClippedLinePoint1.y);
         aClippedLinePoint2.y = (theRect.getHeight() - aClippedLinePoint2.y);
      }

      // Remember coordinates that will be used later.
      double aClipXMin = theRect.getMinX();
      double aClipXMax = theRect.getMaxX();
      double aClipYMin = theRect.getMinY();
      double aClipYMax = theRect.getMaxY();

      // One-element arrays serve as out parameters that clipTest updates in place. They hold the
      // entry and exit parameters t1 and t2 along the line, starting at 0 and 1 so the clipped
      // segment never extends past the original end points.
      final double[] aClipTestResult1 = new double[1];
      aClipTestResult1[0] = 0;
      final double[] aClipTestResult2 = new double[1];
      aClipTestResult2[0] = 1;

      final double aDeltaX = aClippedLinePoint2.x - aClippedLinePoint1.x;
      final double aDeltaY = aClippedLinePoint2.y - aClippedLinePoint1.y;

      Point2d[] aResult = new Point2d[2];
      // Both elements start as the same (0,0) instance, so a rejected line comes back as a
      // zero-length line whose two ends are one shared object; changing one end changes the other.
      aResult[0] = aResult[1] = new Point2d(0, 0);

      // Do clipping test(p*t <= q).
      // if test fails, quit
      // if test succeeds, continue looking for intersection of line and clip regions
      if (clipTest(-aDeltaX, (aClippedLinePoint1.x - aClipXMin), aClipTestResult1, aClipTestResult2))
      {

         if (clipTest(aDeltaX, (aClipXMax - aClippedLinePoint1.x), aClipTestResult1, aClipTestResult2))
         {

            if (clipTest(-aDeltaY, (aClippedLinePoint1.y - aClipYMin), aClipTestResult1, aClipTestResult2))
            {

               if (clipTest(aDeltaY, (aClipYMax - aClippedLinePoint1.y), aClipTestResult1, aClipTestResult2))
               {

                  // part of line is visible, calculate the clipped line coordinates.
                  if (aClipTestResult2[0] < 1)
                  {
                     aClippedLinePoint2.x = aClippedLinePoint1.x + aClipTestResult2[0] * aDeltaX;
                     aClippedLinePoint2.y = aClippedLinePoint1.y + aClipTestResult2[0] * aDeltaY;
                  }
                  if (aClipTestResult1[0] > 0)
                  {
                     aClippedLinePoint1.x += aClipTestResult1[0] * aDeltaX;
                     aClippedLinePoint1.y += aClipTestResult1[0] * aDeltaY;
                  }

                  if (theLineInDICOMCoordinateSystem)
                  {
                     aClippedLinePoint1.y = (theRect.getHeight() - aClippedLinePoint1.y);
                     aClippedLinePoint2.y = (theRect.getHeight() - aClippedLinePoint2.y);
                  }

                  aResult[0] = aClippedLinePoint1;
                  aResult[1] = aClippedLinePoint2;
               }
            }
         }
      }

      return aResult;
   }

   /**
    * Evaluate line clipping expression.
    * 
    * @param theDenominator the denominator of the clipping expression
    * @param theNumerator the numerator of the clipping expression
    * @param aClipTestResult1 pointer to new t1 value
    * @param aClipTestResult2 pointer to new t2 value
    * @return the clipping status
    */

   private static boolean clipTest(double theDenominator, double theNumerator, final double[] aClipTestResult1,
         final double[] aClipTestResult2)
   {

      boolean aResult = true;
      double aRatio;

      // p < 0 means the line runs from outside to inside this boundary, so the crossing ratio can
      // only raise t1; if it passes t2 the visible interval is empty. p > 0 is the mirror case for
      // t2. p == 0 means the line is parallel to this boundary and is rejected only when it lies
      // outside it (q < 0).
      if (theDenominator < 0)
      {

         // line entering clip region
         aRatio = theNumerator / theDenominator;

         if (aRatio > aClipTestResult2[0])
         {
            // line clipped off
            aResult = false;
         }
         else if (aRatio > aClipTestResult1[0])
         {
            // new intersection point
            aClipTestResult1[0] = aRatio;
         }
      }
      else if (theDenominator > 0)
      {

         // line leaving clip region
         aRatio = theNumerator / theDenominator;

         if (aRatio < aClipTestResult1[0])
         {
            // line entirely clipped off
            aResult = false;
         }
         else if (aRatio < aClipTestResult2[0])
         {
            // new intersection point
            aClipTestResult2[0] = aRatio;
         }
      }
      else if (theNumerator < 0)
      {
         // line entirely clipped off
         aResult = false;
      }
      return aResult;

   }

   private static boolean epsilonEquals(double a, double b)
   {
      // The comparison is strict, so a difference of exactly EPSILON counts as unequal.
      return Math.abs(a - b) < EPSILON;
   }
}
