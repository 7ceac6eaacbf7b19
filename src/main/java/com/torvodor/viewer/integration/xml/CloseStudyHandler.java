/*
 * Closes a study window or the whole launched exam when a third-party close request arrives.
 * performAction first picks a study window according to the action type, then calls
 * updateStudyStatus on the container's workflow manager, and closes something only if the status
 * code read afterwards is not ACTION_FAILURE. A window that was found is closed directly.
 * Otherwise the launched exam context is checked, by accession number when one was given, or else
 * by the study currently synced with the third-party application.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.container.StudyWindow;
import com.zennerel.workflow.WorkflowManager;

import java.util.Set;

public class CloseStudyHandler extends ViewerResponseActionHandler {

    public CloseStudyHandler(String theStudyAction, String theStudyStatus, String theAccessionNumber, Set<String> theAssociatedStudiesAccessionNumber) {
        super(theStudyAction, theStudyStatus, theAccessionNumber, theAssociatedStudiesAccessionNumber);
    }

    @Override
    public void performAction(ImageViewerContainer theImageViewerContainer) {
        StudyWindow aStudyWindow = null;
        // Action names are compared ignoring case. CLOSE looks up the primary study window for the
        // accession number, and CLOSE_SPECIFIED_STUDY looks up any window for it. Any other action
        // leaves the window null, so only the exam-level checks below can close anything.
        if (itsAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE.getStudyAction())) {
            aStudyWindow = findPrimaryStudyWindow(theImageViewerContainer, itsAccessionNumber);
            printMessage();
        } else if (itsAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_SPECIFIED_STUDY.getStudyAction())) {
            aStudyWindow = findStudyWindow(itsAccessionNumber);
            printMessage();
        }

        WorkflowManager workflowManager = theImageViewerContainer.getWorkflowManager();
        updateStudyStatus(workflowManager);

        if (getStatusCode() != ViewerResponseActionHandler.ViewerActionResponseCode.ACTION_FAILURE) {
            //If there is a StudyWindow Object, just close it.
            if (aStudyWindow != null) {
                closeStudyWindow(aStudyWindow);
            } else if (!StringUtils.isNullOrEmpty(itsAccessionNumber)) {
                // No study window was found; close the exam if the accession number matches the
                // primary exam or the primary study summary of the launched exam context.
                if (workflowManager.getLaunchedExamContext().getPrimaryExamKey() != null &&
                    itsAccessionNumber.equals(workflowManager.getLaunchedExamContext().getPrimaryExamKey().getAccessionNumber())) {
                    workflowManager.closeExam();
                }
                else if (workflowManager.getLaunchedExamContext().getPrimaryStudySummary() != null &&
                         itsAccessionNumber.equals(workflowManager.getLaunchedExamContext().getPrimaryStudySummary().getAccessionNumber())) {
                    workflowManager.closeExam();
                }
            } else if (ThirdPartySyncButtonManager.getInstance().getActiveStudyInSyncWithThirdPartyApplication() != null) {
                String studyInstanceUID = ThirdPartySyncButtonManager.getInstance().getActiveStudyInSyncWithThirdPartyApplication().getStudyInstanceUID();
                if (studyInstanceUID != null && workflowManager.getLaunchedExamContext().getPrimaryExamKey() != null &&
                    studyInstanceUID.equalsIgnoreCase(workflowManager.getLaunchedExamContext().getPrimaryExamKey().getStudyInstanceUID())) {
                    workflowManager.closeExam();
                }
            }
            printMessage();
        }

    }
}
