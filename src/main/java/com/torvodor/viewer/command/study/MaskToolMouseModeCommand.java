/*
 * Supplies the mask tool toolbar widget for a study window manager. A widget is created only when
 * the user holds the masking-tools privilege and the source is a StudyWindowManager; otherwise
 * null is returned, so callers must handle the missing widget.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

public class MaskToolMouseModeCommand extends StudyWindowCommandAdapter {

    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.StudyWindowCommandAdapter#getCommandWidget(java.lang.Object, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public ToolToggleButton getCommandWidget(Object theRealSource, String theName, String theToolTip,
            boolean theVisible) {
        // isAvailable is checked first, so without the privilege no button is built whatever the
        // source is.
        if (isAvailable()) {
            // Any other source type, including null, gives null because the button needs the
            // manager to reach the mouse mode manager and study windows.
            if (theRealSource instanceof StudyWindowManager) {
                StudyWindowManager aStudyWindowManager = (StudyWindowManager) theRealSource;

                MaskToolMouseModeButton aMaskToolMouseModeButton = new MaskToolMouseModeButton(theName,
                        theToolTip, aStudyWindowManager, theVisible);

                return aMaskToolMouseModeButton;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.torvodor.viewer.command.StudyWindowCommandAdapter#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        return PreferenceManager.getInstance().hasPrivilege("vw.enablemaskingtools");
    }
}
