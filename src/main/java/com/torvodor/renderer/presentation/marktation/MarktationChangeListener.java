package com.torvodor.renderer.presentation.marktation;

import com.torvodor.viewer.container.ImageWindow;

/**
 * This interface should be used by any class that wants to be notified about any state change
 * of a {@link Marktation};
 *
 */
public interface MarktationChangeListener {
	
	/**
	 * Updates can be reflected based on this 
	 * @param theImageWindow
	 */
	public void ContentChanged(ImageWindow theImageWindow);
}
