/*
 * Opens the current window's primary study in a new, separate viewer container and offers this as
 * one menu item. The secondary flag is set in the application arguments before the container is
 * built. If the exam launch fails, the new viewer is closed; otherwise its frame is shown in
 * normal state.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.workflow.LaunchableExam;

import java.awt.Frame;

import javax.swing.JMenuItem;

public class CloneWindow extends StudyWindowCommandAdapter 
{

    @Override
    public void execute(Object theSource) 
    {
        StudyWindow aStudyWindow = findStudyWindow(theSource);

        // put "is secondary monitor flag" in ViewerApplication arguments
        ViewerApplication.putArgument("secondary", "true");

        // Both the new container and the launched exam use the locator of the primary study, not
        // that of any other loaded study.
        String aCurrentPrimaryStudyUID = aStudyWindow.getStudyManager().getPrimaryStudyUID();
        ImageViewerContainer aNewImageViewer = new ImageViewerContainer(aStudyWindow.getStudyManager().getStudyLocator(aCurrentPrimaryStudyUID));
        // The application start time is reset just before the launch.
        ViewerApplication.setStartMillis(System.currentTimeMillis());
        LaunchableExam launchableExam = new LaunchableExam(aCurrentPrimaryStudyUID, aStudyWindow.getStudyManager().getStudyLocator(aCurrentPrimaryStudyUID));
        StudyManager.StudyChangeState aState = aNewImageViewer.getWorkflowManager().launchExam(launchableExam);
        // if loading of the study failed then close the viewer
        if (aState == StudyManager.StudyChangeState.StudyChangeRequestFailed) {
            aNewImageViewer.closeInstance(aNewImageViewer.getCurrentFrame());
        } else {
            aNewImageViewer.getCurrentFrame().setVisible(true);
            // The frame is restored to normal state rather than left minimized or maximized.
            aNewImageViewer.getCurrentFrame().setExtendedState(Frame.NORMAL);
        }
    }
    
    @Override
    public JMenuItem[] getMenuItem(Object source) 
    {
        JMenuItem[] aMenuItems = new JMenuItem[1];
        aMenuItems[0] = new JMenuItem("Open Study in New Viewer");
        // The listener carries the source, so execute can find the same study window later.
        aMenuItems[0].addActionListener(createActionListenerWithSource(source));
        return aMenuItems;
    }
    
}
