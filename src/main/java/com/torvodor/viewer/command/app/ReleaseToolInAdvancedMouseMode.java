package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeries2DWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import org.apache.log4j.Logger;

/**
 * A command class that releases the tool of the active 2D/3D view port of each study window. 
 */
public class ReleaseToolInAdvancedMouseMode extends AppWindowCommandAdapter
{

    /** The logger for this class */
    private static final Logger logger = Logger.getLogger(ReleaseToolInAdvancedMouseMode.class);

    /** Study container holding the viewers to release the tool on */
    private StudyWindowManager studyContainer;
    
    /**
     * Default constructor to use when the study container is taken from the source of the command.
     */
    public ReleaseToolInAdvancedMouseMode()
    {        
        // Null means the container is taken from the source window on the first execute.
        this(null);
    }
    
    /**
     * Constructor with a given study container.
     * 
     * @param studyManager displaying the viewports to release tool on 
     */
    public ReleaseToolInAdvancedMouseMode(StudyWindowManager studyManager)
    {
        this.studyContainer = studyManager;
    }
    
    /**
     * Performs a reset of the tools that are being used for an advanced setting.
     * 
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    @Override
    public void execute(Object source)
    {        
        PreferenceManager preferenceManager = PreferenceManager.getInstance();

        // Check to see if the user has preference to view this advanced setting.
        if(!preferenceManager.getPreferenceAsBoolean("assignMouseButtonActions", false)) 
        {
        	return;
    	}

        ImageViewerContentPane appWindow = findAppWindow(source);

        // Fall back to the study container of the source window
        if (this.studyContainer == null)
        {
            // The container found here is stored. Later runs of this instance reuse it, even when
            // started from another window.
            this.studyContainer = appWindow.getStudyWindowManager();
        }
        
        if (this.studyContainer == null)
        {
        	logger.error("No valid StudyWindowManager for ReleaseToolInAdvancedMouseMode command");
        	return;
        }
        

        // Iterate through the available study windows for the viewers.
        for (StudyWindow studyWindow : this.studyContainer.getWindows())
        {
        	if (studyWindow != null)
        	{
	        	// One viewer per study window: the first 2D/3D series window, or the selected
	        	// 2D/3D one if there is one.
	        	DragAndDropWindow activeWindow = null;
	
	        	SeriesWindowManager seriesWindowManager = studyWindow.getSeriesWindowManager();
	        	if (seriesWindowManager != null)
	        	{
	        		// Iterate through the available series windows for the study if necessary.
	        		for (DragAndDropWindow seriesWindow : seriesWindowManager.getWindows())
	        		{
	        			// This will either grab the active 2D or 3D viewer found in the study container. 
	        			if (activeWindow == null || seriesWindow.isSelected())
	        			{
	        				// Check to make sure that the drag window is either of type 2D or 3D (including selection mode).
	        				if ((seriesWindow instanceof AbstractSeries2DWindow)
	        						|| (seriesWindow instanceof AbstractSeries3DWindow))
	        				{
		        				// The first 2D/3D window is kept as a fallback. A selected one
		        				// replaces it and ends the search. Selected windows of other types
		        				// are ignored.
		        				activeWindow = seriesWindow;
		        				if (seriesWindow.isSelected())
		        				{
		        					break;
		        				}
	        				}
	        			}
	        		}
	        		
	        		// Release the tool for the active viewer in the study window.
	        		if (activeWindow != null)
	        		{
	        			// The cast relies on both AbstractSeries2DWindow and
	        			// AbstractSeries3DWindow being AbstractSeriesWindow types, the only kinds
	        			// assigned above.
	        			MouseModeSet mouseModeHandler = ((AbstractSeriesWindow) activeWindow).getMouseModeHandler();
	        			mouseModeHandler.resetToCurrentInternalMouseMode(true);
	        		}
	        	}
        	}
        }
    }
}
