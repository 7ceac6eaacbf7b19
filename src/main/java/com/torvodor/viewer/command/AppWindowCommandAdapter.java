/*
 * Maps the component that raised an event to the application's content pane and runs the command
 * on it. Handled sources are thumbnail and dashboard views, render and image windows, series and
 * study windows, study window managers and the top-level container. Each branch climbs a fixed
 * chain of getOwner calls, so the length of a chain matches how far that component sits below the
 * content pane. Key presses store the event modifiers and then execute on the resolved pane.
 */
package com.torvodor.viewer.command;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.patdashboard.ThumbnailViewer;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

/**
 *  Superclass for all commands related to Study Viewer Windows.
 */
public class AppWindowCommandAdapter extends CommandAdapter {

    private static final Logger m_logger = Logger.getLogger(AppWindowCommandAdapter.class);

    /**
     * Retrieve an AppWindow associated with a given source.
     * 
     * @param sourceWindow the source
     * @return an AppWindow associated with a given source
     */
    protected ImageViewerContentPane findAppWindow(Object sourceWindow) {
        
        ImageViewerContentPane theWindow = null;
        
        // Thumbnail viewers and dashboards reach the pane through their associated study window
        // manager, whose owner is the content pane.
        if (sourceWindow instanceof ThumbnailViewer) {   
            theWindow = ((ThumbnailViewer)sourceWindow).
                getAssociatedStudyWindowManager().getOwner();                
            
        }
        else if (sourceWindow instanceof PatientDashboard) {   
            theWindow = ((PatientDashboard)sourceWindow).
                getAssociatedStudyWindowManager().getOwner();                
        }
        else if (sourceWindow instanceof RenderWindow) {
            // A render window first reaches its series window, then climbs the same four owner
            // levels used for a series window.
            theWindow = ((RenderWindow) sourceWindow).getOwner().getSeriesWindow().getOwner().getOwner().getOwner().getOwner();
        }
        else if (sourceWindow instanceof ImageWindow) {
            theWindow = ((ImageWindow)sourceWindow).getSeriesWindow().getOwner().getOwner().getOwner().getOwner();
        }
        else if (sourceWindow instanceof AbstractSeriesWindow) { //AbstractSeriesWindowCommandAdapter supports source!= instanceof AbstractSeriesWindow
            // From a series window it takes four owner steps to reach the pane, from a study
            // window two and from a study window manager one.
            theWindow = ((AbstractSeriesWindow)sourceWindow).getOwner().getOwner().getOwner().getOwner();
        }
        else if (sourceWindow instanceof hdrcRenderControl){
        	// The render control's parent is cast to a series window, so the control must sit
        	// directly inside one.
        	theWindow = ((AbstractSeriesWindow) ((hdrcRenderControl)sourceWindow).getParent()).getOwner().getOwner().getOwner().getOwner();
        }
         else if (sourceWindow instanceof StudyWindow) {
            theWindow = ((StudyWindow)sourceWindow).getOwner().getOwner();
        }
          else if (sourceWindow instanceof StudyWindowManager) {
            theWindow = ((StudyWindowManager)sourceWindow).getOwner();
        } 
        else if (sourceWindow instanceof ImageViewerContentPane) {
            theWindow = (ImageViewerContentPane)sourceWindow;
        }
        else if (sourceWindow instanceof ImageViewerContainer) {
            theWindow = ((ImageViewerContainer)sourceWindow).getImageViewerContentPane();
        }       
        else {
            // Unknown or null sources are only logged and yield null.
            m_logger.warn("findAppWindow: invalid window type: " + (sourceWindow != null ? sourceWindow.toString() : "null"));
        }
        
        return theWindow;
    }

    public Cursor getCursor(Object source) {
        return getCursor();
    }

    /**
     * Handles key pressed event triggered upon a keyboard command.
     *
     * @param e a KeyEvent object triggered upon a keyboard command
     */
    public void keyPressed(KeyEvent e) {
        setModifiers(e.getModifiers());
        // Unlike the series-window adapter, no availability or support check runs here, and a null
        // from findAppWindow is passed to execute unchanged.
        execute(findAppWindow(e.getSource()));
    }

    /** {@inheritDoc} */
    public boolean hasToggleState() {
        return false;
    }
}
