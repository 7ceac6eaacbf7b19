/*
 * On a key press, deletes annotations from the 3D window of the event's source. Every annotation
 * is removed when all are selected; otherwise only the selected one is removed.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;

import java.awt.event.KeyEvent;

/**
 * This class deletes the selected annotations.
 * 
 * 
 */

public class DeleteSelectedAnnotations extends Common3DCommand {
    /** 
     * This method gets  3D window from theSource
     * and deletes the selected annotation. 
     * 
     */
    @Override
    public void keyPressed(KeyEvent theKeyEvent) {
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow( theKeyEvent.getSource() );
        if ( aSeries3DWindow == null )
        {
            return;
        }
        if(!aSeries3DWindow.isAllAnnotationSelected())
        {
            // When no annotation is selected this returns null and nothing is removed.
            ThreeDAnnotation anAnnotationToEdit= aSeries3DWindow.getSelectedAnnotation( null );
            if ( aSeries3DWindow != null && anAnnotationToEdit != null)
            {            
                aSeries3DWindow.removeAnnotation( anAnnotationToEdit );
            }
        }
        else
        {
            aSeries3DWindow.removeAllAnnotation();
        }
    }
}
