/*
 * Registers a close-event macro for a fixed XML application. The application name is bound when
 * the command is constructed. When the command runs with a StudyWindow source, it hands that name
 * and the window's study to the study manager's workflow manager. Other sources, a missing study
 * manager or a missing workflow manager leave it doing nothing.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

public class EnableCloseEventForXMLApplication extends StudyWindowCommandAdapter {
    
    /**
     * Each instance is bound to one XML application name for its whole life.
     */
    private final String xmlAppName;

    public EnableCloseEventForXMLApplication(String theAppName){
        super();
        xmlAppName = theAppName;
    }
    
    /**
     * Adds a close event macro for the XML application and the study of the
     * given study window to the workflow manager.
     */
    public void execute(Object theSource) {
        if (theSource instanceof StudyWindow) {
            StudyWindow studyWindow = (StudyWindow)theSource;
            if(studyWindow != null){
                Study activeStudy = studyWindow.getStudy();
                StudyManager studyManager = studyWindow.getStudyManager();
                if(studyManager != null && studyManager.getWorkflowManager() != null) {
                    studyManager.getWorkflowManager().addCloseEventMacro(xmlAppName, activeStudy);
                }
            }
        }
    }
}
