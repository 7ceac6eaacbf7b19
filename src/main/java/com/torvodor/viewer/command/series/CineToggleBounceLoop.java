package com.torvodor.viewer.command.series;

import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

/**
 * This class is a toggle command that determines whether the animation displaying various images through a series
 * "bounces back" once it reaches its end or jumps back to the first image
 */
public class CineToggleBounceLoop extends SeriesWindowCommandAdapter {

  /**
   * Each call flips the cine loop mode of the selected series window, so running it twice restores
   * the original mode.
   */
  public void execute(Object theSource) {
    Series2DWindow aSelectedSeriesWindow = this.findSeriesWindow(theSource);
    CineController aController = aSelectedSeriesWindow.getCineController();

    aController.setCineLoop(! aController.isCineLoop()); // toggle bounce loop
  }

}
