/*
 * Toggles the group-all-windows flag of a study window's series window manager and applies the new
 * value to each series window. Windows with image-level manipulation enabled keep their current
 * grouping, and the skip is logged at info level.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.StudyWindow;

import org.apache.log4j.Logger;

public class GroupAllWindows extends StudyWindowCommandAdapter
{

    private static Logger itsLogger = Logger.getLogger(GroupAllWindows.class);

    public GroupAllWindows()
    {
    }

    /**
     * A true result makes this command act as an on/off switch rather than a one-shot action.
     */
    public boolean hasToggleState()
    {
        return true;
    }

    public void execute(final Object source)
    {
        StudyWindow aStudyWindow = findStudyWindow(source);

        // The window list is read before the flag flips, and the loop then applies the new flag.
        // If the flag was false, it becomes true, and each window without image-level manipulation
        // is set to grouped.
        SelectedPanel[] aSeriesWindowList = aStudyWindow.getSeriesWindowManager().getWindows();

        aStudyWindow.getSeriesWindowManager().setGroupAllWindows(
                !aStudyWindow.getSeriesWindowManager().isGroupAllWindows());

        if (aSeriesWindowList != null)
        {
            for (int anIndex = 0; anIndex < aSeriesWindowList.length; anIndex++)
            {
                // Every element is cast to AbstractSeriesWindow, so any other panel type in the
                // list would throw a ClassCastException.
                if (!((AbstractSeriesWindow) aSeriesWindowList[anIndex]).isImageLevelManipulation())
                {
                    ((AbstractSeriesWindow) aSeriesWindowList[anIndex]).setGrouped(aStudyWindow
                            .getSeriesWindowManager().isGroupAllWindows());
                }
                else if (itsLogger.isInfoEnabled())
                {
                    itsLogger.info("execute():  cannot group SeriesWindow #" + anIndex
                            + " that has ImageLevelManipulation enabled");
                }
            }
        }
    }
}
