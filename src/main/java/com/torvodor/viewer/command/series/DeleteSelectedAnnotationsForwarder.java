/*
 * Forwards a key press to one of two annotation-deleting commands, chosen by the event's source: a
 * 3D series window or a render control, or any other source.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.event.KeyEvent;

public class DeleteSelectedAnnotationsForwarder  extends SeriesWindowCommandAdapter {
    public DeleteSelectedAnnotationsForwarder() {
        super();
    }


    /**
     * A new command instance is created on every key press. 3D sources go to the threed variant,
     * and everything else goes to the image variant.
     */
    public void keyPressed(KeyEvent theEvent) {
        if (theEvent.getSource() instanceof AbstractSeries3DWindow || theEvent.getSource() instanceof hdrcRenderControl) // 3D cases.
            new com.torvodor.viewer.command.threed.DeleteSelectedAnnotations().keyPressed(theEvent);
        else
            new com.torvodor.viewer.command.image.DeleteSelectedAnnotations().keyPressed(theEvent);
    }

}
