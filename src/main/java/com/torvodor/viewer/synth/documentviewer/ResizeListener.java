package com.torvodor.viewer.synth.documentviewer;

import java.awt.Dimension;

/**
 * Event for resizing the panel.
 */
public interface ResizeListener {
	
	/**
	 * Event for resizing the panel.
	 * 
	 * @param dimension the new panel size
	 * @param canResize true to resize
	 * 
	 */
	public void resizePanel(Dimension dimension,boolean canResize);

}
