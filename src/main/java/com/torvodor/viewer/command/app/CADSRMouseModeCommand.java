package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

/**
 * Command that builds the CAD SR split button and runs the CAD SR visibility toggle for a study
 * window manager.
 */
public class CADSRMouseModeCommand extends StudyWindowCommandAdapter
{
    // **********************************************************************
    // ImageViewerCommand implementation
    // **********************************************************************
    /**
     * Create a widget for this command.
     * 
     * @param theRealSource
     *            An argument specific to this command. This may be a
     *            JComponent, a StudyWindowManager, a StudyWindow, etc.
     * @param theName
     *            The name of the widget.
     * @param theToolTip
     *            The tooltip for the widget.
     * @param theVisible
     *            The initial visibility of the widget.
     * @return The widget, or null if not supported.
     */
    public ToolToggleButton getCommandWidget(Object theRealSource, String theName, String theToolTip, boolean theVisible)
    {
        // No widget is created for users without the CAD structured-reports privilege.
        if (!isAvailable())
        {
            return null;
        }

        ImageViewerContainer anImageViewerContainer = null;

        // A container is resolved only from a StudyWindowManager or a StudyWindow source. Any
        // other source, or a window that cannot be found, yields null.
        if (theRealSource instanceof StudyWindowManager)
        {
            anImageViewerContainer = ((StudyWindowManager) theRealSource).getImageViewerContainer();
        }
        else if (theRealSource instanceof StudyWindow)
        {
            StudyWindow aFindStudyWindow = findStudyWindow(theRealSource);
            if (aFindStudyWindow != null)
            {
                anImageViewerContainer = aFindStudyWindow.getImageViewerContainer();
            }
        }

        if (anImageViewerContainer != null)
        {
            CADSRMouseModeButton aCADSRCommand = new CADSRMouseModeButton(anImageViewerContainer, theToolTip, theVisible);

            return aCADSRCommand;
        }
        else
        {
            return null;
        }
    }

    /**
     * Execute the command.
     * 
     * @param theRealSource
     *            An argument specific to this command. This may be a
     *            JComponent, a StudyWindowManager, a StudyWindow, etc.
     */
    public void execute(Object theRealSource)
    {
        StudyWindowManager aStudyContainer = null;

        // Sources are resolved the same way as in getCommandWidget. An unsupported or unresolved
        // source does nothing.
        if (theRealSource instanceof StudyWindowManager)
        {
            aStudyContainer = (StudyWindowManager) theRealSource;
        }
        else if (theRealSource instanceof StudyWindow)
        {
            StudyWindow aFindStudyWindow = findStudyWindow(theRealSource);
            if (aFindStudyWindow != null)
            {
                aStudyContainer = aFindStudyWindow.getStudyWindowManager();
            }
        }

        if (aStudyContainer != null)
        {
            CADSRVisibilityToggle aCADSRVisibilityToggle = new CADSRVisibilityToggle();
            // Here the toggle receives the manager as its source, whereas the button passes the
            // content pane.
            aCADSRVisibilityToggle.execute(aStudyContainer);
        }
    }

    /**
     * @return true if available, false otherwise
     */
    @Override
    public boolean isAvailable()
    {
        return PreferenceManager.getInstance().hasPrivilege("vw.access.cad.structured.reports");
    }
}
