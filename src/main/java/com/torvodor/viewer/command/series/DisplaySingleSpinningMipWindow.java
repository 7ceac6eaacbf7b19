/*
 * Opens an in-place 3D window that starts in spinning MIP mode; execute sets the base orientation
 * to inferior for BTO image sets and anterior otherwise, then delegates to the superclass.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.StudyUtils;

public class DisplaySingleSpinningMipWindow extends DisplaySingle3dWindow {
  
  public DisplaySingleSpinningMipWindow() {
    super();
    
    itsRenderType = 2048;
    itsInPlace = true;
    itsStartInSpinningMipMode = true;
  }

  public void execute(Object theSource) {
    if (StudyUtils.isBTOImageSet(getImageSet())) {
      itsBaseOrientation = RenderControl.Orientation3D.INFERIOR;
    }
    else {
      itsBaseOrientation = RenderControl.Orientation3D.ANTERIOR;
    }
    
    super.execute(theSource);
  }
}
