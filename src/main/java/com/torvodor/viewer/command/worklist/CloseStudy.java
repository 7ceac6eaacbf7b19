/*
 * Closes the primary study window of the app window that owns the command source. When the
 * skipUpdateStatusForCloseViewer preference is true (it defaults to false), the container's
 * workflow manager is first told to skip its status update. The closing itself is handed to a new
 * CloseStudyWindow command.
 */
package com.torvodor.viewer.command.worklist;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.command.study.CloseStudyWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;

/**
 * A command to close the primary study window, optionally skipping the status update.
 */
public class CloseStudy extends AppWindowCommandAdapter
{
    @Override
    public void execute(Object source)
    {
        ImageViewerContentPane appWindow = findAppWindow(source);     
        // The skip is registered before CloseStudyWindow runs below, so it is already in effect
        // when the window closes.
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("skipUpdateStatusForCloseViewer", false))
        {              
            StudyWindowManager aManager = appWindow.getStudyWindowManager();
            ImageViewerContainer aDiagnosticFrame = aManager.getImageViewerContainer();
            aDiagnosticFrame.getWorkflowManager().skipStatusUpdate();         
        } 
        new CloseStudyWindow().execute(appWindow.getStudyWindowManager().getPrimaryStudyWindow());
    }
}
