/*
 * Closes the primary study window after settling its workflow status. If the study's status
 * sequence is still before read, all studies are unlocked and marked as read. Otherwise the status
 * update is skipped, so closing leaves the status unchanged.
 */
package com.torvodor.viewer.command.worklist;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.command.study.CloseStudyWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;

/**
 * A command to mark the primary study as read (if not yet read) and close it.
 */
public class MarkAsReadAndCloseStudy extends AppWindowCommandAdapter
{
    @Override
    public void execute(Object source)
    {
        ImageViewerContentPane appWindow = findAppWindow(source);     
        StudyWindowManager aManager = appWindow.getStudyWindowManager();
        ImageViewerContainer aDiagnosticFrame = aManager.getImageViewerContainer();
        StudyManager aStudyManager = aDiagnosticFrame.getStudyManager();
        // The UID comes from the study window manager's own study manager. The check and the
        // workflow calls below use the container's study manager instead.
        String aStudyInstanceUID = aManager.getStudyManager().getPrimaryStudyUID();
        if (aStudyManager.isStudyStatusSequenceBeforeRead(aStudyInstanceUID))
        {                
            aStudyManager.getWorkflowManager().unLockAllStudiesAndMarkAsRead();               
        }
        else
        {
            aStudyManager.getWorkflowManager().skipStatusUpdate();  
        }               
        new CloseStudyWindow().execute(appWindow.getStudyWindowManager().getPrimaryStudyWindow());
    }
}
