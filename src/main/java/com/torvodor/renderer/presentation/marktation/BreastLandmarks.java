/*
 * Holds four image landmarks (nipple, two chest wall points and a posterior nipple point) and
 * hands out copies so callers never share its Point objects. Setters ignore null input rather than
 * clearing a landmark. getInputForNative packs the nipple and chest wall coordinates into six
 * ints, using -1 for unset points. setAttributesFromNative overwrites all four points in one
 * locked block and then marks the status COMPLETE; it is the only way to set the posterior nipple
 * point.
 */
package com.torvodor.renderer.presentation.marktation;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BreastLandmarks {

  private static final Logger itsLogger = Logger.getLogger(BreastLandmarks.class);

  private Point itsNippleLocation;
  private Point itsPosteriorNipplePoint;
  private Point itsChestWallFirstPoint;
  private Point itsChestWallSecondPoint;
  /**
   * Lock that setAttributesFromNative holds while it writes all four points together.
   */
  private Object syncObject = new Object();

  enum Status {
    INIT, COMPLETE, FAILED
  };

  private Status itsStatus = Status.INIT;

  public Point getPosteriorNipplePoint() {
    // A point at (0,0) also counts as unset, so if setAttributesFromNative passed 0,0 this returns
    // null.
    if (null == itsPosteriorNipplePoint ||
        (0 == itsPosteriorNipplePoint.x && 0 == itsPosteriorNipplePoint.y)) {
      return null;
    }
    return new Point(itsPosteriorNipplePoint.x, itsPosteriorNipplePoint.y);
  }

  public Point getNippleLocation() {
    if (null == itsNippleLocation) {
      return null;
    }
    return new Point(itsNippleLocation.x, itsNippleLocation.y);
  }

  public void setNippleLocation(Point theNippleLocation) {
    // A null argument keeps the previous location, so there is no way to clear it here.
    if (null != theNippleLocation) {
      itsNippleLocation = new Point(theNippleLocation.x, theNippleLocation.y);
    }
  }

  public List<Point> getChestWallPoints() {
    List<Point> points = new ArrayList<Point>();

    // Both points or nothing: the result is empty unless both are set, otherwise it holds copies
    // of the first and then the second.
    if (null == itsChestWallFirstPoint || null == itsChestWallSecondPoint) {
      return points;
    }
    points.add(new Point(itsChestWallFirstPoint.x, itsChestWallFirstPoint.y));
    points.add(new Point(itsChestWallSecondPoint.x, itsChestWallSecondPoint.y));
    return points;
  }

  public void setChestWallPoints(Point theChestWallFirstPoint, Point theChestWallSecondPoint) {
    // If either argument is null, neither field changes.
    if (null != theChestWallFirstPoint &&
        null != theChestWallSecondPoint) {
      itsChestWallFirstPoint = new Point(theChestWallFirstPoint.x, theChestWallFirstPoint.y);
      itsChestWallSecondPoint = new Point(theChestWallSecondPoint.x, theChestWallSecondPoint.y);
    }
  }

  public int[] getInputForNative() {
    // Layout is [nippleX, nippleY, firstX, firstY, secondX, secondY]; with only the nipple set at
    // (120,340) the result is [120,340,-1,-1,-1,-1].
    int[] input = new int[6];
    input[0] = (null != itsNippleLocation) ? itsNippleLocation.x : -1;
    input[1] = (null != itsNippleLocation) ? itsNippleLocation.y : -1;
    input[2] = (null != itsChestWallFirstPoint) ? itsChestWallFirstPoint.x : -1;
    input[3] = (null != itsChestWallFirstPoint) ? itsChestWallFirstPoint.y : -1;
    input[4] = (null != itsChestWallSecondPoint) ? itsChestWallSecondPoint.x : -1;
    input[5] = (null != itsChestWallSecondPoint) ? itsChestWallSecondPoint.y : -1;
    return input;
  }

  public void setAttributesFromNative(int nippleLocX, int nippleLocY,
      int chestWallFirstPtX, int chestWallFirstPtY,
      int chestWallSecondPtX, int chestWallSecondPtY,
      int posteriorNipplePtX, int posteriorNipplePtY) {

    // Values are stored as given with no range check, and existing Point objects are updated in
    // place through setLocation.
    synchronized (syncObject) {
      // Determine nipple location.
      if (null == itsNippleLocation) {
        itsNippleLocation = new Point();
      }
      itsNippleLocation.setLocation(nippleLocX, nippleLocY);
      if (null == itsChestWallFirstPoint) {
        itsChestWallFirstPoint = new Point();
      }
      itsChestWallFirstPoint.setLocation(chestWallFirstPtX, chestWallFirstPtY);
      if (null == itsChestWallSecondPoint) {
        itsChestWallSecondPoint = new Point();
      }
      itsChestWallSecondPoint.setLocation(chestWallSecondPtX, chestWallSecondPtY);
      if (null == itsPosteriorNipplePoint) {
        itsPosteriorNipplePoint = new Point();
      }
      itsPosteriorNipplePoint.setLocation(posteriorNipplePtX, posteriorNipplePtY);
    }
    // Marks the landmarks complete once all four points are written.
    itsStatus = Status.COMPLETE;
  }

}
