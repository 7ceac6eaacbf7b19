package com.torvodor.viewer.app;

import com.torvodor.models.ExamKey;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.StudyLocator;

/**
 * Provides functionality required by the exam lock manager.
 * 
 */
public interface ExamLockManagerOwner {

	/**
	 * Obtains the study locator for the exam.
	 * 
	 * @return The study locator.
	 */
	public StudyLocator getStudyLocator(final ExamKey theExamKey);

	/**
	 * Obtains the status update bean for the exam.
	 * 
	 * @param theExamKey A key for the exam.
	 * 
	 * @param theValidSignatureFlag An indicator reflecting whether the
	 * signature is valid if one is needed as a prerequisite.
	 * 
	 * @return The status update information for the study.
	 */
	public UIWorkflowStatusUpdateBean getStatusUpdateBean(final ExamKey theExamKey, final boolean theValidSignatureFlag);

	/**
	 * Clears exam status.
	 */
	void clearExamStatus();

}
