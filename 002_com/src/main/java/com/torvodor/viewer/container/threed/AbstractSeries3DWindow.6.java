package com.torvodor.viewer.container.threed;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.ColourMap;
import com.torvodor.renderer.presentation.ColourMapManager;
import com.torvodor.viewer.command.threed.CrossReferenceLineControl;
import com.torvodor.viewer.command.threed.Zoom;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.BTOSlicePositionIndicator;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.torvodor.viewer.render3d.annotations.MPRSlabAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A series window drawn through a render control. It holds 3D annotations, slab state and the
 * colour map names of its base (0) and overlay (1) volumes. Removing a colour map can spread to
 * other in-place MPR windows that show the same series.
 */
public abstract class AbstractSeries3DWindow
    extends AbstractSeriesWindow implements hdrcDrawListener,
    TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener {

  protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);
  private RenderContext itsRenderContext;
  private RenderControl itsRenderControl;
  /**
   * These annotation lists are guarded by locking on the list object itself.
   */
  private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<ThreeDAnnotation>();
  private ArrayList<CrossReferenceLine> itsCrossReferenceLines = new ArrayList<CrossReferenceLine>();
  private ArrayList<MPRSlabAnnotation> itsMPRSlabAnnotations = new ArrayList<MPRSlabAnnotation>();
  private BTOSlicePositionIndicator itsSlicePositionIndicator = null;
  private CrossReferenceLineControl itsXRefController;
  private boolean itsSlabMode = false;
  private float itsCurrentSlabThickness = 0;
  private boolean itsHPLinkTo3D;
  /**
   * the names of the colour maps applied to the base and overlay volumes (if any)
   */
  private String itsBaseColourMap = null;
  private String itsOverlayColourMap = null;
  /**
   * Slab thickness to restore when the colour-map is removed. Set to -1 if
   * there is nothing to restore
   */
  private float itsPreviousSlabThickness = -1.0F;
  /**
   * While true, colour map removal failures are not logged and maps set on this window are not
   * synced to other viewports.
   */
  private boolean itsIsDisposing = false;

  public void removeCrossReferenceLine(CrossReferenceLine theLine) {
    // Only valid lines are removed; an invalid one is logged and stays in the list.
    if (theLine.isValid()) {
      if (itsCrossReferenceLines != null) {
        synchronized (itsCrossReferenceLines) {
          itsCrossReferenceLines.remove(theLine);
        }
      }
    } else {
      itsLogger.warn("Invalid Cross Reference Line removed from 3D window.");
    }
  }

  public void removeAllCrossReferenceLines() {
    if (itsCrossReferenceLines != null) {
      synchronized (itsCrossReferenceLines) {
        itsCrossReferenceLines.clear();
        // The slab annotations are cleared while holding the cross reference line lock.
        itsMPRSlabAnnotations.clear();
      }
    }
  }

  /**
   * Return the cached RENDER_PARAMS belonging to the current render
   * control. This method may return null.
   *
   * @return a RENDER_PARAMS object
   */
  public RENDER_PARAMS getRenderParams() {
    // the render control may not exist
    RENDER_PARAMS aRenderParams = null;
    if (itsRenderControl != null) {
      aRenderParams = itsRenderControl.getHdrcRenderParamsCached();
    } else {
      itsLogger.warn("Failed to retrieve render parameters from the control " +
                     "due to invalid render controller object ");
    }
    return aRenderParams;
  }

  public void renderFinal() {
    if (itsRenderControl != null) {
      try {
        itsRenderControl.asHdrcRenderControl().renderFinal();
      } catch (IOException anException) {
        itsLogger.error("Exception while performing a rendering request.", anException);
      }
    } else {
      itsLogger.error("Unable to place a rendering request due to invalid render control. ");
    }
  }

  public boolean isCoronal() {
    return getBaseOrientation() == RenderControl.CORONAL_ORIENTATION;
  }

  public boolean isAxial() {
    return getBaseOrientation() == RenderControl.AXIAL_ORIENTATION;
  }

  public boolean isSagittal() {
    return getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION;
  }

  public double getMinimumSlabThickness() {
    PreferenceManager aPrefManager = PreferenceManager.getInstance();
    float aDefaultSlabThickness = aPrefManager.getPreferenceAsFloat("defaultSlabThickness",
                                                                    10.0F);
    // A negative preference falls back to the render context's default. When the preference is
    // absent, the default is 10.
    if (aDefaultSlabThickness < 0) {
      aDefaultSlabThickness = (float) itsRenderContext.getDefaultSlabThickness();
    }
    return aDefaultSlabThickness;
  }

  /**
   * get the slice thickness from the render context
   * @return the default slab thickness of the render context, or 1 if there
   * is no render context
   */
  public double getDICOMSliceThickness() {
    // Without a render context the thickness is 1.
    double aDefaultSlabThickness = 1;
    RenderContext aRenderContext = getRenderContext();
    if (aRenderContext != null) {
      aDefaultSlabThickness = aRenderContext.getDefaultSlabThickness();
    }
    return aDefaultSlabThickness;
  }

  /**
   * @return boolean true if this window is linked
   */
  public boolean getHPLinkTo3D() {
    return itsHPLinkTo3D;
  }

  /**
     * get the rendering type at which this window/3D control is rendering
     *
     * @return the current render type, or -1 if the render type has not been
     *   set
     */
  public int getRenderType() {
    // The result is -1 when there is no render control or no cached render params.
    int aRenderType = -1;
    if(getRenderControl() != null){
        RENDER_PARAMS aRenderParams = getRenderControl().getHdrcRenderParamsCached();

        if (aRenderParams != null) {
          aRenderType = aRenderParams.RenderType;
        }
    }

    return aRenderType;
  }

  /**
   * set the render type. Accepted values are
   * <p>
   * 0, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768 and 1048576.
   *
   * @param theRenderType the new value of the render flavour to set for this
   *   window
   * @throws Exception if there is a problem setting the render flavour.
   */
  public void setRenderType(int theRenderType) throws Exception {
    // The type is checked before the render control is touched, so a rejected type leaves
    // rendering unchanged. 1048576 is 2 to the 20th; the other non-zero values are the powers of
    // two from 2 to the 7th through 2 to the 15th.
    if (theRenderType != 0 &&
        theRenderType != 128 &&
        theRenderType != 256 &&
        theRenderType != 512 &&
        theRenderType != 1024 &&
        theRenderType != 2048 &&
        theRenderType != 4096 &&
        theRenderType != 1048576 &&
        theRenderType != 8192 &&
        theRenderType != 16384 &&
        theRenderType != 32768){

        throw new Exception("Invalid render type " + theRenderType);
    }
    RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
    // Mask 1 is the bit this class uses with a render type; no other field of this fresh object is
    // flagged.
    aRenderParams.Mask = 1;
    aRenderParams.RenderType = theRenderType;

    hdrcRenderControl aRenderControl = getRenderControl().asHdrcRenderControl();
    aRenderControl.setRenderParams(aRenderParams);

  }

  /**
   * find out whether the current render type is a colour volume rendering
   * type (128 or 256)
   *
   * @return true if colour volume rendering, false otherwise
   */
  public boolean isInColorVolumeRendering() {
    int aRenderType = getRenderType();
    return (aRenderType == 128 ||
            aRenderType == 256);
  }

  /**
   * Returns zero or one currently-selected annotations
   *
   * @param thePoint a point
   * @return currently selected annotations
   */
  public ThreeDAnnotation getSelectedAnnotation(Point thePoint) {
    // create local copies of the lists (hold the list's lock only
    // briefly), in case the user changes a list while another thread is
    // iterating over it
    ArrayList<ThreeDAnnotation> anAnnotations = new ArrayList<ThreeDAnnotation>();
    // The copy is taken under the list's own lock and iterated outside it, so isSelected runs
    // without holding the lock. The first hit in list order wins.
    synchronized (itsAnnotations) {
      anAnnotations.addAll(itsAnnotations);
    }
    for (int i = 0; i < anAnnotations.size(); i++) {
      ThreeDAnnotation aThreeDAnnotation = anAnnotations.get(i);
      boolean aSelected = aThreeDAnnotation.isSelected(thePoint, this);
      if (aSelected) {
        return aThreeDAnnotation;
      }
    }
    anAnnotations.clear();

    return null;
  }

  public BTOSlicePositionIndicator getSlicePositionIndicator() {
    return itsSlicePositionIndicator;
  }

  public ThreeDAnnotation getSelectedSlicePositionIndicator(Point thePoint) {
    if (itsSlicePositionIndicator != null &&
        itsSlicePositionIndicator.isSelected(thePoint, this)) {
      return itsSlicePositionIndicator;
    }
    return null;
  }

  @Override
  public void setSlicePositionIndicatorLocation(Point2D theLocation,
                                                boolean persist) {
    super.setSlicePositionIndicatorLocation(theLocation, persist);
    if (itsSlicePositionIndicator != null) {
      itsSlicePositionIndicator.setLocation(theLocation, true);
    }
  }

  /**
   * Get the plane intersection points based on the projection plane
   *
   * @return the plane intersection point
   */
  public Point getPlaneIntersectionPointBasedOnTheProjectionPlane() {
    SeriesWindowManager anOwner = getOwner();
    if (anOwner instanceof Series3DWindowManager) {
      VECTOR3D aPointOfIntersection = ( (Series3DWindowManager) anOwner).
          getPointOfIntersection();
      // The method returns null unless the owner is a Series3DWindowManager with an intersection
      // point and both cached parameter sets exist.
      if (aPointOfIntersection != null) {
        RENDER_PARAMS aRenderParamsCached = itsRenderControl.
            getHdrcRenderParamsCached();
        VOLUME_DATA_PARAMS aVolumeDataParamsCached = itsRenderControl.
            getHdrcVolumeDataParamsCached();

        if (aRenderParamsCached != null && aVolumeDataParamsCached != null) {
          // Only the x spacing of the volume is passed, together with the cached zoom, transform
          // and image size. The result is truncated toward zero when cast to int.
          VECTOR3D intersectionPoint = hdrc3DHelpers.volume2ProjectionPlane(
              aPointOfIntersection.x, aPointOfIntersection.y,
              aPointOfIntersection.z, aRenderParamsCached.Zoom,
              aVolumeDataParamsCached.Spacing.x,
              aRenderParamsCached.Transform,
              aRenderParamsCached.RenderImageSize);
          return new Point( (int) intersectionPoint.x,
                           (int) intersectionPoint.y);
        }
      }
    }
    return null;
  }

  /**
   * Check to see if the mouse press is near to the plane intersection point
   *
   * @param thePoint a point
   * @return whether the point is near plane intersection
   */
  public boolean isNearToPanleIntersectionPoint(Point thePoint) {
    Point anIntersectionPoint = getPlaneIntersectionPointBasedOnTheProjectionPlane();
    if (anIntersectionPoint != null) {
      // This is a 20 by 20 box centred on the intersection. Rectangle.contains includes the left
      // and top edges but not the right and bottom ones. For example, an intersection at (100, 50)
      // accepts (90, 40) but not (110, 60).
      Rectangle aRectangle = new Rectangle(anIntersectionPoint.x - 10,
                                           anIntersectionPoint.y - 10, 20, 20);
      return aRectangle.contains(thePoint);
    }
    return false;
  }

  /**
   * Returns zero or more currently-selected cross reference line
   * @param thePoint a point
   * @return currently selected cross reference lines
   */
  public ArrayList<CrossReferenceLine> getSelectedCrossReferenceLines(Point
      thePoint) {
    // The result stays null, not an empty list, when nothing is hit, when the point is null or
    // when there is no render control, so callers must check for null. Every hit line is returned,
    // in list order.
    ArrayList<CrossReferenceLine> anAnnotationsSelected = null;
    if (thePoint != null) {
      if (itsRenderControl != null) {
        // create local copies of the lists (hold the list's lock only
        // briefly), in case the user changes a list while another thread is
        // iterating over it
        ArrayList<CrossReferenceLine> anAnnotations = new ArrayList<CrossReferenceLine>();
        synchronized (itsCrossReferenceLines) {
          anAnnotations.addAll(itsCrossReferenceLines);
        }
        for (int i = 0; i < anAnnotations.size(); i++) {
          CrossReferenceLine aThreeDAnnotation = anAnnotations.get(i);
          boolean selected = aThreeDAnnotation.isSelected(thePoint, this);
          if (selected) {
            if (anAnnotationsSelected == null) {
              anAnnotationsSelected = new ArrayList<CrossReferenceLine>();
            }
            anAnnotationsSelected.add(aThreeDAnnotation);
          }
        }
        anAnnotations.clear();
      }
    } else {
      itsLogger.warn("Invalid Selection point");
    }
    return anAnnotationsSelected;
  }

  public CrossReferenceLineControl getXReferenceLineController() {
    return itsXRefController;
  }

  public void setXReferenceLineController(CrossReferenceLineControl
                                          theXRefController) {
    // The same render control is moved from the old controller to the new one; passing null just
    // detaches it.
    if (itsXRefController != null) {
      itsXRefController.removeRenderControl(itsRenderControl);
    }
    itsXRefController = theXRefController;
    if (itsXRefController != null) {
      itsXRefController.addRenderControl(itsRenderControl);
    }
  }

  @Override
  public SeriesWindowManager getOwner(){
    SeriesWindowManager aOwner  =super.getOwner();
    return aOwner;
  }

  public void removeAllMPRSlabAnnotations() {
    itsMPRSlabAnnotations.clear();
  }

  public void addMPRSlabAnnotation(VECTOR3D theFirstLineStart,
                                   VECTOR3D theFirstLineEnd,
                                   VECTOR3D theSecondLineStart,
                                   VECTOR3D theSecondLineEnd,
                                   Color theColor, boolean isActive) {
    MPRSlabAnnotation aSlabAnnotation = new MPRSlabAnnotation(theFirstLineStart,
        theFirstLineEnd, theSecondLineStart, theSecondLineEnd, theColor,
        isActive);
    itsMPRSlabAnnotations.add(aSlabAnnotation);
  }

  public boolean getSlabMode() {
    return itsSlabMode;
  }

  public float getSlabThickness() {
    return itsCurrentSlabThickness;
  }

  public void setSlabThickness(float theSlabThickness) {
    itsCurrentSlabThickness = theSlabThickness;
  }

  /**
   * This reads the live parameters rather than the cached copy, so it can throw IOException.
   */
  public float getCurrentSlabThickness() throws IOException {
    return itsRenderControl.getHdrcRenderParams().getSlabThickness();
  }

  public void setCurrentSlabThickness(float slabThickness) throws IOException {
    float currentSlabThickness = getCurrentSlabThickness();
    // A negative thickness is ignored, and an unchanged one skips both the update and the
    // re-render. The comparison uses the live value from getHdrcRenderParams, not the cached one.
    if (slabThickness >= 0 && currentSlabThickness != slabThickness) {
      RENDER_PARAMS aRenderParams = itsRenderControl.
                                    getHdrcRenderParamsCached();
      int aRenderType = aRenderParams.getRenderType();
      // Existing mask bits are kept. Bit 1 is added for the render type and 0x4000 for the slab
      // thickness.
      aRenderParams.Mask = aRenderParams.Mask |
                           1 |
                           0x4000;
      // get the appropriate render type to set
      aRenderType = Utils.getRenderTypeBasedonSlabThickness(
          slabThickness, aRenderType);
      aRenderParams.setRenderType(aRenderType);
      // FlagsMask equals Flags, so only that single bit is written and set: 64 for render type
      // 512, 32 for any other type.
      if (aRenderType == 512) {
        aRenderParams.FlagsMask = 64;
        aRenderParams.Flags = 64;
      }
      else{
        aRenderParams.FlagsMask = 32;
        aRenderParams.Flags = 32;
      }
      aRenderParams.setSlabThickness(slabThickness);
      // The cached params object is edited in place and passed back whole.
      itsRenderControl.setHdrcRenderParams(aRenderParams);
      itsRenderControl.asHdrcRenderControl().renderFinal();
    }
  }

  /**
   * sets the slab mode, and if false also records the current slab thickness
   *
   * @param theMode boolean slab mode
   */
  public void setSlabMode(boolean theMode) {
    itsSlabMode = theMode;
    // if turning off, remember the current slab thickness
    if (!theMode) {
      itsLogger.info("Toggling off slab thickness for  " +
                     Render3dUtils.get3dWindowDescription(this) + " is " +
                     itsRenderControl.getHdrcRenderParamsCached().getSlabThickness() +
                     " going to 0");
      // Turning slab mode off records the cached thickness; turning it on leaves the stored
      // thickness as it was.
      itsCurrentSlabThickness = itsRenderControl.getHdrcRenderParamsCached().
          getSlabThickness();
    }
  }

  public void setSlabMode(float theSlabThickness, boolean theMode) {
    itsSlabMode = theMode;
    // if turning off, remember the given slab thickness
    if (!theMode) {
      itsLogger.info("toggling off slab thickness for  " +
                     Render3dUtils.get3dWindowDescription(this) + " is " +
                     theSlabThickness + " going to 0");
      // Here the caller supplies the thickness to remember instead of the cached one.
      itsCurrentSlabThickness = theSlabThickness;
    }
  }

  /**
   * This goes through setColourMap("None"), so every in-place MPR window showing the same series
   * also loses its map. disposeColourMaps below clears this window only and does not propagate.
   */
  public void removeColourMaps() {
    if (getColourMapName(0) != null) {
      setColourMap("None", 0);
    }
    if (getColourMapName(1) != null) {
      setColourMap("None", 1);
    }
  }

  private void disposeColourMaps() {
    if (getColourMapName(0) != null) {
      removeColourMap(0);
    }
    if (getColourMapName(1) != null) {
      removeColourMap(1);
    }

  }

  /**
   * records the name of the colour map.
   *
   * @param theImageIdx index, 0=base, 1=overlay
   * @param theColourMap name of colour map
   */
  public void setColourMapName(int theImageIdx, String theColourMap) {
    if (theImageIdx == 1) {
      itsOverlayColourMap = theColourMap;
    } else {
      itsBaseColourMap = theColourMap;
    }
    if (getOwner() != null) {
      // This reaches four owner levels up to refresh the colour bar, but only the first level is
      // checked for null.
      getOwner().getOwner().getOwner().getOwner().updateColourBar();
    }
  }

  /**
   * returns the name of the colour map.
   *
   * @param theImageIdx index, 0=base, 1=overlay
   * @return name of the colorMap or null
   */
  public String getColourMapName(int theImageIdx) {
    // Any index other than 1 reads the base name.
    return (theImageIdx == 1 ? itsOverlayColourMap : itsBaseColourMap);
  }

  /**
   * remove the colour map as per theImageIdx
   * if theImageIdx = 0 remove from base volume else remove from overlay volume
   * @param theImageIdx index, 0=base, 1=overlay
   */
  private void removeColourMap(int theImageIdx) {
    RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
    aRenderParams.setRenderType(512);
    aRenderParams.setBackColor(0x00000000);
    // 131073 is 0x20001, which is bit 1 (the bit used with a render type elsewhere in this class)
    // plus 0x20000.
    aRenderParams.setMask(131073);
    // restore a previously stored slab thickness, if any
    if (itsPreviousSlabThickness >= 0) {
      aRenderParams.setSlabThickness(itsPreviousSlabThickness);
      aRenderParams.Mask |= 0x4000;
      itsPreviousSlabThickness = -1;
    }
    // A fusion window applies the params to the chosen volume only; any other window applies them
    // to its primary volume.
    try {
      // if this is a fusion window, change type on the given volume, else change type on primary volume
      if (this instanceof SeriesMprFusionWindow) {
        ( (RenderControlFusion) getRenderControl()).
            setRenderParamsSpecific(theImageIdx, aRenderParams, false);
      } else {
        getRenderControl().setHdrcRenderParams(aRenderParams, false);
      }
    } catch (Exception anException) {
      // failures during disposal are not reported
      if (!itsIsDisposing) {
        itsLogger.warn("Could not remove colour map.", anException);
      }
    }
    renderFinal();
    // Clearing the name goes through setColourMapName, which also refreshes the colour bar.
    setColourMapName(theImageIdx, null);
  }

  /**
   * remove the color map of the fusion volume
   * if theImageIdx = 0 remove from base volume else remove from overlay volume
   *
   * @param theSelectedMprWindow the window whose colour map is removed
   * @param theImageIdx index, 0=base, 1=overlay
   */
  private static void syncRemoveColorMap(
      AbstractSeries3DWindow theSelectedMprWindow, int theImageIdx) {
    // first find out for which imageset the color map should be removed
    String aSeriesUidToMatch = (theSelectedMprWindow.getImageSet().getFirstImage() != null &&
                                theSelectedMprWindow.getImageSet().getFirstImage().getOwner() != null ?
                                theSelectedMprWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() :
                                null);
    // The series to clear is taken from the first image of this window's image set, or, for a
    // fusion window, from its overlay set when the index is 1 and its base set otherwise. If that
    // first image or its owner is missing, the UID stays null and no window loses its colour map,
    // not even this one.
    if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
      aSeriesUidToMatch = (theImageIdx == 1 ?
                           (((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetOverlay().getFirstImage() != null &&
                            ((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetOverlay().getFirstImage().getOwner() != null ?
                            ( (SeriesMprFusionWindow) theSelectedMprWindow).
                            getImageSetOverlay().
                            getFirstImage().
                            getOwner().
                            getSeriesInstanceUID() : null) :
                           (((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetBase().getFirstImage() != null &&
                            ((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetBase().getFirstImage().getOwner() != null ?
                            ( (SeriesMprFusionWindow) theSelectedMprWindow).
                            getImageSetBase().getFirstImage().
                            getOwner().
                            getSeriesInstanceUID() : null));
    }
    // get all the windows
    InPlace3dWindowManager aWindowManager = theSelectedMprWindow.getOwner().
        getOwner().getOwner().getInPlace3dWindowManager();
    // Every MPR window of the in-place manager is visited, this one included. From a fusion
    // window, each fusion window clears slot 0 where its base shows the series and slot 1 where
    // its overlay does, whatever index was asked for. From a plain window, only plain windows are
    // cleared, always on slot 0. Series UIDs match ignoring case.
    List<SeriesMPRWindow> aSeriesMPRWindows = aWindowManager.getSeriesMPRWindows();
    for (AbstractSeries3DWindow aWindow : aSeriesMPRWindows) {
      // if fusing, need to reset color map for 'all' fusing MPRs
      // for fusion viewport only the corresponding fusion level should be set

      if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
        if (aWindow instanceof SeriesMprFusionWindow) {
          SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow) aWindow;
          // apply RP to base and overlay (typically the same)
          // removeColorMap on the fusion RenderControl (based on theImageIdx)
          ReadOnlyImageSet aBaseImageSet = aFusionWindow.getImageSetBase();
          if (aSeriesUidToMatch != null &&
              aBaseImageSet != null && aBaseImageSet.getFirstImage() != null &&
              aSeriesUidToMatch.equalsIgnoreCase(aBaseImageSet.getFirstImage().
                                                 getOwner().
                                                 getSeriesInstanceUID())) {
            aWindow.removeColourMap(0);
          }
          ReadOnlyImageSet anOverlayImageSet = aFusionWindow.
                                               getImageSetOverlay();
          if (aSeriesUidToMatch != null &&
              anOverlayImageSet != null && anOverlayImageSet.getFirstImage() != null &&
              aSeriesUidToMatch.equalsIgnoreCase(anOverlayImageSet.getFirstImage().
                                                 getOwner().
                                                 getSeriesInstanceUID())) {
            aWindow.removeColourMap(1);
          }
        }
      }
      // if not fusing, refresh any windows which are single MPR showing target volume
      else {
        if (! (aWindow instanceof SeriesMprFusionWindow)) {
          String aSeriesUID = (aWindow.getImageSet().getFirstImage() != null &&
                               aWindow.getImageSet().getFirstImage().getOwner() != null ?
                               aWindow.getImageSet().getFirstImage().getOwner().
                               getSeriesInstanceUID() : null);
          if (aSeriesUidToMatch != null && aSeriesUidToMatch.equalsIgnoreCase(aSeriesUID)) {
            aWindow.removeColourMap(0);
          }
        }
      }
    }
  }

  /**
   * interpret the color map selection
   * if theImageIdx = 0 set on base volume else set on overlay volume
   *
   * @param theColourMapName name of the colour map, or "None" to remove it
   * @param theImageIdx index, 0=base, 1=overlay
   */
  public void setColourMap(String theColourMapName, int theImageIdx) {
    // Only negative indices are rejected. Any index other than 1, such as 2, is treated as the
    // base volume by getColourMapName and setColourMapName. "None" in any letter case removes the
    // map instead of looking one up.
    if (theImageIdx < 0) {
      itsLogger.error("Invalid image index; unable to apply colour map");
      return;
    }
    if (theColourMapName.equalsIgnoreCase("None")) {
      syncRemoveColorMap(this, theImageIdx);
      return;
    }
    ColourMap aColourMapToSet = ColourMapManager.getInstance().getColorMap(
        theColourMapName);

    boolean success = setColourMapForWindow(this, aColourMapToSet, theImageIdx);
    // Other in-place MPR viewports are synced only when this window accepted the map and is not
    // being disposed.
    if (success && !itsIsDisposing) {
      syncInPlaceMPRViewports(this, aColourMapToSet, theImageIdx);
    }
  }

};
