package com.torvodor.viewer.command.app;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;

/**
 * Flips auto-registration on the ImageViewerContainer that owns the app window. If the content
 * pane or its owner is null, the command does nothing.
 */
public class AutoRegistration extends AppWindowCommandAdapter
{

    // **********************************************************************
    // Constructors
    // **********************************************************************
    /**
     * Constructor.
     * 
     * @param theContainer
     *            The StudyWindowManager associated with this command.
     */
    public AutoRegistration(StudyWindowManager theContainer)
    {
    }

    /**
     * Constructor.
     */
    public AutoRegistration()
    {
        this(null);
    }

    // **********************************************************************
    // ImageViewerCommand implementation
    // **********************************************************************
    /**
     * Execute the command.
     *
     * @param theSource
     *            An argument specific to this command. This may be a JComponent, a StudyWindowManager, a StudyWindow, etc.
     */
    public void execute(Object theSource)
    {
        ImageViewerContentPane anImageViewerContentPane = findAppWindow(theSource);

        if (anImageViewerContentPane != null)
        {
            ImageViewerContainer anImageViewerContainer = anImageViewerContentPane.getOwner();

            if (anImageViewerContainer != null)
            {
                // flip autoregistration state
                anImageViewerContainer.setAutoRegistrationEnabled(!anImageViewerContainer.isAutoRegistrationEnabled());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torvodor.viewer.command.ImageViewerCommand#hasToggleState()
     */
    public boolean hasToggleState()
    {
        // True, so callers query isToggled for the current state.
        return true;
    }

    public boolean isToggled(Object theSource)
    {
        boolean aToggledState = false;
        ImageViewerContentPane anImageViewerContentPane = findAppWindow(theSource);

        if (anImageViewerContentPane != null)
        {
            ImageViewerContainer anImageViewerContainer = anImageViewerContentPane.getOwner();

            if (anImageViewerContainer != null)
            {
                // Reports true when auto-registration is enabled. If any lookup
                // along the way is null, it returns false.
                aToggledState = anImageViewerContainer.isAutoRegistrationEnabled();
            }
        }

        return aToggledState;
    }
}
