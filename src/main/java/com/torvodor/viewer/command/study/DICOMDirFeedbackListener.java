/*
 * Callback that reports DICOMDIR creation progress as an event tag, a message and a progress
 * value.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.dicomdir.DicomDir;

public interface DICOMDirFeedbackListener {
	
	public void updateDICOMDirProgress(DicomDir.DICOMDirEventTag theDICOMDirEventTag, String theMessage, int theProgress);
}
