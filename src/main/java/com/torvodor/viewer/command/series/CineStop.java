package com.torvodor.viewer.command.series;

import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import org.apache.log4j.Logger;

/**
 * This class is a command for prematurely stopping the automated progression through a series.
 */
public class CineStop extends SeriesWindowCommandAdapter {

  private static Logger m_logger = Logger.getLogger(CineStop.class);

  public void execute(Object source) {

    Series2DWindow selectedSeriesWindow = this.findSeriesWindow(source);
    CineController theController = selectedSeriesWindow.getCineController();

    // Stop is sent only while the cine is running, so using this command on an idle series does
    // nothing.
    if (theController.isRunning()) theController.stop();
  }

}
