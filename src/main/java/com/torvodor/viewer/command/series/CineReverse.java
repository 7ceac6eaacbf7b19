/*
 * Looks up the selected 2D series window from the source and calls start on its cine controller
 * only when isRunning is false, so repeated use never restarts playback or changes its direction
 * or rate.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import org.apache.log4j.Logger;

/**
 * Starts the cine if it is not running.
 */
public class CineReverse extends SeriesWindowCommandAdapter {

	/** The logger. */
	private static Logger m_logger = Logger.getLogger(CineReverse.class);
	
  /**
   * @see com.torvodor.viewer.command.SeriesWindowCommand#execute(java.lang.Object)
   */
  @Override
  public void execute(Object source) {

    Series2DWindow selectedSeriesWindow = findSeriesWindow(source);
    
    CineController theController = selectedSeriesWindow.getCineController();

		if (!theController.isRunning()) {
			theController.start();
		}
  }
}
