/*
 * Creates the free-text toolbar control for a study window when the masking-tools privilege is
 * granted. getCommandWidget returns null when the privilege is missing or the source is not a
 * StudyWindowManager, so callers must handle a null widget.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

public class FreeTextMouseModeCommand extends StudyWindowCommandAdapter {

	public ToolToggleButton getCommandWidget(final Object theRealSource,
            final String theName, 
            final String theToolTip,
            final boolean theVisible)
    {
		if ( isAvailable() && theRealSource instanceof StudyWindowManager )
		{
			StudyWindowManager aStudyWindowManager = (StudyWindowManager) theRealSource;		
			FreeTextMouseModeButton aFreeTextMouseModeButton = new FreeTextMouseModeButton(theName,theToolTip ,aStudyWindowManager,theVisible);
			return aFreeTextMouseModeButton;
		}
		
		else 
		{
			return null;
		}

	} 
	
	
    /**
     * The privilege is read from the preference manager on every call, not cached.
     */
    public boolean isAvailable()
    {
        return PreferenceManager.getInstance().hasPrivilege( "vw.enablemaskingtools" );
    }

}
