/*
 * Command that opens a 3D series window in MPR mode, setting render type 0 and settling a base
 * orientation before handing over to the inherited execute. If no orientation was given at
 * construction, it asks the in-place 3D window manager, reached through the related series
 * window's owner chain, for its best MPR orientation. That lookup is skipped for BTO image sets
 * and for fusion calls, and anything still unset falls back to axial. In automation mode it also
 * starts a performance timer keyed by the series instance UID before rendering.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.performance.PerformanceMetrics;

public class DisplaySingleMprWindow extends DisplaySingle3dWindow {

  public DisplaySingleMprWindow() {
    super();

    itsRenderType = 0;
  }

  /**
   * Any nonzero argument turns in-place display on; zero leaves it off.
   */
  public DisplaySingleMprWindow(int theInPlace) {
    this();

    itsInPlace = (theInPlace != 0);
  }

  /**
   * The text is converted by the inherited stringToOrientation, so an orientation given here skips
   * the best-choice lookup in execute.
   */
  public DisplaySingleMprWindow(String theOrientation) {
    this();

    itsBaseOrientation = stringToOrientation(theOrientation);
  }

  public void execute(Object theSource, boolean isFusion) {
    parseSource(theSource);

    if (itsBaseOrientation == null) {
      if (itsRelatedSeriesWindow != null) {
        SeriesWindowManager aSeriesWindowManager = 
            itsRelatedSeriesWindow.getOwner();
        if (aSeriesWindowManager != null) {
          if (!StudyUtils.isBTOImageSet(getImageSet())) {
            if (!isFusion)
            {
              itsBaseOrientation = 
                aSeriesWindowManager.getOwner().getOwner().getInPlace3dWindowManager().
                                                            getBestMprOrientationChoice();
            }
          }
        }
      }
      
      // Reached when the lookup was skipped or returned null, so the superclass never sees a null
      // base orientation.
      if (itsBaseOrientation == null) {
        itsBaseOrientation = RenderControl.AXIAL_ORIENTATION;
      }
    }   
   

    // start timer
    if (ViewerApplication.isArgumentPresent("automationMode")) {
      // Both checks stop the timer from starting when there is no first image to supply a series
      // UID.
      if (getImageSet() != null && getImageSet().getFirstImage() != null) {
       	String seriesInstanceUID = getImageSet().getFirstImage().getOwner().getSeriesInstanceUID();
       	PerformanceMetrics.getInstance().startTiming(seriesInstanceUID, System.currentTimeMillis());
      }
    }
    
    super.execute(theSource);
  }

  /**
   * The single-argument entry point counts as non-fusion, so the best-orientation lookup is
   * allowed.
   */
  public void execute(Object theSource) {
    execute(theSource, false);
  }
  
  /**
   * Only the first letter counts, ignoring case: "coronal" or "c" gives coronal, "Sag" gives
   * sagittal, and null or anything else, such as "axial", gives axial.
   */
  protected static RenderControl.Orientation3D stringToMprOrientation(String theOrientation) {
    RenderControl.Orientation3D anOrientation = RenderControl.AXIAL_ORIENTATION;

    if (theOrientation != null) {
      if (theOrientation.toUpperCase().startsWith("C")) {
        anOrientation = RenderControl.CORONAL_ORIENTATION;
      }
      else if (theOrientation.toUpperCase().startsWith("S")) {
        anOrientation = RenderControl.SAGITTAL_ORIENTATION;
      }
    }

    return anOrientation;
  }


}
