/*
 * Switches a study window from hanging protocol display back to its modality layout. It clears the
 * selected protocol and presentation-state series, loads the primary study's layout, notifies
 * layout listeners, and selects the window.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

/**
 *
 * Launches the modality layouts for displaying in a study window
 * 
 */
public class UseModalityLayout extends StudyWindowCommandAdapter {
	@Override
    public void execute(Object theSource) {
		StudyWindow aStudyWindow = findStudyWindow(theSource);
		// With no selected protocol, later hanging protocol step commands on this study return
		// without doing anything.
		aStudyWindow.getStudyManager().setSelectedHangingProtocol(null);
		aStudyWindow.getStudyManager().setCurrentPrSeriesInstanceUid(null);
		aStudyWindow.getOwner().loadModalityLayout(aStudyWindow.getStudyManager().getPrimaryStudy());
		aStudyWindow.getOwner().notifySeriesLayoutListeners(aStudyWindow.getLayoutModel());
		aStudyWindow.requestSelection(aStudyWindow);
		aStudyWindow.setSelected(true);
    }
}
