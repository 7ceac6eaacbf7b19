/*
 * Supplies the toolbar button that steps to the next hanging protocol or presentation step, gated
 * on the user's privilege to view hanging protocols.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.app.StepNextHpSp;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolButton;

import org.apache.log4j.Logger;

public class StepShiftNextHpSp extends StudyWindowCommandAdapter {

    private static final Logger itsLogger = Logger.getLogger(StepShiftNextHpSp.class);

    /**
     * Empty, so running this command directly has no effect.
     */
    @Override
	public void execute(Object source) {
    }

    @Override
	public ToolButton getCommandWidget(Object realSource) {
        StudyWindowManager aStudyWindowManager = null;
        // Sources of any other type, including null, get no widget.
        if (realSource instanceof StudyWindowManager) {
            aStudyWindowManager = (StudyWindowManager) realSource;
            return new StepNextHpSp(aStudyWindowManager);
        } else {
            return null;
        }
    }

    @Override
	public boolean isAvailable()  {
        // The availability check uses the same privilege as the previous-step command.
        return PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol");
    }
}
