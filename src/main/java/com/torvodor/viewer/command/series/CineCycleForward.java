/*
 * Sets the selected 2D series window's cine controller to play forward; only the direction
 * changes, and playback is neither started nor stopped.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

/**
 * Sets the cine direction to forward.
 */
public class CineCycleForward extends SeriesWindowCommandAdapter {
  /**
   * @see com.torvodor.viewer.command.SeriesWindowCommand#execute(java.lang.Object)
   */
  @Override
  public void execute(Object theSource) {

    Series2DWindow aSelectedSeriesWindow = findSeriesWindow(theSource);
    CineController aController = aSelectedSeriesWindow.getCineController();
    
    aController.setCineForward(true);		
  }

}
