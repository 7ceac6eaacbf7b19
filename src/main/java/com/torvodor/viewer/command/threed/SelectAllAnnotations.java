package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import java.awt.event.KeyEvent;

/**
 * This command selects all of the annotations on the image.
 */
public class SelectAllAnnotations extends Common3DCommand {

	@Override
	public void keyPressed(KeyEvent e) {
		// Acts on the 3D window that received the key press.
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(e.getSource());
		aSeries3DWindow.selectAllAnnotations(true);
	}

}
