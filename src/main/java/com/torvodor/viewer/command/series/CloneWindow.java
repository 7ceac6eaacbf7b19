/*
 * Opens a copy of a 2D series window in its own floating container. It creates a floatable study
 * window for the same image set, frames it beside the original and titles it from the study. It
 * then copies the original's serialized state into the new study window's first series window. The
 * menu item returned by getMenuItem runs the same action for its source.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class CloneWindow extends AbstractSeriesWindowCommandAdapter {

	private static Logger m_logger = Logger.getLogger(CloneWindow.class);

	public CloneWindow() {
		super();
	}

	public void execute(Object source) {

        // Any source that does not resolve to a Series2DWindow is only logged at debug level, and
        // nothing is opened.
        if (!(findAbstractSeriesWindow(source) instanceof Series2DWindow) ) {
		    // currently only supports cloning 2D series windows
          m_logger.debug("unsupported source: " + findAbstractSeriesWindow(source).getClass().getName());
		    return;
        }

        // floatable mode
        StudyWindow newStudyWindow = ((Series2DWindow) findAbstractSeriesWindow(source)).getOwner().getOwner().getOwner().createFloatableStudyWindow(findAbstractSeriesWindow(source).getImageSet());

        // The container takes the source window's width and its height plus 55. It is placed at
        // the source's on-screen x and 30 above its on-screen y. Window reuse comes from the
        // reuseSeparateSeriesWindow preference, which defaults to true.
        SeparateContainerWindow containerWindow = new SeparateContainerWindow(
            newStudyWindow,
            new Dimension( findAbstractSeriesWindow(source).getWidth(), findAbstractSeriesWindow(source).getHeight() + 55),
            new Point(findAbstractSeriesWindow(source).getLocationOnScreen().x, findAbstractSeriesWindow(source).getLocationOnScreen().y - 30),
            PreferenceManager.getInstance().getPreferenceAsBoolean("reuseSeparateSeriesWindow", true),
            ""
        );
        // The title is set right away from the returned string, and the container's setTitle is
        // also handed to the study manager as a callback.
        String windowTitle = ((Series2DWindow) findAbstractSeriesWindow(source)).getStudyManager().getTitleBarStudyString(((Series2DWindow) findAbstractSeriesWindow(source)).getImageSet().getStudy(), containerWindow::setTitle);
        containerWindow.setTitle(windowTitle);

        // copy the state of the original series window into the clone
        Series2DWindow oldSeriesWindow = (Series2DWindow) findAbstractSeriesWindow(source);
        // The clone target is taken as element 0 of the new study window's series windows, so that
        // array must not be empty.
        Series2DWindow newSeriesWindow = (Series2DWindow) newStudyWindow.getSeriesWindowManager().getWindows()[0];
        // The original's state goes through serialize(true) and deserialize, so the clone opens
        // showing the same state as the source window.
        Object originalSeriesWindowBlob = oldSeriesWindow.serialize(true);

        newSeriesWindow.deserialize(originalSeriesWindowBlob);

	}

    /**
     * Builds a single item whose listener is bound to the given source.
     */
    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Clone Series Window");
        menuItem[0].addActionListener(
            createActionListenerWithSource(source)
        );
        return menuItem;
    }

}
