/*
 * Shows the patient information dialog, using the study given at construction or else the window's
 * study. The dialog's parent is the frame three owners above the study window.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.ui.PatientInformation;

public class PatientDemographicViewer extends StudyWindowCommandAdapter {

	private Study itsStudy;
	
	public PatientDemographicViewer() {
		
	}

	public PatientDemographicViewer(Study theStudy) {
		itsStudy = theStudy;
	}
	
	/**
	 * @see com.torvodor.viewer.command.StudyWindowCommandAdapter#execute(java.lang.Object)
	 */
	@Override
	public void execute(Object theSource) {
		// A study window is needed even with a fixed study, because the parent frame and study
		// manager always come from it.
		StudyWindow studyWindow = findStudyWindow(theSource);
		
		// Without a study given at construction, the window's study is used for this call only.
		Study aStudy = itsStudy;
		if (aStudy == null) {
			aStudy = studyWindow.getStudy();
		}
		
        // The study manager always comes from the window, even when the study was supplied at
        // construction.
        PatientInformation.showDialog(
        		studyWindow.getOwner().getOwner().getOwner().getCurrentFrame(), 
        		studyWindow.getStudyManager(), 
        		aStudy);
	}
}
