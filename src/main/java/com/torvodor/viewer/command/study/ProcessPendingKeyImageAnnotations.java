/*
 * Declares a study window command whose support check and availability check both return false
 * unconditionally, whatever study, image set or element index is passed.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.model.ReadOnlyImageSet;

public class ProcessPendingKeyImageAnnotations extends StudyWindowCommandAdapter {

	@Override
	public boolean isSupported(StudyManager theStudyManager, Study theStudy,
			ReadOnlyImageSet theImageSet, int theElementIndex) {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

}
