package com.torvodor.viewer.command.worklist;

import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.viewer.app.ImageViewerContainer;

import java.util.List;

/**
 * Worklist:Next Study command. Uses the next exam list of the image viewer container.
 * 
 *
 */
public class WorklistNextStudy extends WorklistNextPrevStudy {
	
	/**
	 * WorklistPrevStudy differs only by using the previous exam list of the same container.
	 */
	@Override
	protected List<NextPrevStudyWithBlock> getExamKeyList(ImageViewerContainer imageViewerContainer) {
		return imageViewerContainer.getNextExamList();
	}
}
