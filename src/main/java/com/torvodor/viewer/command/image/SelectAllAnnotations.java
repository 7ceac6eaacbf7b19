/*
 * On a key press, finds the image window of the event source and, if it has a presentation state,
 * asks AnnotationEdit to highlight all of its annotations.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.event.KeyEvent;

//Command to highlight all the annotations
public class SelectAllAnnotations extends ImageWindowCommandAdapter
{

    @Override
    public void keyPressed(KeyEvent theKeyEvent)
    {
        //find imageWIndow
        ImageWindow anImageWindow = findImageWindow(theKeyEvent.getSource());
        PresentationState anImagePS = anImageWindow.getPresentationState();
        
        // Without a presentation state, nothing is highlighted.
        if(anImagePS == null)
            return;

        AnnotationEdit.highLightAllAnnotations(anImageWindow, true);
    }
}
