/*
 * Stops cine playback on the series window found from the source and resets that window's internal
 * mouse mode; if no cine is running, nothing changes.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

/**
 * 
 * Stops the cine for the 2d image.
 *
 */
public class StopCine extends SeriesWindowCommandAdapter {
	
    @Override
    public void execute (Object theSource) {

        Series2DWindow             aSelectedSeriesWindow = findSeriesWindow(theSource);
        if (aSelectedSeriesWindow.isCineRunning()) {
        	aSelectedSeriesWindow.getCineController().stop();
        	aSelectedSeriesWindow.getMouseModeHandler().resetInternalMouseMode();
        }
    }
}
