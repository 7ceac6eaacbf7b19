package com.torvodor.viewer.command.worklist;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.CommandAdapter;

import java.awt.Cursor;

import org.apache.log4j.Logger;

/**
 * A command to De-activate MergePACS Viewer window
 */

public class DeactivateMergePACSViewer extends CommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(DeactivateMergePACSViewer.class);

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
        // Acts on the primary workflow manager, not on theSource. ActivateMergePACSViewer passes
        // true to the same method.
        ImageViewerContainer.getPrimaryWorkflowManager().activateMergePACSViewer(false);
        itsLogger.debug("DeactivateMergePACSViewer: MergePACSViewer is De-activated");

    }
}
