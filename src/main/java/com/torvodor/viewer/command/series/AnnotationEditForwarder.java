/*
 * Forwards key presses to a select-all-annotations handler, using the 3D variant when the source
 * is a 3D series window or the render control and the 2D variant otherwise; a new handler is
 * created for each event.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.command.image.SelectAllAnnotations;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.event.KeyEvent;

public class AnnotationEditForwarder extends SeriesWindowCommandAdapter {

	@Override
	public void keyPressed(KeyEvent theEvent) {
		if((theEvent.getSource() instanceof AbstractSeries3DWindow) || (theEvent.getSource() instanceof hdrcRenderControl)){
			new com.torvodor.viewer.command.threed.SelectAllAnnotations().keyPressed(theEvent);
		}
		else{
			new SelectAllAnnotations().keyPressed(theEvent);
		}
	}

}
