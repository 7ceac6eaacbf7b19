/*
 * Describes one point of interest marked on a breast image view (side and CC/MLO) and turns
 * results computed elsewhere into a readable location phrase. The constructor stores the view,
 * side and position. getInputForNative packs these with the point's own and linked IDs.
 * setAttributesFromNative maps the returned quadrant and depth codes to enums, stores the
 * measurements, sets COMPLETE and notifies the listeners added through addListener. toString
 * builds the phrase only in the COMPLETE state.
 */
package com.torvodor.renderer.presentation.marktation;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BreastLocalization {

  private static final Logger itsLogger = Logger.getLogger(BreastLocalization.class);
  private static final String inText = "in the ";
  private static final String clockAngleText = "%d o'clock position";
  private static final String distToNippleText = "%.1f cm from the nipple";
  private static final String delimiter = ", ";

  private static final String viewText = " view";
  private static final String seenInText = "seen on ";
  private static final String seenInBothText = "seen on %sCC and %sMLO views";

  /**
   * Starts INIT, becomes COMPLETE only after an accepted setAttributesFromNative, and FAILED only
   * through setFailed.
   */
  private Status itsStatus;

  private Point position;

  private final Laterality laterality;
  private final ViewType viewType;

  /**
   * The index is the code sent by getInputForNative; the description is used in log text.
   */
  public enum Laterality {
    RIGHT(0, "RIGHT"),
    LEFT(1, "LEFT");

    private int index;
    private String description;

    private Laterality(int newIndex, String newDesc) {
      index = newIndex;
      description = newDesc;
    }

    public final int getIndex() {
      return index;
    }

    public final String getDescription() {
      return description;
    }
  };

  public enum ViewType {
    CC(0, "CC"),
    MLO(1, "MLO");

    private int index;
    private String description;

    private ViewType(int newIndex, String newDesc) {
      index = newIndex;
      description = newDesc;
    }

    public final int getIndex() {
      return index;
    }

    public final String getDescription() {
      return description;
    }
  };

  /**
   * Each index must match the quadrant code passed to setAttributesFromNative; the description
   * goes word for word into the toString phrase.
   */
  private enum Quadrant {
    Upper(0, "upper hemisphere"),
    Midlevel(1, "mid-level"),
    Lower(2, "lower hemisphere"),
    Outer(3, "outer hemisphere"),
    Midline(4, "midline"),
    Inner(5, "inner hemisphere"),
    UpperOuter(6, "upper outer quadrant"),
    UpperInner(7, "upper inner quadrant"),
    LowerOuter(8, "lower outer quadrant"),
    LowerInner(9, "lower inner quadrant"),
    UpperCentral(10, "upper central"),
    LowerCentral(11, "lower central"),
    OuterCentral(12, "outer central"),
    InnerCentral(13, "inner central"),
    Retroareolar(14, "retroareolar"),
    Central(15, "central"),
    AxillaryTail(16, "axillary tail");

    private int index;
    private String description;

    private Quadrant(int newIndex, String newDesc) {
      index = newIndex;
      description = newDesc;
    }

    public final int getIndex() {
      return index;
    }

    public final String getDescription() {
      return description;
    }
  };

  /**
   * Each index must match the depth code passed to setAttributesFromNative; the description goes
   * into the toString phrase.
   */
  private enum DepthRegion {
    Anterior(0, "anterior third depth"),
    AnteriorToMiddle(1, "anterior-to-middle depth"),
    Middle(2, "middle third depth"),
    MiddleToPosterior(3, "middle-to-posterior depth"),
    Posterior(4, "posterior third depth");

    private int index;
    private String description;

    private DepthRegion(int newIndex, String newDesc) {
      index = newIndex;
      description = newDesc;
    }

    public final int getIndex() {
      return index;
    }

    public final String getDescription() {
      return description;
    }
  };

  private enum Status {
    INIT, COMPLETE, FAILED
  };

  /**
   * Stays 0 until setAttributesFromNative supplies an ID, which getInputForNative then sends back.
   */
  private int localizationPointID = 0;
  private Quadrant quadrant;
  private DepthRegion depthRegion;
  /**
   * A value of -1 for the measurements below means not computed yet.
   */
  private float posteriorNippleLineDepth = -1;
  private float distanceToNipple = -1;
  private int clockAngle = -1;
  /**
   * Stays -1 when there is no link; logging and toString count only values above 0 as linked, so 0
   * also reads as unlinked.
   */
  private int linkedLocalizationPointID = -1;

  /**
   * Guarded by synchronizing on the list itself.
   */
  private List<BreastLocalizationChangeListener> listenerList = new ArrayList<BreastLocalizationChangeListener>();

  public BreastLocalization(ViewType viewType, Laterality laterality, int pointInImageX, int pointInImageY) {
    itsStatus = Status.INIT;
    this.viewType = viewType;
    this.laterality = laterality;
    this.position = new Point(pointInImageX, pointInImageY);
    itsLogger.info("BreastLocalization created for " + laterality.getDescription() + " " +
        viewType.getDescription() +
        " and point (" + pointInImageX + "," + pointInImageY + ")");
  }

  /**
   * @param listener The listener to be attached to this breast localization.
   */
  public void addListener(BreastLocalizationChangeListener listener) {
    synchronized (listenerList) {
      listenerList.add(listener);
    }
  }

  /**
   * Drops every listener, so later updates notify nobody.
   */
  protected void dispose() {
    synchronized (listenerList) {
      listenerList.clear();
    }
  }

  public int[] getInputForNative() {
    // Layout is [x, y, lateralityIndex, viewIndex, ID, linkedID]; a new LEFT MLO point at (50,80)
    // gives [50,80,1,1,0,-1].
    int[] input = new int[6];
    input[0] = position.x;
    input[1] = position.y;
    input[2] = laterality.getIndex();
    input[3] = viewType.getIndex();
    input[4] = localizationPointID;
    input[5] = linkedLocalizationPointID;
    return input;
  }

  public void setAttributesFromNative(int genID,
      int resQuadrant,
      int resDepthRegion,
      float resPostNippleLineDepth,
      float resDistToNipple,
      int identifierForLinkedPoint,
      int resClockAngle) {

    // The ID is stored before the codes are checked, so even a rejected update changes it.
    localizationPointID = genID;
    // Finds the enum constant with the matching index; if none matches, the field keeps its
    // earlier value, which is null on the first call.
    for (Quadrant quad : Quadrant.values()) {
      if (quad.getIndex() == resQuadrant) {
        quadrant = quad;
        break;
      }
    }
    for (DepthRegion dr : DepthRegion.values()) {
      if (dr.getIndex() == resDepthRegion) {
        depthRegion = dr;
        break;
      }
    }
    // If either field is still null, the update stops here: the measurements, link and status stay
    // as they were and no listener is called.
    if (quadrant == null || depthRegion == null) {
      itsLogger.warn("Update from native for " + localizationPointID + " has unknown quadrant "
          + resQuadrant + " or depth region " + resDepthRegion);
      return;
    }
    posteriorNippleLineDepth = resPostNippleLineDepth;
    distanceToNipple = resDistToNipple;
    linkedLocalizationPointID = identifierForLinkedPoint;
    clockAngle = resClockAngle;

    StringBuilder builder = new StringBuilder("Update from native");
    builder.append("\n\tIdentifier: ").append(localizationPointID);
    builder.append("\n\tQuadrant: ").append(quadrant.getDescription());
    builder.append("\n\tDepth Region: ").append(depthRegion.getDescription());
    builder.append("\n\tPosterior Nipple Line Depth: ").append(posteriorNippleLineDepth);
    builder.append("\n\tDistance To Nipple: ").append(distanceToNipple);
    if (linkedLocalizationPointID > 0) {
      builder.append("\n\tClock Angle: ").append(clockAngle);
      builder.append("\n\tThis localization point is linked to ").append(linkedLocalizationPointID);
    } else {
      builder.append("\n\tThis localization point is not linked");
    }
    itsLogger.info(builder.toString());
    itsStatus = Status.COMPLETE;

    // Listeners are copied under the lock and called after it is released, so a listener that adds
    // listeners or calls dispose does not change the list being looped over.
    List<BreastLocalizationChangeListener> listeners = new ArrayList<BreastLocalizationChangeListener>();
    synchronized (listenerList) {
      for(Iterator<BreastLocalizationChangeListener> it = listenerList.iterator(); it.hasNext(); ) {
        BreastLocalizationChangeListener listener = it.next();
        if(listener != null) {
          listeners.add(listener);
        } else {
          // Null entries, which addListener accepts, are removed from the list while it is copied.
          it.remove();
        }
      }
    }
    for(BreastLocalizationChangeListener listener : listeners) {
      listener.ContentChanged(BreastLocalization.this);
    }
  }

  public void setPosition(Point pointInImage) {
    // Compares references, so any different Point object is logged, even one with equal
    // coordinates.
    if (this.position != pointInImage) {
      itsLogger.info("Point of interest for localization point " + localizationPointID
          + " changed to " + pointInImage);
    }
    // Keeps the caller's object without copying it, so later changes to that Point move this
    // position.
    this.position = pointInImage;
  }

  /**
   * @return An integer that uniquely identifies the other breast localization
   * if two have been linked.
   */
  protected int getLinkedLocalizationPointID() {
    return linkedLocalizationPointID;
  }

  /**
   * @return An integer that uniquely identifies the localization point.
   */
  protected int getLocalizationPointID() {
    return localizationPointID;
  }

  public final Laterality getLaterality() {
    return laterality;
  }

  public String getLateralityCode() {
    if (laterality == Laterality.RIGHT) {
      return "R";
    } else if (laterality == Laterality.LEFT) {
      return "L";
    }
    return "";
  }

  public void setFailed() {
    itsStatus = Status.FAILED;
  }

  public boolean isFailed() {
    return (itsStatus == Status.FAILED);
  }

  public boolean isComplete() {
    return (itsStatus == Status.COMPLETE);
  }

  @Override
  public String toString()  {
    // Before COMPLETE the phrase is empty.
    if (itsStatus == Status.COMPLETE) {
      StringBuilder builder = new StringBuilder();
      // With RIGHT, UpperOuter, clock 10, Middle and 4.25 the phrase is "in the upper outer
      // quadrant, 10 o'clock position, middle third depth, 4.3 cm from the nipple, seen on RCC and
      // RMLO views"; %.1f follows the default locale.
      if (0 < linkedLocalizationPointID) {
        // These three regions leave out the clock angle.
        if (quadrant == Quadrant.Retroareolar || quadrant == Quadrant.Central || quadrant == Quadrant.AxillaryTail) {
          builder.append(inText).append(quadrant.getDescription()).append(delimiter)
          .append(depthRegion.getDescription()).append(delimiter)
          .append(String.format(distToNippleText, distanceToNipple));
        } else {
          builder.append(inText).append(quadrant.getDescription()).append(delimiter)
          .append(String.format(clockAngleText, clockAngle)).append(delimiter)
          .append(depthRegion.getDescription()).append(delimiter)
          .append(String.format(distToNippleText, distanceToNipple));
        }
        // Both views get this localization's own laterality code.
        builder.append(delimiter).append(String.format(seenInBothText,getLateralityCode(),getLateralityCode()));
      } else {
        // The unlinked form has no clock angle and names only this view; LEFT CC, Central,
        // Anterior and 2.0 give "in the central, anterior third depth, 2.0 cm from the nipple,
        // seen on LCC view".
        builder.append(inText).append(quadrant.getDescription()).append(delimiter)
          .append(depthRegion.getDescription()).append(delimiter)
          .append(String.format(distToNippleText, distanceToNipple)).append(delimiter)
          .append(seenInText).append(getLateralityCode()).append(viewType.getDescription())
          .append(viewText);
      }
      return builder.toString();
    }
    return "";
  }

}
