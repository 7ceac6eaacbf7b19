/*
 * Toggles the field-of-view display on the ImageViewerContainer that owns the source's app window.
 * isToggled reads the container's current flag, so the toggle state follows it.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;

/**
 * DisplayFOVToggle enables user to specify if the FOV has to be displayed on the screen.
 * 
 * 
 */

public class DisplayFOVToggle extends AppWindowCommandAdapter {
    @Override
    public void execute(Object theSource) {
        // Does nothing when no content pane or owning container is found.
        ImageViewerContentPane anImageViewerContentPane = findAppWindow( theSource );
        if(anImageViewerContentPane != null)
        {
            ImageViewerContainer anImageViewerContainer = anImageViewerContentPane.getOwner();
            if(anImageViewerContainer != null)
            {
                 anImageViewerContainer.toggleDisplayFov();
            }
        }
    }
 
    @Override
    public boolean hasToggleState() {
        return true;
    }

    @Override
    public boolean isToggled(Object theSource) {
        // Reports false when no content pane is found.
        boolean anIsToggled = false;
        ImageViewerContentPane anImageViewerContentPane = findAppWindow( theSource );
        if(anImageViewerContentPane != null)
        {
            if ( anImageViewerContentPane.getOwner().getDisplayFov()  )
            {
                anIsToggled = true;
            }
        }
        return anIsToggled;
    }
}
