package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

//This is not the actual command class but more of a factory class to create a custom circle mouse mode button.
//This class will give the hook for app to set property of button as "name" and "toolTip" if needed like others

public class CircleToolMouseModeCommand extends StudyWindowCommandAdapter
{
    @Override
    public ToolToggleButton getCommandWidget(Object theRealSource, String theName, String theToolTip,boolean theVisible) 
    {
        // A button is built only for a StudyWindowManager source; any other source returns null,
        // which callers must handle.
        if (theRealSource instanceof StudyWindowManager)
        {
            ToolToggleButton aToggleButton = new CircleToolMouseModeButton(theName, theToolTip, (StudyWindowManager)theRealSource,theVisible);
            return aToggleButton;
        }
        return null;
    }
}
