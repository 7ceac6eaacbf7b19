package com.torvodor.viewer.command.worklist;

import com.torvodor.viewer.app.StudyManager;

/**
 * Skips the status update of the current study and opens the next study in the list.
 *
 */
public class WorklistSkipAndUnlockAllStudiesGetNextStudy extends WorklistNextStudy {

	/**
	 * No exam close here: the status update is skipped and loading always proceeds without any
	 * delay.
	 */
	@Override
	protected PrepareLaunchStatus prepareForLaunch(StudyManager theStudyManager) {
		theStudyManager.getWorkflowManager().skipStatusUpdate();
		return PrepareLaunchStatus.PROCEED;
	}
}
