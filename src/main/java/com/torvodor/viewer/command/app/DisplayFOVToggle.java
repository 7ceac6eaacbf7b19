/*
 * Toggle command that flips the field-of-view display on the viewer container that owns the
 * source's content pane, and reports that container's flag as its toggle state.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;

public class DisplayFOVToggle extends AppWindowCommandAdapter
{
    /**
     * The container argument is ignored, so both constructors build the same stateless command.
     */
    public DisplayFOVToggle(StudyWindowManager container)
    {
        
    }
    
    public DisplayFOVToggle()
    {
        this(null);
    }
    
    @Override
    public void execute(Object source)
    {
		ImageViewerContentPane anImageViewerContentPane = findAppWindow(source);
		
		// If no content pane or no owning container is found, execute does nothing.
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
    public boolean hasToggleState()
    {
        return true;
    }
    
    @Override
    public boolean isToggled(Object theSource)
    {
    	// Stays false when no content pane is found, so the toggle shows as off.
    	boolean anIsToggled = false;
		ImageViewerContentPane anImageViewerContentPane = findAppWindow(theSource);
		
		if(anImageViewerContentPane!= null)
		{
			if(anImageViewerContentPane.getOwner().getDisplayFov())
			{
				anIsToggled = true;
			}
		}
		
        return anIsToggled;
    }
}
