/*
 * Cycles the mouse mode of the series window that received the command, using that window's mouse
 * mode handler.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;

import org.apache.log4j.Logger;

public class MouseModeCycle extends AbstractSeriesWindowCommandAdapter {

    private static Logger m_logger = Logger.getLogger(MouseModeCycle.class);

    @Override
    public void execute(Object source) {
        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);

        // The series window is passed in so the handler can apply the next mode to it.
        seriesWindow.getMouseModeHandler().cycleMouseMode(seriesWindow);

    }

}
