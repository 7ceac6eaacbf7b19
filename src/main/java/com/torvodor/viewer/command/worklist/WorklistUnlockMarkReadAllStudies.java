/*
 * Closes the current studies by marking them read before the next study opens, replacing the
 * next-study command's prepareForLaunch. The forceCommentsDialog check for "DI" on the primary
 * study must return true before anything is unlocked.
 */
package com.torvodor.viewer.command.worklist;

import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.WorkflowManager;

/**
 * This command will "unlock" (close) all appropriate studies and mark the study as read.
 *
 */
public class WorklistUnlockMarkReadAllStudies extends WorklistNextStudy {
	@Override
	protected PrepareLaunchStatus prepareForLaunch(StudyManager theStudyManager) {
		WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache
				.getInstance().getWorkflowStatusServiceClient(
						theStudyManager.getBaseUrl());
			
		if (aWorkflowStatusServiceClient.forceCommentsDialog(
								"DI",
								theStudyManager.getPrimaryStudy())) {
			WorkflowManager.UnlockMarkResult result = theStudyManager.getWorkflowManager().unLockAllStudiesAndMarkAsRead();
			// Success with multiple studies gives DELAY, and failure gives CANCEL with a warning.
			// Any other result proceeds at once.
			if (result == WorkflowManager.UnlockMarkResult.SUCCESS_MARKED_MULTIPLE) {
				return PrepareLaunchStatus.DELAY;
			}
			else if (result == WorkflowManager.UnlockMarkResult.FAILURE) {
				itsLogger.warn("Load next study operation cancelled: An error" +
						"occurred during study status update");
				return PrepareLaunchStatus.CANCEL;
			}
			return PrepareLaunchStatus.PROCEED;
		}
		// Reached when forceCommentsDialog returns false; nothing is unlocked, and the traversal
		// is cancelled.
		itsLogger.warn("Study status is not updated for Study : " + theStudyManager.getPrimaryStudy().getStudyInstanceUID());
	
		return PrepareLaunchStatus.CANCEL;
	}	
}
