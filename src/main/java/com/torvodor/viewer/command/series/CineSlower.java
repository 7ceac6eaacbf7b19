/*
 * Lowers the cine frame rate of the selected 2D series window by one step per invocation.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

/**
 * Adjust frame rate during cine
 */
public class CineSlower extends SeriesWindowCommandAdapter {
    /**
     * @see com.torvodor.viewer.command.SeriesWindowCommand#execute(java.lang.Object)
     */
    @Override
    public void execute(Object theSource) {
        Series2DWindow aSelectedSeriesWindow = findSeriesWindow(theSource);
        CineController aController = aSelectedSeriesWindow.getCineController();    

		// Slow down if not at minimum
		int aFrameRate = aController.getFrameRate();
		// Never goes below 1: a rate of 2 becomes 1, and a rate of 1 stays unchanged.
		if (aFrameRate > 1) {
			aController.setFrameRate(aFrameRate - 1);
		}
    }
}
