/*
 * Updates the study status and then loads the study that follows the current one on the worklist.
 * The current exam is the study synced with the third-party application when one is set and has a
 * UID, and otherwise the primary exam of the launched context. The next-exam list is built before
 * the status update, and that same list is used for loading, even when loading is put off. Loading
 * happens only if the update did not fail, and after a configured delay only when several statuses
 * were updated.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.command.worklist.WorklistNextPrevStudy;
import com.zennerel.workflow.WorkflowManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class LoadNextStudyHandler extends ViewerResponseActionHandler {
	private static final Logger itsLogger = Logger.getLogger(LoadNextStudyHandler.class);

	public LoadNextStudyHandler(String theStudyAction, String theStudyStatus, String theAccessionNumber,
			Set<String> theAssociatedStudiesAccessionNumber) {
		super(theStudyAction, theStudyStatus, theAccessionNumber, theAssociatedStudiesAccessionNumber);
	}

	@Override
	public void performAction(ImageViewerContainer theImageViewerContainer) {
		WorkflowManager aWorkflowManager = theImageViewerContainer.getWorkflowManager();
		ExamKey currentExamKey = null;

		// A synced study whose UID is null falls through to the launched context, just like having
		// no synced study.
		if (ThirdPartySyncButtonManager.getInstance().getActiveStudyInSyncWithThirdPartyApplication() != null) {
			String theStudyInstanceUID = ThirdPartySyncButtonManager.getInstance()
					.getActiveStudyInSyncWithThirdPartyApplication().getStudyInstanceUID();
			if (theStudyInstanceUID != null) {
				currentExamKey = new ExamKey(theStudyInstanceUID);
			}
		}
		if (currentExamKey == null) {
			currentExamKey = aWorkflowManager.getLaunchedExamContext().getPrimaryExamKey();
		}
		// This list is taken before updateStudyStatus runs and is captured by the delayed task
		// below, so a later load still uses it.
		List<NextPrevStudyWithBlock> nextStudyInstanceUIDs = theImageViewerContainer.getWorklistLauncher()
				.getNextExamList(currentExamKey);
		updateStudyStatus(aWorkflowManager);
		// Any status code other than ACTION_FAILURE counts as success, and nothing is loaded after
		// a failure.
		if (getStatusCode() != ViewerActionResponseCode.ACTION_FAILURE) {
			if (itsMultipleStudyStatusesUpdated) {
				// The delay is in milliseconds and defaults to 0, so with no property, or a value
				// of zero or less, the next study loads at once on the calling thread.
				int delay = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(
						"com.torvodor.viewer.app.StudyManager.delayAfterStatusUpdate",
						0);
				if (delay > 0) {
					itsLogger.info(WorklistNextPrevStudy.getDelayMessage(delay));
					// Each call makes its own scheduler, and the task shuts it down once loading
					// and logging finish. Example: a delay of 2000 returns from performAction at
					// once and loads the next study about two seconds later on the scheduler
					// thread.
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					scheduler.schedule(() -> {
						loadNextStudy(theImageViewerContainer, nextStudyInstanceUIDs);
						printMessage(); // print log after study update and successful next study launch
						scheduler.shutdownNow();
					}, delay, TimeUnit.MILLISECONDS);
				} else {
					loadNextStudy(theImageViewerContainer, nextStudyInstanceUIDs);
					printMessage(); // print log after study update and successful next study launch
				}
			} else {
				// When only one status was updated, no delay applies.
				loadNextStudy(theImageViewerContainer, nextStudyInstanceUIDs);
				printMessage(); // print log after study update and successful next study launch
			}
		}
	}
}
