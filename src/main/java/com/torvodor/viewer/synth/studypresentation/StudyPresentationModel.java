/*
 * Wraps one StudyPresentationStep together with the StudyPresentationSteps collection it belongs
 * to, and passes name and description reads and writes straight to that step. Replacing the step
 * flags the collection as changed. dispose drops the step reference, so getName, setName,
 * getDescription and setDescription must not be called after it.
 */
package com.torvodor.viewer.synth.studypresentation;

import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;

import java.io.IOException;

public class StudyPresentationModel {

	private StudyPresentationStep itsStudyPresentationStep;
	private StudyPresentationSteps itsStudyPresentationList;


	public StudyPresentationModel(StudyPresentationSteps theStudyPresentationList,
			StudyPresentationStep theStudyPresentationStep) {
		this.itsStudyPresentationList = theStudyPresentationList;
		this.itsStudyPresentationStep = theStudyPresentationStep;
	}


	public String getName() {
		return itsStudyPresentationStep.getName();
	}

	public void setName(String theName) {
		itsStudyPresentationStep.setName(theName);
	}

	public String getDescription() {
		return itsStudyPresentationStep.getDescription();
	}

	public void setDescription(String theDescription) {
		itsStudyPresentationStep.setDescription(theDescription);
	}

	public void delete() throws IOException {

		if (itsStudyPresentationStep != null) {
		}

	}


	/**
	 * Returns the studyPresentationStep
	 *
	 * @return StudyPresentationStep
	 */
	public StudyPresentationStep getStudyPresentationStep() {
		return itsStudyPresentationStep;
	}

	/**
	 * @param theStudyPresentationStep the studyPresentationStep to set
	 */
	public void setStudyPresentationStep(StudyPresentationStep theStudyPresentationStep) {
		// Only replacing the whole step calls setStepChanged on the collection; name, description
		// and order edits made through this model do not.
		itsStudyPresentationStep = theStudyPresentationStep;
		itsStudyPresentationList.setStepChanged(true);
	}


	public void setOder(int theOrder) {
		// Skipped when no step is held, as after dispose. Once the order is set, the name is
		// overwritten with the step's getStepName, so any name set earlier through setName is
		// replaced.
		if (itsStudyPresentationStep != null) {
			itsStudyPresentationStep.setOrder(theOrder);
			setName(itsStudyPresentationStep.getStepName());
		}
	}


	public void dispose() {
		this.itsStudyPresentationStep = null;

	}
}
