package com.torvodor.viewer.app;

/**
 * Functionality for an image viewer container state.
 * 
 */
public interface ImageViewerContainerState {

	/**
	 * Retrieves the image viewer container associated with this state.
	 * 
	 * @return The image viewer container associated with this state.
	 */
	public ImageViewerContainer getImageViewerContainer();

	/**
	 * Retrieves the study manager associated with this state.
	 * 
	 * @return The study manager associated with this state.
	 */
	public StudyManager getStudyManager();

	/**
	 * Retrieves the mouse mode manager.
	 * 
	 * @return The mouse mode manager.
	 */
	public MouseModeManager getMouseModeManager();

	/**
	 * Determines whether the viewer is in full screen mode.
	 * 
	 * @return <code>true</code> if the viewer is in full screen mode else
	 * <code>false</code>.
	 */
	public boolean isFullScreenMode();
}
