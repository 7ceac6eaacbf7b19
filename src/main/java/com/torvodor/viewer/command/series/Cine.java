/*
 * Toggles cine playback on the selected 2D series window. With Ctrl or Shift held, the command
 * opens the cine dialog instead of stopping, and Shift also turns on fastest playback. isSupported
 * limits the command to multi-frame image sets outside the QC editor, excluding MG unless its
 * first image has several frames.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.event.ActionEvent;

/**
 * Command to toggle the cine mode.
 */
public class Cine extends SeriesWindowCommandAdapter {
  /**
   * @see com.torvodor.viewer.command.SeriesWindowCommand#execute(java.lang.Object)
   */
  @Override
  public void execute(Object theSource) {

    Series2DWindow selectedSeriesWindow = findSeriesWindow(theSource);
    CineController theController = selectedSeriesWindow.getCineController();  
    // Modifier bits come from the triggering action event and are tested with the ActionEvent
    // masks.
    boolean ctrl = (getModifiers() & ActionEvent.CTRL_MASK) != 0;
    boolean shift = (getModifiers() & ActionEvent.SHIFT_MASK) != 0;

    // While running, a modifier only reopens the dialog and playback continues; a plain invocation
    // stops playback and calls showDialog(false, false).
    if (theController.isRunning()) {
    	if(ctrl || shift) {
    		theController.showDialog(true, shift);
    	} else {
    		theController.stop();
    		theController.showDialog(false, false);
    	}
    } else {
      // Shift sets fastest playback, and without Shift the setting is cleared on every start.
      theController.setPlayAsFastAsPossible(shift);
      if(ctrl || shift) {
    		theController.showDialog(true, shift);
      }
      theController.start();
      selectedSeriesWindow.getMouseModeHandler().setInternalMouseMode("mouseModeCine", false);
    }
  }

  /** @see com.torvodor.viewer.command.MenuCommand#isSupported(com.torvodor.viewer.app.StudyManager, com.torvodor.study.model.Study, com.torvodor.viewer.model.ReadOnlyImageSet, int) */
  @Override
  public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
    // E.g. an MG set of four single-frame images is rejected, while a four-frame set of another
    // modality is accepted.
    return theImageSet != null && theImageSet.getFirstImage() != null && theImageSet.getImageFrameCount() > 1  && !theStudyManager.isQCEditor() && (!theImageSet.getFirstImage().getOwner().getModality().equalsIgnoreCase("MG") || theImageSet.getFirstImage().getNumberOfFrames() > 1);    
  }
}
