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
		StudyWindow studyWindow = findStudyWindow(theSource);
		
		// The first study captured is kept, so later calls on this instance show the same study.
		if (itsStudy == null) {
			itsStudy = studyWindow.getStudy();
		}
		
        // The dialog parent is the current frame reached three owners above the study window.
        PatientInformation.showDialog(
        		studyWindow.getOwner().getOwner().getOwner().getCurrentFrame(), 
        		studyWindow.getStudyManager(), 
        		itsStudy);
	}
}
