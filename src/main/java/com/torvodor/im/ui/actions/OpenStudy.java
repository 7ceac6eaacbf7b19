/*
 * Opens one study, given by its instance UID, in every live primary viewer container, either
 * through the container's workflow manager or in a secondary viewer, chosen by a flag fixed at
 * construction. actionPerformed walks the static container list, builds a StudyLocator per
 * container from its base browser URL and a user name, then branches; openStudyInSecondaryViewer
 * wraps the secondary-viewer command. A study already shown in a primary browser can stop the
 * whole walk early.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.app.LaunchSecondaryViewer;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LaunchableExam;

import java.awt.event.ActionEvent;
import java.util.List;

import org.apache.log4j.Logger;

public class OpenStudy extends IMAction {

    private static final long serialVersionUID = 1L;

    private String itsStudyUID;
    /**
     * True sends the study through the workflow launch path; false sends it to
     * openStudyInSecondaryViewer.
     */
    private boolean isInPrimaryWindow;
    private static Logger itsLogger = Logger.getLogger(OpenStudy.class);

    public OpenStudy(String theStudyUID, boolean isPrimary) {
        itsStudyUID = theStudyUID;
        isInPrimaryWindow = isPrimary;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        // Open the study from every alive, non-secondary ImageViewerContainer.
        
        List<ImageViewerContainer> mStaticlistdiagnosticviewers = ImageViewerContainer.getImageViewerContainerList();
        
        for (ImageViewerContainer imageViewerContainer : mStaticlistdiagnosticviewers)
        { 
            if (imageViewerContainer != null && imageViewerContainer.isAlive() && !imageViewerContainer.isSecondaryViewerFlag()) {
                StudyManager studyManager = imageViewerContainer.getStudyManager();
                if (studyManager != null) {
                    String aUserName = studyManager.getUserName();
                    // The study manager's user name wins; only when it is null or empty is the
                    // container's own locator consulted, and only if the container has one.
                    if (StringUtils.isNullOrEmpty(aUserName)
                            && (imageViewerContainer.getStudyLocator() != null)) {
                        aUserName = imageViewerContainer.getStudyLocator().getUsername();
                    }
                    StudyLocator studyLocator = new StudyLocator(imageViewerContainer.getBaseBrowserURL(), aUserName, null);
                    if (isInPrimaryWindow) {
                        TorvodorBrowser primaryTorvodorBrowser = imageViewerContainer.getPrimaryTorvodorBrowser(); 
                        // An already-open study triggers a prompt to close the secondary viewer;
                        // if that call returns false the existing study is focused in the
                        // dashboard and the method returns, so containers later in the list are
                        // skipped. A true result falls through and launches the exam again.
                        if (primaryTorvodorBrowser != null && primaryTorvodorBrowser.isStudyOpened(itsStudyUID)) {
                            // We try to open study which is already present
                            // Lets close the secondary window
                            if (ImageViewerContainer.closeSecondaryImageViewerByShowingWarning(itsStudyUID, false, false) == false) {
                                primaryTorvodorBrowser.selectPatientDashboard(itsStudyUID);
                                itsLogger.warn("Study with study instance UID "+ itsStudyUID
                                                + " is already opened in the viewer");
                                return;
                            }
                        }
                        LaunchableExam launchableExam = new LaunchableExam(itsStudyUID, studyLocator);
                        studyManager.getWorkflowManager().launchExam(launchableExam); 
                        // The macro runs only when this container's workflow manager reports
                        // primary reading.
                        if (imageViewerContainer.getWorkflowManager().isInPrimaryReading()) {
                            Study aStudy = studyManager.getStudy(itsStudyUID);
                            MacroManager.getInstance().executeMacro(aStudy);
                        }
                    }
                    else {
                        // open study in secondary viewer
                        openStudyInSecondaryViewer(imageViewerContainer, studyLocator,
                                itsStudyUID);
                    }
                }
            }
        }
    }
    /**
     * Builds the secondary-viewer command from the study UID and locator, a false third flag, and
     * the lockAndUpdateStudyStatusInSecondaryViewer preference defaulting to false, then executes
     * it against the given container.
     */
    private void openStudyInSecondaryViewer(ImageViewerContainer theContainer,
                                            StudyLocator theStudyLocator, String theStudyUID) {
        LaunchSecondaryViewer secondaryViewerCommand = new LaunchSecondaryViewer(theStudyUID, theStudyLocator, false,
                PreferenceManager.getInstance().getPreferenceAsBoolean(
                        "lockAndUpdateStudyStatusInSecondaryViewer", false));
        secondaryViewerCommand.execute(theContainer);
    }
}
