/*
 * Menu command that clears a series window. It offers one "Clear Series Window" item, and running
 * it clears either the window alone or, under a QC series window manager, through that manager.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.SeriesWindowManager;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class ClearSeriesWindow extends AbstractSeriesWindowCommandAdapter {

    private static Logger m_logger = Logger.getLogger(ClearSeriesWindow.class);

    @Override
    public void execute(Object source) {

        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);

        SeriesWindowManager anOwner = seriesWindow.getOwner();
        // A QC manager is given the window to clear, so it can clear related windows along with
        // it. Any other owner has the window clear only itself.
        if (anOwner instanceof QCSeriesWindowManager) {
            ((QCSeriesWindowManager) anOwner).clearWindows(seriesWindow);
        } else {
            seriesWindow.clearWindow();
        }

    }

    @Override
    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Clear Series Window");
        // The listener carries the source, so execute later finds the same series window this item
        // was built for.
        menuItem[0].addActionListener(createActionListenerWithSource(source));

        return menuItem;
    }
}
