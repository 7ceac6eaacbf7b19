/*
 * Raises the cine frame rate of the selected 2D series window by one step per invocation.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

/**
 * Adjust frame rate during cine
 */
public class CineFaster extends SeriesWindowCommandAdapter {
  /**
   * @see com.torvodor.viewer.command.SeriesWindowCommand#execute(java.lang.Object)
   */
  @Override
  public void execute(Object theSource) {

    Series2DWindow aSelectedSeriesWindow = findSeriesWindow(theSource);
    CineController aController = aSelectedSeriesWindow.getCineController();
    
		// Speed up if not at maximum
		int aCineMaximumFrameRate = aController.getMaximumFrameRate();
		int aFrameRate = aController.getFrameRate();
		// Capped at the controller's maximum: with a maximum of 30, a rate of 29 becomes 30 and a
		// rate of 30 stays unchanged.
		if (aFrameRate < aCineMaximumFrameRate) {
			aController.setFrameRate(aFrameRate + 1);
		}
  }

}
