/*
 * Supplies a PlumbLineMouseModeButton for a toolbar when the given source is a StudyWindowManager,
 * passing the name, tooltip and visibility straight through; for any other source, including null,
 * it returns null and no widget is made.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

/**
 * The <code>PlumbLineMouseModeCommand</code> supplies the
 * PlumbLineMouseModeButton widget for a study window manager.
 */
public class PlumbLineMouseModeCommand extends StudyWindowCommandAdapter {

	@Override
	public ToolToggleButton getCommandWidget(Object theRealSource,
			String theName, String theToolTip, boolean theVisible) {
		if (theRealSource instanceof StudyWindowManager) {
			StudyWindowManager aStudyWindowManager = (StudyWindowManager) theRealSource;
			PlumbLineMouseModeButton aPlumbLineMouseModeCommand = new PlumbLineMouseModeButton(
					theName, theToolTip, aStudyWindowManager, theVisible);
			return aPlumbLineMouseModeCommand;
		}

		return null;
	}
}
