/*
 * Creates the spine-label mouse mode button for a study window manager, but only for users who
 * hold the spine-label edit privilege; for anyone else it returns no widget at all.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

public class SpineLabelMouseModeCommand extends StudyWindowCommandAdapter
{
    @Override
    public ToolToggleButton getCommandWidget(Object theRealSource, String theName, String theToolTip, boolean theVisible)
    {
        if (!isAvailable()) {
            return null;
        }
        // The source must be a StudyWindowManager; any other type fails on this cast.
        StudyWindowManager aStudyWindowManager = (StudyWindowManager) theRealSource;
        SpineLabelMouseModeButton spineLabelCommand = new SpineLabelMouseModeButton(theName, theToolTip, aStudyWindowManager, theVisible);
        // Visibility is set again from the privilege and the caller's flag, replacing what the
        // constructor set.
        spineLabelCommand.setVisible(isAvailable() && theVisible);
        return spineLabelCommand;

    }
    @Override
    public boolean isAvailable()
    {
        return PreferenceManager.getInstance().hasPrivilege("vw.spinelabel_2_edit");
    }
}
