/*
 * Command that clears the active preset of the 3D window found from the command source.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import org.apache.log4j.Logger;

/**
 * Supports the clearing of the active presets in the 3d window.
 *
 */
public class ClearPreset extends ThreeDWindowCommandAdapter {

	private static Logger itsLogger = Logger.getLogger(ClearPreset.class);

	@Override
	public void execute(Object source) {
		AbstractSeries3DWindow seriesWindow = findSeries3DWindow(source);

		// A failure in clearPreset is logged at error level with its stack trace and is not
		// rethrown to the caller.
		try {
			seriesWindow.clearPreset();
		} catch (Exception theException) {
			itsLogger.error("Failed to clear the preset associated with the 3D renderer",
					theException);
		}
	}
}
