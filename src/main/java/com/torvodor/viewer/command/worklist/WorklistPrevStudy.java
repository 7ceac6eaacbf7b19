package com.torvodor.viewer.command.worklist;

import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.viewer.app.ImageViewerContainer;

import java.util.List;

/**
 * Worklist:Previous Study command. Uses the previous exam list of the image viewer container.
 * 
 *
 */
public class WorklistPrevStudy extends WorklistNextPrevStudy {
	
	/**
	 * WorklistNextStudy differs only by using the next exam list of the same container.
	 */
	@Override
	protected List<NextPrevStudyWithBlock> getExamKeyList(ImageViewerContainer imageViewerContainer) {
		return imageViewerContainer.getPreviousExamList();
	}
}
