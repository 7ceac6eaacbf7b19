package com.torvodor.viewer.command.worklist;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.CommandAdapter;

import java.awt.Cursor;

import org.apache.log4j.Logger;

/**
 * A command to activate MergePACS Viewer window
 */

public class ActivateMergePACSViewer extends CommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(ActivateMergePACSViewer.class);

    /**
     * Get the cursor that is used when this command is hovered over.
     * @return The command's default cursor.
     */
    @Override
    public Cursor getCursor(Object theSource) 
    { 
        return getCursor();
    }

    @Override
    public boolean hasToggleState() { return false; }

    @Override
    public void execute(Object theSource)
    {
        // Acts on the primary workflow manager, not on theSource. DeactivateMergePACSViewer passes
        // false to the same method.
        ImageViewerContainer.getPrimaryWorkflowManager().activateMergePACSViewer(true);
        itsLogger.debug("ActivateMergePACSViewer: MergePACSViewer is activated");

    }
}
